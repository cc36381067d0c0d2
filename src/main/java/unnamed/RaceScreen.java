/*
 * Runs a drag-race screen and its menus: choosing a race, the race itself, solo timing runs,
 * replays of online duels, and the online lists of players, messages, rankings and recent duels,
 * all keyed on the shared screen id M.screenId. enterState builds the data and hint text for the
 * current id, handleKey changes the selection or setting that id owns, and paint draws that id's
 * view plus up to two tab images. For race ids, enterState starts a thread whose run loop steps
 * playerCar and opponentCar, ends the race and moves the screen id on through
 * M.instance.setSubState. paint reads the cars under their own locks and frameLock, which keeps it
 * in step with the loop. Public arrays such as playerEntries, rankingScores or pairResults are
 * read but never assigned in this class, so they must be filled before their screen id is entered,
 * and each screen's derived arrays exist only after enterState has run for it.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

/**
 * A full-screen Widget whose Runnable body is the race simulation loop; one instance serves every
 * screen id in the switch statements below.
 */
public final class RaceScreen extends Widget implements Runnable
{

    /**
     * Guards the offsetX and offsetY of both cars, which the race thread writes and paint reads,
     * so a frame never shows one car moved for this step and the other not.
     */
    private final Object frameLock = new Object();

    /**
     * Base draw positions of the player car; the race loop writes playerCar.offsetX/offsetY as
     * these bases plus the roll-in easing or a small jitter, so the bases only change when the
     * start line is reached (the +145 jump).
     */
    private int playerOffsetX, playerOffsetY;

    /**
     * Starts as M.instance.car; enterState for 0x152c may swap in a car built from playerPartIds,
     * and 0x152f swaps M.instance.car back in.
     */
    private TuningCar playerCar;

    /**
     * Taken from the car's first part slot; it is the player's model for building opponent lists
     * and is used directly as an index into TuningCar.parts[0].
     */
    private int playerModel;

    /**
     * Palette slot of the player's car; paint reads it modulo 16, so only the low four bits pick
     * the progress bar colour.
     */
    private int playerColor;

    /**
     * Top speed looked up for the player's model; paint passes it times 100 as the full scale of
     * the speed dial.
     */
    private int topSpeedKmh;

    /**
     * Null during solo runs (0x151a); the run loop checks for null before touching it, while the
     * race paint case always locks it, so that case must only be drawn for ids where it exists.
     */
    private TuningCar opponentCar;

    /**
     * Base positions of the opponent car, used the same way as playerOffsetX/playerOffsetY; the Y
     * base sits 10 px above the player's.
     */
    private int opponentOffsetX, opponentOffsetY;

    /**
     * Index into legalityLabels and legalityDescriptions and the first index of
     * M.instance.offerSeeds/offerUsed; value 1 is the mode in which opponents may have a different
     * model and stakes depend on the model gap.
     */
    public int legalityIndex;

    /**
     * Row labels of the race-type menu; paint marks row 2 with its own colour and an extra
     * right-aligned label.
     */
    private String[] legalityLabels =
    {
        "Legal/Wpisowe",
        "Nielegal/Ryzyko",
        "Wyścigi w Internecie!",
        "Rekordy"
    };

    /**
     * One description per legalityLabels row, shown as the hint text of the race-type menu; both
     * arrays must keep the same length.
     */
    private String[] legalityDescriptions =
    {
        "Organizacja, zasady, kiełbaski z grila, rodziny z dziećmi, ochrona. Wpisowe za te wspaniałości wynosi jedynie 10zł. (Nowi przeciwnicy pojawiają się co godzinę)",
        "Noc, puste ulice, prawo dżungli. Dasz radę uciec przed glinami, gdy usłyszysz syreny? Zobaczymy...",
        "Ścigaj się z ziomami z netu. Uwaga! Uzależnia :)",
        "Twoje najlepsze czasy ukończenia wyścigu."
    };

    /**
     * Indexes distanceMeters and distanceLabels, and is added into the hourly opponent seed so
     * each distance gets its own opponent list.
     */
    public int distanceIndex;

    /**
     * Race lengths in metres; enterState multiplies by 100 to get raceLengthCm in the same units
     * as TuningCar.totalDistance.
     */
    private final int[] distanceMeters =
    {
        402, 800, 1500, 3000, 10000
    };

    /**
     * Display names parallel to distanceMeters; the 0x1502/0x150a/0x150f menus copy exactly the
     * first five of them.
     */
    public String[] distanceLabels =
    {
        "1/4 mili (402m)",
        "800m",
        "1500m",
        "3km",
        "10km"
    };

    /**
     * Selected row in the opponent offer list built for 0x1403; it indexes every opponent* offer
     * array of that list.
     */
    public int opponentIndex;

    /**
     * Only allocated when legalityIndex is 1; in the other modes it stays null and every opponent
     * uses the player's model.
     */
    private int[] opponentModels;

    /**
     * Variant drawn per offer from TuningCar.variantCount of its model; passed to randomizeParts
     * when the race car is built.
     */
    private int[] opponentVariants;

    private int opponentColor;

    /**
     * Per-offer shift delay, kept within 300..1499 by the clamp in enterState; copied into
     * opponentCar.shiftDelay for the race.
     */
    private int[] opponentShiftDelays;

    /**
     * Per-offer score: -1 when the opponent's model differs from the player's in mode 1, otherwise
     * the integer formula in enterState; it picks both the stake divisor and the label suffix.
     */
    private int[] opponentChances;

    /**
     * Null when the player's skill is negative or money is under 100; every read of a stake in
     * this class first checks for null and treats it as 0.
     */
    public int[] opponentStakes;

    /**
     * Per-offer row text: the model name, with the score word and stake added for offers not yet
     * raced in this hour.
     */
    private String[] opponentNames;

    /**
     * Finish distance in the same units as TuningCar.totalDistance; also the divisor of the
     * progress bars, so it must be non-zero whenever a race is drawn.
     */
    private int raceLengthCm;

    /**
     * True until the first race set up by 0x1404; passed on to placeStake only when legalityIndex
     * is 0.
     */
    public boolean firstRaceRound;

    /**
     * 0 when the player finished further ahead, 1 when behind or after a stall of over 10 s, 2
     * when both distances were equal.
     */
    private int raceOutcome;

    /**
     * Loop condition of run; cleared by the loop at the finish or after a stall, and by enterState
     * for 0x1408. It also gates the shift glow in paint.
     */
    private boolean raceActive;

    /**
     * Throttle flag passed to playerCar.update; key -4 sets it in 0x1407, and in automatic runs
     * the loop sets it once playerStartDelay has passed.
     */
    private boolean playerOnGas;

    /**
     * Starts at 5 and drops once per 1000 ms of the countdown; the race state begins when it
     * reaches 0.
     */
    private int countdownCounter;

    /**
     * Long.MIN_VALUE means no stall is in progress; otherwise the time the player car first failed
     * to update below top gear. The loop ends the race after more than 10 s, and enterState for
     * 0x1408 rechecks the same rule to choose the blown-engine message.
     */
    private long stallStartTime = Long.MIN_VALUE;

    private String[] bestTimeLabels;

    /**
     * Tab images are built once here; paint picks at most one left and one right tab per frame and
     * draws them through RaceCanvas.drawAligned.
     */
    private final Image garageTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Garaż");

    private final Image cityTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Miasto");

    private final Image backTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Wróć");

    private final Image resultTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Wynik");

    private final Image acceptTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Akceptuj");

    private final Image actionTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Akcja");

    private final Image replyTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Odpowiedz");

    private final Image uploadOlderTab = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Wgraj starsze");

    /**
     * Same value as height; used as the bottom edge for pinned hint texts and for the list area in
     * clampScroll.
     */
    private final int boardHeight;

    /**
     * Row width of every menu: screen width minus the garage tab image and a BOLD character height
     * of margin. Example: width 176, tab 40, charHeight 10 gives 126.
     */
    private final int menuWidth;

    /**
     * Title drawn at the top of most screens; set by enterState per screen id.
     */
    private String headerTitle;

    /**
     * Wrapped hint below a menu or pinned to the bottom of a list; its height enters clampScroll,
     * so it must be set before clampScroll runs, and it is null for the message list.
     */
    private Widget hintText;

    /**
     * Background image drawn above backgroundTrack on race screens.
     */
    private final Image backgroundBar;

    private final Image backgroundTrack;

    /**
     * Cached height of backgroundTrack, used to place backgroundBar directly above it.
     */
    private final int backgroundTrackHeight;

    /**
     * Dashboard image drawn centred at the bottom of race screens; roadHeight anchors the dials
     * and gear dot relative to it.
     */
    private final Image roadImage;

    /**
     * Overlay drawn on top of roadImage only while a gear change is pending and the race is
     * running.
     */
    private final Image roadGlowImage;

    private final int roadHeight;

    /**
     * Selection in the 0x140c menu; enterState clamps it when the menu is rebuilt, because the two
     * menu orders share this index.
     */
    public int selectedMainMenu;

    /**
     * Selection shared by the 0x1480 and 0x1500 menus, which have different lengths, so enterState
     * clamps it to the current menu.
     */
    public int selectedSubMenu;

    /**
     * Selection shared by the 0x1491, 0x1502, 0x150a, 0x150f and 0x1541 menus; clamped to each
     * menu's length on entry.
     */
    public int selectedOption;

    /**
     * Rows of whichever simple menu is current; handleKey wraps selections against its length.
     */
    private String[] menuItems;

    /**
     * One hint per menu row, or null for menus whose hint text does not change with the selection.
     */
    private String[] menuHints;

    /**
     * Main menu order used when M.instance.membership is non-zero; the same selectedMainMenu value
     * names a different item in accountMenuTitles.
     */
    private static final String[] mainMenuTitles =
    {
        "Wyścigi",
        "Rozmowy",
        "Ranking",
        "Ostatnie wyścigi",
        "Konto",
        "Informacje"
    };

    /**
     * Main menu order used when membership is 0, with the account entry first; menuHints are built
     * in the matching order.
     */
    private static final String[] accountMenuTitles =
    {
        "Konto",
        "Ranking",
        "Ostatnie wyścigi",
        "Informacje",
        "Wyścigi",
        "Rozmowy"
    };

    /**
     * Cleared on entering 0x148b; while set, paint adds a marker to row 1 of the 0x140c menu and
     * of the 0x1480 menu.
     */
    public boolean hasUnreadMessages;

    public String statusText;

    /**
     * Row texts of the 0x1485 player list; its length sets the length of playerLabels, and the
     * other player* arrays must be at least as long.
     */
    public String[] playerEntries;

    public String[] playerNames;

    public String[] playerPhoneDigits;

    private String[] playerLabels;

    /**
     * Car ids that go through TuningCar.slotIndex[0] before indexing TuningCar.parts[0].
     */
    public int[] playerCarIds;

    public int[] playerLans;

    public int[] playerPicks;

    public int selectedPlayer;

    public String messageSender;

    public String messageBody;

    public String messageSubject;

    public boolean hasPendingReply;

    public int messageCount;

    public int selectedMessage;

    public boolean hasOlderMessages;

    /**
     * Its length sets how many message rows are built; messageTexts and messageIsNew must be at
     * least as long.
     */
    public int[] messageIds;

    public String[] messageTexts;

    public byte[] messageFlags;

    /**
     * Read only for real message rows; paint checks hasOlderMessages and the last row before
     * reading it, so the extra "older" row never indexes this array.
     */
    public boolean[] messageIsNew;

    public int conversationId;

    public String conversationTitle;

    public String conversationSender;

    /**
     * Parallel to conversationTimes and conversationLines; each triple becomes one MessageList
     * entry.
     */
    public boolean[] conversationOutgoing;

    public long[] conversationTimes;

    public String[] conversationLines;

    private String[] messageLines;

    /**
     * Rebuilt on every entry into 0x1490; its page and scrollOffset carry over only on a refresh
     * of the same conversation.
     */
    public MessageList conversationPanel;

    /**
     * Greater than 0 while the subscription runs; then formatted by M.formatPeriod for the hint,
     * otherwise the hint says it has lapsed.
     */
    public long subscriptionExpiry;

    /**
     * Day counts in the same order as the three 0x1491 menu rows (30, 14, 6).
     */
    public int[] subscriptionDaysOptions =
    {
        30, 14, 6
    };

    public boolean hasSubscription;

    /**
     * Distance of the replayed or solo race; -1 makes the solo run start at distance 0.
     */
    public int savedDistanceIndex;

    /**
     * Milliseconds after the start before the player car gets throttle in 0x151a and 0x152e;
     * automatic shifting waits for the throttle too.
     */
    public int playerStartDelay;

    public int playerShiftDelay;

    /**
     * One target per gear change, so gearRatios.length - 1 entries, in the car's rpm units; values
     * are kept at multiples of 10000 and shown divided by 100.
     */
    public int[] shiftRpms;

    private String[] shiftRpmLabels;

