/*
 * Models a car assembled from a static catalog of parts in twelve categories and simulates driving
 * it. A static initializer turns the catalog into lookup tables: id to row index, drag, area and
 * friction columns, per-car price range, base weight and combination counts. Each instance records
 * one selected slot per category. setPart refreshes the engine curve, gear ratios, summed stats,
 * price, pimpLevel and weight, then fetches the part image that paint layers. prepareShifts,
 * shiftGear and update then run the drive simulation, with shiftGear and update sharing gear state
 * under lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

/**
 * Categories are addressed by index everywhere: 0 car body, 2 to 5 spoiler, front bumper, rear
 * bumper and sills, 6 to 8 glazing, neony and stickers, 10 engine and 11 gearbox, matching the
 * rows of parts and categoryNames.
 */
public final class TuningCar extends Widget
{
    /**
     * shiftGear and update both synchronize on this object, so a shift request cannot interleave
     * with a physics step that reads or commits pendingGear.
     */
    public Object lock = new Object();
    /**
     * In this class only update and prepareShifts change it; paint draws the overlay wheel image
     * whenever it is above zero.
     */
    public int speed;
    /**
     * Accumulated by update each tick from speed and acc, and zeroed by prepareShifts.
     */
    public int totalDistance;
    
    // engine/gear simulation
    public int rpm;
    /**
     * Changes only when update commits pendingGear or prepareShifts resets it to 0.
     */
    public int gear = 0;                        // index in gearRatios

    // derived stats (cached)
    private int partsWeight;
    /**
     * areaTotal, dragTotal and frictionTotal are sums of stats[1], stats[0] and stats[2] over the
     * selected car and categories 2 to 5, set by computeStats; update uses area and drag in its
     * speed-squared term and friction in its linear term.
     */
    private int areaTotal;
    private int dragTotal;
    private int frictionTotal;

    /**
     * minRpm, maxRpm and redlineRpm hold the engine row's values times 100, and every rpm in this
     * class (curve points, shift points, the rpm field) uses that same scale.
     */
    public int minRpm;
    public int maxRpm;
    public int redlineRpm;
    /**
     * One torque value per 50000-unit rpm step from minRpm; it has stepCount + 1 entries and
     * torqueAt interpolates along it.
     */
    private int[] torqueCurve;
    /**
     * Number of 50000-unit segments from minRpm to redlineRpm; torqueAt treats rpmCurve[stepCount]
     * as the top end of the curve.
     */
    private int stepCount;
    /**
     * rpmCurve[i] is minRpm + i * 50000, paired index for index with torqueCurve.
     */
    private int[] rpmCurve;
    /**
     * peakTorque and peakTorqueRpm hold the first maximum of the curve; on equal values the lower
     * rpm stays because setPart compares with >.
     */
    public int peakTorque;
    public int peakTorqueRpm;
    public int peakPowerHp;
    /**
     * peakPowerRaw is the largest torque * rpm / 955 / 1000 over the curve points, and peakPowerHp
     * is derived from it in setPart.
     */
    public int peakPowerRaw;
    public int peakPowerRpm;
    
    /**
     * First gearbox value; multiplies engine torque in update's drive force.
     */
    private int driveEfficiency;
    /**
     * Second gearbox value; it scales both the drive force and the speed-to-rpm conversion in
     * update.
     */
    private int finalDrive;
    /**
     * Cached by computePrice and read by setPart to place pimpLevel in the car's price range.
     */
    private int partsPrice;
    /**
     * Copied from the gearbox row; prepareShifts, shiftGear and update all index it, so a gearbox
     * must be selected before any of them runs.
     */
    public int[] gearRatios;

    /**
     * When true, prepareShifts builds shiftRpms and update starts upshifts on its own.
     */
    public boolean autoShift;
    /**
     * Per-gear rpm at which update begins an upshift; the last entry is Integer.MAX_VALUE so top
     * gear never triggers one.
     */
    private int[] shiftRpms;
    /**
     * Added to the start time of every shift, manual or automatic, to give the time update commits
     * it.
     */
    public int shiftDelay;
    /**
     * Time from which update commits pendingGear; set back to -1 once the shift is committed.
     */
    public long shiftEndTime;
    /**
     * -1 when no shift is in progress, otherwise the target gear; while it is set, update applies
     * no acceleration and leaves speed and rpm alone.
     */
    public int pendingGear;

    /**
     * 0 at minPriceTable, 1024 at maxPriceTable for the selected car.
     */
    public int pimpLevel;
    
    // hides the category 9 layer when drawing
    public boolean hidden;

    /**
     * setPart writes the new slot here before any derived value is recomputed, since computeStats,
     * computePrice and loadImage all read it.
     */
    public int[] selected;      // -1/slot
    public int[] loadedVariants;     // loaded image variant per category
    /**
     * Null between release() and loadImages().
     */
    public Image[] partImages;

    /**
     * Produced from the "crb" image and tinted with the fele variant in loadImage; paint draws it
     * in place of both wheel images while speed is above zero.
     */
    private Image overlayImage;
    /**
     * rearImage and frontImage are set per car slot in setPart and loadImages and drawn at
     * rearX/rearY and frontX/frontY.
     */
    private Image rearImage;
    private Image frontImage;
    
    /**
     * Set only by previewProgress here; it makes loadImage return at once and setPart skip the
     * front and rear image fetch.
     */
    private boolean suppressImages;
    
    /**
     * Static, so every instance shares it; paint sets it on its first call and release leaves it
     * alone.
     */
    private static Image shadowImage;
    /**
     * leftX, rightX, wheelY, rearX, rearY, frontX and frontY are indexed by car slot.
     */
    private static final int[] leftX = { 26, 31, 31, 33, 41 };
    /**
     * leftX and rightX give the x of the two wheels, which share the same wheelY.
     */
    private static final int[] rightX = { 135, 137, 147, 133, 128 };
    private static final int[] wheelY = { 51, 51, 50, 51, 52 };
    private static final int[] rearX = { 15, 15, 8, 23, 17 };
    private static final int[] rearY = { 36, 58, 37, 44, 47 };
    private static final int[] frontX = { 163, 163, 174, 151, 157 };
    private static final int[] frontY = { 44, 44, 46, 47, 47 };
    
    /**
     * Display name per category, index for index with the rows of parts.
     */
    public static final String[] categoryNames = {
        "Furka",
        "Fele",
        "Spoiler",
        "Prz\u00f3d",    // przod
        "Ty\u0142",      // tyl
        "Pr\u00f3g",
        "Szyby",
        "Neony",
        "Nalepka",
        "Laseczka",
        "Silnik",
        "Skrzynia"
    };

