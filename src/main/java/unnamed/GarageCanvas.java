/*
 * Draws and drives the garage-side screens chosen by M.screenId: the garage menu, the owned-parts
 * swap screen, the task list with its fireworks finale, and the city with its map, parts shop,
 * paint booth and list-based offices. refresh() prepares the current screen by loading or dropping
 * images, resetting selections and scroll offsets, and showing one-time hints, so paint() and
 * onKeyPressed() depend on it having run for that screen. onKeyPressed() changes selection
 * indices, focus and scroll offsets, and paint() mostly reads them, though it also advances the
 * bobbing arrow and the firework particles. All three methods are synchronized on this object, so
 * input, repaint and screen setup never overlap. Game state lives in M.instance and is read and
 * written in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

/**
 * The width and height used by every layout below are not declared here, so they come from Widget,
 * sized in the constructor to the full RaceCanvas screen.
 */
public final class GarageCanvas extends Widget {

    /////////////////////
    // menu main
    ////////////////////
    private final String[] mainMenuLabels;
    public final int[] menuStates;
    private Image[] menuIcons;
    /**
     * Holds x,y pairs, one per main-menu entry, read at li<<1 and (li<<1)+1. The last pair is
     * -1,-1 because paint draws the money bar for the last entry instead of an icon.
     */
    private final int[] buttonPositions;
    private Image background;
    private Image roadImage;
    private final Image menuButton;
    private final Image jobsButton;
    private final Image skipButton;
    private final Image garageButton;
    private final Image cityButton;
    private final Image paintButton;
    private final Image buyButton;
    /**
     * The width of the "Menu" label image. It is held back on the right of lists and centred boxes
     * so they do not run under the soft-key label.
     */
    private final int menuButtonWidth;

    /**
     * The visible width for horizontally scrolled chip rows. Every scroll clamp keeps the selected
     * chip's right edge at or before this value.
     */
    private final int contentWidth;
    /**
     * The row width for vertical lists. It stops BOLD.charHeight short of contentWidth's area,
     * which leaves room for the "*", "+" or "-" marker drawn at listWidth - charHeight.
     */
    private final int listWidth;
    private String headerText;
    /**
     * Holds the wrapped description shown under the current list. Its offsetY is set again on
     * every paint so it sits just below however many rows were drawn.
     */
    private Widget currentDialog;
    /**
     * The index into M.bobOffsets that moves the selection arrow. It swings back and forth between
     * the first and last index, and bobDir gives its step of +1 or -1.
     */
    private int bobPhase;
    private int bobDir;
    /**
     * The selected task on the task screen. It wraps at both ends of levelLines.
     */
    public int selectedEntry;
    /**
     * The level whose task lines are parsed into levelNames. The constructor sets it to
     * Integer.MIN_VALUE so that the first task-screen refresh always parses.
     */
    private int currentLevel;
    /**
     * Null once M.instance.level is past M.LEVELS, which switches the task screen into the finale
     * with fireworks.
     */
    private String[] levelLines;
    private String[] levelNames;
    private String[] levelDescriptions;
    public int menuSelection;


    ////////////////////
    // workshop
    ////////////////////
    public int focusState;
    /**
     * The category shared by the garage parts screen and the city parts shop. Each screen resets
     * it in refresh() or when the shop is entered.
     */
    public int selectedCategory;
    /**
     * On screen 3073 this indexes the owned list M.instance.partChoices[selectedCategory], where
     * -1 stands for the no-part entry. In the city shop it indexes the full catalog
     * TuningCar.parts[selectedCategory].
     */
    public int selectedPart;
    /**
     * The colour/variant byte, bits 8 to 15 of a part-data int, used when the shop previews a
     * part.
     */
    public int selectedVariant;
    private final int[] maxColumnWidths;
    /**
     * A horizontal translation for the garage category row. It is zero or negative, and it is
     * clamped in onKeyPressed so the selected chip stays inside contentWidth.
     */
    private int workshopCategoryScroll;
    private int workshopPartScroll;
    /**
     * This array is shifted by one: index 0 is the width of the "Wszystko" chip and index c+1 is
     * category c. That way the paint shop's slot -1 maps to 0.
     */
    private final int[] categoryWidths;
    /**
     * Holds chip widths by catalog index, text width plus 4 px padding, so the city shop indexes
     * it by catalog position directly. The garage screen first maps part ids through
     * TuningCar.slotIndex.
     */
    private final int[][] partWidths;
    private final static BitmapFont listFont = BitmapFont.BOLD;

    /**
     * Returns true for a special slot and for a category with no owned parts. The garage screen
     * skips both when it cycles categories or draws chips.
     */
    private static boolean isCategoryEmpty(int category) {
        return !TuningCar.isSpecialSlot(category) && M.instance.partChoices[category].size() > 0 ? false : true;
    }

    /**
     * Sets selectedPart to the position in the owned list of the part now fitted on the car. If
     * nothing there matches car.selected, it stays -1, which is the no-part entry.
     */
    private void findSelectedPart() {
        // find the owned part currently fitted in the slot
        selectedPart = -1;
        for (int li = 0; li < M.instance.partChoices[selectedCategory].size(); li++) {
            int ownedPart = ((Integer) M.instance.partChoices[selectedCategory].elementAt(li)).intValue();
            // A part-data int keeps the part id in its low byte and the variant in the next byte.
            // For example, 0x0305 is id 5 with variant 3, and only the id is compared here.
            if ((ownedPart & 255) == M.instance.car.selected[selectedCategory]) {
                selectedPart = li;
                break;
            }
        }
    }

    /////////////////////
    // city
    /////////////////////
    private final String[] cityNames = {"Stacja", "Bank", "Pośredniak", "Części", "Lakiernik", "Remiza",
            "Wystawa", "Refleks", "Dziupla", "Wyścigi", "Urząd", "Poczta", "Złom"};
    /**
     * The width of the city map's left name column: the widest TINY name plus 2, set in the
     * constructor. The road image is drawn to its right.
     */
    private int townColumnWidth;
    /**
     * The vertical scroll of the name column, zero or negative, kept by clampListScroll so the
     * selected row fits within panelHeight.
     */
    private int townScrollY = 0;
    /**
     * Indexes cityNames, and the same numbers choose the behaviour in onKeyPressed and paint. For
     * example, 3 is the parts shop, 4 the paint booth, and 5, 7, 8, 9 and 12 hand off without
     * opening a menu.
     */
    public int selectedTown;
    /**
     * False while the map with its name column is shown. It is true once a place is entered, and
     * then key -7 returns to the map.
     */
    public boolean inCityMenu;
    /**
     * The highlighted row in a place's list. It is reset to 0 on entry and wraps with
     * labels.length.
     */
    public int selectedRow;
    private String[] fuelNames = {"Bezołowiowa 95", "Olej silnikowy"};
    private String[] fuelLabels;
    /**
     * These give the per-litre prices shown on the station labels as numerator × multiplier /
     * denominator: 4*5/10 = 2 and 4*50/10 = 20.
     */
    public int[] fuelNumerators = {4, 4}, fuelDenominators = {10, 10};
    private int[] fuelMultipliers = {5, 50};
    public final int[] loanAmounts = {50000, 10000, 5000};
    private String[] loanLabels;
    private String[] exhibitNames = {"Obrzeża", "Wejście", "TopTuner", "Hala główna"};
    /**
     * These prices are placed into exhibitLabels next to exhibitNames, matched by index.
     */
    public int[] exhibitPrices = {100, 200, 500, 1000};
    private String[] exhibitLabels;
    private String[] officeNames = {"Rejestracja", "OC", "Obrazki"};
    private String[] licenseMessages = {
            "Koniecznie zarejestruj na siebie samochód, jak najszybciej po kupnie! Chyba że wolisz świecić oczami jak Cię złapią miśki...",
            "Ubezpieczenie trzeba mieć i już. Ważne tylko 30 dni, także lepiej pilnuj sprawy! Policja czai się za każdym drzewem...",
            "Obejrzyj ciekawy pokaz zdjęć by zdjąć z konta 10 punktów karnych. Na pokaz możesz iść maksymalnie raz na 24h"};
    private String[] gameNames = {"Wyślij 'Odpicuj Furkę' znajomemu", "Inne gierki za darmo",
            "Wyślij gierkę znajomemu za darmo"};
    private String[] gameDescriptions = {
            "Wyślij grę 'Odpicuj Furkę' znajomej osobie, niech ma coś z życia! SMS na numer 7000 jest całkowicie darmowy.",
            "Ściągnij jedną z naszych gier za darmo, warto! SMS na numer 7000 jest całkowicie darmowy.",
            "Wyślij jedną z naszych gierek znajomej osobie za darmo, niech ma coś z życia! SMS na numer 7000 jest całkowicie darmowy."};
    public String pendingTitle;
    private String[] jobLabels;
    private String[] jobDescriptions;
    private int[] jobPay;
    /**
     * The map dot coordinates for each place, relative to the road image. They exist only while
     * the map is shown.
     */
    private int[] townDotX;
    private int[] townDotY;
    /**
     * A preview copy of the car, built from the owned parts when the parts shop or paint booth is
     * entered. Shop changes are tried on it, and refresh() drops it elsewhere.
     */
    private TuningCar tuningCar;

    /**
     * Indexed as (focused ? 0 : 1) * 2 + (selected ? 1 : 0). The focused row highlights its
     * selection in 0xf80000, the unfocused row in 0xa70000, and unselected chips are 0x505050.
     */
    private static final int[] stateColors = {0x505050, 0xf80000, 0x505050, 0xa70000};

    /////////////////////
    // shared layout data
    /////////////////////
    private int[] savedClip;

    // grid data
    private int gridTop;
    /**
     * The palette grid's size. gridTop and this width and height are set when the shop or paint
     * booth is entered, from the preview car's position.
     */
    private int gridWidth;
    private int gridHeight;
    private int cellWidth;
    private int cellHeight;
    private int gridLeft;

    // part stats
    private int priceLabelWidth;
    /**
     * The widths of the price and weight texts, used to size and centre the stats boxes under the
     * shop preview.
     */
    private int weightLabelWidth;
    private String priceLabel;
    private String weightLabel;
    private String powerDiffLabel;
    /**
     * The horizontal scrolls of the city shop's category and part rows, kept separate from the
     * garage screen's.
     */
    private int townCategoryScroll;
    private int townPartScroll;

    // paint shop
    private int selectedTuningIndex;
    /**
     * 0 while choosing which slot to paint from the chip row, and 1 while choosing a colour in the
     * palette grid.
     */
    private int tuningMode;
    private int selectedColor;
    /**
     * The palette index per category slot, with one extra entry at categoryCount for "Wszystko".
     * -1 means no colour is known.
     */
    public int[] slotColors;
    /**
     * The horizontal scroll of the paint booth chip row. Unlike the shop, it starts counting at
     * the "Wszystko" chip.
     */
    private int paintScrollX;
    /**
     * The height left under the header rows. clampListScroll uses it to keep the selected map row
     * visible.
     */
    private final int panelHeight;