    /**
     * Per-gear offsets added to shiftRpms during a solo or replay run; stored after clamping, so
     * target plus offset always lies within minRpm..redlineRpm.
     */
    public int[] targetAdjustments;

    private String[] gearLabels;

    private String minRpmLabel;

    private String maxRpmLabel;

    /**
     * Edited row in 0x1518 and 0x1519; in 0x1519 it is -1 when no gear has an editable hold.
     */
    private int selectedRow;

    public int totalRows;

    /**
     * Seconds to hold each gear at its target before shifting, 0..9; -1 marks a gear without a
     * hold. The run loop sets a gear to -1 once its hold has been used.
     */
    public int[] holdSeconds;

    /**
     * Time until which the automatic shifter waits; 0 means no hold is pending, so any t passes
     * the check.
     */
    private long holdEndTime;

    private String[] holdLabels;

    private String minHoldLabel;

    private String maxHoldLabel;

    /**
     * Width of four TINY digits, reserved right of each slider for the value label.
     */
    private final int digitWidth = BitmapFont.TINY.textWidth("8888");

    /**
     * Width of a gear number plus a space, reserved left of each slider.
     */
    private final int gearLabelWidth = BitmapFont.TINY.textWidth("8 ");

    /**
     * What remains of menuWidth after the gear label and value columns; the slider knob position
     * scales into it.
     */
    private final int sliderWidth;

    /**
     * Each slider row is two TINY lines tall; rows are placed rowHeight + 1 apart.
     */
    private final int rowHeight = BitmapFont.TINY.charHeight << 1;

    /**
     * -1 makes enterState for 0x151a draw fresh random adjustments and a new start delay; any
     * other value reuses them.
     */
    public int runDistanceIndex;

    /**
     * Five slots, one per distance, filled with the measured time in 0x151b.
     */
    public int[] runTimes;

    public boolean raceSettled;

    public String[] opponentLabels;

    public String[] opponentSubtitles;

    public int[] opponentCarIds;

    public int[] opponentDistanceIndices;

    public int[] opponentLans;

    public int[] opponentPicks;

    public int[] opponentStakeAmounts;

    /**
     * 0 draws the row in the normal colour; non-zero draws it darker with one of two labels, the
     * first for value 1.
     */
    public byte[] opponentDifficulty;

    public int carHoldState;

    private String[] opponentLabelsFull;

    private String[] opponentDetails;

    public int selectedOpponentRow;

    public int opponentStartDelay;

    public int opponentShiftDelay;

    /**
     * Replay opponent's shift targets, one per gear, compared to its rpm without any adjustment.
     */
    public int[] opponentShiftRpms;

    /**
     * Replay opponent's hold seconds per gear; -1 marks no hold, and each used value is set to -1
     * by the loop.
     */
    public int[] opponentHoldSeconds;

    /**
     * Part ids per category for the replay cars; -1 leaves a category empty. Entry 0 also indexes
     * TuningCar.startOffsetTable.
     */
    public int[] opponentPartIds;

    public int[] opponentPartColors;

    private boolean opponentOnGas;

    private long opponentHoldEndTime;

    public int[] playerPartIds;

    public int[] playerPartColors;

    public boolean savedRaceFlag;

    public int savedNotifications;

    /**
     * Counts in the same order as the three 0x1541 menu rows (32, 14, 6).
     */
    public int[] subscriptionDays =
    {
        32, 14, 6
    };

    public byte messageKind;

    public int messagePage;

    public String selectedTitle;

    public String selectedSubtitle;

    public int rankingStep;

    public int rankingCount;

    /**
     * Must be 1..3, because enterState indexes the three titles with rankingType - 1; type 1
     * scores are shown with four decimal places.
     */
    public int rankingType;

    public int playerRank;

    /**
     * Its length sets the row count of the ranking list; the other ranking* arrays must be at
     * least as long.
     */
    public int[] rankingScores;

    public String[] rankingNames;

    public int[] rankingCarIds;

    public int[] rankingLans;

    public int[] rankingPicks;

    public int[] rankingWins;

    public int[] rankingLosses;

    public int[] rankingDraws;

    private int rankingSelected;

    private String[] rankingLines;

    private String[] rankingDetails;

    /**
     * One result per duel: 0 draw, 1 the first player won, any other value the second.
     */
    public byte[] pairResults;

    public int[] pairOffsets;

    public int[] pairDistances;

    /**
     * Two entries per duel, at 2i and 2i + 1 for duel i; pairCarIds, pairLans, pairPicks,
     * pairWins, pairLosses and pairDraws use the same layout.
     */
    public String[] pairPlayerNames;

    public int[] pairCarIds;

    public int[] pairLans;

    public int[] pairPicks;

    public int[] pairWins;

    public int[] pairLosses;

    public int[] pairDraws;

    private int pairSelected;

    private String[] pairLines;

    private String[] pairDetails;

    /**
     * Vertical translation of the scrolled list, 0 or negative; clampScroll keeps the selected row
     * inside the visible area.
     */
    private int scrollOffset;

    /**
     * Visible list height computed by clampScroll and used as the clip height and the scroll bar
     * length.
     */
    private int scrollLimit;

    // fixed-point (1 << 15) quarter-wave tables, one entry per degree
    private final int[] sinTable =
    {
        0, 571, 1143, 1714, 2285, 2855, 3425, 3993, 4560, 5126, 5690, 6252, 6812, 7371, 7927,
        8480, 9032, 9580, 10125, 10668, 11207, 11743, 12275, 12803, 13327, 13848, 14364, 14876, 15383, 15886, 16383,
        16876, 17364, 17846, 18323, 18794, 19260, 19720, 20173, 20621, 21062, 21497, 21926, 22347, 22762, 23170,
        23571, 23964, 24351, 24730, 25101, 25465, 25821, 26169, 26509, 26841, 27165, 27481, 27788, 28087, 28377,
        28659, 28932, 29196, 29451, 29697, 29935, 30163, 30381, 30591, 30791, 30982, 31164, 31336, 31498, 31651,
        31794, 31928, 32051, 32165, 32270, 32364, 32449, 32523, 32588, 32643, 32688, 32723, 32748, 32763
    };

    /**
     * Same 1 << 15 scale as sinTable: cosTable[i] equals sinTable[90 - i] (cosTable[1] and
     * sinTable[89] are both 32763). drawDial picks one of the two tables and a sign per quadrant,
     * so indexes must stay within 0..89.
     */
    private final int[] cosTable =
    {
        32768, 32763, 32748, 32723, 32688, 32643, 32588, 32523, 32449, 32364, 32270, 32165,
        32051, 31928, 31794, 31651, 31498, 31336, 31164, 30982, 30791, 30591, 30381, 30163, 29935, 29697, 29451,
        29196, 28932, 28659, 28377, 28087, 27788, 27481, 27165, 26841, 26509, 26169, 25821, 25465, 25101, 24730,
        24351, 23964, 23571, 23170, 22762, 22347, 21926, 21497, 21062, 20621, 20173, 19720, 19260, 18794, 18323,
        17846, 17364, 16876, 16384, 15886, 15383, 14876, 14364, 13848, 13327, 12803, 12275, 11743, 11207, 10668,
        10125, 9580, 9032, 8480, 7927, 7371, 6812, 6252, 5690, 5126, 4560, 3993, 3425, 2855, 2285, 1714, 1143, 571
    };

    /**
     * Leaves 10 px each side; paint draws the bars from x = 10 inside a black box 4 px wider.
     */
    private final int progressBarWidth;

    /**
     * Column offsets of the gear dot picked by gear >> 1, with gearDotY picked by gear & 1, giving
     * a 3 by 2 grid; gear 3 lands in column 1 (36) and row 1 (26).
     */
    private final int[] gearDotX =
    {
        32, 36, 41
    };

    private final int[] gearDotY =
    {
        17, 26
    };

    /**
     * Reused buffer for the clip rectangle saved before drawing a scrolled list and restored
     * after.
     */
    private int[] clipSave = new int[4];

    /**
     * Race clock; endTime - startTime is the race time in milliseconds for the records, stats
     * screen and runTimes.
     */
    private long startTime;

    private long endTime;

    /**
     * When set, the run loop advances its clock by a fixed step instead of waiting for real time;
     * key -6 sets it mid-race, and solo runs start with it.
     */
    private boolean fastForward;

    /**
     * Only used for a timed wait in run; within this class nothing notifies it, so each wait lasts
     * its full timeout.
     */
    private Object waitLock = new Object();

    /**
     * Requires M.instance.car to exist and the image resources to load; the widths computed here
     * are final for the screen's life.
     */
    public RaceScreen()
    {
        super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        playerCar = M.instance.car;
        playerModel = playerCar.selected[0];
        firstRaceRound = true;
        menuWidth = width - garageTab.getWidth() - BitmapFont.BOLD.charHeight;
        boardHeight = height;
        // Example: menuWidth 126, digitWidth 24 and gearLabelWidth 10 leave a 92 px slider.
        sliderWidth = menuWidth - digitWidth - gearLabelWidth;
        backgroundBar = M.loadImage("bgrp");
        backgroundTrack = M.loadImage("bgrt");
        backgroundTrackHeight = backgroundTrack.getHeight();
        roadImage = M.loadImage("rd");
        roadHeight = roadImage.getHeight();
        roadGlowImage = M.loadImage("rdg");
        progressBarWidth = width - 20;
    }