    /**
     * Rows 2 to 9 list it first; randomizeParts and the variant count accept it by identity
     * alongside parts with non-negative ids, and randomizeParts maps a negative id to -1, the
     * value selected uses for no part.
     */
    public static final Part noPart = new Part( "Brak", null, Integer.MIN_VALUE, Integer.MIN_VALUE );
    /**
     * Row layouts used by the code. Category 0: stats 0 to 2 summed, 3 and 4 into topSpeedTable and
     * startOffsetTable, last two the draw position. Categories 2 to 5: three summed values, then x, y.
     * Categories 6 to 9: x, y. Engines: min, max and redline rpm, then torque points. bodyMask has
     * one bit per car slot.
     */
    public static final Part[][] parts = {
        { // 0 furka base
            new Part( "Golf 6 GTI", "cf_0", 60000,    978,   (byte) 0x00, new int[] { 32,  222,   0, 240,  10, 11, 16 } ),
            new Part( "Focus RS mk2", "cf_1", 90000,    1078,   (byte) 0x00, new int[] { 38,  235,   0, 250,  10, 11, 17 } ),
            new Part( "BMW M3 E90", "cf_2", 270000,    1290,   (byte) 0x00, new int[] { 30,  225,   0, 310,  3,   4, 17 } ),
            new Part( "Nissan GTR", "cf_3", 285000,   1260,   (byte) 0x00, new int[] { 27,  209,   0, 330,  18,  17, 29 } ),
            new Part( "Porsche GT3", "cf_4", 400000,     1010,   (byte) 0x00, new int[] { 29,  177,   0, 370,  15,  16, 28 } ),
        },
        { // 1 fele
            new Part( "Fele standard 1", "cr_00", 500, 40 ),
            new Part( "Fele standard 2", "cr_01", 500, 40 ),
            new Part( "Fele standard 3", "cr_02", 500, 40 ),
            new Part( "Fele standard 4", "cr_03", 500, 40 ),
            new Part( "Fele wypas 1", "cr_04", 750, 32 ),
            new Part( "Fele wypas 2", "cr_05", 750, 32 ),
            new Part( "Fele wypas 3", "cr_06", 750, 32 ),
            new Part( "Fele wypas 4", "cr_07", 750, 32 ),
            new Part( "Fele bajer 1", "cr_08", 1000, 24 ),
            new Part( "Fele bajer 2", "cr_09", 1000, 24 ),
            new Part( "Fele bajer 3", "cr_10", 1000, 24 ),
            new Part( "Fele bajer 4", "cr_11", 1000, 24 ),
        },
        { // 2 spoiler
            noPart,
            new Part( "Spoiler 1", "cs_00", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 23, 17 } ),
            new Part( "Spoiler 2", "cs_01", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 27, 18 } ),
            new Part( "Spoiler 3", "cs_02", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 21, 16 } ),
            new Part( "Spoiler 4", "cs_03", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 22, 17 } ),
            new Part( "Spoiler 5", "cs_04", 400,    5,    (byte) 0x01, new int[] { -2, 0, 0, 9, 18 } ),
            new Part( "Spoiler 6", "cs_05", 400,    5,    (byte) 0x01, new int[] { -2, 0, 0, 9, 18 } ),
            new Part( "Spoiler 7", "cs_06", 400,    5,    (byte) 0x01, new int[] { -2, 0, 0, 14, 16 } ),
            new Part( "Spoiler 8", "cs_07", 400,    5,    (byte) 0x01, new int[] { -2, 0, 0, 13, 17 } ),
            new Part( "Spoiler 1", "cs_10", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 35, 20 } ),
            new Part( "Spoiler 2", "cs_11", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 34, 20 } ),
            new Part( "Spoiler 3", "cs_12", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 14, 20 } ),
            new Part( "Spoiler 4", "cs_13", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 16, 25 } ),
            new Part( "Spoiler 5", "cs_14", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 14, 24 } ),
            new Part( "Spoiler 6", "cs_15", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 12, 20 } ),
            new Part( "Spoiler 7", "cs_16", 500,    5,    (byte) 0x02, new int[] { -2, 0, 0, 13, 13 } ),
            new Part( "Spoiler 8", "cs_17", 500,    5,    (byte) 0x02, new int[] { -2, 0, 0, 12, 10 } ),
            new Part( "Spoiler 1", "cs_20", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 6, 27 } ),
            new Part( "Spoiler 2", "cs_21", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 5, 28 } ),
            new Part( "Spoiler 3", "cs_22", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 5, 28 } ),
            new Part( "Spoiler 4", "cs_23", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 9, 28 } ),
            new Part( "Spoiler 5", "cs_24", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 8, 28 } ),
            new Part( "Spoiler 6", "cs_25", 350,    6,    (byte) 0x04, new int[] { -2, 0, 0, 5, 25 } ),
            new Part( "Spoiler 7", "cs_26", 600,    4,    (byte) 0x04, new int[] { -2, 0, 0, 11, 14 } ),
            new Part( "Spoiler 8", "cs_27", 600,    4,    (byte) 0x04, new int[] { -2, 0, 0, 5, 13 } ),
            new Part( "Spoiler 1", "cs_30", 300,    8,    (byte) 0x08, new int[] { -1, 0, 0, 18, 34 } ),
            new Part( "Spoiler 2", "cs_31", 300,    8,    (byte) 0x08, new int[] { -1, 0, 0, 19, 36 } ),
            new Part( "Spoiler 3", "cs_32", 300,    8,    (byte) 0x08, new int[] { -1, 0, 0, 20, 33 } ),
            new Part( "Spoiler 4", "cs_33", 500,    2,    (byte) 0x08, new int[] { -2, 0, 0, 19, 33 } ),
            new Part( "Spoiler 5", "cs_34", 500,    2,    (byte) 0x08, new int[] { -2, 0, 0, 19, 33 } ),
            new Part( "Spoiler 6", "cs_35", 500,    2,    (byte) 0x08, new int[] { -2, 0, 0, 13, 34 } ),
            new Part( "Spoiler 7", "cs_36", 750,    2,    (byte) 0x08, new int[] { -3, 0, 0, 19, 28 } ),
            new Part( "Spoiler 8", "cs_37", 750,    2,    (byte) 0x08, new int[] { -3, 0, 0, 15, 28 } ),
            new Part( "Spoiler 1", "cs_40", 500,    5,    (byte) 0x10, new int[] { -2, 0, 0, 20, 40 } ),
            new Part( "Spoiler 2", "cs_41", 500,    5,    (byte) 0x10, new int[] { -2, 0, 0, 23, 41 } ),
            new Part( "Spoiler 3", "cs_42", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 16, 36 } ),
            new Part( "Spoiler 4", "cs_43", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 15, 38 } ),
            new Part( "Spoiler 5", "cs_44", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 21, 39 } ),
            new Part( "Spoiler 6", "cs_45", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 14, 34 } ),
            new Part( "Spoiler 7", "cs_46", 1500,    3,    (byte) 0x10, new int[] { -4, 0, 0, 20, 27 } ),
            new Part( "Spoiler 8", "cs_47", 1500,    3,    (byte) 0x10, new int[] { -4, 0, 0, 11, 25 } )
        },
        { // 3 front bumper
            noPart,
            new Part( "Prz\u00f3d 1", "cbkf_00", 100,    10,    (byte) 0x01, new int[] { -1, 5, 0, 160, 64 } ),
            new Part( "Prz\u00f3d 2", "cbkf_01", 100,    10,    (byte) 0x01, new int[] { -1, 5, 0, 160, 64 } ),
            new Part( "Prz\u00f3d 3", "cbkf_02", 200,    5,    (byte) 0x01, new int[] { -2, 5, 0, 160, 56 } ),
            new Part( "Prz\u00f3d 1", "cbkf_10", 150,    10,    (byte) 0x02, new int[] { -1, 5, 0, 161, 52 } ),
            new Part( "Prz\u00f3d 2", "cbkf_11", 250,    5,    (byte) 0x02, new int[] { -2, 5, 0, 161, 52 } ),
            new Part( "Prz\u00f3d 3", "cbkf_12", 250,    5,    (byte) 0x02, new int[] { -2, 10, 0, 161, 52 } ),
            new Part( "Prz\u00f3d 1", "cbkf_20", 250,    9,    (byte) 0x04, new int[] { -1, 5, 0, 173, 53 } ),
            new Part( "Prz\u00f3d 2", "cbkf_21", 400,    3,    (byte) 0x04, new int[] { -2, 5, 0, 173, 53 } ),
            new Part( "Prz\u00f3d 3", "cbkf_22", 400,    3,    (byte) 0x04, new int[] { -2, 5, 0, 173, 53 } ),
            new Part( "Prz\u00f3d 1", "cbkf_30", 400,    8,    (byte) 0x08, new int[] { -1, 5, 0, 159, 64 } ),
            new Part( "Prz\u00f3d 2", "cbkf_31", 700,    3,    (byte) 0x08, new int[] { -2, 5, 0, 158, 56 } ),
            new Part( "Prz\u00f3d 3", "cbkf_32", 700,    3,    (byte) 0x08, new int[] { -2, 5, 0, 158, 54 } ),
            new Part( "Prz\u00f3d 1", "cbkf_40", 500,    5,    (byte) 0x10, new int[] { -2, 4, 0, 151, 57 } ),
            new Part( "Prz\u00f3d 2", "cbkf_41", 900,    3,    (byte) 0x10, new int[] { -3, 4, 0, 151, 57 } ),
            new Part( "Prz\u00f3d 3", "cbkf_42", 900,    3,    (byte) 0x10, new int[] { -3, 4, 0, 151, 57 } )
        },
        { // 4 rear bumper
            noPart,
            new Part( "Ty\u0142 1", "cbkb_00", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 10, 57 } ),
            new Part( "Ty\u0142 2", "cbkb_01", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 12, 57 } ),
            new Part( "Ty\u0142 3", "cbkb_02", 200,    5,    (byte) 0x01, new int[] { -2, 0, 0, 11, 57 } ),
            new Part( "Ty\u0142 1", "cbkb_10", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 11, 55 } ),
            new Part( "Ty\u0142 2", "cbkb_11", 250,    5,    (byte) 0x02, new int[] { -2, 0, 0, 11, 55 } ),
            new Part( "Ty\u0142 3", "cbkb_12", 250,    5,    (byte) 0x02, new int[] { -2, 0, 0, 7, 55 } ),
            new Part( "Ty\u0142 1", "cbkb_20", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 4, 62 } ),
            new Part( "Ty\u0142 2", "cbkb_21", 400,    3,    (byte) 0x04, new int[] { -2, 0, 0, 3, 62 } ),
            new Part( "Ty\u0142 3", "cbkb_22", 400,    3,    (byte) 0x04, new int[] { -2, 0, 0, 4, 53 } ),
            new Part( "Ty\u0142 1", "cbkb_30", 400,    8,    (byte) 0x08, new int[] { -1, 0, 0, 17, 62 } ),
            new Part( "Ty\u0142 2", "cbkb_31", 700,    3,    (byte) 0x08, new int[] { -2, 0, 0, 17, 62 } ),
            new Part( "Ty\u0142 3", "cbkb_32", 700,    3,    (byte) 0x08, new int[] { -2, 0, 0, 14, 61 } ),
            new Part( "Ty\u0142 1", "cbkb_40", 500,    5,    (byte) 0x10, new int[] { -2, 0, 0, 17, 62 } ),
            new Part( "Ty\u0142 2", "cbkb_41", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 17, 57 } ),
            new Part( "Ty\u0142 3", "cbkb_42", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 17, 57 } )
        },
        { // 5 sills
            noPart,
            new Part( "Pr\u00f3g 1", "cbkm_00", 100,    10,    (byte) 0x01, new int[] { -1, 0, 0, 50, 57 } ),
            new Part( "Pr\u00f3g 2", "cbkm_01", 200,    5,    (byte) 0x01, new int[] { -2, 0, 0, 27, 45 } ),
            new Part( "Pr\u00f3g 3", "cbkm_02", 200,    5,    (byte) 0x01, new int[] { -2, 0, 0, 27, 45 } ),
            new Part( "Pr\u00f3g 1", "cbkm_10", 150,    10,    (byte) 0x02, new int[] { -1, 0, 0, 58, 56 } ),
            new Part( "Pr\u00f3g 2", "cbkm_11", 250,    5,    (byte) 0x02, new int[] { -2, 0, 0, 33, 44 } ),
            new Part( "Pr\u00f3g 3", "cbkm_12", 250,    5,    (byte) 0x02, new int[] { -2, 0, 0, 32, 44 } ),
            new Part( "Pr\u00f3g 1", "cbkm_20", 250,    9,    (byte) 0x04, new int[] { -1, 0, 0, 56, 58 } ),
            new Part( "Pr\u00f3g 2", "cbkm_21", 400,    3,    (byte) 0x04, new int[] { -2, 0, 0, 56, 58 } ),
            new Part( "Pr\u00f3g 3", "cbkm_22", 400,    3,    (byte) 0x04, new int[] { -2, 0, 0, 56, 57 } ),
            new Part( "Pr\u00f3g 1", "cbkm_30", 400,    8,    (byte) 0x08, new int[] { -1, 0, 0, 57, 56 } ),
            new Part( "Pr\u00f3g 2", "cbkm_31", 700,    3,    (byte) 0x08, new int[] { -2, 0, 0, 55, 51 } ),
            new Part( "Pr\u00f3g 3", "cbkm_32", 700,    3,    (byte) 0x08, new int[] { -2, 0, 0, 46, 49 } ),
            new Part( "Pr\u00f3g 1", "cbkm_40", 500,    5,    (byte) 0x10, new int[] { -2, 0, 0, 63, 52 } ),
            new Part( "Pr\u00f3g 2", "cbkm_41", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 63, 50 } ),
            new Part( "Pr\u00f3g 3", "cbkm_42", 900,    3,    (byte) 0x10, new int[] { -3, 0, 0, 50, 49 } )
        },
        { // 6 glazing
            noPart,
            new Part( "Szyby", "cfg_0", 500,    0,   (byte) 0x01, new int[] { 40, 18 } ),
            new Part( "Szyby", "cfg_1", 750,    0,   (byte) 0x02, new int[] { 17, 18 } ),
            new Part( "Szyby", "cfg_2", 1000,    0,   (byte) 0x04, new int[] { 47, 20 } ),
            new Part( "Szyby", "cfg_3", 1500,    0,   (byte) 0x08, new int[] { 57, 30 } ),
            new Part( "Szyby", "cfg_4", 2000,    0,   (byte) 0x10, new int[] { 37, 29 } )
        },
        { // 7 neony
            noPart,
            new Part( "Neony 1", "cfn_94", 500,    0,   (byte) -1, new int[] { 8, 68 } ),
            new Part( "Neony 2", "cfn_95", 500,    0,   (byte) -1, new int[] { 12, 68 } ),
            new Part( "Neony 3", "cfn_96", 500,    0,   (byte) -1, new int[] { 3, 68 } ),
            new Part( "Neony 4", "cfn_97", 500,    0,   (byte) -1, new int[] { 0, 68 } ),
            new Part( "Neony 5", "cfn_98", 500,    0,   (byte) -1, new int[] { 39, 68 } ),
            new Part( "Neony 6", "cfn_99", 500,    0,   (byte) -1, new int[] { 42, 68 } )
        },
        { // 8 stickers
            noPart,
            new Part( "Nalepka 1", "cst_00", 500,    0,   (byte) 0x01, new int[] { 70, 40 } ),
            new Part( "Nalepka 2", "cst_01", 500,    0,   (byte) 0x01, new int[] { 105, 40 } ),
            new Part( "Nalepka 3", "cst_02", 500,    0,   (byte) 0x01, new int[] { 72, 42 } ),
            new Part( "Nalepka 1", "cst_10", 750,    0,   (byte) 0x02, new int[] { 76, 43 } ),
            new Part( "Nalepka 2", "cst_11", 750,    0,   (byte) 0x02, new int[] { 72, 40 } ),
            new Part( "Nalepka 3", "cst_12", 750,    0,   (byte) 0x02, new int[] { 85, 43 } ),
            new Part( "Nalepka 1", "cst_20", 1000,    0,   (byte) 0x04, new int[] { 84, 39 } ),
            new Part( "Nalepka 2", "cst_21", 1000,    0,   (byte) 0x04, new int[] { 79, 38 } ),
            new Part( "Nalepka 3", "cst_22", 1000,    0,   (byte) 0x04, new int[] { 96, 40 } ),
            new Part( "Nalepka 1", "cst_30", 1500,    0,   (byte) 0x08, new int[] { 89, 43 } ),
            new Part( "Nalepka 2", "cst_31", 1500,    0,   (byte) 0x08, new int[] { 67, 43 } ),
            new Part( "Nalepka 3", "cst_32", 1500,    0,   (byte) 0x08, new int[] { 94, 46 } ),
            new Part( "Nalepka 1", "cst_40", 2000,    0,   (byte) 0x10, new int[] { 82, 44 } ),
            new Part( "Nalepka 2", "cst_41", 2000,    0,   (byte) 0x10, new int[] { 89, 45 } ),
            new Part( "Nalepka 3", "cst_42", 2000,    0,   (byte) 0x10, new int[] { 67, 43 } )
        },
        { // 9 laseczka
            noPart,
            new Part( "Wporzo dupa", "g_0", 5,    69,   (byte) 0x1f, new int[] { 137, 3 } ),
            new Part( "Niez\u0142a laska", "g_1", 10,    62,   (byte) 0x1e, new int[] { 137, 3 } ),
            new Part( "Total niunia", "g_2", 20,    58,   (byte) 0x1c, new int[] { 134, 3 } ),
            new Part( "Max szprycha", "g_3", 30,    55,   (byte) 0x18, new int[] { 130, 3 } ),
        },
        { // 10 engines
            new Part( "Golf 6 2.0l TSI V4", "ce_00", 20000,    150,   (byte) 0x01, new int[] { 1000, 6000, 6500, 170, 280, 280, 280, 280, 280, 280, 280, 280, 255, 230, 203 } ),
            new Part( "Golf 6 2.0l TSI V4 Lite", "ce_01", 22000,    130,   (byte) 0x01, new int[] { 1000, 6000, 6500, 170, 280, 280, 280, 280, 280, 280, 280, 280, 255, 230, 203 } ),
            new Part( "Focus RS 2.5l I5", "ce_20", 20000,    200,   (byte) 0x02, new int[] { 1000, 6500, 7000, 225, 280, 366, 440, 440, 440, 440, 440, 412, 380, 350, 328, 250 } ),
            new Part( "Focus RS 2.5l I5 Lite", "ce_21", 22000,    180,   (byte) 0x02, new int[] { 1000, 6500, 7000, 225, 280, 366, 440, 440, 440, 440, 440, 412, 380, 350, 328, 250 } ),
            new Part( "BMW E90 M3 4.0l V8", "ce_30", 20000,    200,   (byte) 0x04, new int[] { 1000, 8000, 8500, 260, 285, 335, 360, 380, 400, 400, 396, 396, 400, 400, 395, 390, 380, 365, 345 } ),
            new Part( "BMW E90 M3 4.0l V8 Lite", "ce_31", 22000,    180,   (byte) 0x04, new int[] { 1000, 8000, 8500, 260, 285, 335, 360, 380, 400, 400, 396, 396, 400, 400, 395, 390, 380, 365, 345 } ),
            new Part( "Nissan GTR 3.8l V6", "ce_40", 20000,    200,   (byte) 0x08, new int[] { 2500, 7000, 7500, 519, 556, 597, 604, 556, 556, 549, 536, 488, 441, 407 } ),
            new Part( "Nissan GTR 3.8l V6 Lite", "ce_41", 22000,    180,   (byte) 0x08, new int[] { 2500, 7000, 7500, 519, 556, 597, 604, 556, 556, 549, 536, 488, 441, 407 } ),
            new Part( "Porsche GT3 3.6l Flat-6", "ce_50", 100000,    240,   (byte) 0x10, new int[] { 1500, 8000, 8500, 281, 302, 307, 311, 321, 342, 361, 401, 407, 404, 403, 400, 384, 361, 326 } ),
            new Part( "Porsche GT3 3.6l Flat-6 Lite", "ce_51", 120000,    220,   (byte) 0x10, new int[] { 1500, 8000, 8500, 281, 302, 307, 311, 321, 342, 361, 401, 407, 404, 403, 400, 384, 361, 326 } ),
        },
        { // 11 gearboxes
            new Part( "Golf 6 GVT 6sp", "ct_00", 20000,    150,   (byte) 0x01, new int[] { 7, 39, 6, 336, 209, 147, 110, 87, 73 } ),
            new Part( "Golf 6 GVT 6sp Lite", "ct_01", 22000,    130,   (byte) 0x01, new int[] { 7, 39, 6, 336, 209, 147, 110, 87, 73 } ),
            new Part( "Focus RS 6sp", "ct_20", 20000,    150,   (byte) 0x02, new int[] { 7, 40, 6, 338, 205, 143, 109, 87, 70 } ),
            new Part( "Focus RS 6sp Lite", "ct_21", 22000,    130,   (byte) 0x02, new int[] { 7, 40, 6, 338, 205, 143, 109, 87, 70 } ),
            new Part( "BMW E90 M3 6sp", "ct_30", 20000,    150,   (byte) 0x04, new int[] { 7, 38, 6, 406, 240, 158, 119, 100, 87 } ),
            new Part( "BMW E90 M3 6sp Lite", "ct_31", 22000,    130,   (byte) 0x04, new int[] { 7, 38, 6, 406, 240, 158, 119, 100, 87 } ),
            new Part( "Nissan GTR 6sp", "ct_40", 20000,    150,   (byte) 0x08, new int[] { 7, 37, 6, 406, 230, 160, 125, 100, 80 } ),
            new Part( "Nissan GTR 6sp Lite", "ct_41", 22000,    130,   (byte) 0x08, new int[] { 7, 37, 6, 406, 230, 160, 125, 100, 80 } ),
            new Part( "Porsche GT3 6sp", "ct_50", 100000,    180,   (byte) 0x10, new int[] { 7, 34, 6, 382, 205, 141, 112, 92, 75 } ),
            new Part( "Porsche GT3 6sp Lite", "ct_51", 120000,    150,   (byte) 0x10, new int[] { 7, 34, 6, 382, 205, 141, 112, 92, 75 } ),
        }
    };

    /**
     * Twelve rows here; selected, loadedVariants, partImages, slotIndex and the stat tables all
     * have this length.
     */
    public static final int categoryCount = parts.length;

    /**
     * slotIndex[ci][slot] gives the row index in parts[ci] of the part with that id, or
     * Integer.MIN_VALUE where no part has it; setPart, computePrice, computeWeight, loadImage and
     * paint all reach parts through it.
     */
    public static final int[][] slotIndex = new int[categoryCount][];

    /**
     * dragTable, areaTable and frictionTable are indexed by category and then by slot; rows stay
     * null for categories outside affectsStats, which computeStats relies on to skip them.
     */
    private static int[][] dragTable = new int[categoryCount][];
    private static int[][] areaTable = new int[categoryCount][];
    private static int[][] frictionTable = new int[categoryCount][];
    private static int[] maxPriceTable;
    private static int[] minPriceTable;

    /**
     * variantCount[slot] is the number of part combinations the static pass counts for that car.
     */
    public static final int[] variantCount;
    /**
     * The weight of each car slot plus the lightest fitting part of each category.
     */
    public static final int[] weightSum;

    /**
     * topSpeedTable and startOffsetTable are filled from stats[3] and stats[4] of each category 0
     * row and indexed by slot; for the first car row they get 240 and 10.
     */
    public static int[] topSpeedTable;
    public static int[] startOffsetTable;

    static {
        // One pass per category builds slotIndex and, for stat-bearing categories, the drag, area
        // and friction columns.
        for (int ci = 0; ci < categoryCount; ci++) {
            int maxSlot = Integer.MIN_VALUE;
            Part[] row = parts[ci];
            for (int i = 0; i < row.length; i++) {
                maxSlot = Math.max(maxSlot, row[i].id);
            }
            // Index arrays are sized by the highest id rather than the row length, so ids need not
            // be contiguous; unused positions keep Integer.MIN_VALUE.
            int[] index = new int[maxSlot + 1];
            for (int i = 0; i < index.length; i++) {
                index[i] = Integer.MIN_VALUE;
            }
            for (int i = 0; i < row.length; i++) {
                int slot = row[i].id;
                // Entries whose id is Integer.MIN_VALUE get no index entry and no stat column
                // values.
                if (slot == Integer.MIN_VALUE) {
                    continue;
                }
                index[slot] = i;
            }
            slotIndex[ci] = index;
            // Only categories 0 and 2 to 5 get stat columns; the others keep null rows.
            if (affectsStats(ci)) {
                int[] dragValues = new int[maxSlot + 1];
                int[] areaValues = new int[maxSlot + 1];
                int[] frictionValues = new int[maxSlot + 1];
                if (ci == 0) {
                    topSpeedTable = new int[maxSlot + 1];
                    startOffsetTable = new int[maxSlot + 1];
                }
                for (int i = 0; i < row.length; i++) {
                    Part part = row[i];
                    int slot = part.id;
                    if (slot == Integer.MIN_VALUE) {
                        continue;
                    }
                    // Stats are read by position, so every row in categories 0 and 2 to 5 needs at
                    // least three values and category 0 rows need at least five.
                    dragValues[slot] = part.stats[0];
                    areaValues[slot] = part.stats[1];
                    frictionValues[slot] = part.stats[2];
                    if (ci == 0) {
                        topSpeedTable[slot] = part.stats[3];
                        startOffsetTable[slot] = part.stats[4];
                    }
                }
                dragTable[ci] = dragValues;
                areaTable[ci] = areaValues;
                frictionTable[ci] = frictionValues;
            }
        }

        // price range for showing gauge
        maxPriceTable = new int[slotIndex[0].length];
        // maxPriceTable, minPriceTable and weightSum are indexed by car slot.
        minPriceTable = new int[maxPriceTable.length];

        weightSum = new int[maxPriceTable.length];

        // sum up the values of the parts fitting each car
        Part[] furka = parts[0];
        // Each car row sets one bit from its slot, and a part fits that car when its fitMask
        // shares that bit.
        for (int i = 0; i < furka.length; i++) {
            int slot = furka[i].id;
            // The byte cast keeps bits for slots 0 to 7 only; a higher slot would leave a mask of
            // 0, matching no part.
            byte bodyMask = (byte)(1 << slot);
            int maxPrice = furka[i].price;
            int minPrice = furka[i].price;
            int weight = furka[i].weight;
            // Starting at 1 leaves out category 0, and isPartCategory leaves out category 9, so
            // neither adds to the price or weight sums beyond the car's own values.
            for (int ci = 1; ci < categoryCount; ci++) {
                if (isPartCategory(ci) == false) {
                    continue;
                }
                int highestPrice = Integer.MIN_VALUE;
                int lowestPrice = Integer.MAX_VALUE;
                int lowestWeight = Integer.MAX_VALUE;
                Part[] row = parts[ci];
                for (int j = 0; j < row.length; j++) {
                    Part part = row[j];
                    // Parts whose fitMask misses the car's bit or whose id is negative are left
                    // out of all three sums.
                    if ((part.fitMask & bodyMask) == 0 || part.id < 0) {
                        continue;
                    }
                    int partPrice = part.price;
                    if (partPrice > highestPrice) {
                        highestPrice = partPrice;
                    }
                    // Only body categories raise the minimum. Optional categories add nothing, so
                    // the cheapest build leaves them empty.
                    if (usesMinValue(ci) && partPrice < lowestPrice) {
                        lowestPrice = partPrice;
                    }
                    if (part.weight < lowestWeight) {
                        lowestWeight = part.weight;
                    }
                }
                // The maximum adds the dearest fitting part of each category.
                maxPrice += highestPrice;
                // Without a body-category match lowestPrice stays at Integer.MAX_VALUE and nothing
                // is added. Example: for a car whose bit is 0x01 the engine row adds 20000 to the
                // minimum and 22000 to the maximum, and the gearbox row does the same.
                if (lowestPrice != Integer.MAX_VALUE) {
                    minPrice += lowestPrice;
                }
                // The lightest fitting real part of each category is added.
                weight += lowestWeight;
            }
            // All three tables are keyed by the car's slot, not its row index.
            maxPriceTable[slot] = maxPrice;
            minPriceTable[slot] = minPrice;
            weightSum[slot] = weight;
        }

        // ----- computing number of variants

        variantCount = new int[furka.length];
        for (int i = 0; i < furka.length; i++) {
            int combinations = 1;
            int slot = parts[0][i].id;
            byte bodyMask = (byte)(1 << slot);
            for (int ci = 1; ci < categoryCount; ci++) {
                if (TuningCar.isPartCategory(ci) == false) {
                    continue;
                }
                // Only the size of this list is used; it counts the fitting choices of one
                // category.
                Vector slots = new Vector();
                Part[] row = parts[ci];
                for (int j = 0; j < row.length; j++) {
                    Part part = row[j];
                    // Unlike the price pass, noPart counts here as one choice, provided its
                    // bodyMask overlaps the car's bit.
                    if ((part.fitMask & bodyMask) == 0 || (part.id < 0 && part != TuningCar.noPart)) {
                        continue;
                    }
                    slots.addElement(new Integer( part.id ));
                }
                int size = slots.size();
                // A category with no fitting entry is skipped rather than multiplying by zero.
                // Example: for a car with bit 0x01 the engine and gearbox rows each offer two
                // parts, a factor of 4 together.
                if (size > 0) {
                    combinations *= size;
                }
            }
            variantCount[slot] = combinations;
        }
    }
    
    /**
     * Categories 0 to 9 have images; engines and gearboxes do not, so setPart clears their image
     * entry and paint skips them.
     */
    private static boolean isVisual(int ci) {
            return ci <= 9;
    }
    /**
     * True for every slot up to 8, negative values included.
     */
    public static final boolean isUpgradeSlot(int slot) {
            return slot < 0x8 + 1;
    }

    // range for filling amount bar
    public static final boolean usesMinValue(int ci) {
            // Category 0 also returns true, but the price pass starts at category 1 and adds the
            // car's own price directly.
            return ci == 0 || ci == 1 || ci == 10 || ci == 11;
    }

    public static final boolean isSpecialSlot(int ci) {
            return ci == 0 || ci == 9;
    }

    /**
     * Decides which categories get drag, area and friction columns and when setPart must call
     * computeStats.
     */
    private static boolean affectsStats(int ci) {
            return ci == 0 || ci == 2 || ci == 3 || ci == 4 || ci == 5;
    }
    
    /**
     * Everything except category 9, which is thus left out of price, weight, variant counts and
     * randomizeParts.
     */
    public static final boolean isPartCategory(int ci) {
            return ci != 9;
    }

    public static final boolean isTunable(int ci) {
            return ci != 6 && ci != 7 && ci != 8 && ci != 9;
    }

    // ----- ----- instance part starts here

    public TuningCar ( Vector[] options, int[] selection ) {
        super( 192, 82 );
        selected = new int[ TuningCar.categoryCount ];
        loadedVariants = new int[ TuningCar.categoryCount ];
        // -1 in selected and loadedVariants means nothing chosen or loaded.
        for ( int i = 0; i < selected.length; i++ ) { selected[i] = -1; }
        for ( int i = 0; i < selected.length; i++ ) { loadedVariants[i] = -1; }
        partImages = new Image[ TuningCar.categoryCount ];
        // Without both arguments the car starts empty: no stats, engine curve or gear ratios exist
        // until setPart is called.
        if ( options != null && selection != null ) {
            applyAll( this, options, selection );
        }
    }

    /**
     * selection[ci] holds a slot or -1. options[ci] holds Integers with the slot in the low byte and
     * the variant in the next byte, so slots above 255 never match.
     */
    public static final void applyAll( TuningCar tuning, Vector[] options, int[] selection ) {
        for ( int ci = 0; ci < TuningCar.categoryCount; ci++ ) {
            // selection[ci] of -1 clears the category; any other value is applied only if
            // options[ci] holds an entry for it, so options[ci] must be non-null then.
            if ( selection[ ci ] != -1 ) {
                // resolve the variant for the slot in category 'ci'
                Vector variantList = options[ ci ];
                int slot = selection[ ci ];
                int variant = -1;
                // The first entry whose low byte equals the slot wins. Example: an Integer of
                // 0x1003 matches slot 3 with variant 0x10.
                for ( int j = 0, n = variantList.size(); j < n; j++ ) {
                    int slotAndVariantByte = ( (Integer) variantList.elementAt( j ) ).intValue(); 
                    if ( ( slotAndVariantByte & 0xff ) == slot ) {
                        variant = ( slotAndVariantByte >> 8 ) & 0xff;
                        break;
                    }
                }
                // Without a matching entry setPart is not called, so the category keeps whatever
                // it held before.
                if ( variant >= 0 ) {
                    tuning.setPart( ci, slot, variant );
                }
            } else {
                tuning.setPart( ci, -1, -1 );
            }
        }
    }

    /*
     * selects 'slot' for 'ci' - slot is first, actual variant is second
     */
    public final void setPart( int ci, int slot, int variant ) {
        // part is already selected
        if ( selected[ ci ] == slot ) { return; }
        // select new part
        selected[ ci ] = slot;
        // update stats
        if ( slot != -1 ) {
            // slot must be the id of a part in this category. Because setPart returns early when
            // the slot is already selected, a different variant of the same slot is not retinted
            // this way; loadImage has to be called for that.
            int[] stats = parts[ ci ] [ slotIndex[ ci ] [ slot ] ].stats;
            switch ( ci ) {
                case 10: // engine
                        // compute limits in RPM
                        minRpm = stats[ 0 ] * 100;
                        // Example with the first engine row: 1000, 6000 and 6500 become minRpm
                        // 100000, maxRpm 600000 and redlineRpm 650000.
                        maxRpm = stats[ 1 ] * 100;
                        redlineRpm = stats[ 2 ] * 100;
                        // start with curve
                        stepCount = ( redlineRpm - minRpm ) / 50000;
                        // With the first engine row (650000 - 100000) / 50000 = 11, so 12 torque
                        // values are copied from stats[3] on; the row must hold that many after
                        // its three limits.
                        torqueCurve = new int[ stepCount + 1 ];
                        System.arraycopy( stats, 3, torqueCurve, 0, torqueCurve.length );
                        rpmCurve = new int[ torqueCurve.length ];
                        // Starting at Integer.MIN_VALUE lets the first curve point set every peak.
                        peakTorque = peakPowerHp = peakPowerRaw = Integer.MIN_VALUE;
                        for ( int i = 0; i < torqueCurve.length; i++ ) {
                                rpmCurve[ i ] = minRpm + i * 50000;
                                // With the first engine row, peakTorque becomes 280 at 150000, the
                                // first of its equal maxima.
                                if ( torqueCurve[ i ] > peakTorque ) {
                                        peakTorque = torqueCurve[ i ];
                                        peakTorqueRpm = rpmCurve[ i ];
                                }
                                // Example with the first engine row at step 8: 280 * 500000 / 955
                                // / 1000 = 146; step 9 also gives 146 and does not replace it, not
                                // being greater.
                                int power = ( torqueCurve[ i ] * rpmCurve[ i ] ) / 955 / 1000;
                                if ( power > peakPowerRaw ) {
                                        peakPowerRaw = power;
                                        // Example: 146 * 10 * 10000 / 73756 = 197.
                                        peakPowerHp 
                                            = ( peakPowerRaw * 10 * 10000 ) 
                                            / 73756;
                                        peakPowerRpm = rpmCurve[ i ];
                                }
                        }
                        break;
                case 11: // gearbox
                        driveEfficiency = stats[ 0 ];
                        finalDrive = stats[ 1 ];
                        // Gearbox row layout: efficiency, final drive, gear count, then that many
                        // ratios.
                        gearRatios = new int[ stats[ 2 ] ];
                        // Example: the first gearbox row gives driveEfficiency 7, finalDrive 39
                        // and six ratios from 336 down to 73.
                        System.arraycopy( stats, 3, gearRatios, 0, stats[ 2 ] );
                        break;
                case 0: // base car
                        // frontImage and rearImage are set from the slot-numbered names here even
                        // while partImages is null; loadImages sets them again after a release.
                        if ( suppressImages == false ) {
                            frontImage = M.loadImage( "cflf" + "_" + slot );
                            rearImage = M.loadImage( "cflb" + "_" + slot );
                        }
                        break;
                default:
                        break;
            }
        }
        // Only categories 0 and 2 to 5 change the summed stats, so the others skip computeStats.
        if ( affectsStats( ci ) ) {
            computeStats();
        }
        // Price comes first because the pimpLevel step below reads partsPrice.
        computePrice();
        // The range comes from the currently selected car, so pimpLevel is recomputed on every
        // setPart call once a car is chosen.
        if ( selected[ 0 ] != -1 ) {
            // pimpLevel uses a 0..1024 scale: min 1100, max 1300 and total 1200 give (100 << 10) /
            // 200 = 512. It is only updated once a car is chosen.
            pimpLevel = ( 
                ( ( partsPrice - TuningCar.minPriceTable[ selected[ 0 ] ] ) << 10 ) 
                / ( TuningCar.maxPriceTable[ selected[ 0 ] ] - TuningCar.minPriceTable[ selected[ 0 ] ] ) 
            );
        }
        // Weight is refreshed on every call, since update divides by partsWeight.
        computeWeight();
        // set image if visible part
        if ( isVisual( ci ) && slot != -1 ) {
            // loadedVariants is reset so loadImage will not skip an equal variant. selected[ci] must
            // already hold the new slot, because loadImage reads it.
            loadedVariants[ ci ] = -1;
            loadImage( ci, variant );
        } else {
            // Non-visual categories and cleared selections drop both their image and their
            // recorded variant, so loadImages skips them later.
            loadedVariants[ ci ] = -1;
            if ( partImages != null ) {
                partImages[ ci ] = null;
            }
        }
    }

    /*
     * loads the image of the selected part of 'ci' in 'variant'
     */
    public final void loadImage( int ci, int variant ) {
        // speed up creation of images
        if ( suppressImages ) { return; }
        // image already loaded in this variant
        if ( loadedVariants[ ci ] == variant ) { return; }
        // The variant is recorded even while partImages is null, so loadImages can restore it
        // later. With suppressImages the method returns before this point.
        loadedVariants[ ci ] = variant;
        // load current variant
        if ( partImages != null ) {
            // selected[ci] must hold a slot when this runs; ids without a part map to
            // Integer.MIN_VALUE and end the method below.
            int index = slotIndex[ ci ] [ selected[ ci ] ];
            Part part = index < 0 ? null : TuningCar.parts[ ci ] [ index ];
            if ( part == null ) {
                return; // no part in this slot
            }
            // A part with a null tag gets a null image. For every category except 9 the image then
            // goes through M.tintImage with the variant, and partImages keeps only that result.
            Image im = part.tag == null ? null : M.loadImage( part.tag );
            if ( ci != 9 && im != null ) {
                im = M.tintImage( im, variant );
            }
            partImages[ ci ] = im;
            // Fele also need the overlay image paint shows while moving; it is fetched again and
            // tinted with the same variant each time the fele variant changes.
            if ( ci == 1 ) {
                overlayImage = M.loadImage( "crb" );
                if ( overlayImage != null ) {
                    overlayImage = M.tintImage( overlayImage, variant );
                }
            }            
        }
    }

    /**
     * Example: a car at 60000 with an engine at 20000 and a gearbox at 20000 gives 100000.
     */
    public final int computePrice() {
        int sum = 0;
        // The static tables are copied into locals that shadow the fields of the same name; the
        // loop only reads them.
        int[][] slotIndex = TuningCar.slotIndex;
        Part[][] parts = TuningCar.parts;
        int[] selected = this.selected;
        for ( int ci = 0; ci < TuningCar.categoryCount; ci++ ) {
            if ( isPartCategory( ci ) && selected[ ci ] != -1 ) {
                // Category 9 is not counted. Every selected slot must exist in slotIndex.
                sum += parts[ ci ] [ slotIndex[ ci ] [ selected[ ci ] ] ].price;
            }
        }
        // partsPrice feeds pimpLevel in setPart.
        return partsPrice = sum;
    }

    /**
     * Example: a car row of 978 with an engine of 150 and a gearbox of 150 gives 1278; the weight
     * of a category 9 part is never added.
     */
    public final int computeWeight() {
        int sum = 0;
        int[][] slotIndex = TuningCar.slotIndex;
        Part[][] parts = TuningCar.parts;
        int[] selected = this.selected;
        for ( int ci = 0; ci < TuningCar.categoryCount; ci++ ) {
            if ( isPartCategory( ci ) && selected[ ci ] != -1 ) {
                sum += parts[ ci ] [ slotIndex[ ci ] [ selected[ ci ] ] ].weight;
            }
        }
        // partsWeight is the divisor for acceleration in update.
        return partsWeight = sum;
    }

    /*
     * sums the per-slot stats of the body and attached parts
     */
    public final int computeStats() {
        int drag = 0;
        int area = 0;
        int friction = 0;
        // Categories without stat columns have null rows and add nothing; selected slots index the
        // columns directly, so they must be ids below the column length.
        for ( int ci = 0; ci < TuningCar.categoryCount; ci++ ) {
            int slot = selected[ ci ];
            if ( slot == -1 ) {
                continue;
            }
            int[] dragValues = dragTable[ ci ];
            if ( dragValues != null ) {
                drag += dragValues[ slot ];
            }
            int[] areaValues = areaTable[ ci ];
            if ( areaValues != null ) {
                area += areaValues[ slot ];
            }
            int[] frictionValues = frictionTable[ ci ];
            if ( frictionValues != null ) {
                friction += frictionValues[ slot ];
            }
        }
        // The totals are cached for update, while the return value is only the drag times area
        // product.
        frictionTotal = friction;
        dragTotal = drag;
        areaTotal = area;
        // With only the first car selected: 32 * 222 / 100 = 71. Spoilers and bumpers carry
        // negative first values, so they lower dragTotal.
        return ( drag * area / 100 );
    }

    /**
     * rnd is read as a mixed-radix number: each category takes rnd % count as its pick and passes
     * rnd / count on. Example: rnd 30 with 12 fitting entries picks entry 6 and leaves 2 for the
     * next category. With no car selected, 1 << -1 sets bit 31, the byte cast drops it, nothing
     * fits and no part changes.
     */
    public final void randomizeParts( int rnd, int variant ) {
            // get only parts for furka slot
        byte bodyMask = (byte) ( 1 << selected[ 0 ] );
        // The same list is reused for every category and emptied after each pick.
        Vector list = new Vector();
        // Categories 1 to 11 except 9 are drawn in index order, engines and gearboxes included, so
        // each setPart call recomputes price and pimpLevel from the parts chosen so far.
        for ( int ci = 1; ci < TuningCar.categoryCount; ci++ ) {
            if ( TuningCar.isPartCategory( ci ) == false ) { continue; }
                // grab only parts with slot >= 0
            Part[] row = TuningCar.parts[ ci ];
            for ( int i = 0; i < row.length; i ++ ) {
                // noPart joins the list wherever its fitMask shares the car's bit, so no part at
                // all is one possible pick.
                if ( ( row[ i ].fitMask & bodyMask ) != 0 
                        && ( row[ i ].id >= 0 || row[ i ] == TuningCar.noPart )
                ) {
                    list.addElement( new Integer( row[ i ].id ) );
                }
            }
            int count;    
            // A category with nothing fitting consumes no part of rnd.
            if ( ( count = list.size() ) == 0 ) {
                continue;
            }
            // rnd must not be negative, since a negative remainder would give a negative list
            // index.
            int choice = rnd % count;
            rnd /= count;
                // a negative slot means no part
            int slot = ( (Integer) list.elementAt( choice ) ).intValue();
            // Category 1 always gets variant 0x10; the others get the given variant.
            setPart( ci, slot < 0 ? -1 : slot, ci == 1 ? 0x10 : variant );
            list.removeAllElements();
        }        
    }

    /**
     * Builds a throwaway car without images, fits the body and random parts, and reports the
     * resulting pimpLevel; the same bodySlot and rnd always give the same value.
     */
    public static int previewProgress( int bodySlot, int rnd ) {
        TuningCar tuning = new TuningCar(null, null);
        // suppressImages must be set before the first setPart, or the body's front and rear images
        // would be fetched.
        tuning.suppressImages = true;
        tuning.setPart( 0, bodySlot, 0 );
        tuning.randomizeParts( rnd, 0 );
        return tuning.pimpLevel;
    }

    /**
     * partImages must be present: after release(), call loadImages before drawing.
     */
    public final void paint( Graphics graphics ) {
        // The shadow is fetched only once for all instances and drawn first, beneath every other
        // layer.
        if ( shadowImage == null ) { TuningCar.shadowImage = M.loadImage( "csh" ); }
        graphics.drawImage( TuningCar.shadowImage, 0, 62, Graphics.TOP | Graphics.LEFT );
        // The car slot picks the per-slot positions for the front, rear and wheel images, so a car
        // must be selected before those layers are drawn.
        int slot = selected[ 0 ];
        // draw neons under car 
        if ( selected[ 7 ] != -1 ) {
            // Neons are drawn before the body so the body covers them.
            int[] stats = parts[ 7 ] [ slotIndex[ 7 ] [ selected[ 7 ] ] ].stats;
            graphics.drawImage( 
                partImages[ 7 ], 
                stats[ stats.length - 2 ], 
                stats[ stats.length - 1 ], 
                Graphics.TOP | Graphics.LEFT 
            );            
        }
        // draw the remaining layers
        for ( int ci = 0; ci < selected.length; ci++ ) {
            if ( isVisual( ci ) == false ) {
                continue;
            }
            if ( ci == 7 ) { // neons were already drawn
                continue;
            }
            if ( selected[ ci ] != -1 ) {
                // For every visual row except fele, the last two stats entries are the draw
                // position.
                int[] stats = parts[ ci ] [ slotIndex[ ci ] [ selected[ ci ] ] ].stats;
                // draw image
                if ( ci == 0 ) {
                    graphics.drawImage( 
                        partImages[ ci ], 
                        stats[ stats.length - 2 ], 
                        stats[ stats.length - 1 ], 
                        Graphics.TOP | Graphics.LEFT 
                    );
                    // Front and rear images go on after the body so they overlap it, at offsets
                    // chosen per car slot.
                    graphics.drawImage( this.frontImage, frontX[ slot ], frontY[ slot ], Graphics.TOP | Graphics.LEFT );
                    graphics.drawImage( this.rearImage, rearX[ slot ], rearY[ slot ], Graphics.TOP | Graphics.LEFT );
                }
                else if ( ci == 1 ) {
                    // Both wheels share one image and one y; only x differs.
                    int y = wheelY[ slot ];
                    graphics.drawImage( 
                            // use the overlay image while the car moves
                            speed > 0 ? this.overlayImage : partImages[ ci ], 
                            leftX[ slot ], 
                            y, 
                            Graphics.TOP | Graphics.LEFT 
                    );
                    graphics.drawImage( 
                            // use the overlay image while the car moves
                            speed > 0 ? this.overlayImage : partImages[ ci ], 
                            rightX[ slot ], 
                            y, 
                            Graphics.TOP | Graphics.LEFT 
                    );
                }
                else if ( ci == 9 && hidden == true ) {
                    // category 9 layer is hidden
                } 
                else {
                    // Layers are drawn in category order, so later categories such as stickers and
                    // category 9 sit on top of the body and earlier layers.
                    graphics.drawImage( 
                        partImages[ ci ], 
                        stats[ stats.length - 2 ], 
                        stats[ stats.length - 1 ], 
                        Graphics.TOP | Graphics.LEFT 
                    );
                }
            }
        }        
    }

    /*
     * reset gearbox to initial status
     */
    public final void prepareShifts() {
        // Resets the drive state and, with autoShift, derives shiftRpms; it needs an engine and a
        // gearbox already selected because it reads gearRatios and the torque curve.
        totalDistance = speed = rpm = 0;
        gear = 0;
        pendingGear = -1;
        // compute parameter for automatic shifter
        if ( autoShift ) {
            shiftRpms = new int[ gearRatios.length ];
            for ( int i = 0; i < gearRatios.length - 1; i++ ) {
                int shiftRpm = Integer.MIN_VALUE;
                int shiftDiff = Integer.MAX_VALUE;
                // The scan steps 10000 units, which is 100 in engine-table terms, from minRpm up
                // to redlineRpm.
                for ( int rpm = minRpm; rpm <= redlineRpm; rpm += 10000 ) {
                    int torque0 = torqueAt( rpm );
                    // rpm2 is the engine rpm after the upshift at the same road speed. Example:
                    // 600000 in a 336 gear gives 209 * 600000 / 336 = 373214 in the next.
                    int rpm2 = ( gearRatios[ i + 1 ] * rpm ) / gearRatios[ i ];
                    int torque1 = torqueAt( rpm2 );
                    torque1 = gearRatios[ i + 1 ] * torque1;
                    torque0 = gearRatios[ i ] * torque0;
                    // Ratio-weighted torque of both gears is compared, and the rpm where they come
                    // closest becomes the shift point; strict < keeps the lowest rpm on ties, and
                    // torque1 of 0 marks rpm2 as off the curve.
                    if ( torque1 != 0 && Math.abs( torque1 - torque0 ) < shiftDiff ) {
                        shiftDiff = Math.abs( torque1 - torque0 );
                        shiftRpm = rpm;
                    }
                }
                // If every candidate gives torque1 of 0, this stays Integer.MIN_VALUE and update's
                // rpm >= shiftRpms test then holds at once in that gear.
                shiftRpms[ i ] = shiftRpm;
            }
            // The top gear has no next ratio, so its threshold can never be reached.
            shiftRpms[ gearRatios.length - 1 ] = Integer.MAX_VALUE;
        }
    }

    /**
     * gearbox action
     */
    public final void shiftGear( boolean up, long now ) {
        synchronized ( lock ) {
            // Stepping from pendingGear while a shift is in progress means two quick presses move
            // two gears, with the delay counted from the second press.
            int current = pendingGear < 0 ? gear : pendingGear;
            int next = up 
                ? ( 
                    current < ( gearRatios.length - 1 ) 
                        ? ( current + 1 ) 
                        : -1 
                ) 
                : ( 
                    current > 0 
                        ? ( current - 1 ) 
                        : -1 
                );
            // At the top or bottom gear next is -1 and the request is ignored, leaving any shift
            // in progress untouched.
            if ( next >= 0 ) {
                // A now of -1 asks for the current time from M.now().
                shiftEndTime = ( now == -1 ? M.now() : now ) + shiftDelay;
                pendingGear = next;
            }
        }
    }

    /*
     * finds torque for rpm
     */
    private int torqueAt( int rpm ) {
        // Zero outside the curve; prepareShifts relies on this zero to skip shift points whose
        // post-shift rpm falls below the curve.
        if ( rpm < rpmCurve[ 0 ] || rpm > rpmCurve[ stepCount ] ) {
            return 0;
        }
        // now lerp between
        int segment = ( rpm - rpmCurve[ 0 ] ) / 50000;
        // Only an rpm exactly at the top of the curve reaches the last index, which has no
        // following point to interpolate toward.
        if ( segment == stepCount ) {
            return torqueCurve[ stepCount ];
        }
        // Example with the first engine row at 125000: segment 0, then (170 * 50000 + 25000 * 110)
        // / 50000 = 225.
        return ( 
                ( torqueCurve[ segment ] * 50000 ) 
                + ( 
                    ( rpm - rpmCurve[ segment ] ) 
                    * ( 
                        torqueCurve[ segment + 1 ] 
                        - torqueCurve[ segment ] 
                    ) 
                ) 
        ) / 50000;
    }

    /**
     * update speed and distance according to current stats
     * returns false when the redline is reached
     */
    public final boolean update( int ms, boolean onGas, long now ) {
        boolean belowRedline = true;
        synchronized ( lock ) {
            // process gear shift
            if ( pendingGear >= 0 ) {
                // A finished shift is committed, and the same call goes on to compute motion in
                // the new gear.
                if ( shiftEndTime <= now ) {
                    gear = pendingGear;
                    pendingGear = -1;
                    shiftEndTime = -1;
                }
            } 
            // let the shifter do its work
            else 
            if ( autoShift && rpm >= shiftRpms[ gear ] ) {
                // An automatic upshift only starts when no shift is pending; starting one skips
                // the motion step for this call.
                shiftEndTime = now + shiftDelay;
                pendingGear = Math.min( gear + 1, gearRatios.length - 1 );
            }
            int speed0 = speed;
            // acc stays 0 while a shift is pending, so speed and rpm hold and distance grows by
            // speed0 alone.
            int acc = 0;
            // no longer in between shift
            if ( pendingGear < 0 ) {
                // starting from standstill
                boolean standingStart = speed0 == 0 && onGas;
                // Example with the first engine and gearbox rows: 1100 * 34 * 628 * 10 / 336 / 39
                // / 60 = 298, which the rpm formula below turns back into 109731, about 1.1 times
                // minRpm; this jump does not depend on ms.
                if ( standingStart ) {
                    acc = ( 
                        ( ( minRpm + minRpm / 10 ) / 100 ) * 34 * 628 /* 2 pi */ * 10 / 
                        gearRatios[ 0 ] / finalDrive / 60
                    );
                } 
                else {
                    // Example in first gear of the first rows at rpm 150000: 280 * 7 * 39 * 336 /
                    // 34 = 755407.
                    int force = ( onGas ? torqueAt( rpm ) * driveEfficiency * finalDrive * gearRatios[ gear ] / 34 : 0 );
                    // This resistance grows with the square of speed and scales with dragTotal *
                    // areaTotal; fr is linear in speed.
                    int fd = 129 * areaTotal * dragTotal / 100 / 100 * speed0 / 100 * speed0 / 100 / 2;
                    int fr = frictionTotal * speed0 / 100;
                    // partsWeight is the divisor, so parts must be selected (computeWeight run with
                    // a non-zero sum) before update is called.
                    acc = ( ( force - fd - fr ) * ms / 1000 / partsWeight );
                }
                // clamp min speed
                int speed1 = speed0 + acc;
                // Ignoring drag and friction, force 755407 with ms 20 and partsWeight 1278 gives
                // acc 755407 * 20 / 1000 / 1278 = 11; when resistance exceeds force, speed1 can
                // drop below zero and is held at 0.
                if ( speed1 < 0 ) {
                    speed1 = 0;
                }
                // find rpm for speed in current gear
                int aimRpm = ( 
                    ( ( speed1 * gearRatios[ gear ] * finalDrive * 6 ) / 34 * 100 / 628 /* 2 pi */ ) 
                );
                // Between maxRpm and redlineRpm the new speed is still taken; past the redline,
                // and below 90 percent of minRpm, speed keeps its old value.
                if ( aimRpm > maxRpm ) {
                    // stop speeding up
                    if ( aimRpm > redlineRpm ) {
                        // Past the redline, rpm is pinned, speed stays at speed0 and update
                        // reports false for this call.
                        belowRedline = false;
                        aimRpm = redlineRpm;
                        acc = 0;
                    } else {
                        speed = speed1;
                    }
                }
                // keep rpm from dropping more than 10% below the minimum
                else if ( aimRpm < ( minRpm - ( minRpm / 10 ) ) ) {
                    // Rolling off the gas at standstill ends here: aimRpm 0 sets rpm to minRpm
                    // while speed stays 0.
                    aimRpm = minRpm;
                    acc = 0;
                }
                // keep on moving
                else {
                    speed = speed1;
                }
                rpm = aimRpm;
            }
            // add to distance
            totalDistance += ( ( speed0 * ms ) / 1000 ) + ( ( acc * ms * ms / 1000 ) / 1000 / 2 );
        }
        // The distance added above is speed0 * ms / 1000 plus half of acc * ms * ms / 1000 / 1000;
        // for speed0 1000, ms 20 and acc 11 that is 20 + 0.
        return belowRedline;
    }

    /**
     * A second call does nothing, since the first one leaves partImages null.
     */
    public final void release() {
        // loadedVariants is kept so loadImages can reload the same variants.
        if ( partImages != null ) {
            for ( int i = 0; i < partImages.length; i++ ) {
                    partImages[ i ] = null;
            }
            partImages = null;
            overlayImage = null;
            frontImage = rearImage = null;
        }
    }

    /**
     * Acts only after release has left partImages null; otherwise the images already present are
     * kept.
     */
    public final void loadImages() {
        // reload images
        if ( partImages == null ) {
            partImages = new Image[ TuningCar.categoryCount ];
            for ( int i = 0; i < loadedVariants.length; i++ ) {
                int variant = loadedVariants[ i ];
                // Reset so loadImage does not skip. Entries that were -1 stay skipped, because
                // variant -1 then equals loadedVariants.
                loadedVariants[ i ] = -1;
                loadImage( i, variant );
            }
            // Front and rear images are set again for the current car after the part layers have
            // been reloaded.
            this.frontImage = M.loadImage( "cflf" + "_" + selected[ 0 ] );
            rearImage = M.loadImage( "cflb" + "_" + selected[ 0 ] );
        }
    }

}
