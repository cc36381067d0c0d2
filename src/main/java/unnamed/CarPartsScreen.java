/*
 * Shows a car where the player steps through body parts and then picks a paint color from a grid,
 * with price, weight, drag and power readouts. Key presses go to handleKey, and taps in
 * handlePointer are turned into the same key codes through M.instance.sendCommand, so both inputs
 * share one set of rules. handleKey only starts a page slide by setting transition and
 * transitionEnd, and paint finishes it once the 500 ms window has passed. updateTexts caches the
 * strings and widths that paint draws, so it must run after the car's parts change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

public final class CarPartsScreen extends Component {
	public final CarBuild car;
	private int cursor;
	public boolean buyMode;//menu/tryb kupna
	public int colorIndex;
	/**
	 * Moving to colors sets this to 1 at once in handleKey. Moving back leaves it at 1 until
	 * paint ends the slide.
	 */
	private int mode; //0 parts(domyślny)/1 colors
	private final int listWidth;
	private final int centerX;
	private final int gridTop;
	private final int gridWidth;
	private final int gridHeight;
	private final int cellWidth;
	private final int cellHeight;
	/**
	 * 0 when idle, 1 while the color grid slides in, 2 while it slides back out.
	 */
	private int transition;
	/**
	 * Moment, in M.now() time, when the current slide ends. It is set to Long.MIN_VALUE once
	 * paint has finished the slide.
	 */
	private long transitionEnd;
	/**
	 * How far the color grid has slid in, from 0 (hidden) to listWidth (fully shown).
	 */
	private int slideOffset;
	public int panelOffset;
	
	private final Image buyButton;
	private final Image cityButton;
	private final Image colorButton;
	private final Image paramsButton;
	private final int buttonWidth;
	private int infoWidth;//cena, waga, cxa
	private int powerWidth; //moc, moment
	private int nameWidth;
	private String partName;
	private String moneyText;
	private String priceText;
	private String weightText;
	private String dragText;
	private String powerText;
	private String torqueText;
	private int panelTop;
	/**
	 * Index into M.bobOffsets that paint walks back and forth, one step per frame, to move the
	 * name markers.
	 */
	private int arrowPhase;
	private int arrowStep;
	
	public CarPartsScreen() {
		super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		this.buyButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "  Kup  ");
		this.cityButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Miasto");
		this.colorButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, " Kolor ");
		this.paramsButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Parametry");
		this.buttonWidth = this.buyButton.getWidth();
		// Width of the area left of the button column, keeping one pixel free next to the buttons.
		this.listWidth = width - this.buyButton.getWidth() - 1;
		this.centerX = (this.listWidth >> 1);
		this.buyMode = M.instance.isBuyMode();
		this.mode = 0;
		 
		this.car = new CarBuild(null, null);
		this.car.offsetX = (this.listWidth - 290) >> 1;
		this.car.offsetY = (RaceCanvas.screenHeight - 120) - ((2 + BitmapFont.BOLD.charHeight) * 3 + 2);

		// cursor and colorIndex are set inline so the car has a body before updateTexts reads its
		// parts and stats.
		setupCar(this.car, this.cursor = 0, this.colorIndex = 2);
		updateTexts();
		// Math.min keeps the higher of the two positions, so the two-line text panel never sits
		// below one line above the button's bottom edge.
		this.panelTop = Math.min(this.buyButton.getHeight() - (BitmapFont.BOLD.charHeight + 2) , this.car.offsetY - (BitmapFont.BOLD.charHeight + 2));
		// The car is then moved to start right under the first panel line, and the grid and info
		// rows below are laid out from this new y.
		this.car.offsetY = this.panelTop + BitmapFont.BOLD.charHeight;
		this.gridTop = this.car.offsetY + this.car.height + 2;
		this.gridWidth = this.listWidth - 4;
		this.gridHeight = height - (this.car.offsetY + this.car.height) - 2 - 1;
		//zakładamy, że po poziomie jest 16 wersji kolorystycznych, a po pionie M.palette.length/16
		this.cellWidth = (this.gridWidth - this.gridWidth % 16) / 16;

		// The row count is M.palette.length / 16. For example, 64 colors give 4 rows, and a
		// gridHeight of 90 then gives 22-pixel cells.
		this.cellHeight = (this.gridHeight - this.gridHeight % (M.palette.length / 16))  / (M.palette.length / 16);
		// Subtraction binds tighter than the shift, so this is the middle index. For example, 9
		// offsets give (9 - 1) >> 1 = 4.
		this.arrowPhase = M.bobOffsets.length - 1 >> 1;
		this.arrowStep = 1;
	}
	
	/**
	 * Sets slot 1 to its first entry with color 16, then fits the body at cursor. It is static, so
	 * other code can rebuild a car the same way.
	 */
	public static void setupCar(CarBuild car, int cursor, int colorIndex) {
		car.setPart(1, CarBuild.partTable[1][0].id, 16);
		applyPart(car, cursor, colorIndex);
	}
	
	/**
	 * Slot 0 takes the body at cursor. Slots 10 and 11 each take the first part whose fitMask has
	 * that body id's bit. If nothing matches, the slot keeps its previous part.
	 */
	private static void applyPart(CarBuild car, int cursor, int colorIndex) {
		car.setPart(0, CarBuild.partTable[0][cursor].id, colorIndex);
		
		for (int i = 0; i < CarBuild.partTable[10].length; ++i) {
			// The shifted bit is cast to byte, so body ids from 8 to 31 give zero here and never
			// match.
			if ((CarBuild.partTable[10][i].fitMask & (byte)(1 << CarBuild.partTable[0][cursor].id)) != 0) {
				car.setPart(10, CarBuild.partTable[10][i].id, -1);
	
				break;
			}
		}

		for (int i = 0; i < CarBuild.partTable[11].length; ++i) {
			if ((CarBuild.partTable[11][i].fitMask & (byte)(1 << CarBuild.partTable[0][cursor].id)) != 0) {
				car.setPart(11, CarBuild.partTable[11][i].id, -1);
	
				break;
			}
		}

	}
	
	public final void handleKey(int key) {
		switch (this.mode) {
			case 0: {//części
				boolean needUpdate = false;
				
				switch (key) {
					// -4 and -3 cycle through the bodies, wrapping at both ends.
					case -4: needUpdate = true; if (++this.cursor >= CarBuild.partTable[0].length) this.cursor = 0; break;
					case -3: needUpdate = true; if (--this.cursor < 0) this.cursor = CarBuild.partTable[0].length - 1; break;
					case -6:
						this.transitionEnd = 500 + M.now();
						RaceCanvas.inputLocked = true;
						// mode changes before the slide ends, so keys pressed while the grid
						// slides in already act on colors.
						this.mode = 1;
						this.transition = 1;
					break;
				}
				
				if (needUpdate) applyPart(this.car, this.cursor, this.colorIndex);
				// This runs on every key, even when no part changed, which also refreshes the
				// money line.
				updateTexts();
			} break;
			case 1: {//kolory
				int oldColor = this.colorIndex;
				
				switch (key) {
					case -4: if (++this.colorIndex >= M.palette.length) this.colorIndex = 0; break;
					case -3: if (--this.colorIndex < 0) this.colorIndex = M.palette.length - 1; break;
					// Up and down move a whole row of 16 and wrap. For example, with 64 colors,
					// index 60 + 16 = 76 becomes 12.
					case -2: this.colorIndex += 16; if (this.colorIndex >= M.palette.length) this.colorIndex -= M.palette.length; break;
					case -1: this.colorIndex -= 16; if (this.colorIndex < 0) this.colorIndex += M.palette.length; break;
					case -6:
						this.transitionEnd = 500 + M.now();
						RaceCanvas.inputLocked = true;
						// mode is left at 1 here, and paint switches it back to 0 when the slide
						// ends.
						this.transition = 2;
					break;
				}
				
				// The car is recolored only when the index really changed.
				if (oldColor != this.colorIndex) this.car.loadSlotImage(0, this.colorIndex);
			} break;
		}
	}

	/**
	 * Only type 0 is handled, and the method always returns true. Hit areas are tried in order and
	 * the first match wins, so the corner buttons, each with a 20-pixel margin, take priority over
	 * the car arrows.
	 */
	public final synchronized boolean handlePointer(int type, int x, int y) {
		switch (type) {
			case 0:
				Image nextPageButton = this.mode == 0 ? this.colorButton : this.paramsButton;
				Image menuButton = this.buyMode ? this.buyButton : this.cityButton;
						
				if (x >= width - (nextPageButton.getWidth() + 20) && y >= height - (nextPageButton.getHeight() + 20)) {
					M.instance.sendCommand(-6);
				} else if (x >= width - (menuButton.getWidth() + 20) && y <= menuButton.getHeight() + 20) {
					M.instance.sendCommand(-7);
				} else if (!this.buyMode && x >= width - (this.buyButton.getWidth() + 20) && y >= (height >> 1) - ((this.buyButton.getHeight() >> 1) + 20)  && y <= (height >> 1) + ((this.buyButton.getHeight() >> 1) + 20)) {
					M.instance.sendCommand(-5);
				} else if (y < this.car.offsetY + this.car.height && x < width - this.buttonWidth) {
					if (x < width >> 1) M.instance.sendCommand(-3);
					else M.instance.sendCommand(-4);
				} else if (this.mode == 1 && this.transition == 0 && y >= this.gridTop && y < this.gridTop + this.cellHeight * (M.palette.length / 16) && x >= 2 && x < 2 + (this.cellWidth << 4)) {
					// Row times 16 plus column, the same order paint uses. For example, with
					// gridTop 100, cellHeight 22 and cellWidth 14, a tap at (40, 130) gives 16 + 2
					// = 18.
					int newColor = ((y - this.gridTop) / this.cellHeight << 4) + (x - 2) / this.cellWidth;
					if (this.colorIndex != newColor) {
						this.colorIndex = newColor;
						this.car.loadSlotImage(0, this.colorIndex);
					}
				}
			break;
		}

		return true;
	}
	
	private void updateTexts() {
		// CarBuild.partIndex maps the body's id back to its position in CarBuild.partTable[0].
		this.partName = CarBuild.partTable[0][CarBuild.partIndex[0][this.car.selected[0]]].name;
		this.moneyText = "W kieszeni masz " + M.instance.money + "z\u0142";
		this.nameWidth = BitmapFont.BOLD.textWidth(this.partName);
		this.priceText = "Cena: " + this.car.computePrice() + " z\u0142";
		this.weightText = "Waga: " + this.car.computeWeight() + " kg";
		int cxa = this.car.computeStats();
		// Formats hundredths with two decimals: 73 becomes "0.73", 105 becomes "1.05" and 7
		// becomes "0.07".
		this.dragText = "CxA: " + (cxa / 100) + "." + (cxa % 100 < 10 ? "0" : "") + (cxa % 100) + " m2";
		this.infoWidth = Math.max(Math.max(BitmapFont.BOLD.textWidth(this.priceText), BitmapFont.BOLD.textWidth(this.weightText)), BitmapFont.BOLD.textWidth(this.dragText));
		// The rpm fields are divided by 100 before they are printed.
		this.powerText = this.car.peakPowerRaw + "kW/" + this.car.peakHorsepower + "HP @" + (this.car.peakPowerRpm / 100) + "rpm";
		this.torqueText = this.car.peakTorque + "Nm @" + (this.car.peakTorqueRpm / 100) + "rpm";
		this.powerWidth = Math.max(BitmapFont.BOLD.textWidth("Moc & Moment:"), Math.max(BitmapFont.BOLD.textWidth(powerText), BitmapFont.BOLD.textWidth(torqueText)));
	}
	
	public final void paint(Graphics g) {
		// The step flips at either end before moving, so the index bounces. For example, with 9
		// offsets, index 8 and step 1 turn into step -1 and index 7.
		if (this.arrowPhase <= 0 || this.arrowPhase >= M.bobOffsets.length - 1) this.arrowStep = -this.arrowStep;
		this.arrowPhase += this.arrowStep;
		g.setColor(0x404040); g.fillRect(0, 0, width, height);
		BitmapFont.REGULAR.draw(g, "Dziupla", 20, 0);
		this.car.renderAt(g);
		Image nextPageButton;
		boolean transitioning;
		
		if (this.transition == 1 || this.transition == 2) {
			transitioning = true;
			nextPageButton = this.transition == 1 ? this.colorButton : this.paramsButton;
			long now = M.now();
					
			// Once time passes transitionEnd, the slide snaps to its final offset and mode.
			if (this.transitionEnd < now) {
				RaceCanvas.inputLocked = false;
				this.slideOffset = this.transition == 2 ? 0 : this.listWidth;
				this.transitionEnd = Long.MIN_VALUE;
				this.mode = this.transition == 2 ? 0 : 1;
				this.transition = 0;
			} else {
				// The index runs over elapsed time when sliding in and remaining time when sliding
				// out, both within 0 to 500 ms, scaled to the easing table. The result times
				// listWidth >> 10 treats entries as parts of 1024. For example, 125 ms left
				// sliding in with 51 entries uses easing[37].
				this.slideOffset = (M.easing[((this.transition == 2 ? 0 : 500) + (this.transition == 2 ? 1 : -1) * (int)(this.transitionEnd - now)) * (M.easing.length - 1) / 500] * this.listWidth) >> 10;
			}
		} else {
			transitioning = false;
			nextPageButton = this.mode == 1 ? this.paramsButton : this.colorButton;
		}

		g.setColor(0x505050); g.fillRect(0, this.panelTop, this.listWidth, BitmapFont.BOLD.charHeight);
		BitmapFont.BOLD.drawAligned(g, this.partName, this.centerX, this.panelTop, 2, -1);
		BitmapFont.BOLD.drawAligned(g, this.moneyText, this.centerX, this.panelTop + BitmapFont.BOLD.charHeight, 2, -1);
		
		if (this.mode == 0 || transitioning) {
			//znaczniki po obu stronach nazwy
			g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_NONE, this.centerX - (this.nameWidth >> 1) - M.spriteWidth - M.bobOffsets[this.arrowPhase], this.panelTop + (BitmapFont.BOLD.charHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, this.centerX + (this.nameWidth >> 1) + M.spriteWidth + M.bobOffsets[this.arrowPhase], this.panelTop + (BitmapFont.BOLD.charHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
			// Centers the info and power columns in the space left of the button column. The
			// translate is undone after drawing.
			final int freeWidth = width - (this.infoWidth + 4 + this.powerWidth + 4) - this.buttonWidth;
			final int lx = freeWidth >> 1;
			g.translate(lx, 0);
			int cy = this.gridTop;
			g.fillRect(1, cy, this.infoWidth + 1, BitmapFont.BOLD.charHeight); BitmapFont.BOLD.draw(g, this.priceText, 2, cy);
			cy += 2 + BitmapFont.BOLD.charHeight;
			g.fillRect(1, cy, this.infoWidth + 1, BitmapFont.BOLD.charHeight); BitmapFont.BOLD.draw(g, this.weightText, 2, cy);
			cy += 2 + BitmapFont.BOLD.charHeight;
			g.fillRect(1, cy, this.infoWidth + 1, BitmapFont.BOLD.charHeight); BitmapFont.BOLD.draw(g, this.dragText, 2, cy);
			final int cx = 2 + this.infoWidth + 4;
			cy = this.gridTop;
			// The box is three lines tall: one line plus two (2 + height) steps, since + binds
			// tighter than <<.
			g.fillRect(cx - 1, cy, this.powerWidth + 1, BitmapFont.BOLD.charHeight + (2 + BitmapFont.BOLD.charHeight << 1)); BitmapFont.BOLD.draw(g, "Moc & Moment:", cx, cy);
			cy += 2 + BitmapFont.BOLD.charHeight;
			BitmapFont.BOLD.draw(g, this.powerText, cx, cy);
			cy += 2 + BitmapFont.BOLD.charHeight;
			BitmapFont.BOLD.draw(g, this.torqueText, cx, cy);
			g.translate(-lx, 0);
		}
		
		if (this.mode == 1 || transitioning) {
			//lista kolorów
			g.translate(-(this.listWidth - this.slideOffset), 0);
			int i = 0;
			int yPos = this.gridTop;

			for (int row = 0; row < M.palette.length / 16; ++row) {
				int xPos = 2;

				for (int col = 0; col < 16; ++col) {
					g.setColor(M.palette[i]); g.fillRect(xPos, yPos, this.cellWidth, this.cellHeight);
					
					// The selected cell gets a black outer frame and a white inner frame, so it
					// shows on any color.
					if (i == this.colorIndex) {
						g.setColor(0x000000); 
						g.drawLine(xPos, yPos, xPos + this.cellWidth - 1, yPos);
						g.drawLine(xPos + this.cellWidth - 1, yPos, xPos + this.cellWidth - 1, yPos + this.cellHeight - 1);
						g.drawLine(xPos + this.cellWidth - 1, yPos + this.cellHeight - 1, xPos, yPos + this.cellHeight - 1);
						g.drawLine(xPos, yPos + this.cellHeight - 1, xPos, yPos);
						
						g.setColor(0xFFFFFF); 
						g.drawLine(xPos + 1, yPos + 1, xPos + this.cellWidth - 2, yPos + 1);
						g.drawLine(xPos + this.cellWidth - 2, yPos + 1, xPos + this.cellWidth - 2, yPos + this.cellHeight - 2);
						g.drawLine(xPos + this.cellWidth - 2, yPos + this.cellHeight - 2, xPos + 1, yPos + this.cellHeight - 2);
						g.drawLine(xPos + 1, yPos + this.cellHeight - 2, xPos + 1, yPos + 1);
					}
					
					++i;
					xPos += this.cellWidth;
				}

				yPos += this.cellHeight;
			}

			g.translate(this.listWidth - this.slideOffset, 0);
		}
		
		// The menu button is always drawn, the next-page button always, and the buy button only
		// outside buy mode, matching the tap areas in handlePointer.
		RaceCanvas.drawAligned(g, this.buyMode ? this.buyButton : this.cityButton, 0);
		if (nextPageButton != null) RaceCanvas.drawAligned(g, nextPageButton, 1);
		if (!this.buyMode) RaceCanvas.drawAligned(g, this.buyButton, -1);
	}
}