    ////////////////////
    // fireworks
    ////////////////////
    private int particleCount;
    /**
     * Per-particle arrays of 287 slots. Positions and velocities are fixed point with 10
     * fractional bits, so 1 px is 1024. Entries up to particleCount are live, and the compaction
     * in paint keeps them at the front.
     */
    private boolean[] particleDead;
    private int[] originX;
    private int[] originY;
    private int[] peakY;
    private int[] velocityX;
    private int[] velocityY;
    private int[] colorIndex;
    /**
     * Holds the M.now() time each particle spawned. The motion equations in paint are measured
     * from it.
     */
    private long[] spawnTime;

    /*
     * rendering
     */
    public final synchronized void refresh() {
        // Only the garage menu, empty garage, ending and garage parts screens draw the background
        // and icons. Every other screen frees them so their memory can be reclaimed.
        boolean needResources = M.screenId == 0 || M.screenId == 3076 || M.screenId == 3078 || M.screenId == 3073;

        // load resources for current state
        if (needResources) {
            // Loads lazily, so refreshing the same screen again keeps the existing images.
            if (background == null) {
                background = M.loadImage("bgg");
            }
            if (menuIcons == null) {
                menuIcons = new Image[] {
                        M.loadImage("bggt"),
                        M.loadImage("bggr"),
                        M.loadImage("bggp"),
                        null
                };
            }
        } else {
            background = null;
            if (menuIcons != null) {
                for (int imageIndex = 0; imageIndex < menuIcons.length; imageIndex++) {
                    menuIcons[imageIndex] = null;
                }
                menuIcons = null;
            }
        }

        // This runs on every refresh, so the road image and dots exist only while the city map is
        // the current view.
        initRoadLayout();
        // Fireworks state is dropped on each refresh. Only the finale branch below allocates it
        // again.
        particleCount = 0;
        particleDead = null;
        colorIndex = null;
        velocityY = null;
        velocityX = null;
        peakY = null;
        originY = null;
        originX = null;
        spawnTime = null;
        switch (M.screenId) {
            case 3074:
                // Parses only when the level changed since the last parse, so revisiting the
                // screen keeps selectedEntry.
                if (currentLevel != M.instance.level) {
                    currentLevel = M.instance.level;
                    levelLines = M.instance.level >= M.LEVELS.length ? null : M.LEVELS[M.instance.level];
                    selectedEntry = 0;
                    if (levelLines != null) {
                        levelNames = new String[levelLines.length];
                        levelDescriptions = new String[levelLines.length];
                        for (int levelIndex = 0; levelIndex < levelLines.length; levelIndex++) {
                            String entry = levelLines[levelIndex];
                            // Each task line is "name|description", split at the first '|', so the
                            // line must contain one. For example, "A|B" gives name "A" and
                            // description "B"; with nothing after the bar, the description stays
                            // null.
                            int barIndex = entry.indexOf("|");
                            levelNames[levelIndex] = entry.substring(0, barIndex);
                            if (barIndex + 1 < entry.length()) {
                                levelDescriptions[levelIndex] = entry.substring(barIndex + 1, entry.length());
                            }
                        }
                    }
                }
                if (levelLines == null) {
                    levelNames = null;
                    levelDescriptions = null;
                    currentDialog = new WrappedText("Przeszedłeś wszystkie poziomy i jesteś najlepszy! Sprawdź niebawem czy jest nowa wersja gry z trybem MULTI! Ścigaj się ze znajomymi!", listWidth, BitmapFont.BOLD);
                    // This centres the car horizontally: with a screenWidth of 176, offsetX is
                    // (176-145)>>1 = 15. Note that >> binds looser than -.
                    M.instance.car.offsetX = RaceCanvas.screenWidth - 145 >> 1;
                    M.instance.car.offsetY = height - 60;
                    // 287 slots fit the worst case in paint: up to 7 rockets, since launches need
                    // particleCount < 7, each bursting into 40 sparks, so 7 + 7*40 = 287.
                    particleDead = new boolean[287];
                    originX = new int[287];
                    originY = new int[287];
                    peakY = new int[287];
                    velocityX = new int[287];
                    velocityY = new int[287];
                    colorIndex = new int[287];
                    spawnTime = new long[287];
                } else {
                    currentDialog = new WrappedText(levelDescriptions[selectedEntry], listWidth, BitmapFont.BOLD);
                    // On the task screen the header shows the level number, and the description
                    // shown is the one for selectedEntry.
                    headerText = new StringBuffer("Zadania, poziom ").append(currentLevel).append(":").toString();
                }
                break;
            case 3076:
            case 0:
                M.instance.car.offsetX = RaceCanvas.screenWidth - 145 >> 1;
                M.instance.car.offsetY = (RaceCanvas.screenHeight - 60 >> 1) - 5;
                // The garage menu always starts with category and part 0. The hints below are
                // chosen by the first clear bit in hintFlags, so at most one hint shows per visit.
                selectedPart = selectedCategory = 0;
                if (M.screenId == 3076) {
                    M.canvas.showDialog("Garaż pusty, furkę zbóje ukradli, policja ma to w dupie. Dobrze, że ubezpieczenie wypłaciło kasę i babcia trochę pożyczyła, bo wozić się czymś trzeba! Czas na wizytę w dziupli...");
                } else if ((M.instance.hintFlags & 2) == 0) {
                    M.instance.hintFlags |= 2;
                    // The flag is saved before the dialog is shown, so the hint appears once even
                    // if the game stops while it is open.
                    M.instance.saveGame();
                    M.instance.car.loadImages();
                    M.canvas.showDialog("Garaż to Twoja ulubiona miejscówka. Za pomocą joysticka poruszaj się po garażu, naciskaj fire by wejść w wybrane miejsce. Możesz też używać skrótów, np. naciskając '0' jedziesz od razu do miasta. Aha, pod klawiszem '#' obejrzysz dokładne informacje o sobie - skrót ten działa nie tylko w garażu!");
                } else if ((M.instance.hintFlags & 0x40000000) == 0) {
                    M.instance.hintFlags |= 0x40000000;
                    M.instance.saveGame();
                    M.instance.car.loadImages();
                    M.canvas.showDialog("Ścigaj się przez Internet! Wejdź do 'Wyścigi' i tam już szybko sie zorientujesz w co dalej kliknąć :)");
                }
                break;

            case 3077:
                M.canvas.showDialog("Fura jest, dobrze jest :) Kurzyć w garażu to na pewno się nie będzie - Twoja zasada to 200km dziennie minimum! Tylko co by tu zadziałać... (Wybierz 'Zadania' by zobaczyć listę albo 'Chrzanić zadania' by iść swoją ścieżką)", new String[] {
                            "Zadania", "Chrzanić zadania"
                        });
                break;

            case 3073:
                // The garage parts screen opens with focus on the category row. The loop below
                // starts from category 1, because it increments before testing.
                focusState = 0;
                selectedCategory = 0;
                // This has no upper bound. It relies on at least one category with owned parts
                // that is not a special slot, or it indexes past partChoices.
                do {
                    selectedCategory++;
                } while (isCategoryEmpty(selectedCategory));
                // selectedPart has to match what the car wears before paint highlights it and
                // onKeyPressed computes scroll offsets from it.
                findSelectedPart();
                workshopCategoryScroll = 0;
                break;
            case 3075:
                // pendingPlace != -1 means some other screen asked to open a city location
                // directly. It is used once and then reset.
                if (M.instance.pendingPlace != -1) {
                    selectedTown = M.instance.pendingPlace;
                    M.instance.pendingPlace = -1;
                    inCityMenu = true;
                    selectedRow = 0;
                    if (selectedTown == 1) {
                        currentDialog = new WrappedText("Tutaj możesz wziąć pożyczkę jeśli brak Ci gotówki na samochodowe zachcianki", listWidth, BitmapFont.BOLD);
                    }
                }
                // The header shows the place name inside a place, or the city greeting on the map.
                headerText = inCityMenu ? cityNames[selectedTown] : "Witaj w Mieście!";
                townScrollY = 0;
                // With townScrollY reset to 0, this scrolls just far enough to show selectedTown,
                // which matters when it was restored from a previous visit.
                clampListScroll();
                break;

            case 3078: {
                String endingMessage = null;
                // Only codes 0 to 3 produce a message. Any other value leaves endingMessage null,
                // and no dialog is shown.
                switch (M.instance.ending()) {
                    case 0:
                        endingMessage = "No i stało się. Skończyła się wacha, a Ty w ciemnej dupie. Pamiętaj by tankować furkę, bo jeździsz cały czas, nawet gdy gra jest wyłączona!";
                        break;
                    case 1:
                        endingMessage = "TRAGEDIA! Skończył się olej silnikowy, silnik zatarty! Jeździsz cały czas, nawet gdy gra jest wyłączona, zwracaj uwagę na poziom oleju!";
                        break;
                    case 2:
                        endingMessage = "No to sobie nagrabiłeś punkciochów. Nastepnym razem trzymaj rękę na pulsie i chodź na obrazkowe sesje w urzędzie.";
                        break;
                    case 3:
                        endingMessage = "Wygrałeś 'Laury Głupoty', zniszczyłeś silnik, to koniec!";
                        break;
                }
                if (endingMessage != null) {
                    M.canvas.showDialog(endingMessage, new String[] {
                        "Uratuj", "Graj od nowa"
                    });
                }
                break;
            }
            case 3079:
                M.canvas.showDialog("Musisz zdobyć nową furę. Ale tym razem jej nie zarżnij, ok?");
                break;
        }
        // The preview car is kept only while inside the parts shop or paint booth. It is rebuilt
        // on entry to those places.
        if (M.screenId == 3075 && (!inCityMenu || (selectedTown != 3 && selectedTown != 4))) {
            tuningCar = null;
        }
        // The player's car is not drawn on the task list or in the city, so its images are
        // released there and loaded again for every other screen.
        if (M.screenId == 3074 && levelLines != null || M.screenId == 3075) {
            M.instance.car.release();
        } else {
            M.instance.car.loadImages();
        }
        // Runs after images were dropped or released above, so the memory can be reclaimed before
        // the next screen draws.
        System.gc();
        // nextMessage runs under saveLock so that reading a queued prompt does not interleave with
        // a save.
        synchronized (M.instance.saveLock) {
            // Drains every queued prompt: nextMessage returns null once the queue is empty.
            for (String prompt; (prompt = M.instance.nextMessage(null)) != null;) {
                M.showNotice(prompt);
            }
        }
    }

