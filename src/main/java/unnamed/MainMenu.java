/*
 * A four-item vertical menu slides in from the right over 500 ms, takes up, down and fire only
 * once it has settled, and then slides out to the left before acting on the choice. state steps
 * from 0 through 6. paint moves state through the timed phases, and handleCommand only moves it
 * from 2 to 3. Both are synchronized, so a key never changes state in the middle of a frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

public final class MainMenu extends Widget {

	public int selected;
	/**
	 * Each slot starts width * (i + 2) pixels off to the right, so lower items travel farther and
	 * arrive later in the shared easing.
	 */
	private int[] slotX;
	private int[] slideOffsets;
	private Image background;
	private Image slotImage;
	private Image selectedImage;
	private Image[] icons;
	public String[] menuItems;
	public int state;
	private long deadline;
	private int pulseIndex;
	private int pulseDir;

	public MainMenu(Image background, boolean gameStarted) {
		super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		this.background = background;
		this.icons = new Image[4];
		// The first icon is chosen by whether a game has already been started.
		this.icons[0] = M.loadImage((new StringBuffer("mi0")).append(gameStarted ? "b" : "a").toString());
		this.icons[1] = M.loadImage("mi1");
		this.icons[2] = M.loadImage("mi2");
		this.icons[3] = M.loadImage("mi3");
		this.selectedImage = M.loadImage("miba");
		this.slotImage = M.loadImage("mibb");
		this.slotX = new int[4];
		this.slideOffsets = new int[4];
		for (int i = 0; i < slotX.length; i++)
			slotX[i] = width + (width * (i + 1));
		pulseIndex = M.bobOffsets.length - 1 >> 1;
		pulseDir = 1;
		state = 0;
	}

	public synchronized boolean handleCommand(int key) {
		// Keys are swallowed while the menu is animating or finished, but true is still returned.
		if (state != 2)
			return true;
		switch (key) {
		default:
			break;

		case -2:
			selected++;
			if (selected > 3)
				selected = 0;
			break;

		case -1:
			selected--;
			if (selected < 0)
				selected = 3;
			break;

		case -5:
			switch (selected) {
			case 0:
				// Starting a game first shows the controls help if hint flag bit 0 is clear. Next
				// come the date warnings, and only after those does the exit slide begin.
				if ((M.instance.hintFlags & 1) == 0) {
					M.instance.setSubState(2052);
					M.canvas
							.showDialog("Aby poruszać się po grze używaj joysticka i klawiszy funkcyjnych. Zatwierdzaj wybór naciskając joystick (tzw. fire). Możesz też używać klawiszy 2,8,4,6 oraz 5 jako odpowiednio góra,dół,lewo,prawo i fire. Zamiast klawiszy funkcyjnych możesz używać klawiszy 1 i 3.");
					break;
				}
				if (M.dateStatus == 3 || M.dateStatus == 4) {
					M.instance.setSubState(2059);
					M.canvas
							.showDialog(
									"Ustaw prawidłową datę w komórce, inaczej Twoja furka pójdzie na złom!",
									(new String[] { "Wyjdź i zmień", "Gram od nowa" }));
					break;
				}
				if (M.dateStatus == 1 || M.dateStatus == 2) {
					M.instance.setSubState(2060);
					M.canvas
							.showDialog("Aby gra działała poprawnie musisz ustawić bieżącą datę w komórce.");
				} else {
					state = 3;
				}
				break;

			case 1:
				M.instance.setSubState(2054);
				M.canvas
						.showDialog(
								(new StringBuffer()).append(M.infoPrefix)
										.append("Aby przeczytać regulamin wybierz opcję 'Regulamin' (opcje zmienia się strzałkami w lewo i w prawo). Regulamin jest też dostępny na stronie internetowej www.racing-game.example")
										.toString(),
								menuItems = ((M.servicesId != -1 ? (new String[] { "Serwisy",
										"OK", "Regulamin", "Aktualizacja" })
										: (new String[] { "OK", "Regulamin", "Aktualizacja" }))));
				break;

			case 2:
				M.pageIndex = 0;
				M.instance.setSubState(2058);
				M.canvas.showDialog(M.pages[M.pageIndex], M.pageOptions);
				break;

			case 3:
				// Exiting also starts the slide-out; the app is destroyed only after it finishes,
				// in state 5.
				state = 3;
				break;
			}
			break;
		}
		return true;
	}

	public synchronized void paint(Graphics g) {
		long now;
		switch (state) {
		case 0:
			deadline = M.now() + 500L;
			for (int i = 0; i < slideOffsets.length; i++)
				slideOffsets[i] = 0;

			state = 1;
			break;

		case 1:
			now = M.now();
			if (deadline < now) {
				state = 2;
				for (int i = 0; i < slideOffsets.length; i++)
					slideOffsets[i] = slotX[i];

			} else {
				for (int i = 0; i < slideOffsets.length; i++)
					slideOffsets[i] = (slotX[i] * M.easing[((500 - (int) (deadline - now)) * (M.easing.length - 1))
							/ 500]) >> 10;

			}
			break;

		case 2:
			if (pulseIndex <= 0 || pulseIndex >= M.bobOffsets.length - 1)
				pulseDir = -pulseDir;
			pulseIndex += pulseDir;
			break;

		case 3:
			deadline = M.now() + 500L;
			state = 4;
			break;

		case 4:
			now = M.now();
			if (deadline < now) {
				state = 5;
				for (int i = 0; i < slideOffsets.length; i++)
					slideOffsets[i] = slotX[i] << 1;

			} else {
				// The slide-out goes on from slotX to 2 * slotX, pushing each slot a further slotX
				// pixels left of its resting place.
				for (int i = 0; i < slideOffsets.length; i++)
					slideOffsets[i] = slotX[i]
							+ ((slotX[i] * M.easing[((500 - (int) (deadline - now)) * (M.easing.length - 1))
									/ 500]) >> 10);

			}
			break;

		case 5:
			// State 6 is terminal, so the action below runs only once; only items 0 and 3 ever
			// reach this state.
			state = 6;
			RaceCanvas.inputLocked = false;
			switch (selected) {
			case 0:
				M.instance.switchScreen(3, M.instance.isGameStarted() ? 0 : 3076);
				break;

			case 3:
				M.instance.destroyApp(true);
				break;
			}
			break;
		}
		if (background == null) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		} else {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (icons != null) {
			int y = 0;
			g.translate(0, 60);
			for (int i = 0; i < slotX.length; i++) {
				g.drawImage(i != selected ? slotImage : selectedImage,
						80 + slotX[i] - slideOffsets[i], y, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(icons[i], 80 + slotX[i] - slideOffsets[i], y, Graphics.TOP | Graphics.RIGHT);
				// The bobbing pointer is drawn only beside the selected slot and only while the
				// menu is idle.
				if (state == 2 && i == selected)
					g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth,
							M.spriteHeight, 0, (80 + M.spriteWidth)
									- M.bobOffsets[pulseIndex], y
									+ (selectedImage.getHeight() - M.spriteHeight >> 1), Graphics.TOP | Graphics.LEFT);
				y += selectedImage.getHeight() + 1;
			}

			g.translate(0, -60);
		}
	}

	/**
	 * After release, paint skips the icons because icons is null, and it clears the screen to
	 * black.
	 */
	public synchronized void release() {
		slideOffsets = null;
		slotX = null;
		selectedImage = null;
		slotImage = null;
		background = null;
		for (int i = 0; i < icons.length; i++)
			icons[i] = null;

		icons = null;
	}
}
