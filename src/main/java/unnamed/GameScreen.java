/*
 * Runs the garage, parts, task-list and city screens, choosing what to show and how input acts
 * from M.screenId. reloadState must run after the screen changes and before painting. It loads or
 * drops the background images, resets the per-screen cursors, parses the task lines, places the
 * map pins or allocates the fireworks arrays, and shows first-visit hints. handleEvent moves
 * cursors for key codes, and handlePointer turns presses, drags, releases and taps into the same
 * cursor moves or into M.instance.sendCommand calls. paint draws from those same fields and writes
 * listTop, which the pointer hit tests read back. The four entry points reloadState, handleEvent,
 * handlePointer and paint are synchronized on this object, so a frame never sees a half-updated
 * cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

public final class GameScreen extends Component
{
	/**
	 * Indexed by menuIndex. paint draws the four labels at fixed spots around the car, and the tap
	 * test in handlePointer maps fixed screen regions back to these indices.
	 */
	private final String[] MENU_LABELS = {"Miasto", "Wyścigi", "Składzik", "Statsy"};
	/**
	 * Highlighted garage menu entry. Keys wrap it within 0 to 3, and a tap sets it before sending
	 * command -5, falling back to 0 when no entry is hit.
	 */
	public int menuIndex;
	public final int[] MENUS_BY_ID = {3, 3075, 5, 5121, 3, 3073, 3, Integer.MIN_VALUE};
	/**
	 * Highlight images for menu entries 0 to 2, loaded and dropped together with background in
	 * reloadState. The fourth element stays null because the last entry draws the statistics
	 * instead of a highlight.
	 */
	private Image[] buttonBackgrounds;
	/**
	 * x, y pairs, one per menu entry: entry i is drawn at BUTTON_OFFSETS[2i], BUTTON_OFFSETS[2i +
	 * 1].
	 */
	private final int[] BUTTON_OFFSETS = {0, 0, 0, 0, 0, 0, -1, -1};
	private Image background;
	private Image mapImage;

	private final Image MENU_ICON;
	private final Image MISSIONS_ICON;
	private final Image BYPASS_ICON;
	private final Image GARAGE_ICON;
	private final Image CITY_ICON;
	private final Image PAINT_ICON;
	private final Image BUY_ICON;
	private final Image FILL_ICON;
	private final Image LOAN_ICON;
	private final Image WORK_ICON;
	private final Image EXHIBIT_ICON;
	private final Image ERRAND_ICON;
	private final Image SEND_ICON;

	private final int   menuWidth;
	/**
	 * Width of list rows and of wrapped dialog text: the screen width less the menu label width
	 * and one bold line height.
	 */
	private final int   listWidth;
	private String      headerText;
	/**
	 * Wrapped text shown under the current list. paint sets its offsetY each frame from where the
	 * list ends, so it must be non-null whenever a list screen is painted.
	 */
	private WrappedText   currentDialog;
	private int         listTop;   // y coordinate of the top of the list
	/**
	 * Index into M.bobOffsets for the pulsing map dot and menu animation; pulseDir moves it by one
	 * each painted frame and flips at either end.
	 */
	private int         pulseFrame;
	private int         pulseDir;

	public int          selectedSlot;
	/**
	 * selectedIndex has two meanings. On the garage parts screen it is a position in
	 * M.instance.partChoices[selectedSlot], with -1 for the none entry. In the shop it is a
	 * position in CarBuild.partTable[selectedSlot].
	 */
	public int          selectedIndex;
	public int          colorIndex;
	/**
	 * 0 while the slot strip has focus, 1 while the parts strip has it. It picks the entryColors
	 * pair for each strip and decides which offset a horizontal drag moves.
	 */
	public int          focusArea;
	/**
	 * Widest TINY part name for each slot, measured once in the constructor. A slot with no parts
	 * keeps Integer.MIN_VALUE.
	 */
	private final int[] slotMaxWidths;

	// garage parts list
	private int         slotsOffset;
	/**
	 * slotsOffset and itemsOffset scroll the garage slot and part strips horizontally. Drags keep
	 * them between contentWidth minus the strip width and 0, so a negative value shifts the strip
	 * left.
	 */
	private int         itemsOffset;
	/**
	 * Sum of slotWidths of the garage slots that are not hidden, without the 1 pixel gaps. It
	 * bounds slot strip drags.
	 */
	private int         usedWidth;
	private int[]       partRowWidths;   // total width of the items of each slot

	private static final BitmapFont standardFont = BitmapFont.TINY;

	// levels
	public int          taskIndex;
	/**
	 * Level whose lines were last parsed. It starts at Integer.MIN_VALUE so the first visit to the
	 * task screen always parses.
	 */
	private int         currentLevel;
	/**
	 * Raw "name|details" lines of the current level, or null once every level is passed.
	 * levelNames and levelDetails hold the two halves of each line.
	 */
	private String[]    levelLines;
	private String[]    levelNames;
	private String[]    levelDetails;

	// town
	private CarBuild    previewBuild;   // used in the shop and the paint job
	/**
	 * placeIndex indexes this array, and the switches in handleEvent, handlePointer and paint
	 * attach behaviour to these indices by number, so reordering the names changes what each place
	 * does.
	 */
	private final String[] PLACE_NAMES = {"Stacja", "Bank", "Pośredniak", "Części", "Lakiernik", "Remiza",
			"Wystawa", "Refleks", "Dziupla", "Wyścigi", "Urząd", "Poczta", "Złom"};
	/**
	 * Width of the place list column: the widest TINY place name plus 2. The map image and pins
	 * are drawn to the right of it.
	 */
	private int         placeNameWidth;
	public int          placeIndex;
	public boolean      inTown;       // true = in a place, false = selecting a place
	/**
	 * Highlighted row in a town place list. It is reset to 0 on each entry and wraps under keys -1
	 * and -2.
	 */
	public int          itemIndex;
	//    station
	private String[] fuelNames = {"Bezołowiowa 95", "Olej silnikowy"};
	/**
	 * Built lazily on the first station visit as each name plus a price from fuelAmounts *
	 * fuelPrices / fuelDivisors. For example, 4 * 5 / 10 gives 2 and 4 * 50 / 10 gives 20.
	 */
	private String[] fuelLabels;
	public int[] fuelAmounts = {4, 4};
	public int[] fuelDivisors = {10, 10};
	private int[] fuelPrices = {5, 50};
	//    job centre
	private String[] jobLabels;
	/**
	 * Job rows are rebuilt from M.jobNames, M.jobDescriptions and M.jobWages on each visit to
	 * place 2, so they are null until the first visit.
	 */
	private String[] jobDescriptions;
	private int[] jobWages;

	/**
	 * Tab widths with 10 pixels of padding on each side. Index 0 is the "Wszystko" tab and slot s
	 * sits at s + 1, so the paint shop's all tab, slot -1, maps to index 0.
	 */
	private final int[] slotWidths;
	private int slotsTotal;
	private int allWidth;
	/**
	 * ordinaryWidth sums the tabs of the slots that are not special, which are the ones the shop
	 * lists, and bounds shop slot drags. availableWidth sums the widths of the parts that fit the
	 * car in the shop's current slot.
	 */
	private int ordinaryWidth;
	private int availableWidth;
	/**
	 * Per slot, the padded width of each CarBuild.partTable entry in table order. The garage
	 * reaches it from a part id through CarBuild.partIndex.
	 */
	private final int[][] partWidths;

	// shop
	private String priceText;
	private String weightText;
	private String picText;
	/**
	 * Texts and widths for the price, weight and pic rows under the shop preview, rebuilt by
	 * applyPart(true) and drawn by paint only while the parts strip has focus.
	 */
	private int priceWidth;
	private int weightWidth;
	/**
	 * Shop strip scroll offsets, kept apart from the garage's slotsOffset and itemsOffset and
	 * clamped the same way.
	 */
	private int shopSlotsOffset;
	private int shopItemsOffset;

	// paint job
	private int paintSlot;
	/**
	 * paintSlot is the tab being painted, with -1 for all. paintMode 0 moves among tabs and 1
	 * moves in the colour grid, and paintColor is the palette index under the grid cursor.
	 */
	private int paintMode;
	private int paintColor;
	/**
	 * Colour index per slot on the paint screen, -1 for none. The extra last element holds the
	 * shared colour used by the all tab.
	 */
	public int[] slotColors;
	private int paintOffset;
	private int gridLeft;
	/**
	 * Sum of the all tab and the tabs of upgrade slots that have a colour, each with a 1 pixel
	 * gap. It bounds paint tab drags.
	 */
	private int paintTotalWidth;

	//    bank
	public final int[] loanAmounts = {50000, 10000, 5000};
	private String[] loanLabels;
	//    exhibition
	private String[] exhibitNames = {"Obrzeża", "Wejście", "TopTuner", "Hala główna"};
	/**
	 * Price per exhibitNames entry. Labels are built once from both arrays on the first entry to
	 * place 6.
	 */
	public int[] exhibitPrices = {100, 200, 500, 1000};
	private String[] exhibitLabels;
	//    city hall
	private String[] docLabels = {"Rejestracja", "OC", "Obrazki"};
	private String[] docTexts = {"Koniecznie zarejestruj na siebie samochód, jak najszybciej po kupnie! Chyba że wolisz świecić oczami jak Cię złapią miśki...",
			"Ubezpieczenie trzeba mieć i już. Ważne tylko 30 dni, także lepiej pilnuj sprawy! Policja czai się za każdym drzewem...",
			"Obejrzyj ciekawy pokaz zdjęć by zdjąć z konta 10 punktów karnych. Na pokaz możesz iść maksymalnie raz na 24h"};
	//    post office
	private String[] shareLabels = {"Wyślij 'Odpicuj Furkę' znajomemu", "Inne gierki za darmo",
			"Wyślij gierkę znajomemu za darmo"};
	/**
	 * shareTexts[i] is the dialog for shareLabels[i]; updateDialog picks it by itemIndex.
	 */
	private String[] shareTexts = {"Wyślij grę 'Odpicuj Furkę' znajomej osobie, niech ma coś z życia! SMS na numer 0000 jest całkowicie darmowy.",
			"Ściągnij jedną z naszych gier za darmo, warto! SMS na numer 0000 jest całkowicie darmowy.",
			"Wyślij jedną z naszych gierek znajomej osobie za darmo, niech ma coś z życia! SMS na numer 0000 jest całkowicie darmowy."};
	public String birthDate;

	// city map
	private int[]       pinX;
	/**
	 * Pin positions relative to the map image, one per place. They are null unless the map is
	 * showing.
	 */
	private int[]       pinY;
	/**
	 * Visible height of the place list: the screen height less one REGULAR and one BOLD line.
	 */
	private final int   listHeight;
	/**
	 * Vertical scroll of the place list. It stays 0 or negative, and clampScroll and drags keep it
	 * in range.
	 */
	private int placesOffset = 0;
	/**
	 * Clip rectangle saved before each clipped strip is drawn and restored afterwards, so later
	 * drawing is not cut off.
	 */
	private int[] clipSave = new int[4];
	/**
	 * One pixel narrower than the screen. All horizontal strips clip and clamp to it.
	 */
	private final int contentWidth;

	/**
	 * Layout of the paint shop's colour grid, computed on entry. The shop also uses gridTop as the
	 * top of its price rows.
	 */
	private int gridTop;
	private int gridWidth;
	private int gridHeight;
	private int cellWidth;
	private int cellHeight;

	// pointer state
	private int pressX = -1;
	private int pressY = -1;
	/**
	 * scrollStart holds a strip offset as it was at press time, or Integer.MAX_VALUE when no
	 * horizontal drag is under way. A drag then sets offset = scrollStart + (x - pressX).
	 * scrollStartY does the same for the vertical place list.
	 */
	private int scrollStart = Integer.MAX_VALUE;
	private int scrollStartY = Integer.MAX_VALUE;
	/**
	 * Row found by the last inListRow call.
	 */
	private int pressIndex;

	// colors of slots: not focused, not focused selected, focused, focused selected
	private static final int[] entryColors = {5263440, 16252928, 5263440, 10944512};

	// fireworks shown after passing all levels (positions and velocities in fixed point)
	private static final int MAX_PARTICLES = 1230;
	/**
	 * Live particles occupy indices 0 to particleCount - 1. reloadState sets the arrays to null
	 * and reallocates them only for the all-levels-passed screen. The capacity of 1230 covers the
	 * worst case: 30 rockets that all burst in one frame add 40 sparks each while still counted,
	 * giving 30 + 30 * 40.
	 */
	private int particleCount;
	private boolean[] particleDead;
	private int[] particleX;
	private int[] particleY;
	private int[] particlePeak;   // Integer.MAX_VALUE = spark of an exploded rocket
	private int[] particleVelX;
	private int[] particleVelY;
	private int[] particleColor;
	/**
	 * Creation time from M.now(). Each particle's position is computed in closed form from elapsed
	 * time rather than stepped frame by frame.
	 */
	private long[] particleStart;

	/**
	 * Creates the button label images, then measures every width the strips need once, so layout
	 * code later only reads arrays. It ends by calling M.instance.refresh() while holding
	 * saveLock.
	 */
	public GameScreen()
	{
		super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		MENU_ICON     = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Menu");
		menuWidth     = MENU_ICON.getWidth();
		MISSIONS_ICON = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Zadania");
		BYPASS_ICON   = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Omiń");
		GARAGE_ICON   = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Garaż");
		CITY_ICON     = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Miasto");
		PAINT_ICON    = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Maluj");
		BUY_ICON      = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Kup");
		FILL_ICON     = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Lej do pełna!");
		LOAN_ICON     = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Pożycz!");
		WORK_ICON     = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Do roboty!");
		EXHIBIT_ICON   = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Wystaw furę");
		ERRAND_ICON  = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Załatw sprawę");
		SEND_ICON     = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Wyślij");
		// Example: with width 640, a menu label 60 wide and a bold line height of 20, rows are 560
		// pixels wide.
		listWidth = width - menuWidth - BitmapFont.BOLD.charHeight;

		// Starts the pulse halfway through M.bobOffsets. A shift binds looser than a subtraction,
		// so 7 entries give (7 - 1) >> 1 = 3.
		pulseFrame = M.bobOffsets.length - 1 >> 1;
		pulseDir   = 1;

		menuIndex = 0;
		focusArea = 0;

		// loans
		loanLabels = new String[loanAmounts.length];
		for (int i = 0; i < loanAmounts.length; i++)
		{
			// Example label: "50000 zł".
			loanLabels[i] = new StringBuffer().append(loanAmounts[i]).append(" zł").toString();
		}
		// city
		listHeight = height - (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
		// Starts at Integer.MIN_VALUE so the first measured name always wins the Math.max.
		placeNameWidth = Integer.MIN_VALUE;
		for (int i = 0; i < PLACE_NAMES.length; i++)
		{
			placeNameWidth = Math.max(placeNameWidth, BitmapFont.TINY.textWidth(PLACE_NAMES[i]));
		}
		placeNameWidth += 2;
		// part shop
		slotWidths = new int[CarBuild.slotCount + 1];
		// Every tab and part width adds 10 pixels of padding on each side, which matches the text
		// being drawn at offset + 10.
		slotWidths[0] = standardFont.textWidth("Wszystko") + 2 * 10;
		partWidths = new int[CarBuild.slotCount][];

		// slotsTotal includes the all tab, while allWidth counts only the real slots.
		slotsTotal = slotWidths[0];
		for (int slot = 0; slot < CarBuild.slotCount; slot++)
		{
			slotWidths[1 + slot] = standardFont.textWidth(CarBuild.categoryNames[slot]) + 2 * 10;
			slotsTotal += slotWidths[1 + slot];
			allWidth += slotWidths[1 + slot];
			// Special slots are left out here because the shop strip skips them.
			if (!CarBuild.isSpecialSlot(slot))
			{
				ordinaryWidth += slotWidths[1 + slot];
			}
			// Widths follow partTable order, not collection order. The garage translates ids with
			// CarBuild.partIndex before indexing.
			partWidths[slot] = new int[CarBuild.partTable[slot].length];
			for (int part = 0; part < CarBuild.partTable[slot].length; part++)
			{
				partWidths[slot][part] = standardFont.textWidth(CarBuild.partTable[slot][part].name) + 2 * 10;
			}
		}
		// garage
		slotMaxWidths = new int[CarBuild.slotCount];
		for (int slot = 0; slot < CarBuild.slotCount; slot++)
		{
			// A slot with no parts leaves max at Integer.MIN_VALUE.
			int max = Integer.MIN_VALUE;
			Part[] parts = CarBuild.partTable[slot];
			for (int part = 0; part < parts.length; part++)
			{
				max = Math.max(max, standardFont.textWidth(parts[part].name));
			}
			slotMaxWidths[slot] = max;
		}

		// levels
		currentLevel = Integer.MIN_VALUE;

		// for scrollbar
		contentWidth = width - 1;

		// Refreshes the game state under saveLock, which reloadState's pending-message read also
		// holds.
		synchronized (M.instance.saveLock)
		{
			M.instance.refresh();
		}
	}

	// slots that are special or have no parts are not listed in the garage
	private static boolean isHidden(int slot)
	{
		// A slot appears in the garage only when it is not special and at least one part has been
		// collected for it. The strip drawing, tab offsets, usedWidth and hit tests all use this
		// same test, so drawing and tapping stay aligned.
		if (!CarBuild.isSpecialSlot(slot) && M.instance.partChoices[slot].size() > 0)
		{
			return false;
		}
		return true;
	}

	// called when the state of the game changes
	public final synchronized void reloadState()
	{
		// Must run after M.screenId changes and before paint, since paint relies on background,
		// pins, dialogs and particle arrays prepared here. Only the garage screens, the parts
		// screen and screen 3078 draw background, so other screens drop the images and these load
		// them only when missing.
		if (M.screenId != 0 && M.screenId != 3076 && M.screenId != 3078 && M.screenId != 3073)
		{
			background = null;
			if (buttonBackgrounds != null)
			{
				for (int i = 0; i < buttonBackgrounds.length; i++)
				{
					buttonBackgrounds[i] = null;
				}
				buttonBackgrounds = null;
			}
		}
		else
		{
			if (background == null)
			{
				background = M.loadImage("bgg");
			}
			if (buttonBackgrounds == null)
			{
				buttonBackgrounds = new Image[]{M.loadImage("bggt"), M.loadImage("bggr"), M.loadImage("bggp"), null};
			}
		}
		// Pins and particles are rebuilt for each screen. Particle arrays are cleared before any
		// screen may reallocate them.
		initPins();
		particleCount = 0;
		particleDead = null;
		particleColor = null;
		particleVelY = null;
		particleVelX = null;
		particlePeak = null;
		particleY = null;
		particleX = null;
		particleStart = null;
		switch (M.screenId)
		{
			// garage
			case 0:
			case 3076:
				// Subtraction binds tighter than the shift, so with a 640 pixel screen (640 - 496)
				// >> 1 gives 72, centring a 496 pixel span.
				M.instance.car.offsetX = RaceCanvas.screenWidth - 496 >> 1;
				M.instance.car.offsetY = (RaceCanvas.screenHeight - 198 >> 1) - 10;
				selectedIndex = 0;
				selectedSlot = 0;
				// The empty-garage screen shows only its own dialog and skips the first-time
				// hints.
				if (M.screenId == 3076)
				{
					M.canvas.showDialog("Garaż pusty, furkę zbóje ukradli, policja ma to w dupie. Dobrze, że ubezpieczenie wypłaciło kasę i babcia trochę pożyczyła, bo wozić się czymś trzeba! Czas na wizytę w dziupli...");
					break;
				}
				// Each first-time hint has its own hintFlags bit, which is saved at once so the
				// hint appears only once. Each branch breaks after its dialog, so at most one hint
				// shows per reload.
				if ((M.instance.hintFlags & 2) == 0)
				{
					M.instance.hintFlags |= 2;
					M.instance.saveGame();
					M.instance.car.loadImages();
					M.canvas.showDialog("Garaż to Twoja ulubiona miejscówka. Poruszaj się dotykając strzałeczek. Pacnięcie w 'Statsy' (lub w lewy górny róg ekranu) wysunie pełne statystyki, suwaj palcem by przewijać je w górę i w dół, pacnij w przycisk ze strzałką by je schować.");
					break;
				}
				if ((M.instance.hintFlags & 0x40000000) == 0)
				{
					M.instance.hintFlags |= 0x40000000;
					M.instance.saveGame();
					M.instance.car.loadImages();
					M.canvas.showDialog("Ścigaj się przez Internet! Wejdź do 'Wyścigi' i tam już szybko sie zorientujesz w co dalej kliknąć :)");
				}
				break;

			// car parts
			case 3073:
				// Measures each visible slot's part row, including the none entry, so horizontal
				// drags can be clamped to the row width.
				focusArea = 0;
				selectedSlot = 0;
				usedWidth = 0;
				partRowWidths = new int[CarBuild.slotCount];
				for (int slot = 0; slot < CarBuild.slotCount; slot++)
				{
					partRowWidths[slot] = 0;
					if (!isHidden(slot))
					{
						// Non-frame slots start at -1 to count the none entry, which is measured
						// with partTable entry 0. Choice ids are the low byte of each stored
						// Integer.
						for (int part = CarBuild.isFrameSlot(slot) ? 0 : -1; part < M.instance.partChoices[slot].size(); part++)
						{
							// -1 stands for the "none" item
							int id = part == -1 ? -1 : ((Integer) M.instance.partChoices[slot].elementAt(part)).intValue() & 0xff;
							partRowWidths[slot] += partWidths[slot][id == -1 ? 0 : CarBuild.partIndex[slot][id]];
						}
						// Only visible slots add to the slot strip width.
						usedWidth += slotWidths[slot + 1];
					}
				}
				// The increment runs before the first test, so the search starts at slot 1 and
				// slot 0 is never chosen here.
				do
				{
					selectedSlot++;
				}
				while (isHidden(selectedSlot));
				// Points selectedIndex at the part the car currently shows in that slot.
				updateSelection();
				slotsOffset = 0;
				break;

			// levels
			case 3074:
				// Lines are parsed only when the level changes, so taskIndex survives leaving and
				// re-entering the task screen.
				if (currentLevel != M.instance.level)
				{
					currentLevel = M.instance.level;
					// Past the last entry of M.LEVELS, levelLines stays null, which selects the
					// fireworks screen below.
					levelLines   = M.instance.level >= M.LEVELS.length ? null : M.LEVELS[M.instance.level];
					taskIndex    = 0;
					if (levelLines != null)
					{
						levelNames = new String[levelLines.length];
						levelDetails = new String[levelLines.length];
						for (int i = 0; i < levelLines.length; i++)
						{
							String line = levelLines[i];
							// Splits each line on its first "|". Each line needs one, since
							// substring(0, index) with index -1 throws. When nothing follows the
							// "|", levelDetails[i] stays null.
							int index = line.indexOf("|");
							levelNames[i] = line.substring(0, index);
							if (index + 1 < line.length())
							{
								levelDetails[i] = line.substring(index + 1, line.length());
							}
						}
					}
				}
				// All levels passed: the screen shows a closing dialog, puts the car just above
				// the bottom icon row and allocates the fireworks arrays that paint fills.
				if (levelLines == null)
				{
					// all levels passed
					levelNames = null;
					levelDetails = null;
					currentDialog = new WrappedText("Przeszedłeś wszystkie poziomy i jesteś najlepszy! Sprawdź niebawem czy jest nowa wersja gry z trybem MULTI! Ścigaj się ze znajomymi!",
							listWidth, BitmapFont.BOLD);
					M.instance.car.offsetX = RaceCanvas.screenWidth - 496 >> 1;
					// Leaves 198 pixels plus the icon height between offsetY and the bottom edge.
					M.instance.car.offsetY = height - 198 - GARAGE_ICON.getHeight();
					particleDead = new boolean[MAX_PARTICLES];
					particleX = new int[MAX_PARTICLES];
					particleY = new int[MAX_PARTICLES];
					particlePeak = new int[MAX_PARTICLES];
					particleVelX = new int[MAX_PARTICLES];
					particleVelY = new int[MAX_PARTICLES];
					particleColor = new int[MAX_PARTICLES];
					particleStart = new long[MAX_PARTICLES];
					break;
				}
				// Shows the details of the task last selected, which stays unchanged when the
				// level has not changed.
				currentDialog = new WrappedText(levelDetails[taskIndex], listWidth, BitmapFont.BOLD);
				headerText = new StringBuffer("Zadania, poziom ").append(currentLevel).append(":").toString();
				break;

			// city
			case 3075:
				// A place queued elsewhere is entered at once and the queue is cleared, so it
				// takes effect once. Only the bank needs its dialog set here.
				if (M.instance.pendingPlace != -1)
				{
					placeIndex = M.instance.pendingPlace;
					M.instance.pendingPlace = -1;
					inTown     = true;
					itemIndex  = 0;
					if (placeIndex == 1)
					{
						currentDialog = new WrappedText("Tutaj możesz wziąć pożyczkę jeśli brak Ci gotówki na samochodowe zachcianki",
								listWidth, BitmapFont.BOLD);
					}
				}
				else if ((M.instance.hintFlags & 0x20) == 0)
				{
					M.instance.hintFlags |= 0x20;
					M.instance.saveGame();
					M.canvas.showDialog("Ryk klaksonów, światła neonów, korki - to nie byle miasteczko powiatowe! Dobrze, że wziąłeś GiePeŁesa, bo byłoby z Tobą cienko. Suwaj w górę i dół po nazwach miejsc by przesuwać listę. By wejść do aktualnie zaznaczonego miejsca pacnij w czerwoną kropkę na mapie.");
				}
				// inTown keeps its value from the last city visit unless a place was queued above.
				headerText = inTown ? PLACE_NAMES[placeIndex] : "Witaj w Mieście!";
				// Resetting to 0 and then clamping scrolls just far enough to show placeIndex.
				placesOffset = 0;
				clampScroll();
				break;

			case 3077:
				// This dialog offers two option labels, unlike the plain hint dialogs.
				M.canvas.showDialog("Fura jest, dobrze jest :) Kurzyć w garażu to na pewno się nie będzie - Twoja zasada to 200km dziennie minimum! Tylko co by tu zadziałać... (Wybierz 'Zadania' by zobaczyć listę albo 'Chrzanić zadania' by iść swoją ścieżką)",
						new String[]{"Zadania", "Chrzanić zadania"});
				break;

			case 3078:
			{
				String reason;
				// Ending codes 0 to 3 each have their own text. Any other value shows no dialog.
				switch (M.instance.ending())
				{
					case 0:
						reason = "No i stało się. Skończyła się wacha, a Ty w ciemnej dupie. Pamiętaj by tankować furkę, bo jeździsz cały czas, nawet gdy gra jest wyłączona!";
						break;
					case 1:
						reason = "TRAGEDIA! Skończył się olej silnikowy, silnik zatarty! Jeździsz cały czas, nawet gdy gra jest wyłączona, zwracaj uwagę na poziom oleju!";
						break;
					case 2:
						reason = "No to sobie nagrabiłeś punkciochów. Nastepnym razem trzymaj rękę na pulsie i chodź na obrazkowe sesje w urzędzie.";
						break;
					case 3:
						reason = "Wygrałeś 'Laury Głupoty', zniszczyłeś silnik, to koniec!";
						break;
					default:
						reason = null;
						break;
				}
				if (reason != null)
				{
					M.canvas.showDialog(reason, new String[]{"Uratuj", "Graj od nowa"});
				}
				break;
			}

			case 3079:
				M.canvas.showDialog("Musisz zdobyć nową furę. Ale tym razem jej nie zarżnij, ok?");
				break;

			default:
				break;
		}
		// previewBuild lives only inside the shop (place 3) and the paint shop (place 4). Anywhere
		// else in the city it is dropped.
		if (M.screenId == 3075 && (!inTown || placeIndex != 3 && placeIndex != 4))
		{
			previewBuild = null;
		}
		// Car images are released on the task list and in the city, which do not draw
		// M.instance.car. They are loaded everywhere else, including the fireworks screen, which
		// draws the car.
		if (M.screenId == 3074 && levelLines != null || M.screenId == 3075)
		{
			M.instance.car.release();
		}
		else
		{
			M.instance.car.loadImages();
		}
		// Asks the VM to reclaim the images just dropped before the next screen loads more.
		System.gc();

		// show pending message
		synchronized (M.instance.saveLock)
		{
			String text;
			// Shows at most one queued message per reload, read under saveLock.
			if ((text = M.instance.nextMessage(null)) != null)
			{
				M.showNotice(text);
			}
		}
	}

	/**
	 * Loads the map and places one pin per place, only on the city map. Inside a place, or on any
	 * other screen, the map and pins are set to null.
	 */
	private void initPins()
	{
		if (M.screenId == 3075 && !inTown)
		{
			mapImage = M.loadImage("bgt");
			pinX = new int[PLACE_NAMES.length];
			pinY = new int[PLACE_NAMES.length];
			// fixed seed keeps the places at the same spots on the map
			long seed = M.random.nextLong();
			// Draws a long to use later as a seed, switches to a fixed seed for the pins, then
			// reseeds with that long so later random draws do not repeat the fixed sequence.
			M.random.setSeed(-1059136595L);
			for (int i = 0; i < PLACE_NAMES.length; i++)
			{
				// Pins keep 5 pixels from the edges and fit both the map and the room right of the
				// list. For example, a 400 pixel map with width 640 and placeNameWidth 100 gives 5
				// + M.randomInt(390). The y range also leaves the bottom icon height plus 20 free.
				pinX[i] = 5 + M.randomInt(Math.min(mapImage.getWidth(), width - placeNameWidth) - 10);
				pinY[i] = 5 + M.randomInt(mapImage.getHeight() - 10 - (GARAGE_ICON.getHeight() + 20));
			}
			M.random.setSeed(seed);
			return;
		}
		// Inside a place or on other screens no map is kept, so paint skips the map branch.
		mapImage = null;
		pinY = null;
		pinX = null;
	}

	private void clampScroll()
	{
		// Each place row is BitmapFont.TINY.charHeight + 4 pixels plus a 1 pixel gap. For example, height 16
		// and placeIndex 12 give topOffset 252, and with listHeight 200 the offset is clamped to
		// 200 - 252 - 20 = -72.
		int topOffset = placeIndex * (BitmapFont.TINY.charHeight + 4 + 1);
		if (placesOffset + topOffset < 0)
		{
			placesOffset = -topOffset;
		}
		else if (placesOffset + topOffset + BitmapFont.TINY.charHeight + 4 > listHeight)
		{
			placesOffset = listHeight - topOffset - (BitmapFont.TINY.charHeight + 4);
		}
	}

	/**
	 * Finds where the car's current part for selectedSlot sits among the collected choices by
	 * comparing low bytes. If none matches, selectedIndex stays -1, which the garage list shows as
	 * the none entry.
	 */
	private void updateSelection()
	{
		selectedIndex = -1;
		for (int i = 0; i < M.instance.partChoices[selectedSlot].size(); i++)
		{
			if ((((Integer) M.instance.partChoices[selectedSlot].elementAt(i)).intValue() & 0xff) == M.instance.car.selected[selectedSlot])
			{
				selectedIndex = i;
				return;
			}
		}
	}

	/**
	 * Handles one key code for the given screen. The city case splits further into place lists,
	 * the shop, the paint shop and the place list on the map. Afterwards it scrolls the affected
	 * strip so the cursor stays fully visible within contentWidth.
	 */
	public final synchronized void handleEvent(int screen, int key)
	{
		switch (screen)
		{
			// car parts
			case 3073:
			{
				switch (focusArea)
				{
					case 0: // selecting slot
					case 1: // selecting part for slot
						switch (key)
						{
							// Key -5 toggles focus between the strips. Entering the parts strip
							// puts that part on the car, and leaving it re-reads selectedIndex
							// from the car.
							case -5:
								if (focusArea == 0)
								{
									focusArea = 1;
									updateCursorItem();
									break;
								}
								focusArea = 0;
								updateSelection();
								break;
							// In the slot strip, key -4 moves to the next visible slot, wrapping
							// past the last. In the parts strip it moves to the next choice,
							// wrapping to 0 for frame slots and to -1, the none entry, for others.
							case -4:
								if (focusArea == 0)
								{
									do
									{
										selectedSlot = (selectedSlot + 1) % CarBuild.slotCount;
									}
									while (isHidden(selectedSlot));
									updateSelection();
									break;
								}
								if (focusArea == 1)
								{
									selectedIndex++;
									if (selectedIndex >= M.instance.partChoices[selectedSlot].size())
									{
										selectedIndex = CarBuild.isFrameSlot(selectedSlot) ? 0 : -1;
									}
									updateCursorItem();
								}
								break;
							case -3:
								if (focusArea == 0)
								{
									do
									{
										selectedSlot--;
										if (selectedSlot < 0)
										{
											selectedSlot = CarBuild.slotCount - 1;
										}
									}
									while (isHidden(selectedSlot));
									updateSelection();
									break;
								}
								if (focusArea == 1)
								{
									selectedIndex--;
									// Going before the lowest index wraps to the last choice. The
									// lowest index is 0 for frame slots and -1 for the rest.
									if (selectedIndex < (CarBuild.isFrameSlot(selectedSlot) ? 0 : -1))
									{
										selectedIndex = M.instance.partChoices[selectedSlot].size() - 1;
									}
									updateCursorItem();
								}
								break;
							// Keys -2 and -1 only move focus, down to the parts strip and up to
							// the slots.
							case -2:
								focusArea = 1;
								break;
							case -1:
								focusArea = 0;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				// keep the selected slot and part visible
				int slotOffset = 0;
				// Sums the widths plus 1 pixel gaps of visible tabs before the selected one. For
				// example, tabs 80 and 90 give 172; with slotsOffset -200 the tab would start at
				// -28, so slotsOffset becomes -172.
				for (int slot = 0; slot < selectedSlot; slot++)
				{
					if (!isHidden(slot))
					{
						slotOffset += slotWidths[slot + 1] + 1;
					}
				}
				if (slotsOffset + slotOffset < 0)
				{
					slotsOffset = -slotOffset;
				}
				else if (slotsOffset + slotOffset + slotWidths[1 + selectedSlot] > contentWidth)
				{
					slotsOffset = contentWidth - (slotOffset + slotWidths[1 + selectedSlot]);
				}
				// For non-frame slots the none entry comes first, so a real part starts after
				// partWidths[slot][0].
				int itemOffset = CarBuild.isFrameSlot(selectedSlot) || selectedIndex == -1 ? 0 : partWidths[selectedSlot][0];
				for (int part = 0; part < selectedIndex; part++)
				{
					itemOffset += partWidths[selectedSlot][CarBuild.partIndex[selectedSlot][((Integer) M.instance.partChoices[selectedSlot].elementAt(part)).intValue() & 0xff]];
				}
				if (itemsOffset + itemOffset < 0)
				{
					itemsOffset = -itemOffset;
					return;
				}
				// If the selected part's right edge passes contentWidth, the strip shifts left
				// just enough to end it at contentWidth.
				if (itemsOffset + itemOffset + partWidths[selectedSlot][selectedIndex == -1 ? 0
						: CarBuild.partIndex[selectedSlot][((Integer) M.instance.partChoices[selectedSlot].elementAt(selectedIndex)).intValue() & 0xff]] > contentWidth)
				{
					itemsOffset = contentWidth - (itemOffset + partWidths[selectedSlot][selectedIndex == -1 ? 0
							: CarBuild.partIndex[selectedSlot][((Integer) M.instance.partChoices[selectedSlot].elementAt(selectedIndex)).intValue() & 0xff]]);
				}
				return;
			}

			// levels
			case 3074:
				// Keys -2 and -1 cycle the task cursor with wrap-around. A change clears
				// currentDialog so the details are rebuilt below.
				if (levelLines != null)
				{
					switch (key)
					{
						case -2:
							if (++taskIndex >= levelLines.length)
							{
								taskIndex = 0;
							}
							currentDialog = null;
							break;
						case -1:
							if (--taskIndex < 0)
							{
								taskIndex = levelLines.length - 1;
							}
							currentDialog = null;
							break;
						default:
							break;
					}
					// The dialog is rebuilt only when a key moved the cursor, since other keys
					// leave it set.
					if (currentDialog == null)
					{
						currentDialog = new WrappedText(levelDetails[taskIndex], listWidth, BitmapFont.BOLD);
						return;
					}
				}
				break;

			// city
			case 3075:
				// Inside a place, key -7 leaves for the map. The other keys go to the place's own
				// list, or to the shop or paint controls.
				if (inTown)
				{
					// Leaving a place drops previewBuild, which undoes any unbought preview, and
					// rebuilds the map pins.
					if (key == -7)
					{
						// back to the map
						inTown = false;
						previewBuild = null;
						headerText = "Witaj w Mieście!";
						initPins();
						return;
					}
					// products is only used to know how many rows a plain list has. The shop and
					// paint shop set it to null because they handle keys themselves.
					String[] products;
					switch (placeIndex)
					{
						case 0:
							products = fuelNames;
							break;
						case 1:
							products = loanLabels;
							break;
						case 2:
							products = jobLabels;
							break;
						case 3:
						{
							products = null;
							// The label lets slot moves and unknown keys leave without calling
							// applyPart. Part and focus keys set load and fall through to
							// applyPart, which previews the part when load is true and restores
							// the owned parts when it is false.
							shop:
							switch (focusArea)
							{
								case 0:
								case 1:
								{
									boolean load;
									switch (key)
									{
										case -5:
											focusArea = focusArea == 1 ? 0 : 1;
											load = focusArea == 1;
											break;
										case -4:
											if (focusArea == 0)
											{
												do
												{
													// Moves to the next slot that is not special,
													// wrapping. It selects that slot's first part and
													// scrolls its part strip back to the start.
													selectedSlot = (selectedSlot + 1) % CarBuild.slotCount;
												}
												while (CarBuild.isSpecialSlot(selectedSlot));
												selectFirstPart();
												shopItemsOffset = 0;
												break shop;
											}
											if (focusArea == 1)
											{
												nextPart();
												load = true;
												break;
											}
											break shop;
										case -3:
											if (focusArea == 0)
											{
												do
												{
													selectedSlot--;
													if (selectedSlot < 0)
													{
														selectedSlot = CarBuild.slotCount - 1;
													}
												}
												while (CarBuild.isSpecialSlot(selectedSlot));
												selectFirstPart();
												shopItemsOffset = 0;
												break shop;
											}
											if (focusArea == 1)
											{
												// previous part that fits the car
												do
												{
													selectedIndex--;
													if (selectedIndex < 0)
													{
														selectedIndex = CarBuild.partTable[selectedSlot].length - 1;
													}
												}
												// Skips parts whose fitMask lacks the bit for the
												// car's frame, car.selected[0], and entries with a
												// negative id, matching nextPart.
												while ((CarBuild.partTable[selectedSlot][selectedIndex].fitMask & 1 << M.instance.car.selected[0]) == 0
														|| CarBuild.partTable[selectedSlot][selectedIndex].id < 0);
												load = true;
												break;
											}
											break shop;
										case -2:
											focusArea = 1;
											load = true;
											break;
										case -1:
											focusArea = 0;
											load = false;
											break;
										default:
											break shop;
									}
									applyPart(load);
									break;
								}
								default:
									break;
							}
							// The same keep-visible step as in the garage, but counting the tabs
							// that are not special, the ones the shop strip draws.
							int slotOffset = 0;
							for (int slot = 0; slot < selectedSlot; slot++)
							{
								if (!CarBuild.isSpecialSlot(slot))
								{
									slotOffset += slotWidths[slot + 1] + 1;
								}
							}
							if (shopSlotsOffset + slotOffset < 0)
							{
								shopSlotsOffset = -slotOffset;
							}
							else if (shopSlotsOffset + slotOffset + slotWidths[selectedSlot + 1] > contentWidth)
							{
								shopSlotsOffset = contentWidth - (slotOffset + slotWidths[selectedSlot + 1]);
							}
							// Only parts that fit the car take space in the strip, so only they
							// add to the offset.
							int itemOffset = 0;
							for (int i = 0; i < selectedIndex; i++)
							{
								if ((CarBuild.partTable[selectedSlot][i].fitMask & 1 << M.instance.car.selected[0]) != 0 && CarBuild.partTable[selectedSlot][i].id >= 0)
								{
									itemOffset += partWidths[selectedSlot][i];
								}
							}
							if (shopItemsOffset + itemOffset < 0)
							{
								shopItemsOffset = -itemOffset;
								break;
							}
							if (shopItemsOffset + itemOffset + partWidths[selectedSlot][selectedIndex] > contentWidth)
							{
								shopItemsOffset = contentWidth - (itemOffset + partWidths[selectedSlot][selectedIndex]);
							}
							break;
						}
						case 4:
							products = null;
							// Mode 0 moves among tabs; the code after this block runs for grid
							// mode only.
							if (paintMode == 0)
							{
								// selecting slot to paint
								switch (key)
								{
									case -5:
									case -2:
										paintMode = 1;
										// Opens the grid at the colour of the current tab. The all
										// tab reads the shared colour stored at index
										// CarBuild.slotCount.
										paintColor = slotColors[paintSlot == -1 ? CarBuild.slotCount : paintSlot];
										break;
									case -4:
										// Walks forward to the next upgrade slot that has a part
										// in previewBuild, wrapping past the last slot to the all
										// tab, -1. The all tab always ends the loop.
										do
										{
											paintSlot++;
											if (paintSlot >= CarBuild.slotCount)
											{
												paintSlot = -1;
											}
										}
										while (paintSlot != -1 && (!CarBuild.isUpgradeSlot(paintSlot) || previewBuild.selected[paintSlot] == -1));
										break;
									case -3:
										do
										{
											paintSlot--;
											if (paintSlot < -1)
											{
												paintSlot = CarBuild.slotCount - 1;
											}
										}
										while (paintSlot != -1 && (!CarBuild.isUpgradeSlot(paintSlot) || previewBuild.selected[paintSlot] == -1));
										break;
									default:
										break;
								}
								// Tab offsets start with the all tab at slot -1, whose width is
								// slotWidths[0].
								int slotOffset = 0;
								for (int slot = -1; slot < paintSlot; slot++)
								{
									if (slot == -1 || CarBuild.isUpgradeSlot(slot) && previewBuild.selected[slot] != -1)
									{
										slotOffset += slotWidths[slot + 1] + 1;
									}
								}
								if (paintOffset + slotOffset < 0)
								{
									paintOffset = -slotOffset;
									break;
								}
								if (paintOffset + slotOffset + slotWidths[paintSlot + 1] > contentWidth)
								{
									paintOffset = contentWidth - (slotOffset + slotWidths[paintSlot + 1]);
								}
								break;
							}
							// selecting color in the 16 column grid
							switch (key)
							{
								// In the 16 column grid, keys -4 and -3 step one colour and wrap
								// across the whole palette. Keys -2 and -1 jump one row of 16 and
								// wrap; with 64 colours, 55 + 16 = 71 becomes 7. Key -5 returns to
								// the tabs.
								case -5:
									paintMode = 0;
									break;
								case -4:
									if (++paintColor >= M.palette.length)
									{
										paintColor = 0;
									}
									break;
								case -3:
									if (--paintColor < 0)
									{
										paintColor = M.palette.length - 1;
									}
									break;
								case -2:
									paintColor += 16;
									if (paintColor >= M.palette.length)
									{
										paintColor -= M.palette.length;
									}
									break;
								case -1:
									paintColor -= 16;
									if (paintColor < 0)
									{
										paintColor += M.palette.length;
									}
									break;
								default:
									break;
							}
							// Each grid key repaints the preview at once. Nothing is bought or
							// saved here.
							applyPaint();
							break;
						case 6:
							products = exhibitNames;
							break;
						case 10:
							products = docLabels;
							break;
						case 11:
							products = shareLabels;
							break;
						default:
							products = null;
							break;
					}
					// Plain lists wrap under keys -1 and -2. Other keys leave itemIndex alone.
					if (products != null)
					{
						if (key == -1)
						{
							itemIndex--;
							if (itemIndex < 0)
							{
								itemIndex = products.length - 1;
							}
						}
						else if (key == -2)
						{
							itemIndex++;
							if (itemIndex >= products.length)
							{
								itemIndex = 0;
							}
						}
					}
					// Rebuilds the dialog for places whose text depends on itemIndex.
					updateDialog();
					return;
				}
				// pick place
				switch (key)
				{
					// Key -5 enters the highlighted place. Some places act at once or refuse
					// entry, and then enter is set to false so the view stays on the map.
					case -5:
					{
						// visit place
						boolean enter = true;
						switch (placeIndex)
						{
							case 0:
								// Built once and reused on later visits.
								if (fuelLabels == null)
								{
									fuelLabels = new String[fuelNames.length];
									for (int i = 0; i < fuelNames.length; i++)
									{
										fuelLabels[i] = new StringBuffer().append(fuelNames[i]).append(" (")
												.append(fuelAmounts[i] * fuelPrices[i] / fuelDivisors[i]).append("zł za 1L)")
												.toString();
									}
								}
								currentDialog = new WrappedText("Na stacji pracuje totalny ćwok, potrafi jedynie nalać do pełna. Cóż...",
										listWidth, BitmapFont.BOLD);
								break;
							case 1:
								currentDialog = new WrappedText("Tutaj możesz wziąć pożyczkę jeśli brak Ci gotówki na samochodowe zachcianki",
										listWidth, BitmapFont.BOLD);
								break;
							case 2:
							{
								// Job data is copied from M on each visit.
								jobDescriptions = M.jobDescriptions;
								jobWages = M.jobWages;
								jobLabels = new String[M.jobNames.length];
								for (int i = 0; i < jobLabels.length; i++)
								{
									jobLabels[i] = new StringBuffer().append(M.jobNames[i]).append(" (dniówka ")
											.append(jobWages[i]).append("zł)").toString();
								}
								long remaining;
								// Entry is refused while training for the current job still runs.
								// A negative M.instance.job skips the check.
								if (M.instance.job >= 0 && (remaining = M.instance.trainingRemaining()) > 0L)
								{
									enter = false;
									M.canvas.showDialog(new StringBuffer("Szkolenie na stanowisko ").append(M.jobNames[M.instance.job])
											.append(" nadal trwa, pozostało ").append(M.formatDuration(remaining))
											.toString());
								}
								break;
							}
							case 3:
								// The shop and paint screens preview changes on their own
								// CarBuild, built from the current choices, so the car in
								// M.instance keeps its parts until something is bought or painted.
								previewBuild = new CarBuild(M.instance.partChoices, M.instance.car.selected);
								previewBuild.hideLastPart = true;
								previewBuild.offsetX = M.instance.car.offsetX;
								// Puts the preview below the header and the strips drawn at
								// listTop.
								previewBuild.offsetY = 0 + BitmapFont.BOLD.charHeight + standardFont.charHeight + 10 + standardFont.charHeight + 2;
								focusArea = 0;
								selectedSlot = 0;
								// Like the garage, the search starts at slot 1 because the
								// increment comes before the test.
								do
								{
									selectedSlot++;
								}
								while (CarBuild.isSpecialSlot(selectedSlot));
								selectFirstPart();
								shopItemsOffset = 0;
								shopSlotsOffset = 0;
								// The price rows in paint start at gridTop, right under the
								// preview.
								gridTop = previewBuild.offsetY + previewBuild.height;
								gridWidth = contentWidth;
								gridHeight = height - (previewBuild.offsetY + previewBuild.height) - 1;
								break;
							case 4:
							{
								// The paint shop previews on its own CarBuild too. Each tab's
								// colour is read from bits 8 to 15 of the owned choice whose low
								// byte matches the part shown.
								previewBuild = new CarBuild(M.instance.partChoices, M.instance.car.selected);
								previewBuild.hideLastPart = true;
								previewBuild.offsetX = M.instance.car.offsetX;
								previewBuild.offsetY = BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight;
								paintTotalWidth = slotWidths[0];
								paintSlot = -1;
								paintMode = 0;
								slotColors = new int[CarBuild.slotCount + 1];
								// common color of all slots, Integer.MIN_VALUE if they differ
								int common = -1;
								for (int slot = 0; slot < CarBuild.slotCount; slot++)
								{
									int color = -1;
									if (CarBuild.isUpgradeSlot(slot))
									{
										int id;
										if ((id = previewBuild.selected[slot]) != -1)
										{
											for (int i = 0; i < M.instance.partChoices[slot].size(); i++)
											{
												int choice;
												if (((choice = ((Integer) M.instance.partChoices[slot].elementAt(i)).intValue()) & 0xff) == id)
												{
													color = choice >> 8 & 0xff;
												}
											}
										}
										// Slot 1 is left out of the shared colour, as in
										// applyPaint, which also skips slot 1 when painting the
										// all tab. For example, colours 5, 5, 7 in the other slots
										// give Integer.MIN_VALUE.
										if (slot != 1)
										{
											common = common == -1 ? color : common == color ? common : Integer.MIN_VALUE;
										}
										if (color != -1)
										{
											paintTotalWidth += slotWidths[slot + 1] + 1;
										}
									}
									slotColors[slot] = color;
								}
								// Any negative result, mixed colours or none found, is stored as
								// -1 so the grid marks no cell.
								slotColors[CarBuild.slotCount] = common < 0 ? -1 : common;
								paintOffset = 0;
								gridTop = previewBuild.offsetY + previewBuild.height;
								gridWidth = contentWidth;
								gridHeight = height - gridTop - CITY_ICON.getHeight();
								// Trims the grid to a multiple of 16 columns and centres it. With
								// width 640, gridWidth is 639: 639 - 15 = 624 gives cellWidth 39,
								// and gridLeft is (640 - 624) >> 1 = 8.
								cellWidth = (gridWidth - gridWidth % 16) / 16;
								// The palette is laid out in M.palette.length / 16 rows, so
								// cellHeight is the grid height divided by that row count, rounded
								// down.
								cellHeight = (gridHeight - gridHeight % (M.palette.length / 16)) / (M.palette.length / 16);
								gridLeft = this.width - 16 * cellWidth >> 1;
								break;
							}
							// These places act at once or switch screens, so the view stays on the
							// map.
							case 5:
								enter = false;
								M.instance.enterFireStation();
								break;
							case 6:
							{
								String message;
								// A pimpLevel of 256 is 25 on the 0 to 100 scale that the message
								// names. The exhibition is also closed until 86400000 ms (24 h)
								// have passed since exhibitTime.
								if (M.instance.car.pimpLevel < 256)
								{
									message = "Nie masz jeszcze co pokazywać na wystawie, odpicuj furkę (bez picu 25/100 nawet nie podchodź)";
								}
								else
								{
									long time;
									if ((time = M.now() - M.instance.exhibitTime) < 86400000L)
									{
										message = new StringBuffer("Dziś wystawa nieczynna, spróbuj za ")
												.append(M.formatPeriod(86400000L - time)).toString();
									}
									else
									{
										message = null;
									}
								}
								if (message != null)
								{
									enter = false;
									M.canvas.showDialog(message);
									break;
								}
								if (exhibitLabels == null)
								{
									exhibitLabels = new String[exhibitNames.length];
									for (int i = 0; i < exhibitNames.length; i++)
									{
										exhibitLabels[i] = new StringBuffer().append(exhibitNames[i]).append(" (")
												.append(exhibitPrices[i]).append("zł)").toString();
									}
								}
								currentDialog = new WrappedText("Wybierz miejsce, w którym chcesz się wystawić. Im lepsze miejsce tym droższe, ale i zarobić można więcej. Im wyższy pic fury tym większa szansa na kasę. Laseczka też pomaga!",
										listWidth, BitmapFont.BOLD);
								break;
							}
							case 7:
								enter = false;
								M.instance.startReflexGame();
								break;
							case 8:
								enter = false;
								M.instance.switchScreen(4, 0);
								break;
							case 9:
								enter = false;
								M.instance.switchScreen(5, 0);
								break;
							case 12:
								enter = false;
								M.canvas.showDialog("Chcesz zacząć od zera? Zezłomuj furkę i rozpocznij zabawę od początku. (UWAGA: reset gry jest nieodwracalny!)",
										new String[]{"O nie! Gram dalej!", "Gram od nowa"});
								break;
							default:
								break;
						}
						// Entering sets the header and starts the place list at its first row.
						if (enter)
						{
							inTown = true;
							itemIndex = 0;
							headerText = PLACE_NAMES[placeIndex];
						}
						// show tips
						switch (placeIndex)
						{
							case 3:
								if ((M.instance.hintFlags & 4) == 0)
								{
									M.instance.hintFlags |= 4;
									M.instance.saveGame();
									M.canvas.showDialog("Części do fury śnią Ci się po nocach. Tu zaspokoisz swoje marzenia i odpicujesz furę :) Pacnij w typ części, a potem w interesującą Cię część. Pacnij w przycisk 'Kup' by kupić aktualnie wybraną częśc. Przewijaj listę typów części i części suwając palcem w lewo i prawo.");
								}
								break;
							case 4:
								if ((M.instance.hintFlags & 8) == 0)
								{
									M.instance.hintFlags |= 8;
									M.instance.saveGame();
									M.canvas.showDialog("Żyj kolorowo! Tu pomalujesz wszystko co się da, lakiernik oprócz lakieru zmieni też kolor felek, szyb i neonów. Pacnij w część, którą chcesz pomalować. Pacnij w kolor by wybrać kolor na jaki chcesz pomalować część. Możesz zmienić kolor wielu części zanim pacniesz w przycisk 'Maluj'! Przewijaj listę części suwając palcem w lewo i prawo.");
								}
								break;
							case 6:
								// No hintFlags bit is set for this prompt, so it appears on each
								// entry to the exhibition while M.prizeClaimed is false and
								// M.now() is past M.prizeDeadline.
								if (!M.prizeClaimed && M.now() > M.prizeDeadline)
								{
									M.canvas.showDialog(M.buildPrompt("Uwaga! Mamy dla Ciebie nagrodę! Kliknij TAK a otrzymasz aż 50000zł i dostaniesz od nas ",
											"cotygodniowy wyjątkowy MMS motoryzacyjny! Zobacz szpiegowskie zdjęcia koncepcyjnych modeli samochodów, zobacz jakie cacka pojawią się na ulicach w przyszłym sezonie i nie tylko!",
											"Koszt 2,46zł/MMS"), RaceCanvas.OPTIONS_YES_NO);
								}
								break;
							default:
								break;
						}
						// Builds the dialog for the first row of places whose text depends on the
						// row.
						updateDialog();
						return;
					}
					case -2: // down in the list
						if (++placeIndex >= PLACE_NAMES.length)
						{
							placeIndex = 0;
						}
						// Keeps the newly highlighted place row inside the visible list.
						clampScroll();
						return;
					case -1: // up in the list
						if (--placeIndex < 0)
						{
							placeIndex = PLACE_NAMES.length - 1;
						}
						clampScroll();
						return;
					default:
						return;
				}

			// garage menu
			default:
				// Keys -4 and -2 step backwards and keys -3 and -1 step forwards, both wrapping
				// within MENU_LABELS.
				switch (key)
				{
					case -4:
					case -2:
						if (--menuIndex < 0)
						{
							menuIndex = MENU_LABELS.length - 1;
							return;
						}
						break;
					case -3:
					case -1:
						if (++menuIndex >= MENU_LABELS.length)
						{
							menuIndex = 0;
						}
						break;
					default:
						break;
				}
				return;
		}
	}

	/**
	 * Only places 2, 10 and 11 build their dialog from itemIndex; other places keep the text set
	 * on entry. Place 2 relies on jobDescriptions and jobWages filled on entry.
	 */
	private void updateDialog()
	{
		switch (placeIndex)
		{
			case 2:
				// Joins the job description, half of the listed wage, and the row index.
				currentDialog = new WrappedText(new StringBuffer().append(jobDescriptions[itemIndex]).append(" (").append(jobWages[itemIndex] >> 1).append("zł, ")
						.append(itemIndex).append(" dni)").toString(), listWidth, BitmapFont.BOLD);
				return;
			case 10:
				// Row 1 adds an insurance status. 2592000000 ms is 30 * 86400000, thirty days.
				// Integer.MIN_VALUE means none was bought. With insuranceEnd ten days ago, the
				// remaining twenty days are formatted by M.formatPeriod.
				currentDialog = new WrappedText(new StringBuffer().append(docTexts[itemIndex])
						.append(itemIndex == 1
						? M.instance.insuranceEnd == Integer.MIN_VALUE ? " Nie masz jeszcze wykupionego OC!"
						: M.instance.insuranceEnd + 2592000000L < M.now() ? " Twoje OC jest już NIEWAŻNE!"
						: new StringBuffer(" Twoje OC jest ważne jeszcze ")
						.append(M.formatPeriod(2592000000L - (M.now() - M.instance.insuranceEnd))).toString() : "").toString(), listWidth, BitmapFont.BOLD);
				return;
			case 11:
				currentDialog = new WrappedText(shareTexts[itemIndex], listWidth, BitmapFont.BOLD);
				break;
			default:
				break;
		}
	}

	/**
	 * Changes only previewBuild and slotColors. The all tab, -1, paints every upgrade slot except
	 * slot 1 and records the shared colour; a single tab paints just that slot. Slots without a
	 * part get the colour recorded but load no image.
	 */
	private void applyPaint()
	{
		if (paintSlot == -1)
		{
			// paint all slots at once
			slotColors[CarBuild.slotCount] = paintColor;
			// A shared colour of -1 is recorded without touching any slot.
			if (paintColor != -1)
			{
				for (int slot = 0; slot < CarBuild.slotCount; slot++)
				{
					if (slot != 1 && CarBuild.isUpgradeSlot(slot))
					{
						if (previewBuild.selected[slot] != -1)
						{
							previewBuild.loadSlotImage(slot, paintColor);
						}
						slotColors[slot] = paintColor;
					}
				}
			}
		}
		else
		{
			if (previewBuild.selected[paintSlot] != -1)
			{
				previewBuild.loadSlotImage(paintSlot, paintColor);
			}
			slotColors[paintSlot] = paintColor;
		}
	}

	// next part that fits the car
	private void nextPart()
	{
		// Wraps to 0 past the end. The loop ends only if the slot holds at least one part whose
		// fitMask has the bit for car.selected[0] and whose id is not negative.
		do
		{
			selectedIndex++;
			if (selectedIndex >= CarBuild.partTable[selectedSlot].length)
			{
				selectedIndex = 0;
			}
		}
		while ((CarBuild.partTable[selectedSlot][selectedIndex].fitMask & 1 << M.instance.car.selected[0]) == 0 || CarBuild.partTable[selectedSlot][selectedIndex].id < 0);
	}

	/**
	 * With parts collected for the slot, advances until it reaches the part of the first collected
	 * choice. nextPart runs before the first comparison, so a match at index 0 is found only after
	 * wrapping round. With none collected it stops on the first fitting part. Afterwards it sums
	 * availableWidth.
	 */
	private void selectFirstPart()
	{
		selectedIndex = 0;
		if (M.instance.partChoices[selectedSlot].size() > 0)
		{
			do
			{
				nextPart();
			}
			while (CarBuild.partTable[selectedSlot][selectedIndex].id != (((Integer) M.instance.partChoices[selectedSlot].elementAt(0)).intValue() & 0xff));
		}
		else if ((CarBuild.partTable[selectedSlot][selectedIndex].fitMask & 1 << M.instance.car.selected[0]) == 0 || CarBuild.partTable[selectedSlot][selectedIndex].id < 0)
		{
			nextPart();
		}
		// update available width
		availableWidth = 0;
		for (int i = 0; i < CarBuild.partTable[selectedSlot].length; i++)
		{
			if ((CarBuild.partTable[selectedSlot][i].fitMask & 1 << M.instance.car.selected[0]) != 0 && CarBuild.partTable[selectedSlot][i].id >= 0)
			{
				availableWidth += partWidths[selectedSlot][i];
			}
		}
	}

	/**
	 * With load true, previews the selected shop part on previewBuild in a colour chosen below and
	 * rebuilds the price, weight and pic texts. With load false, puts previewBuild back to the
	 * owned parts.
	 */
	public final void applyPart(boolean load)
	{
		if (load)
		{
			// pick the color for the previewed part
			if (M.instance.partChoices[selectedSlot].size() > 0)
			{
				int color = -1;
				for (int i = 0; i < M.instance.partChoices[selectedSlot].size(); i++)
				{
					int choice;
					if (((choice = ((Integer) M.instance.partChoices[selectedSlot].elementAt(i)).intValue()) & 0xff)
							== CarBuild.partTable[selectedSlot][selectedIndex].id)
					{
						color = choice >> 8 & 0xff;
						break;
					}
				}
				// A part already owned keeps its stored colour. Otherwise the colour of the slot's
				// first owned choice is used.
				colorIndex = color == -1 ? ((Integer) M.instance.partChoices[selectedSlot].elementAt(0)).intValue() >> 8 & 0xff : color;
			}
			else
			{
				// With nothing owned in the slot, starts from the colour of the first choice in
				// slot 0. Slot 8 then uses 2. Slots 6 and 7 replace a colour in grid column 0 or
				// 1, colorIndex % 16 < 2, with 2 or 42.
				colorIndex = ((Integer) M.instance.partChoices[0].elementAt(0)).intValue() >> 8 & 0xff;
				if (selectedSlot != 6 && selectedSlot != 7)
				{
					if (selectedSlot == 8)
					{
						colorIndex = 2;
					}
				}
				else if (colorIndex % 16 < 2)
				{
					colorIndex = selectedSlot == 6 ? 2 : 42;
				}
			}
			// Only the preview changes; M.instance.car keeps its parts.
			previewBuild.setPart(selectedSlot, CarBuild.partTable[selectedSlot][selectedIndex].id, colorIndex);
			priceText = new StringBuffer("Cena: ").append(CarBuild.partTable[selectedSlot][selectedIndex].price).toString();
			// Parts with weight 0 get an empty text, and paint skips the weight box when the text
			// is empty.
			weightText = CarBuild.partTable[selectedSlot][selectedIndex].weight == 0 ? "" : new StringBuffer("Waga: ").append(CarBuild.partTable[selectedSlot][selectedIndex].weight).toString();
			int picDiff;
			if ((picDiff = previewBuild.pimpLevel - M.instance.car.pimpLevel) < 0)
			{
				picDiff = -picDiff;
				picText = "-";
			}
			else
			{
				picText = "+";
			}
			// pimpLevel is scaled by 1024, so the change is shown per hundred. For example, a
			// difference of 512 is shown as +50 do picu.
			picText = new StringBuffer().append(picText).append(picDiff * 100 >> 10).append(" do picu").toString();
			// priceWidth and weightWidth size the boxes paint draws behind these texts.
			priceWidth = Math.max(
				BitmapFont.BOLD.textWidth(priceText),
				Math.max(
					BitmapFont.BOLD.textWidth(""),
					BitmapFont.BOLD.textWidth("")
				)
			);
			weightWidth = Math.max(
				BitmapFont.BOLD.textWidth(weightText),
				Math.max(
					BitmapFont.BOLD.textWidth(""),
					BitmapFont.BOLD.textWidth("")
				)
			);
			return;
		}
		// restore selected parts
		CarBuild.applySelection(previewBuild, M.instance.partChoices, M.instance.car.selected);
	}

	// in garage
	private void updateCursorItem()
	{
		// In the garage the car itself is edited, not a preview. -1 clears the slot; otherwise the
		// choice's low byte is the part id and bits 8 to 15 its colour.
		if (selectedIndex == -1)
		{
			M.instance.car.setPart(selectedSlot, -1, -1);
			return;
		}
		int choice = ((Integer) M.instance.partChoices[selectedSlot].elementAt(selectedIndex)).intValue();
		M.instance.car.setPart(selectedSlot, choice & 0xff, choice >> 8 & 0xff);
	}

	// type: -3 press, -2 release, -1 drag, 0 tap
	public final synchronized boolean handlePointer(int type, int x, int y)
	{
		// A press or drag on a place list selects the row under the finger, using the same font
		// and row pitch that paint uses for that place (BOLD for jobs, TINY for the rest). The
		// dialog is rebuilt either way.
		if ((type == -3 || type == -1) && M.screenId == 3075 && inTown)
		{
			int count = -1;
			BitmapFont font;
			switch (placeIndex)
			{
				case 0:
					font = BitmapFont.TINY;
					count = fuelNames.length;
					break;
				case 1:
					font = BitmapFont.TINY;
					count = loanAmounts.length;
					break;
				case 2:
					font = BitmapFont.BOLD;
					count = jobLabels.length;
					break;
				case 6:
					font = BitmapFont.TINY;
					count = exhibitNames.length;
					break;
				case 10:
					font = BitmapFont.TINY;
					count = docLabels.length;
					break;
				case 11:
					font = BitmapFont.TINY;
					count = shareLabels.length;
					break;
				default:
					font = null;
					break;
			}
			// pressIndex is read only when the row test passes.
			if (font != null && inListRow(y, font, count))
			{
				itemIndex = pressIndex;
			}
			updateDialog();
		}

		switch (type)
		{
			case -3:
				switch (M.screenId)
				{
					case 3073:
						// The slot strip band runs from one BOLD line down for
						// standardFont.charHeight + 10 pixels. A press there also arms dragging of
						// the slot strip.
						if (y >= BitmapFont.BOLD.charHeight && y < BitmapFont.BOLD.charHeight + standardFont.charHeight + 10)
						{
							pressX = x;
							pressY = y;
							scrollStart = slotsOffset;
							focusArea = 0; // pick slot
							// Subtracts tab widths plus gaps from left to right until the
							// remainder falls inside a tab. For example, with slotsOffset -50 and
							// x 100, offset 150 passes an 80 pixel tab (150 - 81 = 69) and lands
							// in the next one.
							int offset = x - slotsOffset;
							for (int slot = 0; slot < CarBuild.slotCount; slot++)
							{
								if (!isHidden(slot))
								{
									if (offset <= slotWidths[1 + slot] + 1)
									{
										selectedSlot = slot;
										int slotOffset = 0;
										for (int i = 0; i < selectedSlot; i++)
										{
											if (!isHidden(i))
											{
												slotOffset += slotWidths[i + 1] + 1;
											}
										}
										if (slotsOffset + slotOffset < 0)
										{
											// scrollStart follows the adjusted offset, so a drag
											// continuing from this press starts from the scrolled
											// position.
											scrollStart = slotsOffset = -slotOffset;
										}
										else if (slotsOffset + slotOffset + slotWidths[1 + selectedSlot] > contentWidth)
										{
											scrollStart = slotsOffset = contentWidth - (slotOffset + slotWidths[1 + selectedSlot]);
										}
										itemsOffset = 0;
										updateSelection();
										break;
									}
									offset -= slotWidths[1 + slot] + 1;
								}
							}
							break;
						}
						// The parts band sits below the slot band and the 2 pixel separator, and
						// is tested only when the slot has collected parts.
						if (M.instance.partChoices[selectedSlot].size() > 0 && y >= BitmapFont.BOLD.charHeight + standardFont.charHeight + 10 + 2
								&& y < BitmapFont.BOLD.charHeight + standardFont.charHeight + 10 + 2 + standardFont.charHeight + 10)
						{
							pressX = x;
							pressY = y;
							scrollStart = itemsOffset;
							focusArea = 1; // pick item
							int part = CarBuild.isFrameSlot(selectedSlot) ? 0 : -1;
							int offset = x - itemsOffset;
							for (; part < M.instance.partChoices[selectedSlot].size(); part++)
							{
								int id = part == -1 ? -1 : ((Integer) M.instance.partChoices[selectedSlot].elementAt(part)).intValue() & 0xff;
								int partWidth = partWidths[selectedSlot][id == -1 ? 0 : CarBuild.partIndex[selectedSlot][id]];
								if (offset <= partWidth + 1)
								{
									selectedIndex = part;
									int itemOffset = CarBuild.isFrameSlot(selectedSlot) || selectedIndex == -1 ? 0 : partWidths[selectedSlot][0];
									for (int i = 0; i < selectedIndex; i++)
									{
										itemOffset += partWidths[selectedSlot][CarBuild.partIndex[selectedSlot][((Integer) M.instance.partChoices[selectedSlot].elementAt(i)).intValue() & 0xff]];
									}
									if (itemsOffset + itemOffset < 0)
									{
										scrollStart = itemsOffset = -itemOffset;
									}
									else if (itemsOffset + itemOffset + partWidths[selectedSlot][selectedIndex == -1 ? 0
											: CarBuild.partIndex[selectedSlot][((Integer) M.instance.partChoices[selectedSlot].elementAt(selectedIndex)).intValue() & 0xff]]
											> contentWidth)
									{
										scrollStart = itemsOffset = contentWidth - (itemOffset + partWidths[selectedSlot][selectedIndex == -1 ? 0
												: CarBuild.partIndex[selectedSlot][((Integer) M.instance.partChoices[selectedSlot].elementAt(selectedIndex)).intValue() & 0xff]]);
									}
									// The tapped part goes straight onto the car.
									updateCursorItem();
									break;
								}
								offset -= partWidth + 1;
							}
						}
						break;

					case 3075:
						if (inTown)
						{
							switch (placeIndex)
							{
								case 3:
									// Shop bands are measured from listTop, which paint stored for
									// the last frame.
									if (y >= listTop && y < listTop + standardFont.charHeight + 10)
									{
										pressX = x;
										pressY = y;
										scrollStart = shopSlotsOffset;
										focusArea = 0;
										int offset = x - shopSlotsOffset;
										for (int slot = 0; slot < CarBuild.slotCount; slot++)
										{
											if (!CarBuild.isSpecialSlot(slot))
											{
												if (offset <= slotWidths[1 + slot] + 1)
												{
													selectedSlot = slot;
													int slotOffset = 0;
													for (int i = 0; i < selectedSlot; i++)
													{
														if (!CarBuild.isSpecialSlot(i))
														{
															slotOffset += slotWidths[i + 1] + 1;
														}
													}
													if (shopSlotsOffset + slotOffset < 0)
													{
														scrollStart = shopSlotsOffset = -slotOffset;
													}
													else if (shopSlotsOffset + slotOffset + slotWidths[1 + selectedSlot] > contentWidth)
													{
														scrollStart = shopSlotsOffset = contentWidth - (slotOffset + slotWidths[1 + selectedSlot]);
													}
													// A new slot undoes any previewed part by restoring
													// the owned parts.
													selectFirstPart();
													applyPart(false);
													shopItemsOffset = 0;
													break;
												}
												offset -= slotWidths[1 + slot] + 1;
											}
										}
										break;
									}
									// select item
									if (y >= listTop + standardFont.charHeight + 10 + 2 && y < listTop + standardFont.charHeight + 10 + 2 + standardFont.charHeight + 10
											&& x < availableWidth)
									{
										pressX = x;
										pressY = y;
										scrollStart = shopItemsOffset;
										focusArea = 1;
										int offset = x - shopItemsOffset;
										for (int i = 0; i < CarBuild.partTable[selectedSlot].length; i++)
										{
											Part part;
											if (((part = CarBuild.partTable[selectedSlot][i]).fitMask & 1 << M.instance.car.selected[0]) != 0 && part.id >= 0)
											{
												if (offset <= partWidths[selectedSlot][i] + 1)
												{
													selectedIndex = i;
													int itemOffset = 0;
													for (int j = 0; j < selectedIndex; j++)
													{
														if ((CarBuild.partTable[selectedSlot][j].fitMask & 1 << M.instance.car.selected[0]) != 0
																&& CarBuild.partTable[selectedSlot][j].id >= 0)
														{
															itemOffset += partWidths[selectedSlot][j];
														}
													}
													if (shopItemsOffset + itemOffset < 0)
													{
														scrollStart = shopItemsOffset = -itemOffset;
													}
													else if (shopItemsOffset + itemOffset + partWidths[selectedSlot][selectedIndex] > contentWidth)
													{
														scrollStart = shopItemsOffset = contentWidth - (itemOffset + partWidths[selectedSlot][selectedIndex]);
													}
													// Previews the tapped part.
													applyPart(true);
													break;
												}
												offset -= partWidths[selectedSlot][i] + 1;
											}
										}
									}
									break;
								case 4:
									if (y >= listTop && y < listTop + standardFont.charHeight + 10)
									{
										pressX = x;
										pressY = y;
										scrollStart = paintOffset;
										paintMode = 0; // slots
										int offset = x - paintOffset;
										for (int slot = -1; slot < CarBuild.slotCount; slot++)
										{
											if (CarBuild.isUpgradeSlot(slot) && (slot == -1 || previewBuild.selected[slot] != -1))
											{
												if (offset <= slotWidths[1 + slot] + 1)
												{
													paintSlot = slot;
													int slotOffset = 0;
													for (int i = -1; i < paintSlot; i++)
													{
														if (i == -1 || CarBuild.isUpgradeSlot(i) && previewBuild.selected[i] != -1)
														{
															slotOffset += slotWidths[i + 1] + 1;
														}
													}
													if (paintOffset + slotOffset < 0)
													{
														scrollStart = paintOffset = -slotOffset;
														break;
													}
													if (paintOffset + slotOffset + slotWidths[1 + paintSlot] > contentWidth)
													{
														scrollStart = paintOffset = contentWidth - (slotOffset + slotWidths[1 + paintSlot]);
													}
													break;
												}
												offset -= slotWidths[1 + slot] + 1;
											}
										}
										break;
									}
									// select color
									if (x >= gridLeft && x < gridLeft + 16 * cellWidth && y >= gridTop && y < gridTop + M.palette.length / 16 * cellHeight)
									{
										paintMode = 1;
										// Maps the touch point to a palette index of row * 16 +
										// column. For example, with cells 39 by 20, a point 95
										// right of gridLeft and 45 below gridTop gives row 2,
										// column 2, colour 34.
										paintColor = ((y - gridTop) / cellHeight << 4) + (x - gridLeft) / cellWidth;
										applyPaint();
									}
									break;
								default:
									break;
							}
							break;
						}
						// A press in the place column selects a row and arms vertical dragging.
						// Pressing the row already selected enters it through command -5.
						if (x < placeNameWidth && y >= listTop)
						{
							pressX = x;
							pressY = y;
							scrollStartY = placesOffset;
							int index;
							// Rows are TINY.charHeight + 5 pixels apart. With listTop 40,
							// placesOffset -21, pitch 21 and y 100, (100 - 40 + 21) / 21 = 3.
							// Out-of-range values are clamped to the first or last place.
							if ((index = (y - listTop - placesOffset) / (BitmapFont.TINY.charHeight + 4 + 1)) < 0)
							{
								index = 0;
							}
							else if (index >= PLACE_NAMES.length)
							{
								index = PLACE_NAMES.length - 1;
							}
							if (index == placeIndex)
							{
								M.instance.sendCommand(-5);
							}
							else
							{
								placeIndex = index;
							}
						}
						break;

					default:
						break;
				}
				break;

			// Releasing disarms dragging until the next press lands in a strip or the place list.
			case -2:
				switch (M.screenId)
				{
					case 3073:
						scrollStart = Integer.MAX_VALUE;
						break;
					case 3075:
						if (inTown)
						{
							switch (placeIndex)
							{
								case 3:
								case 4:
									scrollStart = Integer.MAX_VALUE;
									break;
								default:
									break;
							}
							break;
						}
						if (scrollStartY != Integer.MAX_VALUE)
						{
							scrollStartY = Integer.MAX_VALUE;
						}
						break;
					default:
						break;
				}
				break;

			case -1:
				switch (M.screenId)
				{
					// A drag moves only the strip that has focus, and only when it is wider than
					// contentWidth. It is clamped to [contentWidth - width, 0]; for example,
					// usedWidth 900 with contentWidth 639 allows -261 to 0, so a shift of -300
					// stops at -261.
					case 3073:
						if (scrollStart != Integer.MAX_VALUE)
						{
							int shift = x - pressX;
							if (focusArea == 0)
							{
								if (usedWidth > contentWidth)
								{
									// Offsets are taken from the press-time value plus the total
									// shift, not summed per event, so missed drag events do not
									// add up.
									slotsOffset = scrollStart + shift;
									if (slotsOffset > 0)
									{
										slotsOffset = 0;
									}
									else if (slotsOffset < contentWidth - usedWidth)
									{
										slotsOffset = contentWidth - usedWidth;
									}
								}
							}
							else if (partRowWidths[selectedSlot] > contentWidth && partRowWidths[selectedSlot] > contentWidth)
							{
								itemsOffset = scrollStart + shift;
								if (itemsOffset > 0)
								{
									itemsOffset = 0;
								}
								else if (itemsOffset < contentWidth - partRowWidths[selectedSlot])
								{
									itemsOffset = contentWidth - partRowWidths[selectedSlot];
								}
							}
						}
						break;
					case 3075:
						if (inTown)
						{
							switch (placeIndex)
							{
								case 3:
									if (scrollStart != Integer.MAX_VALUE)
									{
										int shift = x - pressX;
										if (focusArea == 0)
										{
											if (ordinaryWidth > contentWidth)
											{
												shopSlotsOffset = scrollStart + shift;
												if (shopSlotsOffset > 0)
												{
													shopSlotsOffset = 0;
												}
												else if (shopSlotsOffset < contentWidth - ordinaryWidth)
												{
													shopSlotsOffset = contentWidth - ordinaryWidth;
												}
											}
										}
										else if (availableWidth > contentWidth && availableWidth > contentWidth)
										{
											shopItemsOffset = scrollStart + shift;
											if (shopItemsOffset > 0)
											{
												shopItemsOffset = 0;
											}
											else if (shopItemsOffset < contentWidth - availableWidth)
											{
												shopItemsOffset = contentWidth - availableWidth;
											}
										}
									}
									break;
								case 4:
									if (scrollStart != Integer.MAX_VALUE)
									{
										int shift = x - pressX;
										if (paintMode == 0 && paintTotalWidth > contentWidth)
										{
											paintOffset = scrollStart + shift;
											if (paintOffset > 0)
											{
												paintOffset = 0;
											}
											else if (paintOffset < contentWidth - paintTotalWidth)
											{
												paintOffset = contentWidth - paintTotalWidth;
											}
										}
									}
									break;
								default:
									break;
							}
							break;
						}
						// place list
						if (scrollStartY != Integer.MAX_VALUE && x < placeNameWidth)
						{
							// Vertical drag of the place list. With 13 rows 21 pixels apart (273
							// pixels) and listHeight 200, the lowest offset is -73.
							int shift = y - pressY;
							placesOffset = scrollStartY + shift;
							if (placesOffset > 0)
							{
								placesOffset = 0;
							}
							else if (placesOffset + PLACE_NAMES.length * (BitmapFont.TINY.charHeight + 4 + 1) < listHeight)
							{
								placesOffset = listHeight - PLACE_NAMES.length * (BitmapFont.TINY.charHeight + 4 + 1);
							}
						}
						break;
					default:
						break;
				}
				break;

			// A tap picks the two bottom buttons of the current screen first, then applies
			// screen-specific hits: a task row, a map pin, a garage menu entry or the statistics
			// area.
			case 0:
			{
				Image leftButton; // bottom left button
				Image rightButton;   // bottom right button
				switch (M.screenId)
				{
					case 0:
					case 3076:
						leftButton = MISSIONS_ICON;
						rightButton = MENU_ICON;
						break;
					case 3073:
						leftButton = null;
						rightButton = GARAGE_ICON;
						break;
					case 3074:
						if (currentLevel < M.LEVELS.length)
						{
							// pick task
							if (inListRow(y, BitmapFont.TINY, M.LEVELS[currentLevel].length))
							{
								// The task row picked by inListRow uses the same TINY pitch that
								// paint uses for task rows.
								taskIndex = pressIndex;
								currentDialog = new WrappedText(levelDetails[taskIndex], listWidth, BitmapFont.BOLD);
							}
							// The bypass button exists only for a task not yet done.
							leftButton = !M.instance.taskDone[currentLevel][taskIndex] ? BYPASS_ICON : null;
						}
						else
						{
							leftButton = null;
						}
						rightButton = GARAGE_ICON;
						break;
					case 3075:
						if (inTown)
						{
							switch (placeIndex)
							{
								case 0:
									leftButton = FILL_ICON;
									rightButton = CITY_ICON;
									break;
								case 1:
									leftButton = LOAN_ICON;
									rightButton = CITY_ICON;
									break;
								case 2:
									leftButton = WORK_ICON;
									rightButton = CITY_ICON;
									break;
								case 3:
								{
									// buy button only for a part that is not owned
									boolean showBuy = false;
									// The buy button appears only while the parts strip has focus
									// and the selected part is not already owned, the same rule
									// paint uses for the icon.
									if (focusArea == 1 && selectedIndex != -1)
									{
										showBuy = true;
										for (int i = 0; i < M.instance.partChoices[selectedSlot].size(); i++)
										{
											if ((((Integer) M.instance.partChoices[selectedSlot].elementAt(i)).intValue() & 0xff)
													== CarBuild.partTable[selectedSlot][selectedIndex].id)
											{
												showBuy = false;
												break;
											}
										}
									}
									leftButton = showBuy ? BUY_ICON : null;
									rightButton = CITY_ICON;
									break;
								}
								case 4:
									leftButton = PAINT_ICON;
									rightButton = CITY_ICON;
									break;
								case 6:
									leftButton = EXHIBIT_ICON;
									rightButton = CITY_ICON;
									break;
								case 10:
									leftButton = ERRAND_ICON;
									rightButton = CITY_ICON;
									break;
								case 11:
									leftButton = SEND_ICON;
									rightButton = CITY_ICON;
									break;
								default:
									leftButton = null;
									rightButton = null;
									break;
							}
							break;
						}
						// tap on a pin of the map
						for (int i = 0; i < pinX.length; i++)
						{
							// A tap counts as hitting a pin when it lies within the largest pulse
							// offset of the pin on both axes. The pins are relative to the map
							// drawn at placeNameWidth, listTop.
							if (Math.abs(x - placeNameWidth - pinX[i]) <= M.bobOffsets[M.bobOffsets.length - 1]
									&& Math.abs(y - listTop - pinY[i]) <= M.bobOffsets[M.bobOffsets.length - 1])
							{
								M.instance.sendCommand(-5);
								break;
							}
						}
						leftButton = null;
						rightButton = GARAGE_ICON;
						break;
					default:
						leftButton = null;
						rightButton = null;
						break;
				}
				// The bottom-left button sends command -6. Its hit area extends 20 pixels beyond
				// the icon, except in the paint shop, whose colour grid ends just above the icon
				// row.
				if (leftButton != null && x <= leftButton.getWidth() + (inTown && placeIndex == 4 ? 0 : 20)
						&& y >= height - (leftButton.getHeight() + (inTown && placeIndex == 4 ? 0 : 20)))
				{
					M.instance.sendCommand(-6);
					break;
				}
				// The bottom-right button sends command -7, with the same 20 pixel margin except
				// for the garage menu icon and the paint shop.
				if (rightButton != null && x >= width - (rightButton.getWidth() + (rightButton != MENU_ICON && (!inTown || placeIndex != 4) ? 20 : 0))
						&& y >= height - (rightButton.getHeight() + (rightButton != MENU_ICON && (!inTown || placeIndex != 4) ? 20 : 0)))
				{
					M.instance.sendCommand(-7);
					break;
				}
				if (rightButton == MENU_ICON)
				{
					// garage menu options
					menuIndex = -1;
					// Entries 1 and 2 are the labels drawn at y 48 beside sprites at x 400 and x
					// 40. Their hit boxes extend 20 pixels around sprite and text.
					if (y >= 28 && y < 48 + BitmapFont.BOLD.charHeight + 20)
					{
						if (x >= 380 && x < 400 + M.spriteWidth + BitmapFont.BOLD.textWidth(MENU_LABELS[1]) + 20)
						{
							menuIndex = 1;
						}
						else if (x >= 20 && x < 40 + M.spriteWidth + BitmapFont.BOLD.textWidth(MENU_LABELS[2]) + 20)
						{
							menuIndex = 2;
						}
					}
					if (menuIndex == -1)
					{
						// Otherwise, taps right of x 560 pick entry 0, which is drawn near x 555
						// to 566. Taps below y 281, the statistics rows, or on the label above the
						// car pick entry 3.
						if (x > 560)
						{
							menuIndex = 0;
						}
						else if (y > 281)
						{
							menuIndex = 3;
						}
						else
						{
							int textWidth = BitmapFont.BOLD.textWidth(MENU_LABELS[3]);
							if (x >= (width - textWidth - M.spriteWidth >> 1) - 20 && x < (width - textWidth - M.spriteWidth >> 1) + textWidth + M.spriteWidth + 20
									&& y >= M.instance.car.offsetY + 198 - BitmapFont.BOLD.charHeight - M.spriteHeight - 20)
							{
								menuIndex = 3;
							}
						}
					}
					// A hit opens the entry through command -5; a miss leaves the highlight on
					// entry 0.
					if (menuIndex != -1)
					{
						M.instance.sendCommand(-5);
						break;
					}
					menuIndex = 0;
					break;
				}
				// On the parts screen, tapping the statistics rows opens the full statistics.
				if (M.screenId == 3073 && y > 281)
				{
					M.canvas.showStats();
				}
				break;
			}
			default:
				break;
		}
		return false;
	}

	private boolean inListRow(int y, BitmapFont font, int count)
	{
		// Sets pressIndex as a side effect. Callers read it only when this returns true. Rows are
		// font.charHeight + 1 pixels apart from listTop.
		pressIndex = (y - listTop) / (font.charHeight + 1);
		if (pressIndex >= 0 && pressIndex < count)
		{
			return true;
		}
		return false;
	}

	// car statistics in two columns
	private void drawStats(Graphics g)
	{
		g.setColor(5263440);
		// Centres two boxes, leftWidth + 2 and rightWidth + 2 wide, with 20 pixels between them.
		// For example, width 640 with widths 100 and 80 gives left = (640 - 204) >> 1 = 218.
		int left = width - (M.instance.leftWidth + 2 + 20 + M.instance.rightWidth + 2) >> 1;

		// The labels are read under M.instance.drawLock, matching where they are written.
		synchronized (M.instance.drawLock)
		{
			g.fillRect(left, 281, M.instance.leftWidth + 2, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, M.instance.moneyLabel, left + 1, 281);
			g.fillRect(left + M.instance.leftWidth + 2 + 20, 281, M.instance.rightWidth + 2, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, M.instance.debtLabel, left + M.instance.leftWidth + 2 + 20 + 1, 281);

			int top = 281 + (BitmapFont.BOLD.charHeight + 1);
			g.fillRect(left, top, M.instance.leftWidth + 2, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, M.instance.fuelLabel, left + 1, top);
			g.fillRect(left + M.instance.leftWidth + 2 + 20, top, M.instance.rightWidth + 2, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, M.instance.oilLabel, left + M.instance.leftWidth + 2 + 20, top);

			top += BitmapFont.BOLD.charHeight + 1;
			g.fillRect(left, top, M.instance.leftWidth + 2, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, M.instance.penaltyLabel, left + 1, top);
			g.fillRect(left + M.instance.leftWidth + 2 + 20, top, M.instance.rightWidth + 2, BitmapFont.BOLD.charHeight);
			BitmapFont.BOLD.draw(g, M.instance.prestigeLabel, left + M.instance.leftWidth + 2 + 20, top);
		}
	}

	/**
	 * Draws only from state prepared by reloadState and the handlers; a screen id without a case
	 * draws nothing. Besides drawing, it advances the pulse animation and the fireworks, and
	 * stores listTop for the pointer code.
	 */
	public final synchronized void paint(Graphics g)
	{
		switch (M.screenId)
		{
			// garage
			case 0:
			case 3076:
			{
				g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
				// The highlight is drawn only for entries 0 to 2. At the last index the loop draws
				// the statistics, which therefore appear each frame whatever menuIndex is.
				for (int i = 0; i < MENU_LABELS.length; i++)
				{
					if (i == MENU_LABELS.length - 1)
					{
						drawStats(g);
					}
					else if (i == menuIndex)
					{
						g.drawImage(buttonBackgrounds[i], BUTTON_OFFSETS[i << 1], BUTTON_OFFSETS[(i << 1) + 1], Graphics.LEFT | Graphics.TOP);
					}
				}
				M.instance.car.draw(g);
				RaceCanvas.drawAligned(g, MENU_ICON, 0);
				RaceCanvas.drawAligned(g, MISSIONS_ICON, 1);

				// menu options
				g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, 566, 145, Graphics.LEFT | Graphics.TOP);
				BitmapFont.BOLD.draw(g, MENU_LABELS[0], 555, 146 + M.spriteHeight);
				// Entries 1 and 2 use the same sprite frame rotated, each with its label one pixel
				// to the right of the sprite.
				g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_ROT270, 400, 48, Graphics.LEFT | Graphics.TOP);
				BitmapFont.BOLD.draw(g, MENU_LABELS[1], 401 + M.spriteWidth, 48);
				g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_ROT270, 40, 48, Graphics.LEFT | Graphics.TOP);
				BitmapFont.BOLD.draw(g, MENU_LABELS[2], 41 + M.spriteWidth, 48);
				int leftOffset = width - BitmapFont.BOLD.textWidth(MENU_LABELS[3]) - M.spriteWidth >> 1;
				// The entry 3 label sits just above the bottom of the 198 pixel span starting at
				// car.offsetY, raised by the largest pulse offset.
				int topOffset = M.instance.car.offsetY + 198 - BitmapFont.BOLD.charHeight - M.bobOffsets[M.bobOffsets.length - 1];
				g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_ROT270, leftOffset, topOffset, Graphics.LEFT | Graphics.TOP);
				BitmapFont.BOLD.draw(g, MENU_LABELS[3], leftOffset + 1 + M.spriteWidth, topOffset);

				// blink
				if (pulseFrame <= 0 || pulseFrame >= M.bobOffsets.length - 1)
				{
					// The pulse bounces between the first and last entries of M.bobOffsets and
					// advances once per painted frame.
					pulseDir = -pulseDir;
				}
				pulseFrame += pulseDir;
				return;
			}

			// car parts screen
			case 3073:
			{
				g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Strips start one BOLD line down, below the header area.
				int top = 0 + BitmapFont.BOLD.charHeight;
				clipSave[0] = g.getClipX();
				clipSave[1] = g.getClipY();
				clipSave[2] = g.getClipWidth();
				clipSave[3] = g.getClipHeight();
				g.setClip(0, 0, contentWidth, height);

				// slots on top
				g.translate(slotsOffset, 0);
				// Tabs are laid out from x 0 in the translated space, each followed by a 1 pixel
				// gap, matching the hit test in handlePointer.
				int offsetX = 0;
				for (int slot = 0; slot < CarBuild.slotCount; slot++)
				{
					if (!isHidden(slot))
					{
						// The pair is chosen by focus and the entry by selection. With the slot
						// strip focused (focusArea 0) the selected tab uses index 1; with the part
						// strip focused it uses index 3.
						g.setColor(entryColors[((focusArea == 0 ? 0 : 1) << 1) + (slot == selectedSlot ? 1 : 0)]);
						g.fillRect(offsetX, top, slotWidths[slot + 1], standardFont.charHeight + 10);
						standardFont.draw(g, CarBuild.categoryNames[slot], offsetX + 10, top + 5);
						offsetX += slotWidths[1 + slot] + 1;
					}
				}
				g.translate(-slotsOffset, 0);
				top += standardFont.charHeight + 10;
				// separator
				g.setColor(entryColors[1]);
				g.fillRect(0, top, contentWidth, 2);
				top += 2;

				// parts of the selected slot
				if (M.instance.partChoices[selectedSlot].size() > 0)
				{
					// Parts are drawn in collection order. The none entry comes first for
					// non-frame slots, as in the offset and hit-test code.
					g.translate(itemsOffset, 0);
					int part = CarBuild.isFrameSlot(selectedSlot) ? 0 : -1;
					int offset = 0;
					for (; part < M.instance.partChoices[selectedSlot].size(); part++)
					{
						int id = part == -1 ? -1 : ((Integer) M.instance.partChoices[selectedSlot].elementAt(part)).intValue() & 0xff;
						// The part strip reads focus the other way round, so it shows the focused
						// colours when focusArea is 1.
						g.setColor(entryColors[((focusArea == 1 ? 0 : 1) << 1) + (part == selectedIndex ? 1 : 0)]);
						g.fillRect(offset, top, partWidths[selectedSlot][id == -1 ? 0 : CarBuild.partIndex[selectedSlot][id]], standardFont.charHeight + 10);
						// The "none" entry is drawn from CarBuild.noPart but is measured with the
						// width of partTable entry 0.
						Part data = id == -1 ? CarBuild.noPart : CarBuild.partTable[selectedSlot][CarBuild.partIndex[selectedSlot][id]];
						standardFont.draw(g, data.name, offset + 10, top + 5);
						offset += partWidths[selectedSlot][id == -1 ? 0 : CarBuild.partIndex[selectedSlot][id]] + 1;
					}
					g.translate(-itemsOffset, 0);
				}
				g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);

				// The car and statistics are drawn after the clip is restored, so they are not cut
				// to contentWidth.
				M.instance.car.draw(g);
				drawStats(g);
				RaceCanvas.drawAligned(g, GARAGE_ICON, 0);
				return;
			}

			// level screen
			case 3074:
				if (levelLines == null)
				{
					// congratulations with fireworks
					g.setColor(4210752);
					g.fillRect(0, 0, width, height);
					BitmapFont.REGULAR.draw(g, "Jesteś Mistrzem!", 30, 0);
					int top = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
					currentDialog.offsetY = top;
					currentDialog.draw(g);
					M.instance.car.draw(g);

					// launch a rocket
					if (particleCount < 30 && M.randomInt(100) < 25)
					{
						// Coordinates are in 1/1024 pixel units. A rocket starts 30 plus
						// M.randomInt(width - 60) pixels in, with a sideways speed from
						// M.randomInt(60) - 30. That speed is flipped to point inward when the
						// rocket starts in the outer quarter on the side it would head towards.
						particleX[particleCount] = M.randomInt(width - 60) + 30 << 10;
						particleY[particleCount] = 0;
						particlePeak[particleCount] = 0;
						particleVelX[particleCount] = M.randomInt(60) - 30 << 10;
						if (particleX[particleCount] < width >> 2 << 10 && particleVelX[particleCount] < 0
								|| particleX[particleCount] > (width >> 1) + (width >> 2) << 10 && particleVelX[particleCount] > 0)
						{
							particleVelX[particleCount] = -particleVelX[particleCount];
						}
						// Upward speed is 80 less M.randomInt(30). Rockets use colours 2 to 15.
						particleVelY[particleCount] = 80 - M.randomInt(30) << 10;
						particleColor[particleCount] = 2 + M.randomInt(14);
						particleStart[particleCount] = M.now();
						particleCount++;
					}
					for (int i = 0; i < particleCount; i++)
					{
						// Elapsed time runs at three times real speed. Positions come in closed
						// form: x = x0 + vx * t / 1000 and y = y0 + vy * t / 1000 - 10036 * t * t
						// / 2000000, all in 1/1024 pixel units.
						long time = (M.now() - particleStart[i]) * 300L / 100L;
						int x = (int) ((particleVelX[i] * time + particleX[i] * 1000) / 1000L);
						int y;
						// While y rises, the peak is raised to it. Sparks carry peak
						// Integer.MAX_VALUE, so they never pass this test and take the spark
						// branch instead.
						if ((y = (int) ((-10036L * time * time / 1000L / 2L + particleVelY[i] * time + particleY[i] * 1000) / 1000L)) > particlePeak[i])
						{
							particlePeak[i] = y;
						}
						else if (particlePeak[i] == Integer.MAX_VALUE)
						{
							// sparks fade out after about 3 seconds
							if (time > 3000 + M.randomInt(1000) - 500)
							{
								// 3000 ± 500 units of scaled time is about one real second.
								particleDead[i] = true;
							}
						}
						else if (particlePeak[i] - y > 40)
						{
							// rocket falls: explode into sparks
							particleDead[i] = true;
							// The rocket bursts into 40 sparks at its current point. Each spark
							// gets the rocket's current vertical speed, vy - 10036 * t / 1000,
							// plus random spread. The loop bound is re-read, so new sparks are
							// moved and drawn in this same frame.
							for (int j = 0; j < 40; j++)
							{
								particleX[particleCount] = x;
								particleY[particleCount] = y;
								particlePeak[particleCount] = Integer.MAX_VALUE;
								particleVelX[particleCount] = particleVelX[i] + (M.randomInt(86) - 43 << 10);
								particleVelY[particleCount] = (int) ((-10036L * time + particleVelY[i] * 1000) / 1000L) + (M.randomInt(90) - 43 << 10);
								// The spark colour stays near the rocket's. For rocket colour 3, 3
								// - 2 + M.randomInt(5) - 2 gives -1 to 3, and -1 wraps to 13.
								// Adding 2 and then M.randomInt(4) * 16 moves it to one of four
								// palette rows.
								particleColor[particleCount] = particleColor[i] - 2 + M.randomInt(5) - 2;
								if (particleColor[particleCount] < 0)
								{
									particleColor[particleCount] += 14;
								}
								else if (particleColor[particleCount] >= 14)
								{
									particleColor[particleCount] -= 14;
								}
								particleColor[particleCount] = particleColor[particleCount] + 2 + (M.randomInt(4) << 4);
								particleStart[particleCount] = M.now();
								particleCount++;
							}
						}
						// Particles are drawn as 3 by 3 squares with y measured up from the bottom
						// edge. Any that leave the sides or fall below the bottom are marked dead.
						if (x >= 0 && x <= width << 10 && y >= 0)
						{
							g.setColor(M.palette[particleColor[i]]);
							g.fillRect((x >> 10) - 1, height - 1 - (y >> 10) - 1, 3, 3);
						}
						else
						{
							particleDead[i] = true;
						}
					}
					// remove dead particles
					int count = 0;
					// Compacts live particles to the front, so indices below particleCount are all
					// live. Dead flags are cleared for reuse.
					for (int i = 0; i < MAX_PARTICLES; i++)
					{
						if (particleDead[i])
						{
							particleCount--;
							particleDead[i] = false;
						}
						else
						{
							particleX[count] = particleX[i];
							particleY[count] = particleY[i];
							particlePeak[count] = particlePeak[i];
							particleVelX[count] = particleVelX[i];
							particleVelY[count] = particleVelY[i];
							particleColor[count] = particleColor[i];
							particleStart[count] = particleStart[i];
							count++;
						}
					}
				}
				else
				{
					// tasks of the current level
					g.setColor(0);
					g.fillRect(0, 0, width, height);
					BitmapFont.REGULAR.draw(g, headerText, 30, 0);
					int top = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
					listTop = top;
					// Rows are TINY.charHeight + 1 apart from listTop, the same pitch inListRow
					// uses for a tap.
					for (int i = 0; i < levelLines.length; i++, top += BitmapFont.TINY.charHeight + 1)
					{
						g.setColor(i == taskIndex ? 16252928 : 4210752);
						g.fillRect(0, top, listWidth, BitmapFont.TINY.charHeight);
						BitmapFont.TINY.draw(g, levelNames[i], 0, top);
						// Row 3 of level 2 shows no done mark.
						if (M.instance.level != 2 || i != 3)
						{
							BitmapFont.TINY.draw(g, M.instance.taskDone[currentLevel][i] ? "+" : "-", listWidth - BitmapFont.TINY.charHeight, top);
						}
					}
					// The task details start one TINY line below the last row.
					currentDialog.offsetY = top + BitmapFont.TINY.charHeight;
					currentDialog.draw(g);
					if (!M.instance.taskDone[currentLevel][taskIndex])
					{
						RaceCanvas.drawAligned(g, BYPASS_ICON, 1);
					}
				}
				RaceCanvas.drawAligned(g, GARAGE_ICON, 0);
				return;

			// city screen
			case 3075:
			{
				Image icon = null;
				// The shop and the paint shop use a grey background; every other city view uses
				// black.
				g.setColor(inTown && (placeIndex == 3 || placeIndex == 4) ? 4210752 : 0);
				g.fillRect(0, 0, width, height);
				BitmapFont font;
				int lift;
				// The shop and paint headers sit closer to their strips (lift 1). Other views
				// leave one BOLD line, and listTop follows from this choice.
				if (inTown && placeIndex == 3)
				{
					font = BitmapFont.BOLD;
					lift = 1;
				}
				else if (inTown && placeIndex == 4)
				{
					font = BitmapFont.REGULAR;
					lift = 1;
				}
				else
				{
					font = BitmapFont.REGULAR;
					lift = BitmapFont.BOLD.charHeight;
				}
				font.draw(g, headerText, 30, 0);
				// listTop is stored every frame for the pointer code.
				int top = 0 + (font.charHeight + lift);
				listTop = top;
				if (inTown)
				{
					switch (placeIndex)
					{
						case 0:
						{
							int offsetY = top;
							for (int i = 0; i < fuelNames.length; i++, offsetY += BitmapFont.TINY.charHeight + 1)
							{
								g.setColor(i == itemIndex ? 16252928 : 4210752);
								g.fillRect(0, offsetY, listWidth, BitmapFont.TINY.charHeight);
								BitmapFont.TINY.draw(g, fuelLabels[i], 0, offsetY);
							}
							currentDialog.offsetY = offsetY + BitmapFont.TINY.charHeight;
							currentDialog.draw(g);
							icon = FILL_ICON;
							break;
						}
						case 1:
						{
							int offsetY = top;
							for (int i = 0; i < loanAmounts.length; i++, offsetY += BitmapFont.TINY.charHeight + 1)
							{
								g.setColor(i == itemIndex ? 16252928 : 4210752);
								g.fillRect(0, offsetY, listWidth, BitmapFont.TINY.charHeight);
								BitmapFont.TINY.draw(g, loanLabels[i], 0, offsetY);
							}
							currentDialog.offsetY = offsetY + BitmapFont.TINY.charHeight;
							currentDialog.draw(g);
							icon = LOAN_ICON;
							break;
						}
						case 2:
						{
							int offsetY = top;
							for (int i = 0; i < jobLabels.length; i++, offsetY += BitmapFont.BOLD.charHeight + 1)
							{
								g.setColor(i == itemIndex ? 16252928 : 4210752);
								g.fillRect(0, offsetY, listWidth, BitmapFont.BOLD.charHeight);
								BitmapFont.BOLD.draw(g, jobLabels[i], 0, offsetY);
								// A star marks the job the player currently has.
								if (M.instance.job == i)
								{
									BitmapFont.BOLD.draw(g, "*", listWidth - BitmapFont.BOLD.charHeight, offsetY);
								}
							}
							currentDialog.offsetY = offsetY;
							currentDialog.draw(g);
							icon = WORK_ICON;
							break;
						}
						case 3:
						{
							// slots on top
							clipSave[0] = g.getClipX();
							clipSave[1] = g.getClipY();
							clipSave[2] = g.getClipWidth();
							clipSave[3] = g.getClipHeight();
							// The strips are clipped to contentWidth and translated by their
							// scroll offsets, as on the garage parts screen.
							g.setClip(0, top, contentWidth, height - top);
							g.translate(shopSlotsOffset, 0);
							int offsetX = 0;
							for (int slot = 0; slot < CarBuild.slotCount; slot++)
							{
								if (!CarBuild.isSpecialSlot(slot))
								{
									g.setColor(entryColors[((focusArea == 0 ? 0 : 1) << 1) + (slot == selectedSlot ? 1 : 0)]);
									g.fillRect(offsetX, top, slotWidths[slot + 1], standardFont.charHeight + 10);
									standardFont.draw(g, CarBuild.categoryNames[slot], offsetX + 10, top + 5);
									offsetX += slotWidths[1 + slot] + 1;
								}
							}
							g.translate(-shopSlotsOffset, 0);
							int itemTop = top + (standardFont.charHeight + 10);
							// separator
							g.setColor(entryColors[1]);
							g.fillRect(0, itemTop, contentWidth, 2);
							itemTop += 2;

							// parts that fit the car, owned ones in black
							g.translate(shopItemsOffset, 0);
							// showBuy stays true unless the selected part is among the owned
							// choices, the same rule the tap handler uses for the buy button.
							boolean showBuy = true;
							int offset = 0;
							for (int i = 0; i < CarBuild.partTable[selectedSlot].length; i++)
							{
								Part item;
								if (((item = CarBuild.partTable[selectedSlot][i]).fitMask & 1 << M.instance.car.selected[0]) != 0 && item.id >= 0)
								{
									boolean owned = false;
									for (int j = 0; j < M.instance.partChoices[selectedSlot].size(); j++)
									{
										if ((((Integer) M.instance.partChoices[selectedSlot].elementAt(j)).intValue() & 0xff) == item.id)
										{
											owned = true;
											if (i == selectedIndex)
											{
												showBuy = false;
											}
											break;
										}
									}
									// Owned parts are drawn in black unless selected, so the
									// player can tell which ones are already bought.
									g.setColor(owned && i != selectedIndex ? 0
											: entryColors[((focusArea == 1 ? 0 : 1) << 1) + (i == selectedIndex ? 1 : 0)]);
									g.fillRect(offset, itemTop, partWidths[selectedSlot][i], standardFont.charHeight + 10);
									standardFont.draw(g, item.name, offset + 10, itemTop + 5);
									offset += partWidths[selectedSlot][i] + 1;
								}
							}
							g.translate(-shopItemsOffset, 0);
							g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
							previewBuild.renderAt(g);
							if (focusArea == 1)
							{
								// price, weight and pic change of the selected part
								if (selectedIndex != -1)
								{
									g.setColor(5263440);
									// The price and weight boxes are centred like the statistics,
									// with 20 pixels between them; the pic row spans both boxes.
									int left = width - (priceWidth + 2 + 20 + weightWidth + 2) >> 1;
									g.translate(left, 0);
									int offsetY = gridTop;
									g.fillRect(0, offsetY, priceWidth + 2, BitmapFont.BOLD.charHeight);
									BitmapFont.BOLD.draw(g, priceText, 1, offsetY);
									if (weightText.length() > 0)
									{
										g.fillRect(priceWidth + 2 + 20, offsetY, weightWidth + 2, BitmapFont.BOLD.charHeight);
										BitmapFont.BOLD.draw(g, weightText, priceWidth + 2 + 20 + 1, offsetY);
									}
									offsetY += BitmapFont.BOLD.charHeight + 1;
									g.fillRect(0, offsetY, priceWidth + 2 + 20 + weightWidth + 2, BitmapFont.BOLD.charHeight);
									BitmapFont.BOLD.draw(g, picText, 1, offsetY);
									g.translate(-left, 0);
								}
								if (showBuy)
								{
									icon = BUY_ICON;
								}
							}
							break;
						}
						case 4:
						{
							// slots on top
							clipSave[0] = g.getClipX();
							clipSave[1] = g.getClipY();
							clipSave[2] = g.getClipWidth();
							clipSave[3] = g.getClipHeight();
							g.setClip(0, top, contentWidth, standardFont.charHeight + 10);
							g.translate(paintOffset, 0);
							int offsetX = 0;
							for (int slot = -1; slot < CarBuild.slotCount; slot++)
							{
								if (CarBuild.isUpgradeSlot(slot) && (slot == -1 || previewBuild.selected[slot] != -1))
								{
									g.setColor(entryColors[((paintMode == 0 ? 0 : 1) << 1) + (slot == paintSlot ? 1 : 0)]);
									g.fillRect(offsetX, top, slotWidths[slot + 1], standardFont.charHeight + 10);
									standardFont.draw(g, slot == -1 ? "Wszystko" : CarBuild.categoryNames[slot], offsetX + 10, top + 5);
									offsetX += slotWidths[1 + slot] + 1;
								}
							}
							g.translate(-paintOffset, 0);
							g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
							// In tab mode the grid marks the colour of the current tab; in grid
							// mode it marks the cursor colour.
							int selected = paintMode == 0 ? slotColors[paintSlot == -1 ? CarBuild.slotCount : paintSlot] : paintColor;
							// color grid, 16 columns
							int color = 0;
							// Cells run row by row in palette order, so colour = row * 16 +
							// column, matching the tap mapping.
							for (int row = 0, cellY = gridTop; row < M.palette.length / 16; row++, cellY += cellHeight)
							{
								for (int column = 0, cellX = gridLeft; column < 16; column++, cellX += cellWidth)
								{
									g.setColor(M.palette[color]);
									g.fillRect(cellX, cellY, cellWidth, cellHeight);
									// 2px selection border
									if (selected != -1 && color == selected)
									{
										g.setColor(0);
										g.drawLine(cellX, cellY, cellX + cellWidth - 1, cellY);
										g.drawLine(cellX + cellWidth - 1, cellY, cellX + cellWidth - 1, cellY + cellHeight - 1);
										g.drawLine(cellX + cellWidth - 1, cellY + cellHeight - 1, cellX, cellY + cellHeight - 1);
										g.drawLine(cellX, cellY + cellHeight - 1, cellX, cellY);
										g.setColor(0xffffff);
										g.drawLine(cellX + 1, cellY + 1, cellX + cellWidth - 2, cellY + 1);
										g.drawLine(cellX + cellWidth - 2, cellY + 1, cellX + cellWidth - 2, cellY + cellHeight - 2);
										g.drawLine(cellX + cellWidth - 2, cellY + cellHeight - 2, cellX + 1, cellY + cellHeight - 2);
										g.drawLine(cellX + 1, cellY + cellHeight - 2, cellX + 1, cellY + 1);
									}
									color++;
								}
							}
							previewBuild.renderAt(g);
							icon = PAINT_ICON;
							break;
						}
						case 6:
						{
							int offsetY = top;
							for (int i = 0; i < exhibitNames.length; i++, offsetY += BitmapFont.TINY.charHeight + 1)
							{
								g.setColor(i == itemIndex ? 16252928 : 4210752);
								g.fillRect(0, offsetY, listWidth, BitmapFont.TINY.charHeight);
								BitmapFont.TINY.draw(g, exhibitLabels[i], 0, offsetY);
							}
							currentDialog.offsetY = offsetY + BitmapFont.TINY.charHeight;
							currentDialog.draw(g);
							icon = EXHIBIT_ICON;
							break;
						}
						case 10:
						{
							int offsetY = top;
							for (int i = 0; i < docLabels.length; i++, offsetY += BitmapFont.TINY.charHeight + 1)
							{
								g.setColor(i == itemIndex ? 16252928 : 4210752);
								g.fillRect(0, offsetY, listWidth, BitmapFont.TINY.charHeight);
								BitmapFont.TINY.draw(g, docLabels[i], 0, offsetY);
							}
							currentDialog.offsetY = offsetY + BitmapFont.TINY.charHeight;
							currentDialog.draw(g);
							icon = ERRAND_ICON;
							break;
						}
						case 11:
						{
							int offsetY = top;
							for (int i = 0; i < shareLabels.length; i++, offsetY += BitmapFont.TINY.charHeight + 1)
							{
								g.setColor(i == itemIndex ? 16252928 : 4210752);
								g.fillRect(0, offsetY, listWidth, BitmapFont.TINY.charHeight);
								BitmapFont.TINY.draw(g, shareLabels[i], 0, offsetY);
							}
							currentDialog.offsetY = offsetY + BitmapFont.TINY.charHeight;
							currentDialog.draw(g);
							icon = SEND_ICON;
							break;
						}
						default:
							break;
					}
				}
				else if (mapImage != null)
				{
					g.drawImage(mapImage, placeNameWidth, top, Graphics.LEFT | Graphics.TOP);

					// pulsing dot on the selected place
					g.setColor(16252928);
					// The dot's diameter is 7 + 2 * the current pulse offset, centred on the pin.
					g.fillArc(placeNameWidth + pinX[placeIndex] - 3 - M.bobOffsets[pulseFrame], top + pinY[placeIndex] - 3 - M.bobOffsets[pulseFrame],
							7 + (M.bobOffsets[pulseFrame] << 1), 7 + (M.bobOffsets[pulseFrame] << 1), 0, 360);
					if (pulseFrame <= 0 || pulseFrame >= M.bobOffsets.length - 1)
					{
						pulseDir = -pulseDir;
					}
					pulseFrame += pulseDir;

					// line from the list entry to the dot
					int offsetY;
					// A line joins the middle of the selected place row to its pin. It is drawn
					// only while that row is scrolled into view; the vertical part runs down or up
					// depending on which is lower.
					if ((offsetY = placesOffset + placeIndex * (BitmapFont.TINY.charHeight + 4 + 1) + (BitmapFont.TINY.charHeight + 4 >> 1)) >= 0 && top + offsetY < height)
					{
						g.fillRect(placeNameWidth + 1, top + offsetY, pinX[placeIndex], 2);
						if (pinY[placeIndex] > offsetY)
						{
							g.fillRect(placeNameWidth + pinX[placeIndex], top + offsetY, 2, pinY[placeIndex] - offsetY + 2);
						}
						else
						{
							g.fillRect(placeNameWidth + pinX[placeIndex], top + pinY[placeIndex], 2, offsetY - pinY[placeIndex] + 2);
						}
					}

					g.setColor(10944512);
					g.drawLine(placeNameWidth, top, placeNameWidth, height);
					clipSave[0] = g.getClipX();
					clipSave[1] = g.getClipY();
					clipSave[2] = g.getClipWidth();
					clipSave[3] = g.getClipHeight();
					g.setClip(0, top, placeNameWidth, height - top);
					// The place list is clipped to its column and shifted by placesOffset; rows
					// are TINY.charHeight + 4 tall with a 1 pixel gap.
					g.translate(0, placesOffset);
					offsetY = top;
					for (int i = 0; i < PLACE_NAMES.length; i++, offsetY += BitmapFont.TINY.charHeight + 4 + 1)
					{
						g.setColor(i == placeIndex ? 16252928 : 4210752);
						g.fillRect(0, offsetY, placeNameWidth, BitmapFont.TINY.charHeight + 4);
						BitmapFont.TINY.draw(g, PLACE_NAMES[i], 1, offsetY + 2);
					}
					g.translate(0, -placesOffset);
					g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
					// The scrollbar takes the total list height of 13 rows, the visible height and
					// the current offset.
					M.drawScrollBar(g, placeNameWidth, top, height - top, PLACE_NAMES.length * (BitmapFont.TINY.charHeight + 4 + 1), placesOffset, 3);
				}
				// Inside a place the bottom-right icon leads back to the city map; on the map it
				// leads to the garage.
				RaceCanvas.drawAligned(g, inTown ? CITY_ICON : GARAGE_ICON, 0);
				if (icon != null)
				{
					RaceCanvas.drawAligned(g, icon, 1);
				}
				break;
			}

			case 3078:
				// This screen draws only the background; its dialog was shown by reloadState.
				g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
				return;

			default:
				break;
		}
	}
}