    private void initRoadLayout() {
        // Only the map view needs the road picture and dot positions; entering a place or leaving
        // the city clears them.
        if (M.screenId == 3075 && !inCityMenu) {
            roadImage = M.loadImage("bgt");
            townDotX = new int[cityNames.length];
            townDotY = new int[cityNames.length];
            // fixed seed so the town dots always land in the same places
            long previousSeed = M.random.nextLong();
            M.random.setSeed(-1059136595L);
            for (int i = 0; i < cityNames.length; i++) {
                // Dots are kept at least 5 px inside the narrower of the road image and the space
                // right of the name column, and start 45 px down.
                townDotX[i] = 5 + M.randomInt(Math.min(roadImage.getWidth(), width - townColumnWidth) - 10);
                townDotY[i] = 45 + M.randomInt(roadImage.getHeight() - 40 - 10);
            }
            // The generator is reseeded with a value drawn from it before the fixed seed was set,
            // so later random calls do not repeat the same fixed sequence.
            M.random.setSeed(previousSeed);
        } else {
            roadImage = null;
            townDotX = townDotY = null;
        }
    }

    private void clampListScroll() {
        // Each map row is TINY.charHeight + 4 tall plus a 1 px gap. For example, with charHeight 8
        // the stride is 13 and town 5 starts at offset 65.
        int rowOffset = selectedTown * (BitmapFont.TINY.charHeight + 4 + 1);
        if (townScrollY + rowOffset < 0) {
            townScrollY = -rowOffset;
            return;
        }
        // Continuing the example with panelHeight 60 and townScrollY 0: 0+65+12 > 60, so
        // townScrollY becomes 60-65-12 = -17, and the row's bottom lands on the panel edge.
        if (townScrollY + rowOffset + BitmapFont.TINY.charHeight + 4 > panelHeight) {
            townScrollY = panelHeight - rowOffset - (BitmapFont.TINY.charHeight + 4);
        }
    }