    /**
     * Sets up the data and dialogs for the new M.screenId; the race states also start the
     * simulation thread.
     */
    public final void enterState()
    {
        // Ids not listed leave all state unchanged; race ids also start the simulation thread, so
        // each must be entered once per race.
        switch (M.screenId)
        {
        case 0x0000:
        case 0x1401:
            // Leaving the race-type menu resets the distance to the first entry.
            distanceIndex = 0;
            headerTitle = "Typ wyścigu";
            hintText = new WrappedText(legalityDescriptions[legalityIndex], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        case 0x1402:
            // Zeroes any speed left from an earlier race so the car is not drawn as moving.
            playerCar.speed = 0;
            opponentIndex = 0;
            headerTitle = "Wybierz dystans";
            hintText =
                new WrappedText("Technika ścigania: jak tylko skończy się odliczanie naciśnij klawisz 'w prawo' by ruszyć, potem naciskaj klawisz 'w górę' by zmienić bieg na wyższy", width - backTab.getWidth(), BitmapFont.BOLD);
            break;

        // Builds the opponent offers. The shared Random is reseeded with an hourly stamp, so
        // everyone who opens this list in the same hour for the same distance gets the same
        // opponents.
        case 0x1403:
        {
            Random random = M.random;
            // A value drawn from the shared Random before reseeding; restoring it as the seed at
            // the end keeps this list from fixing the rest of the game's random sequence.
            long savedSeed = random.nextLong();
            // opponents are reseeded once per hour
            long seedStamp = M.now() / 3600000L + distanceIndex + M.instance.seedOffset;
            // Example: M.now() of 7,200,000 ms gives 2 whole hours, plus distanceIndex 1 and
            // seedOffset 0 gives seed 3.
            random.setSeed(seedStamp);
            // Drawn first after seeding, so the same seed always yields the same number of offers.
            int count = 3 + M.randomInt(4);
            // The used-offer marks are reset only when the hour or seed changed; within the same
            // stamp, offers already raced stay marked.
            if (M.instance.offerSeeds[legalityIndex][distanceIndex] != seedStamp)
            {
                M.instance.offerSeeds[legalityIndex][distanceIndex] = seedStamp;
                M.instance.offerUsed[legalityIndex][distanceIndex] = new boolean[count];
            }
            opponentModels = (legalityIndex == 1) ? new int[count] : null;
            opponentVariants = new int[count];
            opponentShiftDelays = new int[count];
            opponentChances = new int[count];
            opponentNames = new String[count];
            if (M.instance.skill < 0 || M.instance.money < 100L)
            {
                opponentStakes = null;
            }
            else
            {
                opponentStakes = new int[count];
            }
            int modelCount = 0;
            int[] modelIds = null;
            // Two passes: the first counts models whose id is at least the player's model, the
            // second fills modelIds with those ids, so opponents in mode 1 never get a lower model
            // id.
            if (legalityIndex == 1)
            {
                for (int carId = 0; carId < TuningCar.parts[0].length; ++carId)
                {
                    if (TuningCar.parts[0][carId].id >= playerModel)
                    {
                        ++modelCount;
                    }
                }
                modelIds = new int[modelCount];
                int fillIndex = 0;
                for (int carId = 0; carId < TuningCar.parts[0].length; ++carId)
                {
                    if (TuningCar.parts[0][carId].id >= playerModel)
                    {
                        modelIds[fillIndex++] = TuningCar.parts[0][carId].id;
                    }
                }
            }
            for (int idx = 0; idx < count; ++idx)
            {
                int model;
                if (legalityIndex == 1)
                {
                    model = modelIds[M.randomInt(modelCount)];
                    opponentModels[idx] = model;
                }
                else
                {
                    model = playerModel;
                }
                // The shift delay is reflex minus a random amount that grows with skill, plus
                // 100, and is clamped to 300..1499 so the 1500 - shiftDelay divisor below stays
                // positive.
                int shiftDelay = Math.min(
                                     Math.max(
                                         M.instance.reflex
                                         - M.randomInt(
                                             M.instance.skill < 5 ? 50
                                             : M.instance.skill < 7 ? 150
                                             : M.instance.skill < 10 ? 250 : 350) + 100,
                                         300), 1499);
                // Example: reflex 600 and skill 6 give M.randomInt(150); a draw of 80 gives 600 -
                // 80 + 100 = 620, inside the 300..1499 range.
                opponentShiftDelays[idx] = shiftDelay;
                int variant = M.randomInt(TuningCar.variantCount[model]);
                opponentVariants[idx] = variant;
                // Tuning score of the generated car, which goes into the divisor of the chance
                // formula.
                int tuning = TuningCar.previewProgress(model, variant);
                // Integer division left to right. Example: pimpLevel 2, reflex 500, tuning 9 and
                // shiftDelay 600 give 50 * 3 * 1000 = 150000, / 10 = 15000, / 900 = 16.
                int chance = (legalityIndex == 1 && playerModel != model) ? -1
                             : 50 * (playerCar.pimpLevel + 1) * (1500 - M.instance.reflex) / (tuning + 1)
                             / (1500 - shiftDelay);
                opponentChances[idx] = chance;
                if (opponentStakes != null)
                {
                    int baseStake;
                    if (legalityIndex == 1)
                    {
                        // Mode 1 base stake: 0 against a lower model id, 100 plus M.randomInt(151)
                        // against the same model, 200 plus M.randomInt(801) against a higher one.
                        baseStake = (playerModel > model) ? 0
                                    : (playerModel == model) ? 100 + M.randomInt(151)
                                    : 200 + M.randomInt(801);
                    }
                    else
                    {
                        baseStake = 100 + M.randomInt(151);
                    }
                    // The stake doubles for each digit of money beyond three. Example: money 25000
                    // has 5 digits, so the base is shifted left 2, times 4; money under 1000 is
                    // not scaled.
                    int scaledStake = baseStake << Math.max(0,
                                                            new StringBuffer()
                                                            .append(M.instance.money)
                                                            .toString().length() - 3);
                    // A higher chance divides the stake more: a chance of 0 or -1 keeps it, under
                    // 25 halves it, under 75 divides by 3, under 100 by 4, otherwise by 5.
                    opponentStakes[idx] = scaledStake
                                          / ((chance <= 0) ? 1
                                             : (chance < 25) ? 2
                                             : (chance < 75) ? 3
                                             : (chance < 100) ? 4 : 5);
                }
                opponentNames[idx] = TuningCar.parts[0][model].name;
                // Offers already raced in this stamp keep only the model name; paint marks them
                // with "-".
                if (!M.instance.offerUsed[legalityIndex][distanceIndex][idx])
                {
                    opponentNames[idx] = new StringBuffer()
                                         .append(opponentNames[idx]).append(" szansa:")
                                         .append(chance < 0 ? "?"
                                                 : (chance == 0) ? "słaba"
                                                 : (chance < 25) ? "mała"
                                                 : (chance < 75) ? "niezła"
                                                 : (chance < 100) ? "duża"
                                                 : "luzik")
                                         .append((opponentStakes == null)
                                                 ? ""
                                                 : new StringBuffer(" kasa:")
                                                 .append(opponentStakes[idx]).toString())
                                         .toString();
                }
            }
            // Restores the Random state taken before reseeding.
            random.setSeed(savedSeed);
            headerTitle = "Wybierz przeciwnika";
            hintText =
                new WrappedText("Technika ścigania: zmieniaj bieg gdy obrotomierz jest na końcu skali, choć od tej reguły istnieją wyjątki - zaraz przekonasz się w praktyce!", width, BitmapFont.BOLD);
            break;
        }

        // Race setup after an offer is chosen. The stake is placed before the cars are built;
        // firstRaceRound is cleared so only the first race passes true.
        case 0x1404:
        {
            M.instance.placeStake((opponentStakes == null) ? 0 : opponentStakes[opponentIndex],
                                   legalityIndex == 0 && firstRaceRound);
            firstRaceRound = false;
            fastForward = false;
            raceLengthCm = distanceMeters[distanceIndex] * 100;
            playerCar.prepareShifts();
            playerCar.hidden = true;
            playerCar.shiftDelay = M.instance.reflex;
            // The car starts 145 px left of its start position; the roll-in in run eases it
            // forward by up to 145 and then adds 145 to the base.
            playerCar.offsetX = playerOffsetX = -145 + TuningCar.startOffsetTable[playerCar.selected[0]];
            // Shift binds looser than minus, so this is (screenHeight - 60) / 2.
            playerCar.offsetY = playerOffsetY = RaceCanvas.screenHeight - 60 >> 1;
            // The player's colour is bits 8..15 of the first part choice.
            playerColor = ((Integer) M.instance.partChoices[0].elementAt(0)).intValue() >> 8 & 0xff;
            playerOnGas = false;
            topSpeedKmh =
                TuningCar.topSpeedTable[
                    TuningCar.parts[0][TuningCar.slotIndex[0][playerCar.selected[0]]].id];
            stallStartTime = Long.MIN_VALUE;
            opponentCar = new TuningCar(null, null);
            // Redrawn until the colour's slot modulo 16 is at least 2 and differs from the
            // player's, so the two progress bars never share a colour.
            do
            {
                opponentColor = M.randomInt(M.palette.length);
            }
            while (opponentColor % 16 < 2 || opponentColor % 16 == playerColor % 16);
            int model = (legalityIndex == 1) ? opponentModels[opponentIndex] : playerModel;
            opponentCar.setPart(0, model, opponentColor);
            opponentCar.randomizeParts(opponentVariants[opponentIndex], opponentColor);
            opponentCar.autoShift = true;
            opponentCar.prepareShifts();
            // The opponent shifts on its own with the offer's delay, while the player's delay is
            // the reflex value.
            opponentCar.shiftDelay = opponentShiftDelays[opponentIndex];
            opponentCar.offsetX = opponentOffsetX = -145 + TuningCar.startOffsetTable[model];
            opponentCar.offsetY = opponentOffsetY = playerCar.offsetY - 10;
            int[] levels = TuningCar.topSpeedTable;
            int levelId = TuningCar.parts[0][TuningCar.slotIndex[0][opponentCar.selected[0]]].id;
            M.canvas.showDialog("Stoisz na starcie, silniki ryczą, za chwilę rozpocznie się odliczanie... UWAGA: nie próbuj wyjść z wyścigu bo przegrasz walkoverem!");
            break;
        }

        // The cars show speed 1 during the roll-in; the loop sets both back to 0 when it moves
        // them to the start line.
        case 0x1405:
        {
            raceActive = true;
            countdownCounter = 5;
            opponentCar.speed = 1;
            playerCar.speed = 1;
            // The thread runs until raceActive is cleared; entering this id again while a race
            // thread still runs would start a second loop on the same cars.
            new Thread(this).start();
            break;
        }

        case 0x1408:
            // A stall of over 10 s means the loop already ended the race with outcome 1; this
            // branch settles the stake and shows the engine message instead of the normal result.
            if (stallStartTime != Long.MIN_VALUE && M.now() - stallStartTime > 10000L)
            {
                M.instance.engineBlown = (M.instance.resultReady = true);
                M.instance.settleStake(raceOutcome,
                                        (opponentStakes == null || raceOutcome == 2) ? 0
                                        : opponentStakes[opponentIndex]
                                        * ((raceOutcome == 0) ? 1 : (raceOutcome == 1) ? -1 : 0));
                M.canvas.showDialog("Silnik wyskoczył Ci przed maskę, za wysokie obroty!");
            }
            else
            {
                boolean foundRecord = false;
                // Only a win can set a record; bestTimes holds Integer.MAX_VALUE for a distance
                // without one, so any finish beats it.
                if (raceOutcome == 0)
                {
                    int totalMillis = (int) (endTime - startTime);
                    if (M.instance.bestTimes[distanceIndex] > totalMillis)
                    {
                        foundRecord = true;
                        M.instance.bestTimes[distanceIndex] = totalMillis;
                    }
                }
                // Hints follow losses and draws only: always at skill 0, otherwise when
                // M.randomInt(2) returns 0.
                boolean showHint = raceOutcome != 0 && (M.instance.skill == 0 || M.randomInt(2) == 0);
                // The signed amount is +stake for a win, -stake for a loss and 0 for a draw.
                M.instance.settleStake(raceOutcome,
                                        (opponentStakes == null) ? 0
                                        : opponentStakes[opponentIndex]
                                        * ((raceOutcome == 0) ? 1 : (raceOutcome == 1) ? -1 : 0));
                // Separators are chosen so a ". " or " " appears only when a record or hint
                // sentence follows the first part.
                M.canvas.showDialog(new StringBuffer()
                                   .append((raceOutcome == 0) ? "Wygrałeś!"
                                           : (raceOutcome == 1) ? "Przegrałeś!"
                                           : "Niesamowite, remis!")
                                   .append((opponentStakes != null
                                            && opponentStakes[opponentIndex] != 0
                                            && raceOutcome != 2)
                                           ? new StringBuffer()
                                           .append((raceOutcome == 0) ? " Dostajesz " : " Tracisz ")
                                           .append(opponentStakes[opponentIndex]).append("zł")
                                           .append((!foundRecord && !showHint) ? "" : ". ").toString()
                                           : (foundRecord || showHint) ? " " : "")
                                   .append(foundRecord ? "Pobiłeś swój rekord na tym dystansie!"
                                           : showHint
                                           ? new String[]
                                           {
                                               "Wskazówka: waga Twojego samochodu ma bardzo duży wpływ na wynik!",
                                               "Wskazówka: refleks jest niezwykle ważny, nic tak nie wpływa na wynik jak szybkość zmieniania biegów!",
                                               "Wskazówka: im lepsze części tym większa szansa że wygrasz!"
                                           }[M.randomInt(3)] : "").toString(),
                                   new String[]
                                   {
                                       "OK", "Statystyki"
                                   });
            }
            // Shows the game car again and stops the race flag whichever branch ran.
            playerCar.hidden = false;
            raceActive = false;
            break;

        // Times use M.pad widths 2, 2 and 3: 83456 ms gives 83 s, 1 min, so the parts are 1, 23
        // and 456.
        case 0x140a:
            headerTitle = "Najlepsze czasy";
            bestTimeLabels = new String[distanceMeters.length];
            for (int distanceIdx = 0; distanceIdx < distanceMeters.length; ++distanceIdx)
            {
                int totalMillis = M.instance.bestTimes[distanceIdx];
                String timeText;
                if (totalMillis == Integer.MAX_VALUE)
                {
                    timeText = "Brak rekordu";
                }
                else
                {
                    int totalSeconds = totalMillis / 1000;
                    int totalMinutes = totalSeconds / 60;
                    timeText = new StringBuffer().append(M.pad(totalMinutes, 2)).append(":")
                               .append(M.pad(totalSeconds - totalMinutes * 60, 2))
                               .append(".")
                               .append(M.pad(totalMillis - totalSeconds * 1000, 3))
                               .toString();
                }
                bestTimeLabels[distanceIdx] = new StringBuffer()
                                              .append(distanceLabels[distanceIdx]).append(" - ")
                                              .append(timeText).toString();
            }
            break;

        case 0x140b:
            playerCar.speed = 0;
            M.canvas.showDialog("Padaka! Zapomniałeś odwiedzić stację benzynową przed wyścigiem!");
            break;

        case 0x140c:
            // The member order puts races first; the other order puts the account entry first, and
            // menuHints are built in the same order as the titles.
            if (M.instance.membership != 0)
            {
                menuItems = mainMenuTitles;
                menuHints =
                    new String[]
                {
                    "Podejmij wyzwanie albo sam wyzwij innych do wyścigu",
                    "Rozmawiaj z innymi graczami",
                    "Sprawdź swoją pozycję w rankingach graczy",
                    "Zobacz ostatnio rozegrane wyścigi",
                    "Tu zmienisz ustawienia swojego konta",
                    "Informacje i pomoc"
                };
            }
            else
            {
                menuItems = accountMenuTitles;
                menuHints =
                    new String[]
                {
                    "Utwórz konto by ścigać się z innymi graczami przez Internet",
                    "Sprawdź swoją pozycję w rankingach graczy",
                    "Zobacz ostatnio rozegrane wyścigi",
                    "Podejmij wyzwanie albo sam wyzwij innych do wyścigu",
                    "Rozmawiaj z innymi graczami",
                    "Informacje i pomoc"
                };
            }
            if (selectedMainMenu >= menuItems.length)
            {
                selectedMainMenu = menuItems.length - 1;
            }
            headerTitle = "Wyścigi w Internecie";
            hintText =
                new WrappedText(menuHints[selectedMainMenu],
                                width - backTab.getWidth(),
                                BitmapFont.BOLD);
            // the introduction is shown only on the first visit
            if ((M.instance.hintFlags & 0x80000000) == 0)
            {
                M.instance.hintFlags |= 0x80000000;
                M.instance.saveGame();
                M.canvas.showDialog("Wyścigi w Internecie. Tak, dobrze przeczytałeś :) Dokopiesz frajerom ścigając się z nimi online! Pokaż im jak smakuje porażka a dodatkowo ogól ich z kasy. Nie ukrywamy że ty też możesz zostać pognębiony i ogolony z kasy, ale cóż - na tym polega zabawa :) ");
            }
            break;

        case 0x1480:
            menuItems =
                new String[]
            {
                "Napisz", "Moje rozmowy", "Abonament", "Pomoc"
            };
            menuHints =
                new String[]
            {
                "Napisz wiadomość do kogoś. Ludzi znajdziesz podając ich nick albo numer telefonu",
                "Zobacz swoje rozmowy z innymi", "Abonament na korzystanie z rozmów",
                "Jak używać rozmów?"
            };
            if (selectedSubMenu >= menuItems.length)
            {
                selectedSubMenu = menuItems.length - 1;
            }
            headerTitle = "Rozmowy";
            hintText = new WrappedText(menuHints[selectedSubMenu], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        // Each player gets a two-line detail text for the hint; the selection and scroll start at
        // the top.
        case 0x1485:
            selectedPlayer = 0;
            playerLabels = new String[playerEntries.length];
            for (int idx = 0; idx < playerLabels.length; ++idx)
            {
                playerLabels[idx] = new StringBuffer()
                                    .append("Ostatnie 3 cyfry telefonu: ")
                                    .append(playerPhoneDigits[idx]).append("\n")
                                    .append("Fura: ")
                                    .append(TuningCar.parts[0][TuningCar.slotIndex[0][playerCarIds[idx]]].name)
                                    .append(" Lans: ").append(playerLans[idx])
                                    .append("/100 Pic: ").append(playerPicks[idx]).append("/100").toString();
            }
            headerTitle = "Wybierz gracza";
            hintText = new WrappedText(playerLabels[selectedPlayer], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            scrollOffset = 0;
            clampScroll(selectedPlayer, playerEntries.length);
            break;

        case 0x148b:
            hasUnreadMessages = false;
            // One row per message plus a final "older" row when hasOlderMessages is set.
            messageLines = new String[messageIds.length + (hasOlderMessages ? 1 : 0)];
            for (int idx = 0; idx < messageIds.length; ++idx)
            {
                messageLines[idx] = messageTexts[idx];
            }
            if (hasOlderMessages)
            {
                messageLines[messageLines.length - 1] = "zobacz starsze...";
            }
            // Keeps a previous selection, clamped because the list may now be shorter.
            selectedMessage = Math.min(selectedMessage, messageLines.length - 1);
            // Without a hint, clampScroll gives the list all the height under the header.
            hintText = null;
            scrollOffset = 0;
            clampScroll(selectedMessage, messageLines.length);
            break;

        case 0x1490:
        {
            int savedPage;
            int savedScroll;
            // keep the scroll position when the same conversation is refreshed
            if (M.lastScreenId == 0x1490 && conversationPanel != null && !hasPendingReply)
            {
                savedPage = conversationPanel.page;
                savedScroll = conversationPanel.scrollOffset;
            }
            else
            {
                // Integer.MIN_VALUE marks that no position is restored.
                savedPage = Integer.MIN_VALUE;
                savedScroll = Integer.MIN_VALUE;
            }
            // The panel sits under the header lines, is menuWidth wide and fills the rest of the
            // height.
            conversationPanel = new MessageList(
                BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight,
                menuWidth, height - (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight));
            conversationPanel.clear();
            conversationPanel.messageCount = conversationId;
            for (int idx = 0; idx < conversationLines.length; ++idx)
            {
                conversationPanel.addMessage(conversationLines[idx], conversationTimes[idx], conversationOutgoing[idx]);
            }
            // The page is restored before layout() and the scroll offset after it, so layout works
            // on the kept page and the kept offset is the last value written.
            if (savedScroll != Integer.MIN_VALUE)
            {
                conversationPanel.page = savedPage;
            }
            conversationPanel.layout();
            if (savedScroll != Integer.MIN_VALUE)
            {
                conversationPanel.scrollOffset = savedScroll;
            }
            break;
        }

        case 0x1491:
            menuItems =
                new String[]
            {
                "Przedłuż o 30 dni",
                "Przedłuż o 14 dni",
                "Przedłuż o 6 dni"
            };
            // These rows have no per-row hints; the hint shows the remaining subscription time
            // instead.
            menuHints = null;
            if (selectedOption >= menuItems.length)
            {
                selectedOption = menuItems.length - 1;
            }
            headerTitle = "Abonament";
            hintText = new WrappedText((subscriptionExpiry > 0L)
                                            ? new StringBuffer("Twój abonament jest ważny jeszcze: ")
                                            .append(M.formatPeriod(subscriptionExpiry)).toString()
                                            : "Twój abonament jest już nieaktualny.",
                                            width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        case 0x1500:
            menuItems =
                new String[]
            {
                (M.instance.waitingForOpponent ? "Sprawdź wynik walki" : "Wystaw do walki"),
                "Znajdź rywala", "Tekst dla rywala",
                "Powiadomienia o wyniku walk", "Pomoc"
            };
            menuHints =
                new String[]
            {
                (M.instance.waitingForOpponent ? "Aktualnie zgłosiłeś się na listę gotowych do wyścigu. Być może ktoś już podjął wyzwanie? Sprawdź!"
                 : "Są dwa sposoby na to by ścignąć się z innym graczem: można znaleźć kogoś gotowego do wyścigu albo samemu zgłosić gotowość. Wybierając tą opcję sygnalizujesz innym że jesteś gotów podjąć wyzwanie."),
                "Tutaj obejrzysz listę graczy gotowych na wyścig. Wybierz kogoś i pokaż mu kto tu rządzi!",
                "Po rozegranym wyścigu przeciwnik zobaczy tekst który tu wpiszesz na ekranie",
                "Powiadomienia to SMSy z wynikiem walki, otrzymasz je od razu gdy ktoś podejmie twoje zgłoszenie. Dzięki temu nie musisz sprawdzać ręcznie wyniku walki!",
                "Odpowiedź na pytanie 'ale o co cho?'"
            };
            if (selectedSubMenu >= menuItems.length)
            {
                selectedSubMenu = menuItems.length - 1;
            }
            headerTitle = "Wyścigi";
            hintText = new WrappedText(menuHints[selectedSubMenu], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        // 0x150f lists only the five distances; the other two ids add a sixth "all distances" row,
        // and their hint differs too.
        case 0x1502:
        case 0x150a:
        case 0x150f:
            menuItems = new String[5 + ((M.screenId != 0x150f) ? 1 : 0)];
            for (int idx = 0; idx < 5; ++idx)
            {
                menuItems[idx] = distanceLabels[idx];
            }
            if (M.screenId != 0x150f)
            {
                menuItems[5] = "Wszystkie";
            }
            menuHints = null;
            if (selectedOption >= menuItems.length)
            {
                selectedOption = menuItems.length - 1;
            }
            headerTitle = "Wybierz dystans";
            hintText = new WrappedText((M.screenId != 0x150f) ? "Wszystkie"
                                            : "Wybierz dystans na którym chcesz się ścigać z tym przeciwnikiem",
                                            width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        case 0x150e:
            selectedOpponentRow = 0;
            opponentLabelsFull = new String[opponentLabels.length];
            opponentDetails = new String[opponentLabels.length];
            for (int idx = 0; idx < opponentLabelsFull.length; ++idx)
            {
                // Car id -1 and distance index -1 are shown as "*".
                String carName = (opponentCarIds[idx] == -1) ? "*"
                                 : TuningCar.parts[0][TuningCar.slotIndex[0][opponentCarIds[idx]]].name;
                opponentLabelsFull[idx] =
                    new StringBuffer().append(opponentSubtitles[idx])
                    .append(" (").append(carName).append(")")
                    .toString();
                opponentDetails[idx] =
                    new StringBuffer("Fura: ").append(carName)
                    .append(" Dystans: ")
                    .append((opponentDistanceIndices[idx] == -1) ? "*"
                            : distanceLabels[opponentDistanceIndices[idx]])
                    .append("\nLans: ").append(opponentLans[idx])
                    .append("/100 Pic: ").append(opponentPicks[idx])
                    .append("/100 Stawka: ").append(opponentStakeAmounts[idx])
                    .append("\nNaciśnij klawisz * by odświeżyć listę")
                    .toString();
            }
            headerTitle = "Wybierz przeciwnika";
            hintText = new WrappedText(opponentDetails[selectedOpponentRow], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            scrollOffset = 0;
            clampScroll(selectedOpponentRow, opponentLabelsFull.length);
            break;

        case 0x1518:
            selectedRow = 0;
            // Targets are built only once, so edits survive leaving and re-entering this screen;
            // saved targets win over random ones gear by gear.
            if (shiftRpms == null)
            {
                shiftRpms = new int[playerCar.gearRatios.length - 1];
                shiftRpmLabels = new String[playerCar.gearRatios.length - 1];
                gearLabels = new String[playerCar.gearRatios.length - 1];
                for (int idx = 0; idx < shiftRpms.length; ++idx)
                {
                    shiftRpms[idx] =
                        (M.instance.savedTargets != null && idx < M.instance.savedTargets.length)
                        ? M.instance.savedTargets[idx]
                        : playerCar.redlineRpm - M.randomInt(playerCar.redlineRpm - playerCar.minRpm >> 3);
                    // Rounds down to a multiple of 10000, the step handleKey uses. Example: 652300
                    // becomes 650000, labelled "6500".
                    shiftRpms[idx] -= shiftRpms[idx] % 10000;
                    shiftRpmLabels[idx] =
                        new StringBuffer().append(shiftRpms[idx] / 100).toString();
                    gearLabels[idx] =
                        new StringBuffer().append(idx + 1).append(" ").toString();
                }
                minRpmLabel = new StringBuffer().append(playerCar.minRpm / 100).toString();
                maxRpmLabel = new StringBuffer().append(playerCar.redlineRpm / 100).toString();
            }
            headerTitle = "Ustaw obroty";
            break;

        case 0x1519:
            holdSeconds = new int[playerCar.gearRatios.length - 1];
            holdLabels = new String[playerCar.gearRatios.length - 1];
            selectedRow = -1;
            for (int idx = 0; idx < holdSeconds.length; ++idx)
            {
                // Only gears whose target equals redline get an editable hold starting at 0; the
                // others get -1 and are not drawn.
                holdSeconds[idx] = (shiftRpms[idx] == playerCar.redlineRpm) ? 0 : -1;
                // Selects the first editable gear, or leaves -1 when none is editable.
                if (selectedRow == -1 && holdSeconds[idx] != -1)
                {
                    selectedRow = idx;
                }
                holdLabels[idx] = new StringBuffer().append(holdSeconds[idx]).append("s").toString();
            }
            minHoldLabel = "0s";
            maxHoldLabel = "9s";
            headerTitle = "Ustaw przetrzymanie";
            break;

        case 0x151a:
            // Setup happens only on the first run after runDistanceIndex is set to -1; later runs
            // reuse the offsets and start delay.
            if (runDistanceIndex == -1)
            {
                runTimes = new int[5];
                if (savedDistanceIndex == -1)
                {
                    runDistanceIndex = 0;
                }
                else
                {
                    runDistanceIndex = savedDistanceIndex;
                }
                targetAdjustments = new int[shiftRpms.length];
                // gain is 100 minus prestige clamped to 1..100, so it ranges 0..99; a higher
                // prestige gives smaller random rpm offsets.
                int gain = 100 - Math.max(Math.min(M.instance.prestige, 100), 1);
                for (int idx = 0; idx < shiftRpms.length; ++idx)
                {
                    // Centred on zero. Example: gain 40 and a draw of 10 give (10 - 20) * 100 =
                    // -1000.
                    targetAdjustments[idx] = (M.randomInt(gain) - (gain >> 1)) * 100;
                    int clampedTarget = Math.max(Math.min(shiftRpms[idx] + targetAdjustments[idx],
                                              playerCar.redlineRpm), playerCar.minRpm);
                    // Stores the offset that survives the clamp, so target plus offset never
                    // leaves minRpm..redlineRpm.
                    targetAdjustments[idx] = clampedTarget - shiftRpms[idx];
                }
                // playerStartDelay is the delay before automatic shifting starts in solo runs.
                playerStartDelay = gain * M.randomInt(M.instance.reflex >> 2) / 100;
            }
            // Solo runs always use simulated time, so their result does not depend on how fast the
            // loop spins.
            fastForward = true;
            raceLengthCm = distanceMeters[runDistanceIndex] * 100;
            playerCar.prepareShifts();
            playerCar.shiftDelay = M.instance.reflex;
            playerCar.hidden = true;
            playerOnGas = false;
            stallStartTime = Long.MIN_VALUE;
            // No opponent: the loop skips opponent steps and ends the run only on the player's
            // distance.
            opponentCar = null;
            raceActive = true;
            holdEndTime = 0L;
            new Thread(this).start();
            break;

        case 0x151b:
            // Stores the run time for the distance just driven.
            runTimes[runDistanceIndex] = (int) (endTime - startTime);
            playerCar.speed = 0;
            playerCar.hidden = false;
            break;

        // Replay setup. The player car is rebuilt only when any category's part id or colour
        // differs from the current car's.
        case 0x152c:
        {
            distanceIndex = savedDistanceIndex;
            fastForward = false;
            raceLengthCm = distanceMeters[savedDistanceIndex] * 100;
            boolean changed = false;
            for (int idx = 0; idx < TuningCar.categoryCount; ++idx)
            {
                if (playerCar.selected[idx] != playerPartIds[idx] || playerCar.loadedVariants[idx] != playerPartColors[idx])
                {
                    changed = true;
                    break;
                }
            }
            if (changed)
            {
                // The game car's images are released and collected before a second car is loaded;
                // 0x152f reloads them.
                M.instance.car.release();
                System.gc();
                playerCar = new TuningCar(null, null);
                opponentColor = playerPartColors[0];
                for (int idx = 0; idx < TuningCar.categoryCount; ++idx)
                {
                    if (playerPartIds[idx] != -1)
                    {
                        playerCar.setPart(idx, playerPartIds[idx], playerPartColors[idx]);
                    }
                    else
                    {
                        playerCar.setPart(idx, -1, -1);
                    }
                }
            }
            playerCar.prepareShifts();
            playerCar.hidden = true;
            playerCar.shiftDelay = playerShiftDelay;
            playerCar.offsetX = playerOffsetX = -145 + TuningCar.startOffsetTable[playerCar.selected[0]];
            playerCar.offsetY = playerOffsetY = RaceCanvas.screenHeight - 60 >> 1;
            playerColor = playerCar.loadedVariants[0];
            playerOnGas = false;
            topSpeedKmh =
                TuningCar.topSpeedTable[
                    TuningCar.parts[0][TuningCar.slotIndex[0][playerCar.selected[0]]].id];
            stallStartTime = Long.MIN_VALUE;
            opponentCar = new TuningCar(null, null);
            opponentColor = opponentPartColors[0];
            for (int idx = 0; idx < TuningCar.categoryCount; ++idx)
            {
                if (opponentPartIds[idx] != -1)
                {
                    opponentCar.setPart(idx, opponentPartIds[idx], opponentPartColors[idx]);
                }
                else
                {
                    opponentCar.setPart(idx, -1, -1);
                }
            }
            opponentCar.autoShift = true;
            opponentCar.prepareShifts();
            opponentCar.hidden = true;
            opponentCar.shiftDelay = opponentShiftDelay;
            // Uses the replay part id directly, whereas the player's offset goes through
            // playerCar.selected[0].
            opponentCar.offsetX = opponentOffsetX = -145 + TuningCar.startOffsetTable[opponentPartIds[0]];
            opponentCar.offsetY = opponentOffsetY = playerCar.offsetY - 10;
            int[] levels = TuningCar.topSpeedTable;
            int levelId = TuningCar.parts[0][TuningCar.slotIndex[0][opponentCar.selected[0]]].id;
            opponentOnGas = false;
            break;
        }

        // A replay skips the roll-in: the bases jump straight to the start line, as at the end of
        // 0x1405, and the thread begins with the countdown.
        case 0x152d:
        {
            raceActive = true;
            holdEndTime = 0L;
            opponentHoldEndTime = 0L;
            countdownCounter = 5;
            opponentCar.speed = 0;
            playerCar.speed = 0;
            playerOffsetX += 145;
            opponentOffsetX += 145;
            synchronized (frameLock)
            {
                opponentCar.offsetX = opponentOffsetX;
                playerCar.offsetX = playerOffsetX;
            }
            new Thread(this).start();
            break;
        }

        case 0x152f:
            // Undoes the swap from 0x152c: the replay car is released and the game car's images
            // are loaded again.
            if (playerCar != M.instance.car)
            {
                playerCar.release();
                System.gc();
                M.instance.car.loadImages();
                playerCar = M.instance.car;
            }
            playerCar.speed = 0;
            playerCar.hidden = false;
            break;

        case 0x1541:
            menuItems =
                new String[]
            {
                "Wykup 32 dodatkowych", "Wykup 14 dodatkowych",
                "Wykup 6 dodatkowych"
            };
            menuHints = null;
            if (selectedOption >= menuItems.length)
            {
                selectedOption = menuItems.length - 1;
            }
            headerTitle = "Powiadomienia";
            // Word form by count: 1 takes the singular, 2..4 one plural, everything else including
            // 0 the other; example 3 gives "powiadomienia", 7 gives "powiadomień".
            hintText = new WrappedText("Zostało Ci " + savedNotifications + " "
                                            + ((savedNotifications > 0 && savedNotifications < 5)
                                               ? ((savedNotifications == 1) ? "powiadomienie" : "powiadomienia")
                                               : "powiadomień")
                                            + "\n\nDzięki powiadomieniom dostaniesz SMSa z wynikiem walki, nie musisz uruchamiać gry i sprawdzać ręcznie!",
                                            width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        case 0x154c:
            rankingSelected = 0;
            rankingLines = new String[rankingScores.length];
            rankingDetails = new String[rankingScores.length];
            for (int idx = 0; idx < rankingLines.length; ++idx)
            {
                String carName = TuningCar.parts[0][TuningCar.slotIndex[0][rankingCarIds[idx]]].name;
                // Type 1 scores carry four decimals: 12345 gives 1 and M.pad(2345, 4), shown as
                // 1.2345.
                rankingLines[idx] = new StringBuffer().append(idx + 1).append(" ")
                                    .append(rankingNames[idx]).append(" wynik ")
                                    .append((rankingType == 1)
                                            ? new StringBuffer().append(rankingScores[idx] / 10000)
                                            .append(".").append(M.pad(rankingScores[idx] % 10000, 4)).toString()
                                            : new StringBuffer().append(rankingScores[idx]).toString())
                                    .toString();
                rankingDetails[idx] = new StringBuffer()
                                      .append("Fura: ")
                                      .append(carName).append(" Lans: ")
                                      .append(rankingLans[idx])
                                      .append("/100 ")
                                      .append("Pic: ")
                                      .append(rankingPicks[idx]).append("/100\n")
                                      .append("Wygrane/Przegrane/Remisy: ")
                                      .append(rankingWins[idx]).append("/")
                                      .append(rankingLosses[idx]).append("/")
                                      .append(rankingDraws[idx])
                                      .append("\n").append(
                                          (M.instance.membership == 0) ? ""
                                          : new StringBuffer()
                                          .append("Twoja pozycja: ")
                                          .append(playerRank)
                                          .toString()).toString();
            }
            headerTitle =
                new String[]
            {
                "Ranking: współczynnik zwycięstw",
                "Ranking: zwycięstwa-porażki", "Ranking: poza multiplayer"
            }[rankingType - 1];
            hintText = new WrappedText(rankingDetails[rankingSelected], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            scrollOffset = 0;
            clampScroll(rankingSelected, rankingLines.length);
            break;

        case 0x1555:
            pairSelected = 0;
            pairLines = new String[pairResults.length];
            pairDetails = new String[pairResults.length];
            for (int idx = 0; idx < pairLines.length; ++idx)
            {
                // Duel i reads the two names at 2i and 2i + 1.
                pairLines[idx] = new StringBuffer().append(idx + 1).append(" ")
                                 .append(pairPlayerNames[idx << 1]).append(" vs ")
                                 .append(pairPlayerNames[(idx << 1) + 1]).toString();
                pairDetails[idx] = new StringBuffer().append(pairPlayerNames[idx << 1])
                                   .append("(")
                                   .append(TuningCar.parts[0][TuningCar.slotIndex[0][pairCarIds[idx << 1]]].name)
                                   .append(") vs ")
                                   .append(pairPlayerNames[(idx << 1) + 1])
                                   .append("(")
                                   .append(TuningCar.parts[0][TuningCar.slotIndex[0][
                                               pairCarIds[(idx << 1) + 1]]].name)
                                   .append("), ")
                                   .append((pairResults[idx] == 0) ? "remis"
                                           : new StringBuffer()
                                           .append("wygrał ")
                                           .append(pairPlayerNames[(idx << 1) + ((pairResults[idx] == 1) ? 0 : 1)])
                                           .toString())
                                   .append("\n")
                                   .append("Ksywa gracza: Lans Pic Wygrane/Przegrane/Remisy")
                                   .append("\n")
                                   .append(pairPlayerNames[idx << 1]).append(": ")
                                   .append(pairLans[idx << 1]).append("/100 ")
                                   .append(pairPicks[idx << 1]).append("/100 ")
                                   .append(pairWins[idx << 1])
                                   .append("/").append(pairLosses[idx << 1])
                                   .append("/")
                                   .append(pairDraws[idx << 1])
                                   .append("\n")
                                   .append(pairPlayerNames[(idx << 1) + 1]).append(": ")
                                   .append(pairLans[(idx << 1) + 1]).append("/100 ")
                                   .append(pairPicks[(idx << 1) + 1])
                                   .append("/100 ")
                                   .append(pairWins[(idx << 1) + 1]).append("/")
                                   .append(pairLosses[(idx << 1) + 1])
                                   .append("/")
                                   .append(pairDraws[(idx << 1) + 1]).toString();
            }
            headerTitle = "Ostatnie pojedynki";
            hintText = new WrappedText(pairDetails[pairSelected],
                                            width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            scrollOffset = 0;
            clampScroll(pairSelected, pairLines.length);
            break;

        default:
            break;
        }
    }

    // keeps the selected row of a scrolled list inside the visible area
    private void clampScroll(int index, int count)
    {
        // The visible list height is the smaller of all rows (each charHeight + 2) and the space
        // left under the header and the optional hint text.
        scrollLimit = Math.min(count * (BitmapFont.TINY.charHeight + 2), boardHeight - (BitmapFont.REGULAR.charHeight
                               + BitmapFont.BOLD.charHeight + ((hintText == null) ? 0 : (BitmapFont.BOLD.charHeight + hintText.height))));
        // Rows are TINY charHeight + 2 tall. Example: charHeight 8 gives 10 px rows; with
        // scrollLimit 50, index 6 has itemTop 60, and offset 0 fails the bottom check, so the
        // offset becomes 50 - 60 - 10 = -20 and the row shows at 40..50.
        int itemTop = index * (BitmapFont.TINY.charHeight + 2);
        if (scrollOffset + itemTop < 0)
        {
            // Rows above the top are brought to the top edge; the bottom check is skipped.
            scrollOffset = -itemTop;
            return;
        }
        if (scrollOffset + itemTop + (BitmapFont.TINY.charHeight + 2) > scrollLimit)
        {
            scrollOffset = scrollLimit - itemTop - (BitmapFont.TINY.charHeight + 2);
        }
    }

    /**
     * Keys -1 and -2 move a selection up and down with wrap-around, -3 and -4 lower and raise a
     * value; the race uses -4 for throttle and -6 for fast-forward.
     */
    public final void handleKey(int screen, int key)
    {
        switch (screen)
        {
        case 0x0000:
        case 0x1401:
            switch (key)
            {
            case -2:
                if (++legalityIndex >= legalityLabels.length)
                {
                    legalityIndex = 0;
                }
                break;

            case -1:
                if (--legalityIndex < 0)
                {
                    legalityIndex = legalityLabels.length - 1;
                }
                break;

            default:
                break;
            }
            // Rebuilt on every key so the hint follows the selection.
            hintText = new WrappedText(legalityDescriptions[legalityIndex], menuWidth, BitmapFont.BOLD);
            break;

        case 0x1402:
            switch (key)
            {
            case -2:
                if (++distanceIndex >= distanceMeters.length)
                {
                    distanceIndex = 0;
                }
                break;

            case -1:
                if (--distanceIndex < 0)
                {
                    distanceIndex = distanceMeters.length - 1;
                }
                break;

            default:
                break;
            }
            break;

        case 0x1403:
            switch (key)
            {
            case -2:
                if (++opponentIndex >= opponentVariants.length)
                {
                    opponentIndex = 0;
                }
                break;

            case -1:
                if (--opponentIndex < 0)
                {
                    opponentIndex = opponentVariants.length - 1;
                }
                break;

            default:
                break;
            }
            break;

        case 0x1407:
            // Keys are ignored once fast-forward runs.
            if (!fastForward)
            {
                switch (key)
                {
                case -6:
                    // Pressing -6 in top gear switches to fast-forward, which makes the race loop run
                    // on simulated time until the finish.
                    if (playerCar.gear == playerCar.gearRatios.length - 1)
                    {
                        fastForward = true;
                    }
                    break;

                case -4:
                    playerOnGas = true;
                    break;

                case -2:
                case -1:
                    // A shift starts only while moving and when no other shift is pending; key -1
                    // passes true, the same argument the automatic shifter uses for its shifts.
                    if (playerCar.speed > 0 && playerCar.pendingGear < 0)
                    {
                        playerCar.shiftGear(key == -1, -1L);
                    }
                    break;

                default:
                    break;
                }
            }
            break;

        case 0x140c:
            switch (key)
            {
            case -2:
                if (++selectedMainMenu >= menuItems.length)
                {
                    selectedMainMenu = 0;
                }
                break;

            case -1:
                if (--selectedMainMenu < 0)
                {
                    selectedMainMenu = menuItems.length - 1;
                }
                break;

            default:
                break;
            }
            hintText = new WrappedText(menuHints[selectedMainMenu], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        case 0x1480:
        case 0x1500:
            switch (key)
            {
            case -2:
                if (++selectedSubMenu >= menuItems.length)
                {
                    selectedSubMenu = 0;
                }
                break;

            case -1:
                if (--selectedSubMenu < 0)
                {
                    selectedSubMenu = menuItems.length - 1;
                }
                break;

            default:
                break;
            }
            hintText = new WrappedText(menuHints[selectedSubMenu], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            break;

        case 0x1485:
            switch (key)
            {
            case -2:
                if (++selectedPlayer >= playerEntries.length)
                {
                    selectedPlayer = 0;
                }
                break;

            case -1:
                if (--selectedPlayer < 0)
                {
                    selectedPlayer = playerEntries.length - 1;
                }
                break;

            default:
                break;
            }
            hintText = new WrappedText(playerLabels[selectedPlayer], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            // Scrolls so the new selection is visible.
            clampScroll(selectedPlayer, playerEntries.length);
            break;

        case 0x148b:
            switch (key)
            {
            case -2:
                if (++selectedMessage >= messageLines.length)
                {
                    selectedMessage = 0;
                }
                break;

            case -1:
                if (--selectedMessage < 0)
                {
                    selectedMessage = messageLines.length - 1;
                }
                break;

            default:
                break;
            }
            clampScroll(selectedMessage, messageLines.length);
            break;

        case 0x1490:
            switch (key)
            {
            case -2:
            case -1:
                // The conversation view does its own scrolling.
                conversationPanel.handleKey(key);
                break;

            default:
                break;
            }
            break;

        case 0x1491:
        case 0x1502:
        case 0x150a:
        case 0x150f:
        case 0x1541:
            switch (key)
            {
            case -2:
                if (++selectedOption >= menuItems.length)
                {
                    selectedOption = 0;
                }
                break;

            case -1:
                if (--selectedOption < 0)
                {
                    selectedOption = menuItems.length - 1;
                }
                break;

            default:
                break;
            }
            break;

        case 0x150e:
            switch (key)
            {
            case -2:
                if (++selectedOpponentRow >= opponentLabelsFull.length)
                {
                    selectedOpponentRow = 0;
                }
                break;

            case -1:
                if (--selectedOpponentRow < 0)
                {
                    selectedOpponentRow = opponentLabelsFull.length - 1;
                }
                break;

            default:
                break;
            }
            hintText = new WrappedText(opponentDetails[selectedOpponentRow], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            clampScroll(selectedOpponentRow, opponentLabelsFull.length);
            break;

        case 0x1518:
            switch (key)
            {
            case -4:
                // One step is 10000 rpm units, 100 on the label; the value is capped at redline.
                shiftRpms[selectedRow] = Math.min(playerCar.redlineRpm,
                                                             shiftRpms[selectedRow] + 10000);
                shiftRpmLabels[selectedRow] = new StringBuffer().append(
                                                     shiftRpms[selectedRow] / 100).toString();
                break;

            case -3:
                // Floored at minRpm.
                shiftRpms[selectedRow] = Math.max(playerCar.minRpm,
                                                             shiftRpms[selectedRow] - 10000);
                shiftRpmLabels[selectedRow] = new StringBuffer().append(
                                                     shiftRpms[selectedRow] / 100).toString();
                break;

            case -2:
                if (++selectedRow >= shiftRpms.length)
                {
                    selectedRow = 0;
                }
                break;

            case -1:
                if (--selectedRow < 0)
                {
                    selectedRow = shiftRpms.length - 1;
                }
                break;

            default:
                break;
            }
            break;

        case 0x1519:
            switch (key)
            {
            case -4:
                // Holds range 0..9 s.
                holdSeconds[selectedRow] = Math.min(9, holdSeconds[selectedRow] + 1);
                holdLabels[selectedRow] = new StringBuffer().append(holdSeconds[selectedRow]).append("s").toString();
                break;

            case -3:
                holdSeconds[selectedRow] = Math.max(0, holdSeconds[selectedRow] - 1);
                holdLabels[selectedRow] = new StringBuffer().append(holdSeconds[selectedRow]).append("s").toString();
                break;

            case -2:
                // Skips gears marked -1, wrapping.
                do
                {
                    if (++selectedRow >= holdSeconds.length)
                    {
                        selectedRow = 0;
                    }
                }
                while (holdSeconds[selectedRow] == -1);
                break;

            case -1:
                do
                {
                    if (--selectedRow < 0)
                    {
                        selectedRow = holdSeconds.length - 1;
                    }
                }
                while (holdSeconds[selectedRow] == -1);
                break;

            default:
                break;
            }
            break;

        case 0x154c:
            switch (key)
            {
            case -2:
                if (++rankingSelected >= rankingLines.length)
                {
                    rankingSelected = 0;
                }
                break;

            case -1:
                if (--rankingSelected < 0)
                {
                    rankingSelected = rankingLines.length - 1;
                }
                break;

            default:
                break;
            }
            hintText = new WrappedText(rankingDetails[rankingSelected], width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            clampScroll(rankingSelected, rankingLines.length);
            break;

        case 0x1555:
            switch (key)
            {
            case -2:
                if (++pairSelected >= pairLines.length)
                {
                    pairSelected = 0;
                }
                break;

            case -1:
                if (--pairSelected < 0)
                {
                    pairSelected = pairLines.length - 1;
                }
                break;

            default:
                break;
            }
            hintText = new WrappedText(pairDetails[pairSelected],
                                            width - backTab.getWidth(),
                                            BitmapFont.BOLD);
            clampScroll(pairSelected, pairLines.length);
            break;

        default:
            break;
        }
    }

    public final void paint(Graphics g)
    {
        try
        {
            // Read once per frame, so a state change by the race thread during painting affects
            // only the next frame.
            int screen = M.screenId;
            // Race screens get a dark grey background, all others black.
            g.setColor(screen != 0x1405
                       && screen != 0x1406
                       && screen != 0x152d
                       && screen != 0x1407
                       && screen != 0x152e
                       && screen != 0x1408 ? 0x000000
                       : 0x404040);
            g.fillRect(0, 0, width, height);

            Image leftTab = null;
            Image rightTab = null;
            switch (screen)
            {
            case 0x0000:
            case 0x1401:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < legalityLabels.length)
                {
                    g.setColor((idx == legalityIndex) ? 0xf80000 : (idx == 2) ? 0xa70000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight);
                    BitmapFont.TINY.draw(g, legalityLabels[idx], 0, y);
                    if (idx == 2)
                    {
                        BitmapFont.TINY.drawAligned(g, "NOWOŚĆ", menuWidth, y, 1, -1);
                    }
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 1;
                }
                y += BitmapFont.BOLD.charHeight;
                hintText.offsetY = y;
                hintText.draw(g);
                leftTab = (M.instance.startupTab == Integer.MIN_VALUE) ? garageTab : cityTab;
                break;
            }

            case 0x1402:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < distanceMeters.length)
                {
                    g.setColor((idx == distanceIndex) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight);
                    BitmapFont.TINY.draw(g, distanceLabels[idx], 0, y);
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 1;
                }
                y += BitmapFont.BOLD.charHeight;
                hintText.offsetY = y;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x1403:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < opponentVariants.length)
                {
                    g.setColor((idx == opponentIndex) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight);
                    BitmapFont.TINY.draw(g, opponentNames[idx], 0, y);
                    BitmapFont.TINY.draw(g,
                                         M.instance.offerUsed[legalityIndex][distanceIndex][idx] ? "-" : "",
                                         menuWidth - BitmapFont.BOLD.charHeight, y);
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 1;
                }
                y += BitmapFont.BOLD.charHeight;
                hintText.offsetY = y;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x1405:
            case 0x1406:
            case 0x1407:
            case 0x1408:
            case 0x152d:
            case 0x152e:
            {
                int distance;
                int speed;
                int rpm;
                boolean shifting;
                long deadline;
                int opponentDistance;
                // Both car locks are taken opponent first, then player, so distance, speed, rpm
                // and shift data come from the same step; code that takes both elsewhere must use
                // this order to avoid deadlock.
                synchronized (opponentCar.lock)
                {
                    synchronized (playerCar.lock)
                    {
                        distance = playerCar.totalDistance;
                        speed = playerCar.speed;
                        rpm = playerCar.rpm;
                        shifting = playerCar.pendingGear >= 0;
                        deadline = playerCar.shiftEndTime;
                        opponentDistance = opponentCar.totalDistance;
                    }
                }
                g.drawImage(backgroundTrack, 0, height - roadHeight, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(backgroundBar, 0, height - roadHeight - backgroundTrackHeight,
                            Graphics.LEFT | Graphics.BOTTOM);
                synchronized (frameLock)
                {
                    // The loop sets offsetX to Integer.MAX_VALUE when the cars are far apart,
                    // which skips the draw.
                    if (opponentCar.offsetX <= width)
                    {
                        opponentCar.draw(g);
                    }
                    playerCar.draw(g);
                }
                // The countdown box is drawn only in the two countdown states, on top of the cars.
                if (screen == 0x1406 || screen == 0x152d)
                {
                    g.setColor(0x000000);
                    g.fillRect(width - 50 >> 1, height - 50 >> 1, 50, 50);
                    BitmapFont.BOLD.drawAligned(g, "Odliczanie", width >> 1,
                                         (height >> 1) - BitmapFont.REGULAR.charHeight, 2, -1);
                    BitmapFont.REGULAR.drawAligned(g, new StringBuffer().append(countdownCounter).toString(),
                                            width >> 1, height >> 1, 2, -1);
                }
                g.drawImage(roadImage, width >> 1, height, Graphics.HCENTER | Graphics.BOTTOM);
                // The rpm needle never goes below minRpm; the red arc starts at redline.
                drawDial(g, (width >> 1) - 37, height - roadHeight + 22, 11,
                                Math.max(rpm, playerCar.minRpm), playerCar.redlineRpm, playerCar.maxRpm);
                // speed * 36 / 10 / 100 is km/h when speed is in centimetres per second, the same
                // units as the cm distances; 2500 gives 90 km/h.
                drawDial(g, width >> 1, height - roadHeight + 20, 13, speed * 36 / 10,
                                topSpeedKmh * 100, -1);
                g.setColor(0xff0000);
                // Gear 0 draws at column 0, row 0; gear 5 at column 2, row 1.
                g.fillArc((width >> 1) + gearDotX[playerCar.gear >> 1],
                          height - roadHeight + gearDotY[playerCar.gear & 1], 4, 4, 0, 360);
                if (shifting && raceActive)
                {
                    g.drawImage(roadGlowImage, width >> 1, height, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(0xcc7777);
                    // The bar grows from 0 to 10 px as the shift nears its end. Example:
                    // shiftDelay 500 and 250 ms left give 10240 * 250 / 500 = 5120, >> 10 = 5, so
                    // width 10 - 5 = 5.
                    g.fillRect((width >> 1) + 33, height - 16,
                               10 - (10240 * (int) (deadline - M.now()) / playerCar.shiftDelay >> 10), 4);
                }
                // Example: 20100 cm of a 40200 cm race on a 156 px bar gives 78 px.
                int playerBar = distance * progressBarWidth / raceLengthCm;
                int opponentBar = opponentDistance * progressBarWidth / raceLengthCm;
                g.setColor(0x000000);
                g.fillRect(8, 5, 2 + progressBarWidth + 2, 11);
                g.setColor(M.palette[opponentColor % 16]);
                g.fillRect(10, 7, opponentBar, 3);
                // Player slots 0 and 1 fall back to palette entry 16.
                g.setColor(M.palette[(playerColor % 16 < 2) ? 16 : playerColor % 16]);
                g.fillRect(10, 11, playerBar, 3);
                BitmapFont.BOLD.draw(g, "Start", 8, 16);
                BitmapFont.BOLD.drawAligned(g, distanceLabels[distanceIndex], 8 + progressBarWidth, 16, 1, -1);
                leftTab = null;
                // Matches the rule that key -6 works only in top gear.
                rightTab = (playerCar.gear == playerCar.gearRatios.length - 1) ? resultTab : null;
                break;
            }

            case 0x1409:
            {
                BitmapFont.REGULAR.draw(g, "Statystyki wyścigu", 10, 0);
                int y = 0 + BitmapFont.REGULAR.charHeight;
                y += BitmapFont.BOLD.charHeight;
                BitmapFont.BOLD.draw(g,
                                     new StringBuffer("Wynik: ")
                                     .append((raceOutcome == 0) ? "Wygrałeś :)"
                                             : (raceOutcome == 1) ? "Przegrałeś :(" : "Remis").toString(),
                                     offsetX, y);
                if (raceOutcome == 0)
                {
                    y += BitmapFont.BOLD.charHeight;
                    BitmapFont.BOLD.draw(g,
                                         new StringBuffer("Wygrana z rzędu")
                                         .append((legalityIndex == 1) ? " (nielegal)" : "")
                                         .append(": ")
                                         .append((legalityIndex == 1) ? M.instance.illegalStreak
                                                 : M.instance.winStreak).toString(),
                                         offsetX, y);
                }
                int totalMillis = (int) (endTime - startTime);
                int totalSeconds = totalMillis / 1000;
                int totalMinutes = totalSeconds / 60;
                y += BitmapFont.BOLD.charHeight;
                BitmapFont.BOLD.draw(g,
                                     new StringBuffer("Czas: ").append(M.pad(totalMinutes, 2)).append(":")
                                     .append(M.pad(totalSeconds - totalMinutes * 60, 2))
                                     .append(".")
                                     .append(M.pad(totalMillis - totalSeconds * 1000, 3)).toString(),
                                     offsetX, y);
                // Positive when the player is ahead.
                int lead = playerCar.totalDistance - opponentCar.totalDistance;
                if (lead != 0)
                {
                    // Under 1 m the gap is shown in centimetres: -4530 gives 45 m, 70 gives 70cm.
                    int leadMeters = lead / 100;
                    y += BitmapFont.BOLD.charHeight;
                    BitmapFont.BOLD.draw(g,
                                         new StringBuffer("Przegrany został w tyle: ")
                                         .append(Math.abs((leadMeters == 0) ? lead : leadMeters))
                                         .append((leadMeters == 0) ? "cm" : " m").toString(),
                                         offsetX, y);
                }
                y += BitmapFont.BOLD.charHeight;
                BitmapFont.BOLD.draw(g, "Prędkość końcowa: ", offsetX, y);
                y += BitmapFont.BOLD.charHeight;
                BitmapFont.BOLD.draw(g,
                                     new StringBuffer("  Twoja: ").append(playerCar.speed * 36 / 10 / 100)
                                     .append(" km/h").toString(), offsetX, y);
                y += BitmapFont.BOLD.charHeight;
                BitmapFont.BOLD.draw(g,
                                     new StringBuffer("  Przeciwnika: ").append(opponentCar.speed * 36 / 10 / 100)
                                     .append(" km/h").toString(), offsetX, y);
                leftTab = backTab;
                break;
            }

            case 0x140a:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < distanceMeters.length)
                {
                    g.setColor(0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.BOLD.charHeight);
                    BitmapFont.BOLD.draw(g, bestTimeLabels[idx], 0, y);
                    ++idx;
                    y += BitmapFont.BOLD.charHeight + 1;
                }
                leftTab = backTab;
                break;
            }

            case 0x140c:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < menuItems.length)
                {
                    g.setColor((idx == selectedMainMenu) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight);
                    BitmapFont.TINY.draw(g, menuItems[idx], 0, y);
                    if (hasUnreadMessages && idx == 1)
                    {
                        BitmapFont.TINY.drawAligned(g, "(są nowe!)", menuWidth, y, 1, -1);
                    }
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 1;
                }
                y += BitmapFont.BOLD.charHeight;
                hintText.offsetY = y;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x1480:
            case 0x1500:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < menuItems.length)
                {
                    g.setColor((idx == selectedSubMenu) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight);
                    BitmapFont.TINY.draw(g, menuItems[idx], 0, y);
                    if (M.screenId == 0x1480 && hasUnreadMessages && idx == 1)
                    {
                        BitmapFont.TINY.drawAligned(g, "(są nowe!)", menuWidth, y, 1, -1);
                    }
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 1;
                }
                y += BitmapFont.BOLD.charHeight;
                hintText.offsetY = y;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x1485:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                // The clip is saved, narrowed to the list area, and the graphics translated by
                // scrollOffset; both are undone after the rows, so the hint and tabs draw
                // unclipped.
                clipSave[0] = g.getClipX();
                clipSave[1] = g.getClipY();
                clipSave[2] = g.getClipWidth();
                clipSave[3] = g.getClipHeight();
                g.setClip(0, y, menuWidth, scrollLimit);
                g.translate(0, scrollOffset);
                int idx = 0;
                while (idx < playerEntries.length)
                {
                    g.setColor((idx == selectedPlayer) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight + 1);
                    BitmapFont.TINY.draw(g, playerEntries[idx], 0, y + 1);
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 2;
                }
                g.translate(0, -scrollOffset);
                g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
                M.drawScrollBar(g, menuWidth, BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight,
                                   scrollLimit, playerEntries.length * (BitmapFont.TINY.charHeight + 2),
                                   scrollOffset, 3);
                // Pinned to the bottom; clampScroll subtracted its height from the list space.
                hintText.offsetY = boardHeight - hintText.height;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x148b:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                clipSave[0] = g.getClipX();
                clipSave[1] = g.getClipY();
                clipSave[2] = g.getClipWidth();
                clipSave[3] = g.getClipHeight();
                g.setClip(0, y, menuWidth, scrollLimit);
                g.translate(0, scrollOffset);
                int idx = 0;
                while (idx < messageLines.length)
                {
                    // The selected row is bright red, unread messages dark red, read ones and the
                    // "older" row grey.
                    g.setColor((idx == selectedMessage) ? 0xf80000
                               : (hasOlderMessages && idx >= messageLines.length - 1) || !messageIsNew[idx]
                               ? 0x404040 : 0xa70000);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight + 1);
                    BitmapFont.TINY.draw(g, messageLines[idx], 0, y + 1);
                    if ((!hasOlderMessages || idx < messageLines.length - 1) && messageIsNew[idx])
                    {
                        BitmapFont.TINY.drawAligned(g, "(są nowe!)", menuWidth, y + 1, 1, -1);
                    }
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 2;
                }
                g.translate(0, -scrollOffset);
                g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
                M.drawScrollBar(g, menuWidth, BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight,
                                   scrollLimit, messageLines.length * (BitmapFont.TINY.charHeight + 2),
                                   scrollOffset, 3);
                leftTab = backTab;
                rightTab = actionTab;
                break;
            }

            case 0x1490:
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                conversationPanel.draw(g);
                leftTab = backTab;
                // Offers loading older messages when the panel has more and its scroll offset is
                // not negative; otherwise reply.
                rightTab = (conversationPanel.hasMore && conversationPanel.scrollOffset >= 0) ? uploadOlderTab : replyTab;
                break;

            case 0x1491:
            case 0x1502:
            case 0x150a:
            case 0x1541:
                // Falls through into the shared list drawing; 0x150f starts there and gets no back
                // tab.
                leftTab = backTab;
            case 0x150f:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int idx = 0;
                while (idx < menuItems.length)
                {
                    g.setColor((idx == selectedOption) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight);
                    BitmapFont.TINY.draw(g, menuItems[idx], 0, y);
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 1;
                }
                y += BitmapFont.BOLD.charHeight;
                hintText.offsetY = y;
                hintText.draw(g);
                break;
            }

            case 0x150e:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                clipSave[0] = g.getClipX();
                clipSave[1] = g.getClipY();
                clipSave[2] = g.getClipWidth();
                clipSave[3] = g.getClipHeight();
                g.setClip(0, y, menuWidth, scrollLimit);
                g.translate(0, scrollOffset);
                int idx = 0;
                while (idx < opponentLabelsFull.length)
                {
                    g.setColor((idx == selectedOpponentRow) ? 0xf80000
                               : (opponentDifficulty[idx] == 0) ? 0x404040
                               : 0x202020);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight + 1);
                    BitmapFont.TINY.draw(g, opponentLabelsFull[idx], 0, y + 1);
                    if (opponentDifficulty[idx] != 0)
                    {
                        BitmapFont.TINY.drawAligned(g, (opponentDifficulty[idx] == 1) ? "słabiak" : "mocarz",
                                             menuWidth, y + 1, 1, -1);
                    }
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 2;
                }
                g.translate(0, -scrollOffset);
                g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
                M.drawScrollBar(g, menuWidth, BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight,
                                   scrollLimit, opponentLabelsFull.length * (BitmapFont.TINY.charHeight + 2),
                                   scrollOffset, 3);
                hintText.offsetY = boardHeight - hintText.height;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x1518:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int sliderY = rowHeight - BitmapFont.TINY.charHeight >> 1;
                int idx = 0;
                while (idx < shiftRpms.length)
                {
                    // Each row translates to the slider column, back by the label width for the
                    // gear number, then back by y, so the net translation returns to zero.
                    g.translate(gearLabelWidth, y);
                    g.setColor((idx == selectedRow) ? 0xf80000 : 0xa70000);
                    g.fillRect(0, sliderY, sliderWidth, BitmapFont.TINY.charHeight);
                    // Knob centre is sliderWidth * (target - min) / (redline - min), 4 px wide.
                    // Example: slider 100, min 100000, redline 700000 and target 400000 give 50,
                    // drawn from 48.
                    g.fillRect(sliderWidth * (shiftRpms[idx] - playerCar.minRpm)
                               / (playerCar.redlineRpm - playerCar.minRpm) - 2, 1, 4, rowHeight - 1);
                    BitmapFont.TINY.draw(g, minRpmLabel, 0, sliderY);
                    BitmapFont.TINY.drawAligned(g, maxRpmLabel, sliderWidth, sliderY, 1, -1);
                    BitmapFont.TINY.draw(g, shiftRpmLabels[idx],
                                         sliderWidth + (BitmapFont.TINY.charHeight >> 1), sliderY);
                    g.translate(-gearLabelWidth, 0);
                    BitmapFont.TINY.draw(g, gearLabels[idx], 0, sliderY);
                    g.translate(0, -y);
                    ++idx;
                    y += rowHeight + 1;
                }
                leftTab = backTab;
                rightTab = acceptTab;
                break;
            }

            case 0x1519:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                int sliderY = rowHeight - BitmapFont.TINY.charHeight >> 1;
                int idx = 0;
                while (idx < holdSeconds.length)
                {
                    // Rows marked -1 are skipped but keep their space, so gear rows line up with
                    // 0x1518.
                    if (holdSeconds[idx] != -1)
                    {
                        g.translate(gearLabelWidth, y);
                        g.setColor((idx == selectedRow) ? 0xf80000 : 0xa70000);
                        g.fillRect(0, sliderY, sliderWidth, BitmapFont.TINY.charHeight);
                        // 0 s sits at the left edge, 9 s at the right.
                        g.fillRect(sliderWidth * holdSeconds[idx] / 9 - 2, 1, 4, rowHeight - 1);
                        BitmapFont.TINY.draw(g, minHoldLabel, 0, sliderY);
                        BitmapFont.TINY.drawAligned(g, maxHoldLabel, sliderWidth, sliderY, 1, -1);
                        BitmapFont.TINY.draw(g, holdLabels[idx],
                                             sliderWidth + (BitmapFont.TINY.charHeight >> 1), sliderY);
                        g.translate(-gearLabelWidth, 0);
                        BitmapFont.TINY.draw(g, gearLabels[idx], 0, sliderY);
                        g.translate(0, -y);
                    }
                    ++idx;
                    y += rowHeight + 1;
                }
                leftTab = backTab;
                rightTab = acceptTab;
                break;
            }

            case 0x154c:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                clipSave[0] = g.getClipX();
                clipSave[1] = g.getClipY();
                clipSave[2] = g.getClipWidth();
                clipSave[3] = g.getClipHeight();
                g.setClip(0, y, menuWidth, scrollLimit);
                g.translate(0, scrollOffset);
                int idx = 0;
                while (idx < rankingLines.length)
                {
                    g.setColor((idx == rankingSelected) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight + 1);
                    BitmapFont.TINY.draw(g, rankingLines[idx], 0, y + 1);
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 2;
                }
                g.translate(0, -scrollOffset);
                g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
                M.drawScrollBar(g, menuWidth, BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight,
                                   scrollLimit, rankingLines.length * (BitmapFont.TINY.charHeight + 2),
                                   scrollOffset, 3);
                hintText.offsetY = boardHeight - hintText.height;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            case 0x1555:
            {
                BitmapFont.REGULAR.draw(g, headerTitle, 10, 0);
                int y = 0 + (BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight);
                clipSave[0] = g.getClipX();
                clipSave[1] = g.getClipY();
                clipSave[2] = g.getClipWidth();
                clipSave[3] = g.getClipHeight();
                g.setClip(0, y, menuWidth, scrollLimit);
                g.translate(0, scrollOffset);
                int idx = 0;
                while (idx < pairLines.length)
                {
                    g.setColor((idx == pairSelected) ? 0xf80000 : 0x404040);
                    g.fillRect(0, y, menuWidth, BitmapFont.TINY.charHeight + 1);
                    BitmapFont.TINY.draw(g, pairLines[idx], 0, y + 1);
                    ++idx;
                    y += BitmapFont.TINY.charHeight + 2;
                }
                g.translate(0, -scrollOffset);
                g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
                M.drawScrollBar(g, menuWidth, BitmapFont.REGULAR.charHeight + BitmapFont.BOLD.charHeight,
                                   scrollLimit, pairLines.length * (BitmapFont.TINY.charHeight + 2),
                                   scrollOffset, 3);
                hintText.offsetY = boardHeight - hintText.height;
                hintText.draw(g);
                leftTab = backTab;
                break;
            }

            default:
                break;
            }
            if (leftTab != null)
            {
                RaceCanvas.drawAligned(g, leftTab, 0);
            }
            if (rightTab != null)
            {
                RaceCanvas.drawAligned(g, rightTab, 1);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    // dial with a 220 degree scale; markValue > 0 draws a red arc from that value up
    private void drawDial(Graphics g, int x, int y,
                                 int radius, int value, int maxValue, int markValue)
    {
        // Scale is 0..220 degrees of needle angle; the needle at angle a points in MIDP arc
        // direction 200 - a, so 0 is 20 degrees below the left horizontal, 110 straight up and 220
        // 20 degrees below the right.
        BitmapFont.BOLD.drawAligned(g, new StringBuffer().append(value / 100).toString(), x, y + 2, 2, -1);
        if (markValue > 0)
        {
            // The red arc runs from -20 degrees counter-clockwise by 220 - markAngle, covering
            // scale values from markValue to maxValue, 5 px outside the needle.
            int markAngle = markValue * 220 / maxValue;
            g.setColor(0xff0000);
            radius += 5;
            g.drawArc(x - radius, y - radius, radius << 1, radius << 1, -20, 220 - markAngle);
            radius -= 5;
        }
        int angle;
        int index;
        int xSign;
        int[] xTable;
        int ySign;
        int[] yTable;
        // Each branch picks table and signs for its quadrant; index stays within 0..89 for angles
        // 0..220.
        if ((angle = value * 220 / maxValue) < 20)
        {
            index = -angle + 20;
            xSign = -1;
            xTable = cosTable;
            ySign = 1;
            yTable = sinTable;
        }
        else if (20 <= angle && angle < 110)
        {
            index = angle - 20;
            xSign = -1;
            xTable = cosTable;
            ySign = -1;
            yTable = sinTable;
        }
        else if (110 <= angle && angle < 200)
        {
            index = angle - 110;
            xSign = 1;
            xTable = sinTable;
            ySign = -1;
            yTable = cosTable;
        }
        else
        {
            index = angle - 200;
            xSign = 1;
            xTable = cosTable;
            ySign = 1;
            yTable = sinTable;
        }
        // The needle turns red at or past the mark.
        g.setColor(markValue > 0 && value >= markValue ? 0xff0000 : 0xffffff);
        // >> 15 removes the table scale. Example: radius 11, angle 110 picks sinTable[0] and
        // cosTable[0], giving dx 0 and dy -32768 * 11 >> 15 = -11, straight up.
        g.drawLine(x, y, x + (xSign * xTable[index] * radius >> 15), y + (ySign * yTable[index] * radius >> 15));
    }

    public final void run()
    {
        // tick is the time the last step was applied; elapsed is measured from it. Solo runs use
        // 15 ms steps, others 100 ms.
        long tick = M.now();
        int delay = (M.screenId == 0x151a) ? 15 : 100;
        if (M.screenId == 0x151a)
        {
            // Solo runs start their clock here; races set startTime when the countdown ends.
            startTime = tick;
        }
        while (raceActive)
        {
            long t;
            // In fast-forward the clock advances by exactly one delay per pass instead of reading
            // wall time, so the simulation runs as fast as the loop can spin and the result does
            // not depend on real timing.
            if (fastForward)
            {
                // tick only advances at the end of a successful step, so each pass here moves
                // exactly one delay.
                t = tick + delay;
            }
            else
            {
                try
                {
                    synchronized (waitLock)
                    {
                        // The roll-in waits only 50 ms so its position updates more often.
                        waitLock.wait(M.screenId == 0x1405 ? 50L : delay);
                    }
                }
                catch (InterruptedException ignored)
                {
                }
                t = M.now();
            }
            // The flag may have been cleared during the wait.
            if (!raceActive)
            {
                break;
            }
            switch (M.screenId)
            {
            case 0x1405:
            {
                // tick stays at the roll-in start, so elapsed is time since the roll-in began.
                int elapsed = (int) (t - tick);
                if (elapsed > 2000)
                {
                    opponentCar.speed = 0;
                    playerCar.speed = 0;
                    playerOffsetX += 145;
                    opponentOffsetX += 145;
                    synchronized (frameLock)
                    {
                        opponentCar.offsetX = opponentOffsetX;
                        playerCar.offsetX = playerOffsetX;
                    }
                    try
                    {
                        // Pause on the start line before the countdown.
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    M.instance.setSubState(0x1406);
                    // The countdown measures from this moment.
                    tick = M.now();
                    continue;
                }
                // both cars roll up to the start line, the player half a second later
                synchronized (frameLock)
                {
                    // The opponent rolls in over 0..1500 ms, the player over 500..2000 ms; 145 *
                    // easing >> 10 turns an easing value of 1024 into the full 145 px of the later
                    // base jump.
                    if (elapsed <= 1500)
                    {
                        opponentCar.offsetX = opponentOffsetX
                                              + (145 * M.easing[elapsed * (M.easing.length - 1) / 1500] >> 10);
                    }
                    if (elapsed >= 500)
                    {
                        playerCar.offsetX = playerOffsetX
                                            + (145 * M.easing[(elapsed - 500) * (M.easing.length - 1) / 1500] >> 10);
                    }
                }
                continue;
            }

            case 0x1406:
            case 0x152d:
            {
                int elapsed = (int) (t - tick);
                // Leftover milliseconds carry over: if 1040 ms passed, tick becomes t - 40, so the
                // next second counts from the boundary.
                if (elapsed >= 1000)
                {
                    if (--countdownCounter <= 0)
                    {
                        M.instance.setSubState((M.screenId == 0x152d) ? 0x152e : 0x1407);
                        // Race time counts from the end of the countdown.
                        startTime = t;
                        tick = t;
                        continue;
                    }
                    elapsed -= 1000;
                    tick = t - elapsed;
                }
                continue;
            }

            case 0x1407:
            case 0x151a:
            case 0x152e:
                try
                {
                    int elapsed = (int) (t - tick);
                    if (M.screenId == 0x151a || M.screenId == 0x152e)
                    {
                        // In 0x151a and 0x152e the player car drives itself: playerOnGas
                        // turns on once playerStartDelay has passed since the start, and only then
                        // does it shift automatically.
                        if (!playerOnGas)
                        {
                            if (t - startTime > playerStartDelay)
                            {
                                playerOnGas = true;
                            }
                        }
                        else if (playerCar.gear < playerCar.gearRatios.length - 1
                                 && playerCar.rpm >= shiftRpms[playerCar.gear]
                                 + ((targetAdjustments == null) ? 0 : targetAdjustments[playerCar.gear]))
                        {
                            // A positive hold is armed once, when the target is first reached: at
                            // t = 10000 a 2 s hold sets holdEndTime 12000, and the gear is marked
                            // -1 so it is not rearmed.
                            if (holdSeconds != null && holdSeconds[playerCar.gear] != -1
                                    && holdSeconds[playerCar.gear] > 0)
                            {
                                holdEndTime = t + holdSeconds[playerCar.gear] * 1000;
                                holdSeconds[playerCar.gear] = -1;
                            }
                            // With no hold, holdEndTime is 0 and the shift happens on the first
                            // pass at the target.
                            if (t > holdEndTime && playerCar.speed > 0 && playerCar.pendingGear < 0)
                            {
                                playerCar.shiftGear(true, t);
                                holdEndTime = 0L;
                            }
                        }
                    }
                    if (M.screenId == 0x152e)
                    {
                        // The opponent of 0x152e starts its automatic shifts only after
                        // opponentStartDelay milliseconds from the start, compared directly with the
                        // elapsed time.
                        if (!opponentOnGas)
                        {
                            if (t - startTime > opponentStartDelay)
                            {
                                opponentOnGas = true;
                            }
                        }
                        else if (opponentCar.gear < opponentCar.gearRatios.length - 1
                                 && opponentCar.rpm >= opponentShiftRpms[opponentCar.gear])
                        {
                            if (opponentHoldSeconds != null && opponentHoldSeconds[opponentCar.gear] != -1)
                            {
                                // opponentHoldSeconds is multiplied by 1000 like the player's hold
                                // seconds, and each gear's value is used once and then set to -1.
                                opponentHoldEndTime = t + opponentHoldSeconds[opponentCar.gear] * 1000;
                                opponentHoldSeconds[opponentCar.gear] = -1;
                            }
                            if (t > opponentHoldEndTime && opponentCar.speed > 0 && opponentCar.pendingGear < 0)
                            {
                                opponentCar.shiftGear(true, t);
                                opponentHoldEndTime = 0L;
                            }
                        }
                    }
                    // update returning false below top gear starts or continues the stall timer;
                    // in top gear it does not count.
                    if (!playerCar.update(elapsed, playerOnGas, t))
                    {
                        if (playerCar.gear < playerCar.gearRatios.length - 1)
                        {
                            if (stallStartTime != Long.MIN_VALUE)
                            {
                                // A stall over 10 s ends the race as a loss; enterState for 0x1408
                                // recognises it by the same rule.
                                if (t - stallStartTime > 10000L)
                                {
                                    endTime = t;
                                    raceOutcome = 1;
                                    raceActive = false;
                                    M.instance.setSubState(0x1408);
                                }
                            }
                            else
                            {
                                stallStartTime = t;
                            }
                        }
                    }
                    else
                    {
                        // Any successful step clears a stall.
                        stallStartTime = Long.MIN_VALUE;
                    }
                    if (opponentCar != null)
                    {
                        // In 0x1407 the opponent is always updated with onGas true, which
                        // matches the autoShift it was given; in the other races it follows
                        // opponentOnGas.
                        opponentCar.update(elapsed, (M.screenId != 0x1407) ? opponentOnGas : true, t);
                        synchronized (frameLock)
                        {
                            // far apart: park the opponent off screen, which also keeps the product below in int range
                            if (Math.abs(playerCar.totalDistance - opponentCar.totalDistance) > 128849016 / width)
                            {
                                opponentCar.offsetX = Integer.MAX_VALUE;
                            }
                            else
                            {
                                // Works out to width * gap / 600 px. Example: width 176, player
                                // 3000 cm ahead gives 2933 * 3000 / 10000 = 879 px left; an
                                // opponent ahead moves right.
                                opponentCar.offsetX = opponentOffsetX - width * 100 / 6
                                                      * (playerCar.totalDistance - opponentCar.totalDistance) / 100 / 100;
                            }
                            // Small random vertical shake each pass; the player shakes only while
                            // moving.
                            opponentCar.offsetY = opponentOffsetY + M.randomInt(3) - 1;
                            playerCar.offsetY = playerOffsetY + (playerCar.speed > 0 ? M.randomInt(3) - 1 : 0);
                        }
                    }
                    if (raceActive)
                    {
                        // The race ends as soon as either car reaches raceLengthCm.
                        raceActive = playerCar.totalDistance < raceLengthCm
                                     && (opponentCar == null || opponentCar.totalDistance < raceLengthCm);
                        if (!raceActive)
                        {
                            endTime = t;
                            // Solo runs and replays go to their own result ids and leave the loop
                            // at once without an outcome.
                            if (M.screenId == 0x151a || M.screenId == 0x152e)
                            {
                                if (M.screenId == 0x151a)
                                {
                                    M.instance.setSubState(0x151b);
                                    return;
                                }
                                M.instance.setSubState(0x152f);
                                return;
                            }
                            // Further distance wins; equal distances give a draw.
                            raceOutcome = (playerCar.totalDistance > opponentCar.totalDistance) ? 0
                                          : (playerCar.totalDistance < opponentCar.totalDistance) ? 1 : 2;
                            M.instance.setSubState(0x1408);
                        }
                    }
                }
                catch (Exception ignored)
                {
                    // On any exception the step is dropped without advancing tick, so the next
                    // pass's elapsed includes the lost time.
                    continue;
                }
                // Marks this step as applied; the next elapsed is measured from here.
                tick = t;
                continue;

            default:
                continue;
            }
        }
    }

}
