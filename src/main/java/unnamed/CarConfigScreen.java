/*
 * Lets the player pick a car body and paint colour before buying, drawing a preview car with its
 * stats in mode 0 and a 16-column palette grid in mode 1. handleKey changes modelIndex or
 * colorIndex, reapplies the matching default parts and rebuilds the cached texts that paint draws.
 * A -6 key starts a 500 ms slide between modes by setting pendingMode and transitionEnd and
 * locking RaceCanvas input. paint finishes the slide once the time has passed, which sets the
 * final mode and unlocks input, so paint must keep being called for input to return.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

/**
 * While sliding, both panels are drawn and the palette grid is shifted by slideX, which runs from
 * 0 to panelWidth.
 */
public final class CarConfigScreen extends Widget {

	public final TuningCar car;
	private int modelIndex;
	public boolean canBuy;
	public int colorIndex;
	private int mode;
	private final int panelWidth;
	private final int centerX;
	private final int listY;
	private final int colorAreaWidth;
	private final int colorAreaHeight;
	private final int swatchWidth;
	private final int swatchHeight;
	private int pendingMode;
	private long transitionEnd;
	private int slideX;
	public int spare;
	/**
	 * The label strings keep their padding spaces so the "Kup" and "Kolor" buttons come out wider
	 * than their words.
	 */
	private final Image buyImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "  Kup  ");
	private final Image cityImage;
	private final Image colorImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, " Kolor ");
	private final Image paramsImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Parametry");
	private final int buyButtonWidth;
	private int leftColumnWidth;
	private int rightColumnWidth;
	private int nameWidth;
	private String partName;
	private String moneyText;
	private String priceText;
	private String weightText;
	private String dragAreaText;
	private String powerText;
	private String torqueText;
	private int headerY;
	private int bounceIndex;
	private int bounceDir;

	public CarConfigScreen() {
		super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		cityImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Miasto");
		buyButtonWidth = buyImage.getWidth();
		// The panel takes the full width minus the buy button and a 1 px gap, so the car, header
		// and palette fit beside the button.
		panelWidth = width - buyImage.getWidth() - 1;
		centerX = panelWidth >> 1;
		canBuy = M.instance.isBuyMode();
		mode = 0;
		car = new TuningCar(null, null);
		// Centres the car preview in the panel, with 145 taken as the car's drawn width; the shift
		// applies to (panelWidth - 145).
		car.offsetX = panelWidth - 145 >> 1;
		// This first offsetY is only a provisional value used to clamp headerY; it is replaced two
		// lines below.
		car.offsetY = (RaceCanvas.screenHeight - 60) - ((2 + BitmapFont.BOLD.charHeight) * 3 + 2);
		modelIndex = 0;
		selectPart(car, 0, colorIndex = 2);
		refreshTexts();
		// The header sits one bold line plus 2 px above whichever is higher, the bottom of the buy
		// image or the provisional car top.
		headerY = Math.min(buyImage.getHeight() - (BitmapFont.BOLD.charHeight + 2),
				car.offsetY - (BitmapFont.BOLD.charHeight + 2));
		car.offsetY = headerY + BitmapFont.BOLD.charHeight;
		listY = (car.offsetY + car.height) + 2;
		colorAreaWidth = panelWidth - 4;
		colorAreaHeight = (height - (car.offsetY + car.height) - 2) - 1;
		// Rounds down to whole swatches per column: a 170 px area gives (170 - 10) / 16 = 10 px
		// per swatch.
		swatchWidth = (colorAreaWidth - colorAreaWidth % 16) / 16;
		// The row count is palette.length / 16; for example 64 colours give 4 rows, and a 50 px
		// area gives 48 / 4 = 12 px rows.
		swatchHeight = (colorAreaHeight - colorAreaHeight % (M.palette.length / 16))
				/ (M.palette.length / 16);
		// The bob animation starts in the middle of M.bobOffsets so it can move both ways before
		// it bounces.
		bounceIndex = M.bobOffsets.length - 1 >> 1;
		bounceDir = 1;
	}

	public static void selectPart(TuningCar car, int modelIndex, int color) {
		// Slot 1 is always set to the first catalog entry with colour 16, whatever the model.
		car.setPart(1, TuningCar.parts[1][0].id, 16);
		applyPartDefaults(car, modelIndex, color);
	}

	/**
	 * Sets the body from the model index, then the first slot 10 and slot 11 entries whose flags
	 * contain the bit for that body's numericId.
	 */
	private static void applyPartDefaults(TuningCar car, int modelIndex, int color) {
		// If no slot 10 or slot 11 entry fits the body, that slot keeps whatever part it had
		// before.
		car.setPart(0, TuningCar.parts[0][modelIndex].id, color);
		for (int index = 0; index < (TuningCar.parts[10].length); index++) {
			// The shifted bit is cast to byte before it is masked against fitMask.
			if ((TuningCar.parts[10][index].fitMask & ((byte) (1
					<< ((TuningCar.parts[0][modelIndex].id))))) == 0)
				continue;
			car.setPart(10, TuningCar.parts[10][index].id, -1);
			break;
		}
		for (int index = 0; index < (TuningCar.parts[11].length); index++) {
			if ((TuningCar.parts[11][index].fitMask & ((byte) (1
					<< ((TuningCar.parts[0][modelIndex].id))))) == 0)
				continue;
			car.setPart(11, TuningCar.parts[11][index].id, -1);
			return;
		}
	}

	public void handleKey(int key) {
		boolean update = false;
		switch (mode) {
		case 0:
			switch (key) {
			case -6: 
				// In mode 0, mode becomes 1 at once, but paint still plays the slide because
				// pendingMode is also 1.
				transitionEnd = M.now() + 500L;
				RaceCanvas.inputLocked = true;
				pendingMode = mode = 1;
				break;

			case -3: 
				if (--modelIndex < 0)
					modelIndex = TuningCar.parts[0].length - 1;
				update = true;
				break;

			case -4: 
				if (++modelIndex >= TuningCar.parts[0].length)
					modelIndex = 0;
				update = true;
				break;
			}
			// Texts are rebuilt on every key, not just on a model change, so moneyText stays
			// current.
			if (update)
				applyPartDefaults(car, modelIndex, colorIndex);
			refreshTexts();
			return;

		case 1:
			int previousColor = colorIndex;
			switch (key) {
			case -1: 
				// Up and down move one full row of 16 and wrap around the palette; with 64
				// colours, index 5 going up gives 5 - 16 + 64 = 53, which is the same column on
				// the last row.
				colorIndex -= 16;
				if (colorIndex < 0)
					colorIndex += M.palette.length;
				break;

			case -2: 
				colorIndex += 16;
				if (colorIndex >= M.palette.length)
					colorIndex -= M.palette.length;
				break;

			case -3: 
				if (--colorIndex < 0)
					colorIndex = M.palette.length - 1;
				break;

			case -4: 
				if (++colorIndex >= M.palette.length)
					colorIndex = 0;
				break;

			case -6: 
				transitionEnd = M.now() + 500L;
				RaceCanvas.inputLocked = true;
				pendingMode = 2;
				break;
			}
			// The car image is reloaded only when the index actually changed, so keys that change
			// nothing cost nothing. Mode 1 never refreshes the texts.
			if (previousColor != colorIndex)
				car.loadImage(0, colorIndex);
			break;
		}
	}

	private void refreshTexts() {
		// selected[0] is mapped through slotIndex to find the catalog entry whose name is shown.
		partName = TuningCar.parts[0][TuningCar.slotIndex[0][car.selected[0]]].name;
		moneyText = (new StringBuffer())
				.append("W kieszeni masz ").append(M.instance.money).append("zł")
				.toString();
		nameWidth = BitmapFont.BOLD.textWidth(partName);
		priceText = (new StringBuffer()).append("Cena: ").append(car.computePrice()).append(" zł")
				.toString();
		weightText = (new StringBuffer()).append("Waga: ").append(car.computeWeight()).append(" kg")
				.toString();
		int cxa = car.computeStats();
		// CxA is stored in hundredths. The remainder is zero-padded, so 305 prints as "3.05".
		dragAreaText = (new StringBuffer()).append("CxA: ").append(cxa / 100).append(".").append(M.pad(cxa % 100, 2))
				.append(" m2").toString();
		// The left column is as wide as its widest line, so its background bars line up.
		leftColumnWidth = Math
				.max(Math.max(BitmapFont.BOLD.textWidth(priceText),
						BitmapFont.BOLD.textWidth(weightText)),
						BitmapFont.BOLD.textWidth(dragAreaText));
		powerText = (new StringBuffer()).append(car.peakPowerRaw).append("kW/")
				.append(car.peakPowerHp).append("HP").toString();
		torqueText = (new StringBuffer()).append(car.peakTorque).append("Nm")
				.toString();
		// The right column's width also counts its fixed heading, which can be wider than the
		// values.
		rightColumnWidth = Math.max(BitmapFont.BOLD.textWidth("Moc & Moment:"),
				Math.max(BitmapFont.BOLD.textWidth(powerText),
						BitmapFont.BOLD.textWidth(torqueText)));
	}

	public void paint(Graphics g) {
		// The index bounces back and forth between the two ends of M.bobOffsets, one step per
		// frame.
		if (bounceIndex <= 0 || bounceIndex >= M.bobOffsets.length - 1)
			bounceDir = -bounceDir;
		bounceIndex += bounceDir;
		g.setColor(0x404040);
		g.fillRect(0, 0, width, height);
		BitmapFont.REGULAR.draw(g, "Dziupla", 10, 0);
		car.draw(g);
		Image modeLabel;
		boolean sliding;
		// While sliding, the label of the mode being left stays on screen: pendingMode 1 (to
		// colours) shows "Kolor", and pendingMode 2 (to stats) shows "Parametry".
		if (pendingMode == 1 || pendingMode == 2) {
			sliding = true;
			modeLabel = pendingMode != 1 ? paramsImage : colorImage;
			long now = M.now();
			if (transitionEnd < now) {
				RaceCanvas.inputLocked = false;
				slideX = pendingMode == 2 ? 0 : panelWidth;
				transitionEnd = Long.MIN_VALUE;
				mode = pendingMode == 2 ? 0 : 1;
				pendingMode = 0;
			} else {
				// The easing index goes from 0 toward the end of the table as time runs out when
				// moving to colours, and from the end toward 0 when moving back. For example, 250
				// ms left with a 101-entry table picks index 250 * 100 / 500 = 50. The >> 10
				// treats easing entries as fractions over 1024.
				slideX = (panelWidth * M.easing[((pendingMode == 2 ? 0 : 500)
						+ (pendingMode != 2 ? -1 : 1) * (int) (transitionEnd - now))
						* (M.easing.length - 1) / 500]) >> 10;
			}
		} else {
			sliding = false;
			modeLabel = mode != 1 ? colorImage : paramsImage;
		}
		g.setColor(0x505050);
		g.fillRect(0, headerY, panelWidth, BitmapFont.BOLD.charHeight);
		BitmapFont.BOLD.drawAligned(g, partName, centerX, headerY, 2, -1);
		BitmapFont.BOLD.drawAligned(g, moneyText, centerX, headerY + BitmapFont.BOLD.charHeight, 2, -1);
		// Bobbing arrows are drawn on both sides of the part name and move outward by the same
		// offset.
		if (mode == 0 || sliding) {
			g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_NONE,
					(centerX - (nameWidth >> 1) - M.spriteWidth)
							- M.bobOffsets[bounceIndex],
					headerY + (BitmapFont.BOLD.charHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR,
					((centerX + (nameWidth >> 1)) + M.spriteWidth)
							+ M.bobOffsets[bounceIndex],
					headerY + (BitmapFont.BOLD.charHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			// Centres the two stat columns, with their 4 px gaps, together with the buy button's
			// width.
			int startX = width - ((leftColumnWidth + 4 + rightColumnWidth + 4) + buyButtonWidth) >> 1;
			g.translate(startX, 0);
			int rowY = listY;
			// The row bars reuse the 0x505050 colour that was set for the header.
			g.fillRect(1, rowY, leftColumnWidth + 1, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, priceText, 2, rowY);
			rowY += 2 + BitmapFont.BOLD.charHeight;
			g.fillRect(1, rowY, leftColumnWidth + 1, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, weightText, 2, rowY);
			rowY += 2 + BitmapFont.BOLD.charHeight;
			g.fillRect(1, rowY, leftColumnWidth + 1, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, dragAreaText, 2, rowY);
			int columnX = 2 + leftColumnWidth + 4;
			rowY = listY;
			// One bar covers all three right-hand rows: a line height plus two steps of (2 + line
			// height).
			g.fillRect(columnX - 1, rowY, rightColumnWidth + 1,
					BitmapFont.BOLD.charHeight + (2 + BitmapFont.BOLD.charHeight << 1));
			BitmapFont.BOLD.draw(g, "Moc & Moment:", columnX, rowY);
			rowY += 2 + BitmapFont.BOLD.charHeight;
			BitmapFont.BOLD.draw(g, powerText, columnX, rowY);
			rowY += 2 + BitmapFont.BOLD.charHeight;
			BitmapFont.BOLD.draw(g, torqueText, columnX, rowY);
			g.translate(-startX, 0);
		}
		if (mode == 1 || sliding) {
			// With slideX at panelWidth the grid sits at x = 0; at 0 it sits a full panel width to
			// the left.
			g.translate(-(panelWidth - slideX), 0);
			int index = 0;
			int y = listY;
			for (int row = 0; row < M.palette.length / 16; row++) {
				int x = 2;
				for (int col = 0; col < 16; col++) {
					g.setColor(M.palette[index]);
					g.fillRect(x, y, swatchWidth, swatchHeight);
					// The selected swatch gets a black outer outline and a white outline 1 px
					// inside it, so it shows on both light and dark colours.
					if (index == colorIndex) {
						g.setColor(0);
						g.drawLine(x, y, (x + swatchWidth) - 1, y);
						g.drawLine((x + swatchWidth) - 1, y, (x + swatchWidth) - 1,
								(y + swatchHeight) - 1);
						g.drawLine((x + swatchWidth) - 1, (y + swatchHeight) - 1, x,
								(y + swatchHeight) - 1);
						g.drawLine(x, (y + swatchHeight) - 1, x, y);
						g.setColor(16777215);
						g.drawLine(x + 1, y + 1, (x + swatchWidth) - 2, y + 1);
						g.drawLine((x + swatchWidth) - 2, y + 1, (x + swatchWidth) - 2,
								(y + swatchHeight) - 2);
						g.drawLine((x + swatchWidth) - 2, (y + swatchHeight) - 2, x + 1,
								(y + swatchHeight) - 2);
						g.drawLine(x + 1, (y + swatchHeight) - 2, x + 1, y + 1);
					}
					index++;
					x += swatchWidth;
				}

				y += swatchHeight;
			}

			g.translate(panelWidth - slideX, 0);
		}
		RaceCanvas.drawAligned(g, canBuy ? buyImage : cityImage, 0);
		if (modeLabel != null)
			RaceCanvas.drawAligned(g, modeLabel, 1);
	}
}