    /**
     * Updates selection, focus and scroll for the screen given by screenId. Screens with no case
     * of their own fall to the default, which moves menuSelection.
     */
    public final synchronized void onKeyPressed(int screenId, int key) {
        switch (screenId) {
            case 3074:
                // In the finale levelLines is null and keys do nothing here.
                if (levelLines != null) {
                    switch (key) {
                        case -2:
                            selectedEntry++;
                            if (selectedEntry >= levelLines.length) {
                                selectedEntry = 0;
                            }
                            // Clearing the dialog signals that the selection moved, so the check
                            // below rebuilds it only after -2 or -1.
                            currentDialog = null;
                            break;
                        case -1:
                            selectedEntry--;
                            if (selectedEntry < 0) {
                                selectedEntry = levelLines.length - 1;
                            }
                            currentDialog = null;
                            break;
                    }
                    if (currentDialog == null) {
                        currentDialog = new WrappedText(levelDescriptions[selectedEntry], listWidth, BitmapFont.BOLD);
                        return;
                    }
                }
                break;
            case 3073: {
                // Set when a key should refit the car at once: moving through parts, or pressing
                // -5 on a category, which re-applies the part found by findSelectedPart.
                boolean sideChanged = false;
                switch (focusState) {
                    case 0:   // left: category select
                        switch (key) {
                            case -3:
                                // Cycles backwards past empty categories, wrapping to the last
                                // one. This ends only if at least one category is non-empty.
                                do {
                                    selectedCategory--;
                                    if (selectedCategory < 0) {
                                        selectedCategory = TuningCar.categoryCount - 1;
                                    }
                                } while (isCategoryEmpty(selectedCategory));
                                findSelectedPart();
                                break;
                            case -2:
                                focusState = 1;
                                break;
                            case -4:
                                do {
                                    selectedCategory++;
                                    if (selectedCategory >= TuningCar.categoryCount) {
                                        selectedCategory = 0;
                                    }
                                } while (isCategoryEmpty(selectedCategory));
                                findSelectedPart();
                                break;
                            case -5:
                                focusState = 1;
                                sideChanged = true;
                                break;
                            case -1:
                                focusState = 0;
                                break;
                        }
                        break;

                    case 1:   // right: part select
                        switch (key) {
                            case -3:
                                selectedPart--;
                                // The lowest index is 0 for a slot that uses a minimum value and
                                // -1 (no part) otherwise. Going below it wraps to the last owned
                                // part.
                                if (selectedPart < (TuningCar.usesMinValue(selectedCategory) ? 0 : -1)) {
                                    selectedPart = M.instance.partChoices[selectedCategory].size() - 1;
                                }
                                sideChanged = true;
                                break;
                            case -2:
                                focusState = 1;
                                break;
                            case -4:
                                selectedPart++;
                                if (selectedPart >= M.instance.partChoices[selectedCategory].size()) {
                                    selectedPart = TuningCar.usesMinValue(selectedCategory) ? 0 : -1;
                                }
                                sideChanged = true;
                                break;
                            case -5:
                                focusState = 0;
                                // Moving back to the categories resyncs selectedPart with what the
                                // car now wears.
                                findSelectedPart();
                                break;
                            case -1:
                                focusState = 0;
                                break;
                        }
                        break;
                }
                if (sideChanged) {
                    // applySelection fits the choice onto the real car straight away. The garage
                    // screen has no separate buy or confirm step.
                    applySelection();
                }
                // Sums the widths of the visible chips before the selected one, with a 1 px gap
                // each. For example, widths 30 and 40 give 72; with a 35 px chip, contentWidth 100
                // and scroll 0, 72+35 = 107 > 100, so the scroll becomes -7.
                int categoryOffset = 0;
                for (int ci = 0; ci < selectedCategory; ci++) {
                    if (!isCategoryEmpty(ci)) {
                        categoryOffset += categoryWidths[ci + 1] + 1;
                    }
                }
                if ((workshopCategoryScroll + categoryOffset) < 0) {
                    workshopCategoryScroll = -categoryOffset;
                } else if ((workshopCategoryScroll + categoryOffset + categoryWidths[selectedCategory + 1]) > contentWidth) {
                    workshopCategoryScroll = contentWidth - (categoryOffset + categoryWidths[selectedCategory + 1]);
                }

                int partOffset = 0;
                // When a no-part entry is listed and is not the selection, it sits first, so its
                // width (partWidths[cat][0]) is counted before the owned parts.
                if (!TuningCar.usesMinValue(selectedCategory) && selectedPart != -1) {
                    partOffset = partWidths[selectedCategory][0];
                }
                for (int pi = 0; pi < selectedPart; pi++) {
                    // slotIndex turns a part id into its catalog index, which is also its index
                    // into partWidths.
                    partOffset += partWidths[selectedCategory][TuningCar.slotIndex[selectedCategory][((Integer) M.instance.partChoices[selectedCategory].elementAt(pi)).intValue() & 255]];
                }
                if ((workshopPartScroll + partOffset) < 0) {
                    workshopPartScroll = -partOffset;
                } else if ((workshopPartScroll + partOffset + partWidths[selectedCategory][selectedPart == -1 ? 0 : TuningCar.slotIndex[selectedCategory][((Integer) M.instance.partChoices[selectedCategory].elementAt(selectedPart)).intValue() & 255]]) > contentWidth) {
                    workshopPartScroll = contentWidth - (partOffset + partWidths[selectedCategory][selectedPart == -1 ? 0 : TuningCar.slotIndex[selectedCategory][((Integer) M.instance.partChoices[selectedCategory].elementAt(selectedPart)).intValue() & 255]]);
                }
                return;
            }
            case 3075: {
                if (inCityMenu) {
                    // Key -7 leaves any place for the map, dropping the preview car and rebuilding
                    // the road layout.
                    if (key == -7) {
                        inCityMenu = false;
                        tuningCar = null;
                        headerText = "Witaj w Mieście!";
                        initRoadLayout();
                        return;
                    }
                    // labels is used only for the generic row wrap below. The shop and paint cases
                    // set it to null because they handle keys themselves.
                    String[] labels;
                    switch (selectedTown) {
                        case 0:
                            labels = fuelNames;
                            break;
                        case 1:
                            labels = loanLabels;
                            break;
                        case 2:
                            labels = jobLabels;
                            break;
                        case 3: { // workshop
                            labels = null;
                            switch (focusState) {
                                case 0:
                                case 1:
                                    switch (key) {
                                        case -5:
                                            // Fire toggles between category and part rows.
                                            // Entering the part row previews the part on
                                            // tuningCar, and leaving restores the owned set.
                                            focusState = focusState == 1 ? 0 : 1;
                                            setPartInfo(focusState == 1);
                                            break;
                                        case -4:
                                            if (focusState == 0) {
                                                do {
                                                    // Steps forward with modulo wrap and skips special
                                                    // slots. resetPart then moves to the first catalog
                                                    // part that fits this category.
                                                    selectedCategory = (selectedCategory + 1) % TuningCar.categoryCount;
                                                } while (TuningCar.isSpecialSlot(selectedCategory));
                                                resetPart();
                                                townPartScroll = 0;
                                            } else if (focusState == 1) {
                                                nextPart();
                                                setPartInfo(true);
                                            }
                                            break;
                                        case -3:
                                            if (focusState == 0) {
                                                do {
                                                    selectedCategory--;
                                                    if (selectedCategory < 0) {
                                                        selectedCategory = TuningCar.categoryCount - 1;
                                                    }
                                                } while (TuningCar.isSpecialSlot(selectedCategory));
                                                resetPart();
                                                townPartScroll = 0;
                                            } else if (focusState == 1) {
                                                do {
                                                    selectedPart--;
                                                    if (selectedPart < 0) {
                                                        selectedPart = TuningCar.parts[selectedCategory].length - 1;
                                                    }
                                                } while ((TuningCar.parts[selectedCategory][selectedPart].fitMask & 1 << M.instance.car.selected[0]) == 0 || TuningCar.parts[selectedCategory][selectedPart].id < 0);
                                                setPartInfo(true);
                                            }
                                            break;
                                        case -2:
                                            focusState = 1;
                                            setPartInfo(true);
                                            break;
                                        case -1:
                                            focusState = 0;
                                            setPartInfo(false);
                                            break;
                                    }
                                    break;
                            }
                            // Recomputes both shop scrolls after every key, the same way as the
                            // garage screen: visible chips before the selection, plus 1 px each.
                            int categoryOffset = 0;
                            for (int ci = 0; ci < selectedCategory; ci++) {
                                if (!TuningCar.isSpecialSlot(ci)) {
                                    // Like the garage list, this offset adds the 1 px gap that
                                    // paint leaves after each chip.
                                    categoryOffset += categoryWidths[ci + 1] + 1;
                                }
                            }
                            if (townCategoryScroll + categoryOffset < 0) {
                                townCategoryScroll = -categoryOffset;
                            } else if (townCategoryScroll + categoryOffset + categoryWidths[selectedCategory + 1] > contentWidth) {
                                townCategoryScroll = contentWidth - (categoryOffset + categoryWidths[selectedCategory + 1]);
                            }

                            int partOffset = 0;
                            for (int pi = 0; pi < selectedPart; pi++) {
                                // Only fitting, non-placeholder parts have chips, so only they add
                                // to the offset of the selected part's chip.
                                if ((TuningCar.parts[selectedCategory][pi].fitMask & 1 << M.instance.car.selected[0]) != 0 && TuningCar.parts[selectedCategory][pi].id >= 0) {
                                    partOffset += partWidths[selectedCategory][pi] + 1;
                                }
                            }
                            if (townPartScroll + partOffset < 0) {
                                townPartScroll = -partOffset;
                            } else if (townPartScroll + partOffset + partWidths[selectedCategory][selectedPart] > contentWidth) {
                                townPartScroll = contentWidth - (partOffset + partWidths[selectedCategory][selectedPart]);
                            }
                            break;
                        }
                        case 4: { // paint shop
                            labels = null;
                            // In chip mode, keys pick the slot to paint. The chip scroll is then
                            // clamped and the method leaves the outer switch.
                            if (tuningMode == 0) {
                                switch (key) {
                                    case -5:
                                    case -2:
                                        tuningMode = 1;
                                        // load palette of current slot
                                        selectedColor = slotColors[selectedTuningIndex == -1 ? TuningCar.categoryCount : selectedTuningIndex];
                                        break;
                                    case -4:
                                        do {
                                            selectedTuningIndex++;
                                            if (selectedTuningIndex >= TuningCar.categoryCount) {
                                                selectedTuningIndex = -1;
                                            }
                                        } while (selectedTuningIndex != -1 && (!TuningCar.isUpgradeSlot(selectedTuningIndex) || tuningCar.selected[selectedTuningIndex] == -1));
                                        break;
                                    case -3:
                                        do {
                                            selectedTuningIndex--;
                                            if (selectedTuningIndex < -1) {
                                                selectedTuningIndex = TuningCar.categoryCount - 1;
                                            }
                                        } while (selectedTuningIndex != -1 && (!TuningCar.isUpgradeSlot(selectedTuningIndex) || tuningCar.selected[selectedTuningIndex] == -1));
                                        break;
                                }
                                // scrolling
                                int categoryOffset = 0;
                                // The scan starts at -1 so the "Wszystko" chip, categoryWidths[0],
                                // is counted before every real slot.
                                for (int ci = -1; ci < selectedTuningIndex; ci++) {
                                    if (ci == -1 || TuningCar.isUpgradeSlot(ci) && tuningCar.selected[ci] != -1) {
                                        categoryOffset += categoryWidths[ci + 1] + 1;
                                    }
                                }
                                if (paintScrollX + categoryOffset < 0) {
                                    paintScrollX = -categoryOffset;
                                } else if (paintScrollX + categoryOffset + categoryWidths[selectedTuningIndex + 1] > contentWidth) {
                                    paintScrollX = contentWidth - (categoryOffset + categoryWidths[selectedTuningIndex + 1]);
                                }
                                break;
                            }
                            // In palette mode, ±1 moves one cell and ±16 moves one row of the
                            // 16-column grid. For example, with 64 colours, 60+16 = 76 wraps to
                            // 12.
                            switch (key) {
                                case -5:
                                    tuningMode = 0;
                                    break;
                                case -4:
                                    selectedColor++;
                                    if (selectedColor >= M.palette.length) {
                                        selectedColor = 0;
                                    }
                                    break;
                                case -3:
                                    selectedColor--;
                                    if (selectedColor < 0) {
                                        selectedColor = M.palette.length - 1;
                                    }
                                    break;
                                case -2:
                                    selectedColor += 16;
                                    if (selectedColor >= M.palette.length) {
                                        selectedColor -= M.palette.length;
                                    }
                                    break;
                                case -1:
                                    selectedColor -= 16;
                                    if (selectedColor < 0) {
                                        selectedColor += M.palette.length;
                                    }
                                    break;
                            }
                            // Painting "Wszystko" stores the colour in the extra entry and copies
                            // it to every upgrade slot except slot 1. Only slots with a fitted
                            // part get a new image.
                            if (selectedTuningIndex == -1) {
                                // "wszystko"
                                slotColors[TuningCar.categoryCount] = selectedColor;
                                // selectedColor is never -1 here after cycling, but a -1 carried
                                // in from slotColors would skip the bulk apply.
                                if (selectedColor != -1) {
                                    for (int i = 0; i < TuningCar.categoryCount; i++) {
                                        if (i != 1 && TuningCar.isUpgradeSlot(i)) {
                                            if (tuningCar.selected[i] != -1) {
                                                tuningCar.loadImage(i, selectedColor);
                                            }
                                            slotColors[i] = selectedColor;
                                        }
                                    }
                                }
                                break;
                            }
                            // A single slot records its colour even when no part is fitted, but
                            // only reloads the image when one is.
                            if (tuningCar.selected[selectedTuningIndex] != -1) {
                                tuningCar.loadImage(selectedTuningIndex, selectedColor);
                            }
                            slotColors[selectedTuningIndex] = selectedColor;
                            break;
                        }
                        case 6:
                            labels = exhibitNames;
                            break;
                        case 10:
                            labels = officeNames;
                            break;
                        case 11:
                            labels = gameNames;
                            break;
                        default:
                            labels = null;
                            break;
                    }
                    // Generic list places wrap selectedRow over their labels. The shop and paint
                    // cases leave labels null and skip this.
                    if (labels != null) {
                        if (key == -1) {
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = labels.length - 1;
                            }
                        } else if (key == -2) {
                            selectedRow++;
                            if (selectedRow >= labels.length) {
                                selectedRow = 0;
                            }
                        }
                    }
                    // Refreshes the description for job, office and game rows after each key.
                    // Other places keep their dialog.
                    updateHint();
                    return;
                }
                switch (key) {
                    case -5: {
                        boolean enterMenu = true;
                        if (selectedTown == 0) {
                            // Station labels are built on the first entry only, from the fuel
                            // arrays, and reused afterward.
                            if (fuelLabels == null) {
                                fuelLabels = new String[fuelNames.length];
                                for (int i = 0; i < fuelNames.length; i++) {
                                    fuelLabels[i] = new StringBuffer().append(fuelNames[i]).append(" (").append(fuelNumerators[i] * fuelMultipliers[i] / fuelDenominators[i]).append("zł za 1L)").toString();
                                }
                            }
                            currentDialog = new WrappedText("Na stacji pracuje totalny ćwok, potrafi jedynie nalać do pełna. Cóż...", listWidth, BitmapFont.BOLD);
                        } else if (selectedTown == 1) {
                            currentDialog = new WrappedText("Tutaj możesz wziąć pożyczkę jeśli brak Ci gotówki na samochodowe zachcianki", listWidth, BitmapFont.BOLD);
                        } else if (selectedTown == 2) {
                            // Job labels are rebuilt on every entry from the arrays in M, with the
                            // daily wage in each label.
                            jobDescriptions = M.jobDescriptions;
                            jobPay = M.jobWages;
                            jobLabels = new String[M.jobNames.length];
                            for (int i = 0; i < jobLabels.length; i++) {
                                jobLabels[i] = new StringBuffer().append(M.jobNames[i]).append(" (dniówka ").append(jobPay[i]).append("zł)").toString();
                            }
                            long trainingDue;
                            // While training for the current job still has time left, the menu is
                            // not opened and the remaining time is shown instead.
                            if (M.instance.job >= 0 && (trainingDue = M.instance.trainingRemaining()) > 0L) {
                                enterMenu = false;
                                M.canvas.showDialog(new StringBuffer("Szkolenie na stanowisko ").append(M.jobNames[M.instance.job]).append(" nadal trwa, pozostało ").append(M.formatDuration(trainingDue)).toString());
                            }
                        } else if (selectedTown == 3) {
                            // Entering the shop builds a preview car from the owned parts, placed
                            // 5 px lower than the real car, and selects the first non-special
                            // category.
                            tuningCar = new TuningCar(M.instance.partChoices, M.instance.car.selected);
                            tuningCar.hidden = true;
                            tuningCar.offsetX = M.instance.car.offsetX;
                            tuningCar.offsetY = 5 + M.instance.car.offsetY;
                            focusState = 0;
                            selectedCategory = 0;
                            do {
                                selectedCategory++;
                            } while (TuningCar.isSpecialSlot(selectedCategory));
                            resetPart();
                            townPartScroll = 0;
                            townCategoryScroll = 0;
                            // The grid area starts 2 px under the preview car and is 4 px narrower
                            // than contentWidth.
                            gridTop = tuningCar.offsetY + tuningCar.height + 2;
                            gridWidth = contentWidth - 4;
                            gridHeight = height - (tuningCar.offsetY + tuningCar.height) - 2 - 1;
                        } else if (selectedTown == 4) {
                            tuningCar = new TuningCar(M.instance.partChoices, M.instance.car.selected);
                            tuningCar.hidden = true;
                            tuningCar.offsetX = M.instance.car.offsetX;
                            tuningCar.offsetY = M.instance.car.offsetY + 5;
                            selectedTuningIndex = -1;
                            tuningMode = 0;
                            // Recovers each upgrade slot's colour from the owned part whose id
                            // matches the fitted one, and tracks whether all of them except slot 1
                            // share one colour.
                            slotColors = new int[TuningCar.categoryCount + 1];
                            int commonColor = -1;
                            for (int i = 0; i < TuningCar.categoryCount; i++) {
                                int slotColor = -1;
                                if (TuningCar.isUpgradeSlot(i)) {
                                    int fittedPart;
                                    if ((fittedPart = tuningCar.selected[i]) != -1) {
                                        for (int pi = 0; pi < M.instance.partChoices[i].size(); pi++) {
                                            int partData;
                                            if (((partData = ((Integer) M.instance.partChoices[i].elementAt(pi)).intValue()) & 255) == fittedPart) {
                                                slotColor = partData >> 8 & 255;
                                            }
                                        }
                                    }
                                    if (i != 1) {
                                        // commonColor takes the first colour it sees, keeps it
                                        // while later colours match, and becomes MIN_VALUE on any
                                        // mismatch. For example, 3 then 3 gives 3, and 3 then 5
                                        // gives MIN_VALUE, which is stored below as -1.
                                        commonColor = commonColor == -1 ? slotColor : commonColor == slotColor ? commonColor : Integer.MIN_VALUE;
                                    }
                                }
                                slotColors[i] = slotColor;
                            }
                            slotColors[TuningCar.categoryCount] = commonColor < 0 ? -1 : commonColor;
                            paintScrollX = 0;
                            gridTop = tuningCar.offsetY + tuningCar.height + 2;
                            gridWidth = contentWidth - 4;
                            gridHeight = height - gridTop - 1;
                            // Rounds cell sizes down so 16 columns and palette.length/16 rows fit.
                            // For example, gridWidth 140 gives (140-12)/16 = 8.
                            cellWidth = (gridWidth - gridWidth % 16) / 16;
                            cellHeight = (gridHeight - gridHeight % (M.palette.length / 16)) / (M.palette.length / 16);
                            gridLeft = 2;
                        } else if (selectedTown == 5) {
                            enterMenu = false;
                            M.instance.enterFireStation();
                        } else if (selectedTown == 6) {
                            String exhibitError;
                            // pimpLevel is fixed point with 1024 as 100%, so 256 is the 25/100
                            // threshold named in the message.
                            if (M.instance.car.pimpLevel < 256) {
                                exhibitError = "Nie masz jeszcze co pokazywać na wystawie, odpicuj furkę (bez picu 25/100 nawet nie podchodź)";
                            } else {
                                long elapsed;
                                // Exhibitions are limited to one every 24 h (86,400,000 ms),
                                // counted from exhibitTime.
                                if ((elapsed = M.now() - M.instance.exhibitTime) < 86400000L) {
                                    exhibitError = new StringBuffer("Dziś wystawa nieczynna, spróbuj za ").append(M.formatPeriod(86400000L - elapsed)).toString();
                                } else {
                                    exhibitError = null;
                                }
                            }
                            if (exhibitError != null) {
                                enterMenu = false;
                                M.canvas.showDialog(exhibitError);
                            } else {
                                // Exhibit labels are built once, from exhibitNames and
                                // exhibitPrices.
                                if (exhibitLabels == null) {
                                    exhibitLabels = new String[exhibitNames.length];
                                    for (int i = 0; i < exhibitNames.length; i++) {
                                        exhibitLabels[i] = new StringBuffer().append(exhibitNames[i]).append(" (").append(exhibitPrices[i]).append("zł)").toString();
                                    }
                                }
                                currentDialog = new WrappedText("Wybierz miejsce, w którym chcesz się wystawić. Im lepsze miejsce tym droższe, ale i zarobić można więcej. Im wyższy pic fury tym większa szansa na kasę. Laseczka też pomaga!", listWidth, BitmapFont.BOLD);
                            }
                        } else if (selectedTown == 7) {
                            enterMenu = false;
                            M.instance.startReflexGame();
                        } else if (selectedTown == 8) {
                            enterMenu = false;
                            M.instance.switchScreen(4, 0);
                        } else if (selectedTown == 9) {
                            enterMenu = false;
                            M.instance.switchScreen(5, 0);
                        } else if (selectedTown == 12) {
                            enterMenu = false;
                            M.canvas.showDialog("Chcesz zacząć od zera? Zezłomuj furkę i rozpocznij zabawę od początku. (UWAGA: reset gry jest nieodwracalny!)", new String[] {
                                        "O nie! Gram dalej!", "Gram od nowa"
                                    });
                        }
                        // Places that passed their checks open as a list with row 0 selected.
                        // Blocked or handed-off places stay on the map.
                        if (enterMenu) {
                            inCityMenu = true;
                            selectedRow = 0;
                            headerText = cityNames[selectedTown];
                        }
                        if (selectedTown == 3) {
                            // Each one-time hint is guarded by its own hintFlags bit, and the bit
                            // is saved as soon as the hint is shown.
                            if ((M.instance.hintFlags & 4) == 0) {
                                M.instance.hintFlags |= 4;
                                M.instance.saveGame();
                                M.canvas.showDialog("Części do fury śnią Ci się po nocach. Tu zaspokoisz swoje marzenia i odpicujesz furę :) Za pomocą joysticka wybierz typ części, a następnie naciśnij fire i wybierz interesującą Cię część tego typu. Kupuj za pomocą klawisza funkcyjnego 'Kup'.");
                            }
                        } else if (selectedTown == 4) {
                            if ((M.instance.hintFlags & 8) == 0) {
                                M.canvas.showDialog("Żyj kolorowo! Tu pomalujesz wszystko co się da, lakiernik oprócz lakieru zmieni też kolor felek, szyb i neonów. Naciskaj prawo, lewo by wybrać część którą chcesz malować. Naciśnij fire lub dół by przejść do palety barw. By wrócić do wyboru części naciśnij fire. Zanim naciśniesz 'Maluj' możesz zmienić kolor wielu części!");
                            }
                        } else if (selectedTown == 6) {
                            // The bonus offer appears only after prizeDeadline has passed and only
                            // while the bonus is unclaimed.
                            if (!M.prizeClaimed && M.now() > M.prizeDeadline) {
                                M.canvas.showDialog(M.buildPrompt("Uwaga! Mamy dla Ciebie nagrodę! Kliknij TAK a otrzymasz aż 50000zł i dostaniesz od nas ", "cotygodniowy wyjątkowy MMS motoryzacyjny! Zobacz szpiegowskie zdjęcia koncepcyjnych modeli samochodów, zobacz jakie cacka pojawią się na ulicach w przyszłym sezonie i nie tylko!", "Koszt 2,46zł/MMS"), RaceCanvas.OPTIONS_YES_NO);
                            }
                        }
                        updateHint();
                        return;
                    }
                    case -2:
                        // Map keys -2 and -1 wrap through all places, then scroll the name column
                        // to keep the selection visible.
                        selectedTown++;
                        if (selectedTown >= cityNames.length) {
                            selectedTown = 0;
                        }
                        clampListScroll();
                        return;
                    case -1:
                        selectedTown--;
                        if (selectedTown < 0) {
                            selectedTown = cityNames.length - 1;
                        }
                        clampListScroll();
                        return;
                    default:
                        return;
                }
            }
            default:
                // On the garage menu, keys -4 and -2 step menuSelection backwards and -3 and -1
                // step it forwards, wrapping over the four labels.
                switch (key) {
                    case -4:
                    case -2:
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = mainMenuLabels.length - 1;
                            return;
                        }
                        break;
                    case -3:
                    case -1:
                        menuSelection++;
                        if (menuSelection >= mainMenuLabels.length) {
                            menuSelection = 0;
                        }
                        break;
                }
                return;
        }
    }

    private void updateHint() {
        if (selectedTown == 2) {
            // The job hint shows half the wage (jobPay >> 1) and uses the row index as its day
            // count. For example, a wage of 100 in row 2 reads "(50zł, 2 dni)".
            currentDialog = new WrappedText(new StringBuffer().append(jobDescriptions[selectedRow]).append(" (").append(jobPay[selectedRow] >> 1).append("zł, ").append(selectedRow).append(" dni)").toString(), listWidth, BitmapFont.BOLD);
        } else if (selectedTown == 10) {
            // Insurance lasts 30 days from insuranceEnd, and MIN_VALUE means it was never
            // bought. Example: bought at t, it is still valid while t + 2,592,000,000 ms >= now.
            currentDialog = new WrappedText(new StringBuffer().append(licenseMessages[selectedRow]).append(selectedRow == 1 ? (M.instance.insuranceEnd == Integer.MIN_VALUE ? " Nie masz jeszcze wykupionego OC!" : (M.instance.insuranceEnd + 3600000L * 24L * 30L < M.now()) ? " Twoje OC jest już NIEWAŻNE!" : (" Twoje OC jest ważne jeszcze " + M.formatPeriod(M.instance.insuranceEnd + 3600000L * 24L * 30L - M.now()))) : ("")).toString(), listWidth, BitmapFont.BOLD);
        } else if (selectedTown == 11) {
            // The game-offer rows show their description unchanged. Places other than 2, 10 and 11
            // keep the dialog set on entry.
            currentDialog = new WrappedText(gameDescriptions[selectedRow], listWidth, BitmapFont.BOLD);
        }
    }

    private void nextPart() {
        // Advances to the next catalog part that fits the car's model and has a non-negative id,
        // wrapping to 0. It loops forever if the category has no such part.
        do {
            selectedPart++;
            if (selectedPart >= TuningCar.parts[selectedCategory].length) {
                selectedPart = 0;
            }
        } while ((TuningCar.parts[selectedCategory][selectedPart].fitMask & 1 << M.instance.car.selected[0]) == 0 || TuningCar.parts[selectedCategory][selectedPart].id < 0);
    }

    private void resetPart() {
        // With owned parts, this walks forward until it reaches the catalog entry whose id matches
        // the first owned entry. Otherwise index 0 is kept if it fits, else it moves to the next
        // fitting part.
        selectedPart = 0;
        if (M.instance.partChoices[selectedCategory].size() > 0) {
            int owned = (((Integer) M.instance.partChoices[selectedCategory].elementAt(0)).intValue()) & 255;
            do {
                nextPart();
            } while (TuningCar.parts[selectedCategory][selectedPart].id != owned);
        } else if ((TuningCar.parts[selectedCategory][selectedPart].fitMask & 1 << M.instance.car.selected[0]) == 0 || TuningCar.parts[selectedCategory][selectedPart].id < 0) {
            nextPart();
        }
    }

    public final void setPartInfo(boolean preview) {
        // describe part + preview
        if (preview) {
            // With parts owned in this category, the preview uses the colour of the owned copy of
            // the selected part, or, if it is not owned, the colour of the first owned entry.
            if (M.instance.partChoices[selectedCategory].size() > 0) {
                // use the variant of the owned copy of this part, if any
                int variant = -1;
                for (int li = 0; li < M.instance.partChoices[selectedCategory].size(); li++) {
                    int ownedPart = ((Integer) M.instance.partChoices[selectedCategory].elementAt(li)).intValue();
                    if ((ownedPart & 255) == TuningCar.parts[selectedCategory][selectedPart].id) {
                        variant = ownedPart >> 8 & 255;
                        break;
                    }
                }
                selectedVariant = variant == -1 ? ((Integer) M.instance.partChoices[selectedCategory].elementAt(0)).intValue() >> 8 & 255 : variant;
            } else {
                // With nothing owned here, the colour comes from the first entry of category 0,
                // which must exist. Category 8 always gets 2, and categories 6 and 7 replace
                // colours whose low nibble is under 2 (e.g. 17) with 2 or 42.
                selectedVariant = ((Integer) M.instance.partChoices[0].elementAt(0)).intValue() >> 8 & 255;
                if (selectedCategory != 6 && selectedCategory != 7) {
                    if (selectedCategory == 8) {
                        selectedVariant = 2;
                    }
                } else if ((selectedVariant % 16) < 2) {
                    selectedVariant = selectedCategory == 6 ? 2 : 42;
                }
            }

            // load part image
            tuningCar.setPart(selectedCategory, TuningCar.parts[selectedCategory][selectedPart].id, selectedVariant);

            // find part price and weight
            priceLabel = new StringBuffer("Cena: ").append(TuningCar.parts[selectedCategory][selectedPart].price).toString();
            // Parts with zero weight get an empty weight label, and paint then skips the weight
            // box.
            weightLabel = TuningCar.parts[selectedCategory][selectedPart].weight == 0 ? "" : new StringBuffer("Waga: ").append(TuningCar.parts[selectedCategory][selectedPart].weight).toString();

            int value;
            // rating change the part would cause
            if ((value = tuningCar.pimpLevel - M.instance.car.pimpLevel) < 0) {
                value = -value;
                powerDiffLabel = "-";
            } else {
                powerDiffLabel = "+";
            }
            powerDiffLabel = new StringBuffer().append(powerDiffLabel).append(value * 100 >> 10).append(" do picu").toString();
            priceLabelWidth = Math.max(BitmapFont.BOLD.textWidth(priceLabel), Math.max(BitmapFont.BOLD.textWidth(""), BitmapFont.BOLD.textWidth("")));
            weightLabelWidth = Math.max(BitmapFont.BOLD.textWidth(weightLabel), Math.max(BitmapFont.BOLD.textWidth(""), BitmapFont.BOLD.textWidth("")));
        } else {
            // Without preview, the preview car is reset to the owned parts actually fitted on the
            // player's car.
            TuningCar.applyAll(tuningCar, M.instance.partChoices, M.instance.car.selected);
        }
    }

    private void applySelection() {
        // -1 removes the part from the slot. Otherwise the owned entry's id and colour bytes are
        // split out and fitted.
        if (selectedPart == -1) {
            M.instance.car.setPart(selectedCategory, -1, -1);
        } else {
            int partData = ((Integer) M.instance.partChoices[selectedCategory].elementAt(selectedPart)).intValue();
            M.instance.car.setPart(selectedCategory, partData & 255, partData >> 8 & 255);
        }
    }

    private void drawMoneyBar(Graphics g) {

        g.setColor(0x505050);
        // Centres the two-column box in the space left of the Menu label. For example, width 176,
        // column widths 40 and 30, and menu width 30 give (176-(42+4+32)-30)>>1 = 34.
        int moneyBarX = width - (M.instance.leftWidth + 2 + 2 + M.instance.rightWidth + 2) - menuButtonWidth >> 1;
        // Text and widths are read under drawLock so they stay consistent while another thread
        // updates them.
        synchronized (M.instance.drawLock) {
            // Three fixed rows start at y 91, each BOLD.charHeight high with a 1 px gap, and each
            // cell is 2 px wider than its text.
            g.fillRect(moneyBarX, 91, M.instance.leftWidth + 2, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, M.instance.moneyLabel, moneyBarX + 1, 91);
            g.fillRect(moneyBarX + M.instance.leftWidth + 2 + 2, 91, M.instance.rightWidth + 2, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, M.instance.debtLabel, moneyBarX + M.instance.leftWidth + 2 + 2 + 1, 91);

            int row2 = 91 + (BitmapFont.BOLD.charHeight + 1);
            g.fillRect(moneyBarX, row2, M.instance.leftWidth + 2, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, M.instance.fuelLabel, moneyBarX + 1, row2);
            g.fillRect(moneyBarX + M.instance.leftWidth + 2 + 2, row2, M.instance.rightWidth + 2, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, M.instance.oilLabel, moneyBarX + M.instance.leftWidth + 2 + 2, row2);

            int row3 = row2 + (BitmapFont.BOLD.charHeight + 1);
            g.fillRect(moneyBarX, row3, M.instance.leftWidth + 2, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, M.instance.penaltyLabel, moneyBarX + 1, row3);
            g.fillRect(moneyBarX + M.instance.leftWidth + 2 + 2, row3, M.instance.rightWidth + 2, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, M.instance.prestigeLabel, moneyBarX + M.instance.leftWidth + 2 + 2, row3);
        }
    }

    public final synchronized void paint(Graphics g) {
        // Draws the current screen from fields set by refresh() and onKeyPressed(). Screens not
        // listed here draw nothing.
        switch (M.screenId) {
            case 3075: {
                Image actionIcon = null;
                // The shop and paint booth use a grey background that is easier to see behind the
                // car preview. Everything else in the city is black.
                g.setColor(inCityMenu && (selectedTown == 3 || selectedTown == 4) ? 0x404040 : 0);
                g.fillRect(0, 0, width, height);
                BitmapFont.REGULAR.draw(g, headerText, 10, 0);
                // Content starts below the REGULAR header plus one BOLD line of spacing.
                int rowY = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                if (inCityMenu) {
                    String[] labels = null;
                    switch (selectedTown) {
                        case 0:
                            labels = fuelLabels;
                            break;
                        case 1:
                            labels = loanLabels;
                            break;
                        case 2:
                            labels = jobLabels;
                            break;
                        case 6:
                            labels = exhibitLabels;
                            break;
                        case 10:
                            labels = officeNames;
                            break;
                        case 11:
                            labels = gameNames;
                            break;
                    }
                    if (selectedTown == 3) { // workshop
                        // The clip is saved, narrowed to the list area for the scrolled rows, and
                        // then restored, so the car and buttons drawn afterwards are not cut off.
                        savedClip[0] = g.getClipX();
                        savedClip[1] = g.getClipY();
                        savedClip[2] = g.getClipWidth();
                        savedClip[3] = g.getClipHeight();
                        g.setClip(0, rowY, contentWidth, height - rowY);
                        g.translate(townCategoryScroll, 0);
                        int columnX = 0;
                        for (int i = 0; i < TuningCar.categoryCount; i++) {
                            if (!TuningCar.isSpecialSlot(i)) {
                                // The category row counts as focused when focusState is 0, and the
                                // part row when it is 1. That picks bright or dark red for the
                                // selected chip.
                                g.setColor(stateColors[((focusState == 0 ? 0 : 1) << 1) + (i == selectedCategory ? 1 : 0)]);
                                g.fillRect(columnX, rowY, categoryWidths[i + 1], listFont.charHeight);
                                listFont.draw(g, TuningCar.categoryNames[i], columnX + 2, rowY);
                                columnX += categoryWidths[i + 1] + 1;
                            }
                        }
                        g.translate(-townCategoryScroll, 0);
                        int partY = rowY + listFont.charHeight;
                        g.setColor(stateColors[1]);
                        g.fillRect(0, partY, contentWidth, 2);
                        partY += 2;
                        g.translate(townPartScroll, 0);
                        // stays true unless the selected part is already owned
                        boolean canBuy = true;
                        columnX = 0;
                        for (int i = 0; i < TuningCar.parts[selectedCategory].length; i++) {
                            Part part;
                            // Only parts that fit the car's model and have a non-negative id get
                            // chips. This is the same filter nextPart and the scroll offset use,
                            // so chip positions match.
                            if (((part = TuningCar.parts[selectedCategory][i]).fitMask & 1 << M.instance.car.selected[0]) != 0 && part.id >= 0) {
                                boolean isOwned = false;
                                for (int li = 0; li < M.instance.partChoices[selectedCategory].size(); li++) {
                                    if ((((Integer) M.instance.partChoices[selectedCategory].elementAt(li)).intValue() & 255) == part.id) {
                                        isOwned = true;
                                        if (i == selectedPart) {
                                            canBuy = false;
                                        }
                                        break;
                                    }
                                }
                                // Owned parts other than the selected one are drawn black so they
                                // stand apart from buyable ones.
                                g.setColor(isOwned && i != selectedPart ? 0 : stateColors[((focusState == 1 ? 0 : 1) << 1) + (i == selectedPart ? 1 : 0)]);
                                g.fillRect(columnX, partY, partWidths[selectedCategory][i], listFont.charHeight);
                                listFont.draw(g, part.name, columnX + 2, partY);
                                columnX += partWidths[selectedCategory][i] + 1;
                            }
                        }
                        g.translate(-townPartScroll, 0);
                        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                        tuningCar.draw(g);
                        if (focusState == 1) {
                            if (selectedPart != -1) {
                                g.setColor(0x505050);
                                // Centres the stats box left of the Menu label. For example, width
                                // 176, price 40, weight 30 and menu 30 give (176-76-30)>>1 = 35.
                                int statsX = width - (priceLabelWidth + 2 + 2 + weightLabelWidth + 2) - menuButtonWidth >> 1;
                                g.translate(statsX, 0);
                                int statsY = gridTop;
                                g.fillRect(0, statsY, priceLabelWidth + 2, BitmapFont.BOLD.charHeight);
                                BitmapFont.BOLD.draw(g, priceLabel, 1, statsY);
                                if (weightLabel.length() > 0) {
                                    g.fillRect(priceLabelWidth + 2 + 2, statsY, weightLabelWidth + 2, BitmapFont.BOLD.charHeight);
                                    BitmapFont.BOLD.draw(g, weightLabel, priceLabelWidth + 2 + 2 + 1, statsY);
                                }
                                statsY += BitmapFont.BOLD.charHeight + 1;
                                g.fillRect(0, statsY, priceLabelWidth + 2 + 2 + weightLabelWidth + 2, BitmapFont.BOLD.charHeight);
                                BitmapFont.BOLD.draw(g, powerDiffLabel, 1, statsY);
                                g.translate(-statsX, 0);
                            }
                            // The "Kup" soft key appears only on the part row and only when the
                            // selected part is not owned yet.
                            if (canBuy) {
                                actionIcon = buyButton;
                            }
                        }
                    } else if (selectedTown == 4) {   // paint shop
                        savedClip[0] = g.getClipX();
                        savedClip[1] = g.getClipY();
                        savedClip[2] = g.getClipWidth();
                        savedClip[3] = g.getClipHeight();
                        // The chip row gets a clip of exactly one line, so chips scrolled out of
                        // view are hidden.
                        g.setClip(0, rowY, contentWidth, listFont.charHeight);
                        g.translate(paintScrollX, 0);
                        int columnX = 0;
                        for (int i = -1; i < TuningCar.categoryCount; i++) {
                            if (TuningCar.isUpgradeSlot(i) && (i == -1 || tuningCar.selected[i] != -1)) {
                                g.setColor(stateColors[((tuningMode == 0 ? 0 : 1) << 1) + (i == selectedTuningIndex ? 1 : 0)]);
                                g.fillRect(columnX, rowY, categoryWidths[i + 1], listFont.charHeight);
                                listFont.draw(g, i == -1 ? "Wszystko" : TuningCar.categoryNames[i], columnX + 2, rowY);
                                columnX += categoryWidths[i + 1] + 1;
                            }
                        }
                        g.translate(-paintScrollX, 0);
                        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);

                        // In chip mode the frame marks the stored colour of the chosen slot; in
                        // palette mode it marks the colour being chosen.
                        int colorValue = tuningMode == 0 ? slotColors[selectedTuningIndex == -1 ? TuningCar.categoryCount : selectedTuningIndex] : selectedColor;

                        int i = 0;
                        int y = gridTop;
                        // Fills palette.length/16 rows of 16 cells in palette order, so cell (row
                        // r, column c) is colour r*16+c.
                        for (int ri = 0; ri < M.palette.length / 16; ri++) {
                            int x = gridLeft;
                            for (int ci = 0; ci < 16; ci++) {
                                g.setColor(M.palette[i]);
                                g.fillRect(x, y, cellWidth, cellHeight);
                                // A -1 colour draws no frame. Otherwise the cell gets a black
                                // outer and a white inner outline, so it shows on any palette
                                // colour.
                                if (colorValue != -1 && i == colorValue) {
                                    g.setColor(0);
                                    g.drawLine(x, y, x + cellWidth - 1, y);
                                    g.drawLine(x + cellWidth - 1, y, x + cellWidth - 1, y + cellHeight - 1);
                                    g.drawLine(x + cellWidth - 1, y + cellHeight - 1, x, y + cellHeight - 1);
                                    g.drawLine(x, y + cellHeight - 1, x, y);
                                    g.setColor(0xffffff);
                                    g.drawLine(x + 1, y + 1, x + cellWidth - 2, y + 1);
                                    g.drawLine(x + cellWidth - 2, y + 1, x + cellWidth - 2, y + cellHeight - 2);
                                    g.drawLine(x + cellWidth - 2, y + cellHeight - 2, x + 1, y + cellHeight - 2);
                                    g.drawLine(x + 1, y + cellHeight - 2, x + 1, y + 1);
                                }
                                i++;
                                x += cellWidth;
                            }
                            y += cellHeight;
                        }
                        tuningCar.draw(g);
                        actionIcon = paintButton;
                    } else if (selectedTown == 2) {
                        for (int li = 0; li < labels.length; li++) {
                            g.setColor(li == selectedRow ? 0xf80000 : 0x404040);
                            g.fillRect(0, rowY, listWidth, BitmapFont.BOLD.charHeight);
                            BitmapFont.BOLD.draw(g, labels[li], 0, rowY);
                            if (M.instance.job == li) {
                                // Marks the job the player currently holds.
                                BitmapFont.BOLD.draw(g, "*", listWidth - BitmapFont.BOLD.charHeight, rowY);
                            }
                            rowY += BitmapFont.BOLD.charHeight + 1;
                        }
                        currentDialog.offsetY = rowY;
                        currentDialog.draw(g);
                    } else if (selectedTown == 0 || selectedTown == 1 || selectedTown == 6 || selectedTown == 10 || selectedTown == 11) {
                        for (int li = 0; li < labels.length; li++) {
                            g.setColor(li == selectedRow ? 0xf80000 : 0x404040);
                            g.fillRect(0, rowY, listWidth, BitmapFont.TINY.charHeight);
                            BitmapFont.TINY.draw(g, labels[li], 0, rowY);
                            rowY += BitmapFont.TINY.charHeight + 1;
                        }
                        // One blank TINY line separates the list from the description.
                        rowY += BitmapFont.TINY.charHeight;
                        currentDialog.offsetY = rowY;
                        currentDialog.draw(g);
                    }
                } else if (roadImage != null) {
                    g.drawImage(roadImage, townColumnWidth, rowY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xf80000);
                    g.fillArc(townColumnWidth + townDotX[selectedTown] - 3, rowY + townDotY[selectedTown] - 3, 7, 7, 0, 360);
                    int connectorY;
                    // connectorY is the middle of the selected row in map coordinates, after
                    // scrolling. The connector is drawn only while that row is on screen.
                    if ((connectorY = townScrollY + selectedTown * (BitmapFont.TINY.charHeight + 4 + 1) + (BitmapFont.TINY.charHeight + 4 >> 1)) >= 0 && rowY + connectorY < height) {
                        g.fillRect(townColumnWidth + 1, rowY + connectorY, townDotX[selectedTown], 2);
                        // A vertical run joins the row's level to the dot, drawn downward or
                        // upward depending on which is lower.
                        if (townDotY[selectedTown] > connectorY) {
                            g.fillRect(townColumnWidth + townDotX[selectedTown], rowY + connectorY, 2, townDotY[selectedTown] - connectorY + 2);
                        } else {
                            g.fillRect(townColumnWidth + townDotX[selectedTown], rowY + townDotY[selectedTown], 2, connectorY - townDotY[selectedTown] + 2);
                        }
                    }
                    g.setColor(0xa70000);
                    g.drawLine(townColumnWidth, rowY, townColumnWidth, height);
                    savedClip[0] = g.getClipX();
                    savedClip[1] = g.getClipY();
                    savedClip[2] = g.getClipWidth();
                    savedClip[3] = g.getClipHeight();
                    // Names are clipped to the column, so rows scrolled above the header are not
                    // drawn over it.
                    g.setClip(0, rowY, townColumnWidth, height - rowY);
                    g.translate(0, townScrollY);
                    int itemY = rowY;
                    for (int i = 0; i < cityNames.length; i++) {
                        g.setColor(i == selectedTown ? 0xf80000 : 0x404040);
                        g.fillRect(0, itemY, townColumnWidth, BitmapFont.TINY.charHeight + 4);
                        BitmapFont.TINY.draw(g, cityNames[i], 1, itemY + 2);
                        itemY += BitmapFont.TINY.charHeight + 4 + 1;
                    }
                    g.translate(0, -townScrollY);
                    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                    // The scroll bar is given the full list height (one stride per name) and the
                    // current offset.
                    M.drawScrollBar(g, townColumnWidth, rowY, height - rowY, cityNames.length * (BitmapFont.TINY.charHeight + 4 + 1), townScrollY, 3);
                }
                // Soft key 0 reads "Miasto" inside a place and "Garaż" on the map.
                RaceCanvas.drawAligned(g, inCityMenu ? cityButton : garageButton, 0);
                if (actionIcon != null) {
                    RaceCanvas.drawAligned(g, actionIcon, 1);
                }
                break;
            }
            case 3078:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 3076:
            case 0:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                for (int li = 0; li < mainMenuLabels.length; li++) {
                    if (li == mainMenuLabels.length - 1) {
                        drawMoneyBar(g);
                    } else if (li == menuSelection) {
                        // Only the selected entry's highlight image is drawn. The last entry
                        // always shows the money bar instead.
                        g.drawImage(menuIcons[li], buttonPositions[li << 1], buttonPositions[1 + (li << 1)], Graphics.TOP | Graphics.LEFT);
                    }
                }
                M.instance.car.draw(g);
                RaceCanvas.drawAligned(g, menuButton, 0);
                RaceCanvas.drawAligned(g, jobsButton, 1);
                // The bobbing arrow and label are skipped while RaceCanvas.mode is 4.
                if (RaceCanvas.mode != 4) {
                    if (menuSelection == 0) {
                        g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, 138 + M.bobOffsets[bobPhase], 35, Graphics.TOP | Graphics.LEFT);
                        BitmapFont.BOLD.draw(g, mainMenuLabels[0], 127, 36 + M.spriteHeight);
                    }
                    if (menuSelection == 1) {
                        g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_ROT270, 95, 15 + M.bobOffsets[bobPhase], Graphics.TOP | Graphics.LEFT);
                        BitmapFont.BOLD.draw(g, mainMenuLabels[1], 96 + M.spriteWidth, 15);
                    }
                    if (menuSelection == 2) {
                        g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_ROT270, 5, 15 + M.bobOffsets[bobPhase], Graphics.TOP | Graphics.LEFT);
                        BitmapFont.BOLD.draw(g, mainMenuLabels[2], 6 + M.spriteWidth, 15);
                    }
                    if (menuSelection == 3) {
                        int labelX = width - BitmapFont.BOLD.textWidth(mainMenuLabels[3]) - M.spriteWidth >> 1;
                        // Places the last label just above the car's bottom, raised by the largest
                        // bob offset so the bobbing arrow never drops below it.
                        int labelY = M.instance.car.offsetY + 60 - BitmapFont.BOLD.charHeight - M.bobOffsets[M.bobOffsets.length - 1];

                        g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_ROT270, labelX, labelY + M.bobOffsets[bobPhase], Graphics.TOP | Graphics.LEFT);
                        BitmapFont.BOLD.draw(g, mainMenuLabels[3], labelX + 1 + M.spriteWidth, labelY);
                    }
                }
                // Reverses at either end of bobOffsets, so bobPhase moves back and forth one step
                // per paint.
                if (bobPhase <= 0 || bobPhase >= M.bobOffsets.length - 1) {
                    bobDir = -bobDir;
                }
                bobPhase += bobDir;
                return;
            case 3073: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The garage parts screen has no header text, so its rows start one BOLD line
                // down.
                int rowY = 0 + BitmapFont.BOLD.charHeight;
                savedClip[0] = g.getClipX();
                savedClip[1] = g.getClipY();
                savedClip[2] = g.getClipWidth();
                savedClip[3] = g.getClipHeight();
                g.setClip(0, 0, contentWidth, height);
                g.translate(workshopCategoryScroll, 0);
                int categoryX = 0;
                for (int i = 0; i < TuningCar.categoryCount; i++) {
                    if (!isCategoryEmpty(i)) {
                        g.setColor(stateColors[((focusState == 0 ? 0 : 1) << 1) + (i == selectedCategory ? 1 : 0)]);
                        g.fillRect(categoryX, rowY, categoryWidths[i + 1], listFont.charHeight);
                        listFont.draw(g, TuningCar.categoryNames[i], categoryX + 2, rowY);
                        categoryX += categoryWidths[i + 1] + 1;
                    }
                }
                g.translate(-workshopCategoryScroll, 0);
                int itemY = rowY + listFont.charHeight;
                g.setColor(stateColors[1]);
                g.fillRect(0, itemY, contentWidth, 2);
                itemY += 2;
                if (M.instance.partChoices[selectedCategory].size() > 0) {
                    g.translate(workshopPartScroll, 0);
                    int partItemX = 0;
                    // Starts at -1 to list a no-part entry, unless the slot uses a minimum value.
                    for (int i = TuningCar.usesMinValue(selectedCategory) ? 0 : -1; i < M.instance.partChoices[selectedCategory].size(); i++) {
                        int partId = i == -1 ? -1 : ((Integer) M.instance.partChoices[selectedCategory].elementAt(i)).intValue() & 255;
                        g.setColor(stateColors[((focusState == 1 ? 0 : 1) << 1) + (i == selectedPart ? 1 : 0)]);
                        // Part ids are mapped to catalog indices through slotIndex to find widths
                        // and names. The no-part entry borrows width index 0.
                        g.fillRect(partItemX, itemY, partWidths[selectedCategory][partId == -1 ? 0 : TuningCar.slotIndex[selectedCategory][partId]], listFont.charHeight);
                        Part part = partId == -1 ? TuningCar.noPart : TuningCar.parts[selectedCategory][TuningCar.slotIndex[selectedCategory][partId]];
                        listFont.draw(g, part.name, partItemX + 2, itemY);
                        partItemX += partWidths[selectedCategory][partId == -1 ? 0 : TuningCar.slotIndex[selectedCategory][partId]] + 1;
                    }
                    g.translate(-workshopPartScroll, 0);
                }
                g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                M.instance.car.draw(g);
                drawMoneyBar(g);
                RaceCanvas.drawAligned(g, garageButton, 0);
                return;
            }
            case 3074: {
                // Finale: the congratulation text and the car are drawn, and fireworks are
                // simulated and drawn on each paint.
                if (levelLines == null) {
                    g.setColor(0x404040);
                    g.fillRect(0, 0, width, height);
                    BitmapFont.REGULAR.draw(g, "Jesteś Mistrzem!", 10, 0);
                    int rowY = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                    currentDialog.offsetY = rowY;
                    currentDialog.draw(g);
                    M.instance.car.draw(g);
                    // launch a new rocket now and then
                    if (particleCount < 7 && M.randomInt(100) < 25) {
                        // Rockets launch at least 7 px in from each side, stored in fixed point.
                        originX[particleCount] = M.randomInt(width - 14) + 7 << 10;
                        originY[particleCount] = 0;
                        peakY[particleCount] = 0;
                        velocityX[particleCount] = M.randomInt(14) - 7 << 10;
                        // Rockets in the left quarter that head left, or in the right quarter that
                        // head right, are flipped so they stay over the screen.
                        if (originX[particleCount] < width >> 2 << 10 && velocityX[particleCount] < 0 || originX[particleCount] > (width >> 1) + (width >> 2) << 10 && velocityX[particleCount] > 0) {
                            velocityX[particleCount] = -velocityX[particleCount];
                        }
                        velocityY[particleCount] = 46 - M.randomInt(7) << 10;
                        colorIndex[particleCount] = 2 + M.randomInt(14);
                        spawnTime[particleCount] = M.now();
                        particleCount++;
                    }
                    for (int pi = 0; pi < particleCount; pi++) {
                        // Elapsed time runs three times faster than the wall clock, so the motion
                        // plays quicker.
                        long elapsed = (M.now() - spawnTime[pi]) * 300L / 100L;
                        int particleX = (int) ((velocityX[pi] * elapsed + originX[pi] * 1000) / 1000L);
                        int particleY;

                        // Height follows constant acceleration: -10036*t²/2 + vy*t + y0, scaled by
                        // 1000 for milliseconds. peakY keeps the highest value reached, and sparks
                        // set it to MAX_VALUE so the first test never passes for them.
                        if ((particleY = (int) ((-10036L * elapsed * elapsed / 1000L / 2L + velocityY[pi] * elapsed + originY[pi] * 1000) / 1000L)) > peakY[pi]) {
                            peakY[pi] = particleY;
                        } else if (peakY[pi] == Integer.MAX_VALUE) {
                            // spark: dies after about three seconds
                            if (elapsed > 3000 + M.randomInt(1000) - 500) {
                                particleDead[pi] = true;
                            }
                        } else if (peakY[pi] - particleY > 14) {
                            // rocket past its peak bursts into sparks
                            particleDead[pi] = true;
                            // A burst adds 40 sparks at the rocket's position. Each inherits its
                            // horizontal velocity and current vertical velocity, plus random
                            // spread.
                            for (int ni = 0; ni < 40; ni++) {
                                originX[particleCount] = particleX;
                                originY[particleCount] = particleY;
                                peakY[particleCount] = Integer.MAX_VALUE;
                                velocityX[particleCount] = velocityX[pi] + (M.randomInt(20) - 10 << 10);
                                velocityY[particleCount] = (int) ((-10036L * elapsed + velocityY[pi] * 1000) / 1000L) + (M.randomInt(32) - 10 << 10);
                                // A spark's colour is near the rocket's, wrapped within 0..13,
                                // then shifted by 2 plus a multiple of 16. For example, rocket
                                // colour 10, with randomInt(5)=2 and randomInt(4)=1, gives 8, then
                                // 8+2+16 = 26.
                                colorIndex[particleCount] = colorIndex[pi] - 2 + M.randomInt(5) - 2;
                                if (colorIndex[particleCount] < 0) {
                                    colorIndex[particleCount] += 14;
                                } else if (colorIndex[particleCount] >= 14) {
                                    colorIndex[particleCount] -= 14;
                                }
                                colorIndex[particleCount] = colorIndex[particleCount] + 2 + (M.randomInt(4) << 4);
                                if (colorIndex[particleCount] < M.palette.length) {
                                    colorIndex[particleCount] = colorIndex[particleCount];
                                }
                                spawnTime[particleCount] = M.now();
                                particleCount++;
                            }
                        }
                        // Particles off either side or below the ground line are killed. y is
                        // flipped so that 0 is the bottom row of the screen.
                        if (particleX >= 0 && particleX <= width << 10 && particleY >= 0) {
                            g.setColor(M.palette[colorIndex[pi]]);
                            g.fillRect((particleX >> 10) - 1, height - 1 - (particleY >> 10) - 1, 3, 3);
                        } else {
                            particleDead[pi] = true;
                        }
                    }
                    // compact the particle arrays
                    int aliveCount = 0;
                    // Compaction walks all 287 slots, reduces particleCount by one per dead entry,
                    // and moves survivors to the front in order.
                    for (int i = 0; i < 287; i++) {
                        if (particleDead[i]) {
                            particleCount--;
                            particleDead[i] = false;
                        } else {
                            originX[aliveCount] = originX[i];
                            originY[aliveCount] = originY[i];
                            peakY[aliveCount] = peakY[i];
                            velocityX[aliveCount] = velocityX[i];
                            velocityY[aliveCount] = velocityY[i];
                            colorIndex[aliveCount] = colorIndex[i];
                            spawnTime[aliveCount] = spawnTime[i];
                            aliveCount++;
                        }
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    BitmapFont.REGULAR.draw(g, headerText, 10, 0);
                    int rowY = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                    for (int i = 0; i < levelLines.length; i++) {
                        g.setColor(i == selectedEntry ? 0xf80000 : 0x404040);
                        g.fillRect(0, rowY, listWidth, BitmapFont.TINY.charHeight);
                        BitmapFont.TINY.draw(g, levelNames[i], 0, rowY);
                        // No done or not-done marker is drawn for task 3 on level 2.
                        if (M.instance.level != 2 || i != 3) {
                            BitmapFont.TINY.draw(g, M.instance.taskDone[currentLevel][i] ? "+" : "-", listWidth - BitmapFont.TINY.charHeight, rowY);
                        }
                        rowY += BitmapFont.TINY.charHeight + 1;
                    }
                    rowY += BitmapFont.TINY.charHeight;
                    currentDialog.offsetY = rowY;
                    currentDialog.draw(g);
                    // The "Omiń" soft key appears only while the selected task is not yet done.
                    if (!M.instance.taskDone[currentLevel][selectedEntry]) {
                        RaceCanvas.drawAligned(g, skipButton, 1);
                    }
                }
                RaceCanvas.drawAligned(g, garageButton, 0);
                return;
            }
        }
    }

    public GarageCanvas() {
        // Sizes the widget to the whole screen, then builds label images and precomputes every
        // text width that the lists and scroll clamps use.
        super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        mainMenuLabels = new String[]{"Miasto", "Wyścigi", "Składzik", "Statsy"};
        menuStates = new int[]{3, 3075, 5, 5121, 3, 3073, 3, Integer.MIN_VALUE};
        buttonPositions = new int[]{156, 23, 92, 41, 2, 32, -1, -1};
        menuButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Menu");
        menuButtonWidth = menuButton.getWidth();
        jobsButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Zadania");
        skipButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Omiń");
        garageButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Garaż");
        cityButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Miasto");
        paintButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Maluj");
        buyButton = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Kup");
        // listWidth and contentWidth both depend on the Menu label width, so that label must be
        // created first.
        listWidth = width - menuButtonWidth - BitmapFont.BOLD.charHeight;
        // Starts the arrow bob mid-range, moving forward.
        bobPhase = M.bobOffsets.length - 1 >> 1;
        bobDir = 1;
        menuSelection = 0;
        focusState = 0;
        loanLabels = new String[loanAmounts.length];
        for (int i = 0; i < loanAmounts.length; i++) {
            loanLabels[i] = new StringBuffer().append(loanAmounts[i]).append(" zł").toString();
        }
        // The height under the header (one REGULAR and one BOLD line), used to keep the selected
        // map row visible.
        panelHeight = height - (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
        // Starts from MIN_VALUE so the first Math.max takes the first name's width. The 2 px added
        // afterwards is the text inset.
        townColumnWidth = Integer.MIN_VALUE;
        for (int i = 0; i < cityNames.length; i++) {
            townColumnWidth = Math.max(townColumnWidth, BitmapFont.TINY.textWidth(cityNames[i]));
        }
        townColumnWidth += 2;
        categoryWidths = new int[TuningCar.categoryCount + 1];
        // Slot 0 of categoryWidths is the paint booth's "Wszystko" chip, matching the shift by one
        // used everywhere.
        categoryWidths[0] = listFont.textWidth("Wszystko") + 4;
        partWidths = new int[TuningCar.categoryCount][];
        for (int ci = 0; ci < TuningCar.categoryCount; ci++) {
            categoryWidths[ci + 1] = listFont.textWidth(TuningCar.categoryNames[ci]) + 4;
            partWidths[ci] = new int[TuningCar.parts[ci].length];
            for (int pi = 0; pi < TuningCar.parts[ci].length; pi++) {
                partWidths[ci][pi] = listFont.textWidth(TuningCar.parts[ci][pi].name) + 4;
            }
        }
        maxColumnWidths = new int[TuningCar.categoryCount];
        for (int ci = 0; ci < TuningCar.categoryCount; ci++) {
            int maxWidth = Integer.MIN_VALUE;
            Part[] parts = TuningCar.parts[ci];
            for (int pi = 0; pi < parts.length; pi++) {
                maxWidth = Math.max(maxWidth, listFont.textWidth(parts[pi].name));
            }
            maxColumnWidths[ci] = maxWidth;
        }
        // No level is numbered MIN_VALUE, so the first task-screen refresh always parses the level
        // lines.
        currentLevel = Integer.MIN_VALUE;
        savedClip = new int[4];
        contentWidth = width - menuButtonWidth - 1;

        // Runs M.instance.refresh under saveLock, the same lock refresh() takes when it drains
        // queued messages.
        synchronized (M.instance.saveLock) {
            M.instance.refresh();
        }
    }
}
