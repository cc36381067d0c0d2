/*
 * Models one configurable car and drives it. Static tables list the bodies and parts for each
 * slot, and a static initializer derives index, stat, price, weight and combination-count tables
 * from them. Each instance keeps a part index and a variant per slot. The methods here change
 * slots only through setPart, which refreshes the engine or gearbox curves, the summed stats,
 * price, pimpLevel, weight and the slot image, so those fields stay in step with selected. paint
 * layers the chosen images. reset, shiftGear and tick then run an integer drive simulation built
 * from the torque curve, gear ratios, summed drag, area, friction and weight, with gear changes
 * guarded by lock and delayed until a deadline.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

/**
 * selected and loadedVariants are parallel arrays indexed by slot number, the same numbering as
 * categoryNames and partTable rows; -1 in either means nothing chosen or nothing loaded.
 */
public final class CarBuild extends Component {

  /**
   * Holds the part index, not the row position, for each slot; partIndex[slot][index] converts it
   * to a partTable row position.
   */
  public final int[] selected;
  /**
   * Holds the variant last passed to loadSlotImage for each slot. releaseImages leaves it
   * untouched so that reloadImages can repeat each load.
   */
  public final int[] loadedVariants;
  /**
   * Written by computePrice; setPart reads it right after for the pimpLevel ratio.
   */
  private int partsPrice;
  /**
   * Scaled so that the car's minPriceTable sum gives 0 and its maxPriceTable sum gives 1024; it is
   * updated only while slot 0 holds a car.
   */
  public int pimpLevel;
  /**
   * One entry per slot, filled by loadSlotImage; null after releaseImages until reloadImages runs.
   */
  public Image[] images;
  /**
   * Loaded with the wheels and given the same variant; paint draws it in place of images[1] while
   * speed is above 0.
   */
  private Image brakeImage;
  /**
   * Both layers are looked up by the car index in setPart and reloadImages, and paint places them
   * with the frontX, frontY, backX and backY tables.
   */
  private Image backLayer;
  private Image frontLayer;
  /**
   * Static, so every instance shares it; paint fills it on first use and releaseImages does not
   * clear it.
   */
  private static Image shadowImage;
  /**
   * Per-car positions, indexed by car part index; each table needs an entry for every car in
   * partTable[0].
   */
  private static final int[] leftX = {
      41, 47, 47, 51, 62
  };
  /**
   * Right wheel x per car, used with leftX and wheelY in paint.
   */
  private static final int[] rightX = {
    206, 209, 225, 203, 195
  };
  /**
   * Shared y for both wheels of a car.
   */
  private static final int[] wheelY = {
      80, 81, 80, 81, 83
  };
  /**
   * backX and backY position backLayer for each car.
   */
  private static final int[] backX = {
      24, 20, 9, 35, 27
  };
  private static final int[] backY = {
      58, 90, 58, 69, 75
  };
  /**
   * frontX and frontY position frontLayer for each car.
   */
  private static final int[] frontX = {
      248, 249, 264, 229, 236
  };
  private static final int[] frontY = {
      69, 69, 72, 72, 74
  };
  /**
   * Twelve names, one per partTable row, so an index here is the slot number used by every
   * per-slot array.
   */
  public static final String[] categoryNames = {
    "Furka", "Fele", "Spoiler", "Przód", "Ty\u0142", "Pr\u00F3g", "Szyby", "Neony", "Nalepka", "Laseczka",
    "Silnik", "Skrzynia"
  };
    
  /**
   * Shared placeholder that heads each optional category. The price and weight loops require p.id
   * >= 0 and so leave it out, while variantCount and randomizeParts admit it by identity; picking
   * it clears the slot.
   */
  public static final Part noPart = new Part("Brak", null, Integer.MIN_VALUE, Integer.MIN_VALUE);

  /**
   * Rows follow categoryNames order. For drawn slots the last two values are the draw position.
   */
  public static final Part[][] partTable = {
    { // Furka
      new Part("Golf 6 GTI", "cf_0", 60000, 978, (byte)0, new int[] {
        32, 222, 0, 240, 10, 18, 27,
      }),
      new Part("Focus RS mk2", "cf_1", 90000, 1078, (byte)0, new int[] {
        38, 235, 0, 250, 10, 15, 27,
      }),
      new Part("BMW M3 E90", "cf_2", 270000, 1290, (byte)0, new int[] {
        30, 225, 0, 310, 3, 4, 27,
      }),
      new Part("Nissan GTR", "cf_3", 285000, 1260, (byte)0, new int[] {
        27, 209, 0, 330, 18, 26, 46,
      }),
      new Part("Porsche GT3", "cf_4", 400000, 1010, (byte)0, new int[] {
        29, 177, 0, 370, 15, 24, 46,
      }),
    },
    { // Fele
      new Part("Fele standard 1", "cr_00", 500, 40),
      new Part("Fele standard 2", "cr_01", 500, 40),
      new Part("Fele standard 3", "cr_02", 500, 40),
      new Part("Fele standard 4", "cr_03", 500, 40),
      new Part("Fele wypas 1", "cr_04", 750, 32),
      new Part("Fele wypas 2", "cr_05", 750, 32),
      new Part("Fele wypas 3", "cr_06", 750, 32),
      new Part("Fele wypas 4", "cr_07", 750, 32),
      new Part("Fele bajer 1", "cr_08", 1000, 24),
      new Part("Fele bajer 2", "cr_09", 1000, 24),
      new Part("Fele bajer 3", "cr_10", 1000, 24),
      new Part("Fele bajer 4", "cr_11", 1000, 24),
    },
    { // Spoiler
      noPart,
      new Part("Spoiler 1", "cs_00", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 33, 26,
      }),
      new Part("Spoiler 2", "cs_01", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 41, 30,
      }),
      new Part("Spoiler 3", "cs_02", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 36, 29,
      }),
      new Part("Spoiler 4", "cs_03", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 35, 28,
      }),
      new Part("Spoiler 5", "cs_04", 400, 5, (byte)1, new int[] {
        -2, 0, 0, 14, 30,
      }),
      new Part("Spoiler 6", "cs_05", 400, 5, (byte)1, new int[] {
        -2, 0, 0, 14, 30,
      }),
      new Part("Spoiler 7", "cs_06", 400, 5, (byte)1, new int[] {
        -2, 0, 0, 22, 27,
      }),
      new Part("Spoiler 8", "cs_07", 400, 5, (byte)1, new int[] {
        -2, 0, 0, 21, 29,
      }),
      new Part("Spoiler 1", "cs_10", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 51, 31,
      }),
      new Part("Spoiler 2", "cs_11", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 50, 33,
      }),
      new Part("Spoiler 3", "cs_12", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 19, 32,
      }),
      new Part("Spoiler 4", "cs_13", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 22, 39,
      }),
      new Part("Spoiler 5", "cs_14", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 19, 39,
      }),
      new Part("Spoiler 6", "cs_15", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 16, 31,
      }),
      new Part("Spoiler 7", "cs_16", 500, 5, (byte)2, new int[] {
        -2, 0, 0, 17, 22,
      }),
      new Part("Spoiler 8", "cs_17", 500, 5, (byte)2, new int[] {
        -2, 0, 0, 16, 17,
      }),
      new Part("Spoiler 1", "cs_20", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 8, 42,
      }),
      new Part("Spoiler 2", "cs_21", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 6, 44,
      }),
      new Part("Spoiler 3", "cs_22", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 6, 45,
      }),
      new Part("Spoiler 4", "cs_23", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 12, 44,
      }),
      new Part("Spoiler 5", "cs_24", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 10, 43,
      }),
      new Part("Spoiler 6", "cs_25", 350, 6, (byte)4, new int[] {
        -2, 0, 0, 5, 39,
      }),
      new Part("Spoiler 7", "cs_26", 600, 4, (byte)4, new int[] {
        -2, 0, 0, 15, 23,
      }),
      new Part("Spoiler 8", "cs_27", 600, 4, (byte)4, new int[] {
        -2, 0, 0, 5, 21,
      }),
      new Part("Spoiler 1", "cs_30", 300, 8, (byte)8, new int[] {
        -1, 0, 0, 29, 53,
      }),
      new Part("Spoiler 2", "cs_31", 300, 8, (byte)8, new int[] {
        -1, 0, 0, 30, 56,
      }),
      new Part("Spoiler 3", "cs_32", 300, 8, (byte)8, new int[] {
        -1, 0, 0, 31, 52,
      }),
      new Part("Spoiler 4", "cs_33", 500, 2, (byte)8, new int[] {
        -2, 0, 0, 29, 52,
      }),
      new Part("Spoiler 5", "cs_34", 500, 2, (byte)8, new int[] {
        -2, 0, 0, 29, 52,
      }),
      new Part("Spoiler 6", "cs_35", 500, 2, (byte)8, new int[] {
        -2, 0, 0, 21, 53,
      }),
      new Part("Spoiler 7", "cs_36", 750, 2, (byte)8, new int[] {
        -3, 0, 0, 29, 44,
      }),
      new Part("Spoiler 8", "cs_37", 750, 2, (byte)8, new int[] {
        -3, 0, 0, 23, 44,
      }),
      new Part("Spoiler 1", "cs_40", 500, 5, (byte)16, new int[] {
        -2, 0, 0, 29, 65,
      }),
      new Part("Spoiler 2", "cs_41", 500, 5, (byte)16, new int[] {
        -2, 0, 0, 33, 66,
      }),
      new Part("Spoiler 3", "cs_42", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 24, 59,
      }),
      new Part("Spoiler 4", "cs_43", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 22, 62,
      }),
      new Part("Spoiler 5", "cs_44", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 31, 64,
      }),
      new Part("Spoiler 6", "cs_45", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 21, 56,
      }),
      new Part("Spoiler 7", "cs_46", 1500, 3, (byte)16, new int[] {
        -4, 0, 0, 29, 45,
      }),
      new Part("Spoiler 8", "cs_47", 1500, 3, (byte)16, new int[] {
        -4, 0, 0, 15, 42,
      }),
    },
    { // Przód
      noPart,
      new Part("Prz\u00f3d 1", "cbkf_00", 100, 10, (byte)1, new int[] {
        -1, 5, 0, 243, 99,
      }),
      new Part("Prz\u00f3d 2", "cbkf_01", 100, 10, (byte)1, new int[] {
        -1, 5, 0, 243, 99,
      }),
      new Part("Prz\u00f3d 3", "cbkf_02", 200, 5, (byte)1, new int[] {
        -2, 5, 0, 243, 87,
      }),
      new Part("Prz\u00f3d 1", "cbkf_10", 150, 10, (byte)2, new int[] {
        -1, 5, 0, 244, 81,
      }),
      new Part("Prz\u00f3d 2", "cbkf_11", 250, 5, (byte)2, new int[] {
        -2, 5, 0, 245, 82,
      }),
      new Part("Prz\u00f3d 3", "cbkf_12", 250, 5, (byte)2, new int[] {
        -2, 10, 0, 244, 82,
      }),
      new Part("Prz\u00f3d 1", "cbkf_20", 250, 9, (byte)4, new int[] {
        -1, 5, 0, 263, 83,
      }),
      new Part("Prz\u00f3d 2", "cbkf_21", 400, 3, (byte)4, new int[] {
        -2, 5, 0, 263, 83,
      }),
      new Part("Prz\u00f3d 3", "cbkf_22", 400, 3, (byte)4, new int[] {
        -2, 5, 0, 263, 83,
      }),
      new Part("Prz\u00f3d 1", "cbkf_30", 400, 8, (byte)8, new int[] {
        -1, 5, 0, 243, 98,
      }),
      new Part("Prz\u00f3d 2", "cbkf_31", 700, 3, (byte)8, new int[] {
        -2, 5, 0, 240, 86,
      }),
      new Part("Prz\u00f3d 3", "cbkf_32", 700, 3, (byte)8, new int[] {
        -2, 5, 0, 240, 83,
      }),
      new Part("Prz\u00f3d 1", "cbkf_40", 500, 5, (byte)16, new int[] {
        -2, 4, 0, 229, 91,
      }),
      new Part("Prz\u00f3d 2", "cbkf_41", 900, 3, (byte)16, new int[] {
        -3, 4, 0, 229, 89,
      }),
      new Part("Prz\u00f3d 3", "cbkf_42", 900, 3, (byte)16, new int[] {
        -3, 4, 0, 229, 91,
      }),
    },
    { // Tył
      noPart,
      new Part("Ty\u0142 1", "cbkb_00", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 19, 89,
      }),
      new Part("Ty\u0142 2", "cbkb_01", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 17, 89,
      }),
      new Part("Ty\u0142 3", "cbkb_02", 200, 5, (byte)1, new int[] {
        -2, 0, 0, 16, 89,
      }),
      new Part("Ty\u0142 1", "cbkb_10", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 15, 86,
      }),
      new Part("Ty\u0142 2", "cbkb_11", 250, 5, (byte)2, new int[] {
        -2, 0, 0, 15, 84,
      }),
      new Part("Ty\u0142 3", "cbkb_12", 250, 5, (byte)2, new int[] {
        -2, 0, 0, 4, 83,
      }),
      new Part("Ty\u0142 1", "cbkb_20", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 4, 97,
      }),
      new Part("Ty\u0142 2", "cbkb_21", 400, 3, (byte)4, new int[] {
        -2, 0, 0, 3, 97,
      }),
      new Part("Ty\u0142 3", "cbkb_22", 400, 3, (byte)4, new int[] {
        -2, 0, 0, 5, 81,
      }),
      new Part("Ty\u0142 1", "cbkb_30", 400, 8, (byte)8, new int[] {
        -1, 0, 0, 26, 95,
      }),
      new Part("Ty\u0142 2", "cbkb_31", 700, 3, (byte)8, new int[] {
        -2, 0, 0, 26, 95,
      }),
      new Part("Ty\u0142 3", "cbkb_32", 700, 3, (byte)8, new int[] {
        -2, 0, 0, 22, 95,
      }),
      new Part("Ty\u0142 1", "cbkb_40", 500, 5, (byte)16, new int[] {
        -2, 0, 0, 25, 99,
      }),
      new Part("Ty\u0142 2", "cbkb_41", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 25, 89,
      }),
      new Part("Ty\u0142 3", "cbkb_42", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 25, 91,
      }),
    },
    { // Próg
      noPart,
      new Part("Pr\u00f3g 1", "cbkm_00", 100, 10, (byte)1, new int[] {
        -1, 0, 0, 77, 89,
      }),
      new Part("Pr\u00f3g 2", "cbkm_01", 200, 5, (byte)1, new int[] {
        -2, 0, 0, 41, 70,
      }),
      new Part("Pr\u00f3g 3", "cbkm_02", 200, 5, (byte)1, new int[] {
        -2, 0, 0, 41, 71,
      }),
      new Part("Pr\u00f3g 1", "cbkm_10", 150, 10, (byte)2, new int[] {
        -1, 0, 0, 86, 87,
      }),
      new Part("Pr\u00f3g 2", "cbkm_11", 250, 5, (byte)2, new int[] {
        -2, 0, 0, 47, 69,
      }),
      new Part("Pr\u00f3g 3", "cbkm_12", 250, 5, (byte)2, new int[] {
        -2, 0, 0, 47, 68,
      }),
      new Part("Pr\u00f3g 1", "cbkm_20", 250, 9, (byte)4, new int[] {
        -1, 0, 0, 84, 90,
      }),
      new Part("Pr\u00f3g 2", "cbkm_21", 400, 3, (byte)4, new int[] {
        -2, 0, 0, 84, 90,
      }),
      new Part("Pr\u00f3g 3", "cbkm_22", 400, 3, (byte)4, new int[] {
        -2, 0, 0, 84, 89,
      }),
      new Part("Pr\u00f3g 1", "cbkm_30", 400, 8, (byte)8, new int[] {
        -1, 0, 0, 87, 86,
      }),
      new Part("Pr\u00f3g 2", "cbkm_31", 700, 3, (byte)8, new int[] {
        -2, 0, 0, 84, 80,
      }),
      new Part("Pr\u00f3g 3", "cbkm_32", 700, 3, (byte)8, new int[] {
        -2, 0, 0, 70, 76,
      }),
      new Part("Pr\u00f3g 1", "cbkm_40", 500, 5, (byte)16, new int[] {
        -2, 0, 0, 94, 83,
      }),
      new Part("Pr\u00f3g 2", "cbkm_41", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 94, 80,
      }),
      new Part("Pr\u00f3g 3", "cbkm_42", 900, 3, (byte)16, new int[] {
        -3, 0, 0, 74, 78,
      }),
    },
    { // Szyby
      noPart,
      new Part("Szyby", "cfg_0", 500, 0, (byte)1, new int[] {
        62, 30,
      }),
      new Part("Szyby", "cfg_1", 750, 0, (byte)2, new int[] {
        24, 30,
      }),
      new Part("Szyby", "cfg_2", 1000, 0, (byte)4, new int[] {
        70, 32,
      }),
      new Part("Szyby", "cfg_3", 1500, 0, (byte)8, new int[] {
        87, 48,
      }),
      new Part("Szyby", "cfg_4", 2000, 0, (byte)16, new int[] {
        55, 49,
      }),
    },
    { // Neony
      noPart,
      new Part("Neony 1", "cfn_94", 500, 0, (byte)-1, new int[] {
        63, 102,
      }),
      new Part("Neony 2", "cfn_95", 500, 0, (byte)-1, new int[] {
        68, 102,
      }),
      new Part("Neony 3", "cfn_96", 500, 0, (byte)-1, new int[] {
        16, 102,
      }),
      new Part("Neony 4", "cfn_97", 500, 0, (byte)-1, new int[] {
        10, 102,
      }),
      new Part("Neony 5", "cfn_98", 500, 0, (byte)-1, new int[] {
        68, 102,
      }),
      new Part("Neony 6", "cfn_99", 500, 0, (byte)-1, new int[] {
        68, 102,
      }),
    },
    { // Nalepka
      noPart,
      new Part("Nalepka 1", "cst_00", 500, 0, (byte)1, new int[] {
        106, 59,
      }),
      new Part("Nalepka 2", "cst_01", 500, 0, (byte)1, new int[] {
        157, 60,
      }),
      new Part("Nalepka 3", "cst_02", 500, 0, (byte)1, new int[] {
        113, 63,
      }),
      new Part("Nalepka 1", "cst_10", 750, 0, (byte)2, new int[] {
        106, 64,
      }),
      new Part("Nalepka 2", "cst_11", 750, 0, (byte)2, new int[] {
        97, 58,
      }),
      new Part("Nalepka 3", "cst_12", 750, 0, (byte)2, new int[] {
        119, 64,
      }),
      new Part("Nalepka 1", "cst_20", 1000, 0, (byte)4, new int[] {
        119, 64,
      }),
      new Part("Nalepka 2", "cst_21", 1000, 0, (byte)4, new int[] {
        114, 58,
      }),
      new Part("Nalepka 3", "cst_22", 1000, 0, (byte)4, new int[] {
        143, 67,
      }),
      new Part("Nalepka 1", "cst_30", 1500, 0, (byte)8, new int[] {
        138, 67,
      }),
      new Part("Nalepka 2", "cst_31", 1500, 0, (byte)8, new int[] {
        103, 66,
      }),
      new Part("Nalepka 3", "cst_32", 1500, 0, (byte)8, new int[] {
        146, 72,
      }),
      new Part("Nalepka 1", "cst_40", 2000, 0, (byte)16, new int[] {
        131, 74,
      }),
      new Part("Nalepka 2", "cst_41", 2000, 0, (byte)16, new int[] {
        140, 76,
      }),
      new Part("Nalepka 3", "cst_42", 2000, 0, (byte)16, new int[] {
        110, 73,
      }),
    },
    { // Laseczka
      noPart,
      new Part("Wporzo dupa", "g_0", 5, 69, (byte)31, new int[] {
        192, 0,
      }),
      new Part("Niez\u0142a laska", "g_1", 10, 62, (byte)30, new int[] {
        190, 0,
      }),
      new Part("Total niunia", "g_2", 20, 58, (byte)28, new int[] {
        189, 0,
      }),
      new Part("Max szprycha", "g_3", 30, 55, (byte)24, new int[] {
        179, 0,
      }),
    },
    { // Silnik
      new Part("Golf 6 2.0l TSI V4", "ce_00", 20000, 150, (byte)1, new int[] {
        1000, 6000, 6500,
        170, 280, 280, 280, 280, 280, 280, 280, 280, 255, 230, 203,
      }),
      new Part("Golf 6 2.0l TSI V4 Lite", "ce_01", 22000, 130, (byte)1, new int[] {
        1000, 6000, 6500,
        170, 280, 280, 280, 280, 280, 280, 280, 280, 255, 230, 203,
      }),
      new Part("Focus RS 2.5l I5", "ce_20", 20000, 200, (byte)2, new int[] {
        1000, 6500, 7000,
        225, 280, 366, 440, 440, 440, 440, 440, 412, 380, 350, 328, 250,
      }),
      new Part("Focus RS 2.5l I5 Lite", "ce_21", 22000, 180, (byte)2, new int[] {
        1000, 6500, 7000,
        225, 280, 366, 440, 440, 440, 440, 440, 412, 380, 350, 328, 250,
      }),
      new Part("BMW E90 M3 4.0l V8", "ce_30", 20000, 200, (byte)4, new int[] {
        1000, 8000, 8500,
        260, 285, 335, 360, 380, 400, 400, 396, 396, 400, 400, 395, 390, 380, 365, 345,
      }),
      new Part("BMW E90 M3 4.0l V8 Lite", "ce_31", 22000, 180, (byte)4, new int[] {
        1000, 8000, 8500,
        260, 285, 335, 360, 380, 400, 400, 396, 396, 400, 400, 395, 390, 380, 365, 345,
      }),
      new Part("Nissan GTR 3.8l V6", "ce_40", 20000, 200, (byte)8, new int[] {
        2500, 7000, 7500,
        519, 556, 597, 604, 556, 556, 549, 536, 488, 441, 407,
      }),
      new Part("Nissan GTR 3.8l V6 Lite", "ce_41", 22000, 180, (byte)8, new int[] {
        2500, 7000, 7500,
        519, 556, 597, 604, 556, 556, 549, 536, 488, 441, 407,
      }),
      new Part("Porsche GT3 3.6l Flat-6", "ce_50", 100000, 240, (byte)16, new int[] {
        1500, 8000, 8500,
        281, 302, 307, 311, 321, 342, 361, 401, 407, 404, 403, 400, 384, 361, 326,
      }),
      new Part("Porsche GT3 3.6l Flat-6 Lite", "ce_51", 120000, 220, (byte)16, new int[] {
        1500, 8000, 8500,
        281, 302, 307, 311, 321, 342, 361, 401, 407, 404, 403, 400, 384, 361, 326,
      }),
    },
    { // Skrzynia
      new Part("Golf 6 GVT 6sp", "ct_00", 20000, 150, (byte)1, new int[] {
        7, 39, 6,
        336, 209, 147, 110, 87, 73,
      }),
      new Part("Golf 6 GVT 6sp Lite", "ct_01", 22000, 130, (byte)1, new int[] {
        7, 39, 6,
        336, 209, 147, 110, 87, 73,
      }),
      new Part("Focus RS 6sp", "ct_20", 20000, 150, (byte)2, new int[] {
        7, 40, 6,
        338, 205, 143, 109, 87, 70,
      }),
      new Part("Focus RS 6sp Lite", "ct_21", 22000, 130, (byte)2, new int[] {
        7, 40, 6,
        338, 205, 143, 109, 87, 70,
      }),
      new Part("BMW E90 M3 6sp", "ct_30", 20000, 150, (byte)4, new int[] {
        7, 38, 6,
        406, 240, 158, 119, 100, 87,
      }),
      new Part("BMW E90 M3 6sp Lite", "ct_31", 22000, 130, (byte)4, new int[] {
        7, 38, 6,
        406, 240, 158, 119, 100, 87,
      }),
      new Part("Nissan GTR 6sp", "ct_40", 20000, 150, (byte)8, new int[] {
        7, 37, 6,
        406, 230, 160, 125, 100, 80,
      }),
      new Part("Nissan GTR 6sp Lite", "ct_41", 22000, 130, (byte)8, new int[] {
        7, 37, 6,
        406, 230, 160, 125, 100, 80,
      }),
      new Part("Porsche GT3 6sp", "ct_50", 100000, 180, (byte)16, new int[] {
        7, 34, 6,
        382, 205, 141, 112, 92, 75,
      }),
      new Part("Porsche GT3 6sp Lite", "ct_51", 120000, 150, (byte)16, new int[] {
        7, 34, 6,
        382, 205, 141, 112, 92, 75,
      }),
    },
  };
  /**
   * Twelve, the number of categories; it sizes selected, loadedVariants, images and the per-slot
   * tables.
   */
  public static final int slotCount = partTable.length;
  /**
   * For each slot, maps a part index to its row position in partTable.
   */
  public static final int[][] partIndex = new int[slotCount][];
  /**
   * dragTable, areaTable and frictionTable are indexed by part index; only slots 0 and 2 to 5 get
   * arrays, and computeStats skips the null rows.
   */
  private static int[][] dragTable = new int[slotCount][];
  private static int[][] areaTable = new int[slotCount][];
  private static int[][] frictionTable = new int[slotCount][];
  /**
   * Per car index: the car price plus the priciest fitting part of each swappable category, the
   * 1024 end of pimpLevel.
   */
  private static int[] maxPriceTable;
  /**
   * Per car index: the car price plus the cheapest fitting wheels, engine and gearbox, the 0 end
   * of pimpLevel.
   */
  private static int[] minPriceTable;
  /**
   * Per car index: how many part combinations exist, counting the empty choice where noPart fits;
   * randomizeParts decodes each seed from 0 up to this count minus one into a different
   * combination.
   */
  public static final int[] variantCount;
  /**
   * Per car index: the car weight plus the lightest fitting real part of each swappable category.
   */
  public static final int[] weightSum;
  /**
   * Filled from the car rows' stats[3], and startOffsetTable from stats[4], indexed by car index.
   */
  public static int[] topSpeedTable;
  public static int[] startOffsetTable;
  /**
   * Set by evaluateSetup so its throwaway builds load no images; setPart and loadSlotImage check
   * it.
   */
  private boolean suppressLoad;

  /**
   * Slots 0 to 9 have images; slots 10 and 11 have none.
   */
  private static boolean isVisualSlot(final int slot) {
    return slot <= 9;
  }

  public static final boolean isUpgradeSlot(final int slot) {
    return slot < 9;
  }

  /**
   * These four categories have no noPart entry, so a build needs one of each; minPriceTable sums
   * only these.
   */
  public static final boolean isFrameSlot(final int slot) {
    return slot == 0 || slot == 1 || slot == 10 || slot == 11;
  }

  /**
   * True for slots 0 and 9 only.
   */
  public static final boolean isSpecialSlot(final int slot) {
    return slot == 0 || slot == 9;
  }

  /**
   * Slots whose stats begin with drag, area and friction values, the only ones that get rows in
   * the stat tables.
   */
  private static boolean affectsStats(final int slot) {
    return slot == 0 || slot == 2 || slot == 3 || slot == 4 || slot == 5;
  }

  /**
   * Slot 9 is left out of prices, weights, combination counts, computePrice, computeWeight and
   * randomizeParts.
   */
  public static final boolean isSwappableSlot(final int slot) {
    return slot != 9;
  }

  /**
   * False for slots 6 to 9.
   */
  public static final boolean isPerformanceSlot(final int slot) {
    return slot != 6 && slot != 7 && slot != 8 && slot != 9;
  }

  static {
    // Builds lookup tables once from partTable. The partIndex rows must exist before the price and
    // weight tables, which are sized by partIndex[0].length.
    final Part[] cars = partTable[0];
    // The car count bounds the loops, while the price and weight tables take their size from the
    // highest car index.
    final int carCount = cars.length;

    for (int cat = 0; cat < slotCount; cat++) {
      final Part[] row = partTable[cat];
      final int length = row.length;
      // Part indices need not run in row order, so the largest one sizes the lookup arrays rather
      // than the row length.
      int maxIndex = Integer.MIN_VALUE;
      for (int i = 0; i < length; i++) {
        maxIndex = Math.max(maxIndex, row[i].id);
      }
      // partIndex maps a part index to its row position; gaps stay Integer.MIN_VALUE. Entries
      // whose index is Integer.MIN_VALUE are not stored.
      final int[] indices = new int[maxIndex + 1];
      // Unused indices keep Integer.MIN_VALUE, which loadSlotImage treats as no part.
      for (int i = 0; i < indices.length; i++) {
        indices[i] = Integer.MIN_VALUE;
      }
      for (int i = 0; i < length; i++) {
        final int index;
        if ((index = row[i].id) != Integer.MIN_VALUE) {
          indices[index] = i;
        }
      }
      partIndex[cat] = indices;
      // Slots with stats keep drag, area and friction from stats[0..2] per part index; for cars,
      // stats[3] and stats[4] also go to topSpeedTable and startOffsetTable.
      if (affectsStats(cat)) {
        // Sized by part index so computeStats can read them with selected[slot] directly; indices
        // with no part keep 0.
        final int[] dragV = new int[maxIndex + 1];
        final int[] areaV = new int[maxIndex + 1];
        final int[] frictionV = new int[maxIndex + 1];
        // Only car rows carry the two extra values, at stats[3] and stats[4].
        if (cat == 0) {
          topSpeedTable = new int[maxIndex + 1];
          startOffsetTable = new int[maxIndex + 1];
        }
        for (int i = 0; i < length; i++) {
          final Part part = row[i];
          final int index;
          if ((index = part.id) != Integer.MIN_VALUE) {
            final int[] v = part.stats;
            dragV[index] = v[0];
            areaV[index] = v[1];
            frictionV[index] = v[2];
            if (cat == 0) {
              topSpeedTable[index] = v[3];
              startOffsetTable[index] = v[4];
            }
          }
        }
        dragTable[cat] = dragV;
        areaTable[cat] = areaV;
        frictionTable[cat] = frictionV;
      }
    }
    
    final int carIdCount;
    // One entry per car index, up to the highest car index, so the tables can be read with
    // selected[0].
    maxPriceTable = new int[carIdCount = partIndex[0].length];
    minPriceTable = new int[carIdCount];
    weightSum = new int[carIdCount];
    for (int i = 0; i < carCount; i++) {
      final Part part = cars[i];
      final int carId = part.id;
      // One bit per car index, tested against each part's fitMask; the byte cast keeps eight bits,
      // enough for indices 0 to 7.
      final byte mask = (byte)(1 << carId);
      int maxPrice = part.price;
      int minPrice = part.price;
      int weight = part.weight;
      // Starts at 1 because the car's own price and weight are already in the three totals.
      for (int cat = 1; cat < slotCount; cat++) {
        if (!isSwappableSlot(cat)) {
          continue;
        }
        final Part[] row = partTable[cat];
        final int n = row.length;
        // Per category: the highest price goes into maxPrice, the lowest price of the
        // chassis categories (0, 1, 10, 11) into minPrice, and the lowest weight into weightSum.
        int highestPrice = Integer.MIN_VALUE;
        int lowestPrice = Integer.MAX_VALUE;
        int lowestWeight = Integer.MAX_VALUE;
        for (int j = 0; j < n; j++) {
          final Part p = row[j];
          // A part counts only if it fits this car and has an index of 0 or more, so noPart never
          // lowers the minimum or the lightest weight.
          if ((p.fitMask & mask) != 0 && p.id >= 0) {
            final int partPrice;
            if ((partPrice = p.price) > highestPrice) {
              highestPrice = partPrice;
            }
            // only mandatory categories count towards the base build
            if (isFrameSlot(cat) && partPrice < lowestPrice) {
              lowestPrice = partPrice;
            }
            final int partWeight;
            if ((partWeight = p.weight) < lowestWeight) {
              lowestWeight = partWeight;
            }
          }
        }
        // If a category's fitting parts cost 100, 150 and 400, maxPrice gains 400, and minPrice
        // gains 100 only when the category is a frame slot.
        maxPrice += highestPrice;
        // Non-frame categories leave lowestPrice at Integer.MAX_VALUE and add nothing here.
        if (lowestPrice != Integer.MAX_VALUE) {
          minPrice += lowestPrice;
        }
        // Optional categories add their lightest real part, so weightSum is more than the weight
        // of a build that leaves them empty.
        weight += lowestWeight;
      }
      maxPriceTable[carId] = maxPrice;
      minPriceTable[carId] = minPrice;
      weightSum[carId] = weight;
    }
    variantCount = new int[carCount];
    for (int i = 0; i < carCount; i++) {
      int count = 1;
      final int carId = partTable[0][i].id;
      final byte mask = (byte)(1 << carId);
      for (int cat = 1; cat < slotCount; cat++) {
        if (!isSwappableSlot(cat)) {
          continue;
        }
        // The list holds part ids, but only its size is used.
        final Vector list = new Vector();
        final Part[] row = partTable[cat];
        final int n = row.length;
        for (int j = 0; j < n; j++) {
          final Part p = row[j];
          // Unlike the price loop, noPart counts here when it fits, since leaving the slot empty
          // is one of the choices.
          if ((p.fitMask & mask) != 0 && (p.id >= 0 || p == noPart)) {
            list.addElement(new Integer(p.id));
          }
        }
        final int size;
        // An empty category is skipped rather than multiplying the count by 0; two categories with
        // 3 and 4 options give 12.
        if ((size = list.size()) > 0) {
          count *= size;
        }
      }
      variantCount[carId] = count;
    }
  }

  /**
   * Builds an empty car. With both arguments non-null it applies them through applySelection;
   * evaluateSetup passes nulls and fills the slots itself.
   */
  public CarBuild(final Vector[] options, final int[] selection) {
    super(290, 120);
    selected = new int[slotCount];
    loadedVariants = new int[slotCount];
    for (int i = 0; i < selected.length; i++) {
      selected[i] = -1;
    }
    for (int i = 0; i < selected.length; i++) {
      loadedVariants[i] = -1;
    }
    // Image slots start null; they are filled only by loadSlotImage.
    images = new Image[slotCount];
    if (options != null && selection != null) {
      applySelection(this, options, selection);
    }
  }

  /**
   * options[i] holds the encoded choices for slot i and selection[i] the wanted part index, or -1
   * to empty the slot. Changes go through setPart, so the derived totals follow.
   */
  public static final void applySelection(final CarBuild build, final Vector[] options, final int[] selection) {
    for (int i = 0; i < slotCount; i++) {
      final int wanted;
      if ((wanted = selection[i]) != -1) {
        int variant = -1;
        final Vector list = options[i];
        // low byte holds the part index, the next byte its colour variant
        for (int n = list.size(), j = 0; j < n; j++) {
          final int v;
          // For example, 0x0305 matches a wanted index of 5 and yields variant 3. Only the first
          // match is used, and indices above 255 can never match.
          if (((v = ((Integer)list.elementAt(j)).intValue()) & 255) == wanted) {
            variant = v >> 8 & 255;
            break;
          }
        }
        // If no option carries the wanted index, the slot keeps its current part.
        if (variant >= 0) {
          build.setPart(i, wanted, variant);
        }
      } else {
        build.setPart(i, -1, -1);
      }
    }
  }

  /**
   * Sets one slot to a part index and variant, or clears it with index -1, then brings every
   * derived field up to date. slot 0 needs a car before the pimpLevel step can run, and slots 10
   * and 11 fill the engine and gearbox fields that reset and tick read.
   */
  public final void setPart(final int slot, final int index, final int variant) {
    // A call with the same index but another variant returns here, so no new image or tint is
    // applied.
    if (selected[slot] == index) {
      return;
    }
    selected[slot] = index;
    int base;
    if (index != -1) {
      // Engine and gearbox rows keep their raw data in stats, which the switch below unpacks.
      final int[] v = partTable[slot][partIndex[slot][index]].stats;
      switch (slot) {
      default:
        break;

      case 0:
        if (!suppressLoad) {
          // The layers are named by the car index, not by the part's tag.
          frontLayer = M.loadImage("cflf_".concat(String.valueOf(index)));
          backLayer = M.loadImage("cflb_".concat(String.valueOf(index)));
        }
        break;

      case 10:
        // Table figures are scaled by 100: the first engine row's 1000, 6000 and 6500 become
        // 100000, 600000 and 650000.
        minRpm = v[0] * 100;
        maxRpm = v[1] * 100;
        redline = v[2] * 100;
        // For that row, (650000 - 100000) / 50000 gives 11 steps and 12 torque points, and the row
        // lists exactly 12 values after the three rpm figures; every engine row needs steps + 1
        // values there.
        torqueCurve = new int[(curveSteps = (redline - minRpm) / 50000) + 1];
        System.arraycopy(v, 3, torqueCurve, 0, torqueCurve.length);
        rpmCurve = new int[curveSteps + 1];
        peakTorque = Integer.MIN_VALUE;
        peakHorsepower = Integer.MIN_VALUE;
        peakPowerRaw = Integer.MIN_VALUE;
        // rpmCurve runs from minRpm in steps of 50000. Ties keep the earlier point, so the first
        // row's peak torque is 280 at 150000.
        for (int i = 0; i < rpmCurve.length; i++) {
          rpmCurve[i] = minRpm + i * 50000;
          if (torqueCurve[i] > peakTorque) {
            peakTorque = torqueCurve[i];
            peakTorqueRpm = rpmCurve[i];
          }
          // For the first row, index 8 gives 280 * 500000 / 955 / 1000 = 146, and no later index
          // exceeds it.
          if ((base = torqueCurve[i] * rpmCurve[i] / 955 / 1000) > peakPowerRaw) {
            peakPowerRaw = base;
            // 146 * 100000 / 73756 gives 197, recorded with peakPowerRpm 500000.
            peakHorsepower = peakPowerRaw * 100000 / 73756;
            peakPowerRpm = rpmCurve[i];
          }
        }
        break;

      case 11:
        driveEfficiency = v[0];
        finalDrive = v[1];
        // stats[2] is the number of ratios that follow; the first gearbox row gives
        // driveEfficiency 7, finalDrive 39 and six ratios from 336 down to 73.
        gearRatios = new int[v[2]];
        System.arraycopy(v, 3, gearRatios, 0, v[2]);
      }
    }
    // Only slots with stats feed drag, area and friction, so other slots skip the recompute.
    if (affectsStats(slot)) {
      // Other slots cannot change the drag, area or friction totals, so they skip this.
      computeStats();
    }
    computePrice();
    // Example for the ratio below: a build halfway between base and best gives 512. It relies on
    // partsPrice from computePrice() just above.
    if ((base = selected[0]) != -1) {
      // where the build lies between the car's base and best setup, scaled to 1024
      pimpLevel = ((partsPrice - minPriceTable[base]) << 10) / (maxPriceTable[base] - minPriceTable[base]);
    }
    // Recomputed on every change because tick divides by partsWeight.
    computeWeight();
    if (isVisualSlot(slot) && index != -1) {
      // Resetting loaded first makes loadSlotImage reload even if the variant matches the previous
      // part's.
      loadedVariants[slot] = -1;
      loadSlotImage(slot, variant);
    } else {
      // A cleared slot or a slot with no image drops its image and forgets its variant, so the
      // next load is not skipped.
      loadedVariants[slot] = -1;
      if (images != null) {
        images[slot] = null;
      }
    }
  }

  /**
   * Loads and tints the image for the part in this slot. Requires a part in the slot unless the
   * recorded variant already equals the requested one, since the lookup indexes with
   * selected[slot].
   */
  public final void loadSlotImage(final int slot, final int variant) {
    if (suppressLoad) {
      return;
    }
    if (loadedVariants[slot] == variant) {
      return;
    }
    // The variant is recorded before the null check on images, so a request made while images are
    // released is still repeated by reloadImages.
    loadedVariants[slot] = variant;
    int idx;
    Part part;
    // An index that maps to the Integer.MIN_VALUE filler gives no part, and the slot image is left
    // as it was.
    if (images != null && (part = (idx = partIndex[slot][selected[slot]]) < 0 ? null : partTable[slot][idx]) != null) {
      Image img = part.tag == null ? null : M.loadImage(part.tag);
      // Slot 9 images keep their own colours; every other image is passed to M.tintImage with the
      // variant.
      if (slot != 9 && img != null) {
        img = M.tintImage(img, variant);
      }
      images[slot] = img;
      // Wheels also load a brake image in the same tint, which paint shows while speed > 0.
      if (slot == 1) {
        brakeImage = M.loadImage("crb");
        if (brakeImage != null) {
          brakeImage = M.tintImage(brakeImage, variant);
        }
      }
    }
  }

  /**
   * Stores the price sum in partsPrice, which setPart reads for pimpLevel. Slot 9 is excluded.
   */
  public final int computePrice() {
    int sum = 0;
    for (int i = 0; i < slotCount; i++) {
      int idx;
      // Slot 9 and empty slots add nothing.
      if (isSwappableSlot(i) && (idx = selected[i]) != -1) {
        final Part p = partTable[i][partIndex[i][idx]];
        sum += p.price;
      }
    }
    partsPrice = sum;
    return sum;
  }

  /**
   * Same sum over weight; it becomes partsWeight, the divisor in tick().
   */
  public final int computeWeight() {
    int sum = 0;
    for (int i = 0; i < slotCount; i++) {
      int idx;
      // Slot 9 is left out here too, so its part never changes partsWeight.
      if (isSwappableSlot(i) && (idx = selected[i]) != -1) {
        final Part p = partTable[i][partIndex[i][idx]];
        sum += p.weight;
      }
    }
    partsWeight = sum;
    return sum;
  }

  /**
   * Only slots with stats have tables; the result drag*area/100 is returned but not stored.
   */
  public final int computeStats() {
    // Walks every slot but only reads the rows built for slots 0 and 2 to 5.
    int drag = 0, area = 0, friction = 0;
    for (int i = 0; i < slotCount; i++) {
      final int idx = selected[i];
      if (idx == -1) continue;
      int[] t = dragTable[i];
      if (t != null) drag += t[idx];
      t = areaTable[i];
      if (t != null) area += t[idx];
      t = frictionTable[i];
      if (t != null) friction += t[idx];
    }
    frictionTotal = friction;
    dragTotal = drag;
    areaTotal = area;
    // The first car row, 32, 222, 0, with a spoiler of -2, 0, 0 gives drag 30, area 222, friction
    // 0 and a return value of 30 * 222 / 100 = 66.
    return drag * area / 100;
  }

  /**
   * Decodes seed as a mixed-radix number, one digit per swappable category from slot 1 upward, and
   * sets each slot to the chosen option. Requires a car in slot 0, because carBit is built from
   * selected[0].
   */
  public final void randomizeParts(int seed, final int variant) {
    final byte carBit = (byte)(1 << selected[0]);
    final Vector pool = new Vector();
    for (int cat = 1; cat < slotCount; cat++) {
      if (!isSwappableSlot(cat)) {
        continue;
      }
      final Part[] row = partTable[cat];
      final int length = row.length;
      for (int currentIdx = 0; currentIdx < length; currentIdx++) {
        final Part p = row[currentIdx];
        // Same filter and category order as the variantCount loop, so the digit bases multiply to
        // variantCount for this car.
        if ((p.fitMask & carBit) != 0 && (p.id >= 0 || p == noPart)) {
          pool.addElement(new Integer(p.id));
        }
      }
      final int picks;
      if ((picks = pool.size()) != 0) {
        // If the wheels offer 12 options and seed is 30, the pick is 30 % 12 = 6 and seed becomes
        // 2; once seed reaches 0, every later category takes its first option.
        final int chosen = seed % picks;
        seed /= picks;
        final int idx = ((Integer)pool.elementAt(chosen)).intValue();
        // The wheels always get variant 16, whatever variant is passed; a noPart pick clears the
        // slot.
        setPart(cat, idx < 0 ? -1 : idx, cat == 1 ? 16 : variant);
        // Emptied so the next category builds its own pool.
        pool.removeAllElements();
      }
    }
  }

  /**
   * Rates one combination without loading images: returns pimpLevel for the car and the parts the
   * seed selects.
   */
  public static int evaluateSetup(final int carId, final int seed) {
    // Built with nulls so every slot starts empty and no selection is applied.
    final CarBuild cb = new CarBuild(null, null);
    // Must come before setPart, which otherwise would load the car's layers.
    cb.suppressLoad = true;
    // The car goes in first so randomizeParts can filter by its bit and pimpLevel has price bounds
    // to work with.
    cb.setPart(0, carId, 0);
    cb.randomizeParts(seed, 0);
    return cb.pimpLevel;
  }

  /**
   * Read by reset, which builds shiftRpms only when it is set, and by tick; it must be set before
   * reset runs, or tick would read a missing shiftRpms.
   */
  public boolean autoShift;
  /**
   * When set, paint leaves out the slot 9 image.
   */
  public boolean hideLastPart;

  /**
   * Draws the build with its top left at the origin of g. Requires images to be present, so it
   * should not run between releaseImages and reloadImages.
   */
  public final void paint(final Graphics g) {
    if (shadowImage == null) {
      shadowImage = M.loadImage("csh");
    }
    // The shadow is drawn first so everything else covers it.
    g.drawImage(shadowImage, 0, 102, Graphics.TOP | Graphics.LEFT);
    final int furkaIdx = selected[0];

    // Slot 7 is drawn before the loop so that the body and every other part cover it.
    if (selected[7] != -1) {
      final int[] v = partTable[7][partIndex[7][selected[7]]].stats;
      g.drawImage(images[7], v[v.length - 2], v[v.length - 1], Graphics.TOP | Graphics.LEFT);
    }

    for (int i = 0; i < selected.length; i++) {
      // Slots are drawn in ascending order, so later slots cover earlier ones; the body comes
      // first.
      if (!isVisualSlot(i) || i == 7 || selected[i] == -1) {
        continue;
      }
      // For drawn slots the last two stats values give the top left corner.
      final int[] v = partTable[i][partIndex[i][selected[i]]].stats;
      if (i == 0) {
        g.drawImage(images[i], v[v.length - 2], v[v.length - 1], Graphics.TOP | Graphics.LEFT);
        // Body layers are placed by per-car offset tables indexed by car index, not by the part's
        // stats.
        g.drawImage(frontLayer, frontX[furkaIdx], frontY[furkaIdx], Graphics.TOP | Graphics.LEFT);
        g.drawImage(backLayer, backX[furkaIdx], backY[furkaIdx], Graphics.TOP | Graphics.LEFT);
      } else if (i == 1) {
        // Both wheels use the same image at the car's leftX and rightX positions and a shared y.
        final int sy = wheelY[furkaIdx];
        g.drawImage(speed > 0 ? brakeImage : images[i], leftX[furkaIdx], sy, Graphics.TOP | Graphics.LEFT);
        g.drawImage(speed > 0 ? brakeImage : images[i], rightX[furkaIdx], sy, Graphics.TOP | Graphics.LEFT);
      } else if (i != 9 || !hideLastPart) {
        g.drawImage(images[i], v[v.length - 2], v[v.length - 1], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Distance, speed and rpm change only in tick and reset; rpm uses the same times-100 scale as
   * minRpm.
   */
  public int travelled;
  public int speed;
  public int rpm;
  /**
   * Index into gearRatios, starting at 0 for the first ratio.
   */
  public int gear = 0;
  /**
   * tick and shiftGear both hold this lock, so a shift request cannot interleave with a tick's
   * gear update.
   */
  public Object lock = new Object();

  /**
   * Totals written by computeWeight and computeStats and read by tick.
   */
  private int partsWeight;
  private int areaTotal;
  private int dragTotal;
  private int frictionTotal;

  /**
   * Filled from the engine row times 100; tick treats maxRpm as the top of the normal range and
   * redline as the hard limit.
   */
  public int minRpm;
  public int maxRpm;
  public int redline;

  /**
   * torqueCurve and rpmCurve have curveSteps + 1 entries, the rpm points spaced 50000 apart.
   */
  private int[] torqueCurve;
  private int curveSteps;
  private int[] rpmCurve;
  /**
   * Peak figures set in setPart when an engine is chosen.
   */
  public int peakTorque;
  public int peakTorqueRpm;
  public int peakHorsepower;
  public int peakPowerRaw;
  public int peakPowerRpm;

  /**
   * From the gearbox row; gearRatios[gear] is the ratio tick uses.
   */
  private int driveEfficiency;
  private int finalDrive;
  public int[] gearRatios;

  /**
   * Delay added to the current time when a shift is requested; the new gear takes effect in the
   * first tick whose now reaches shiftDeadline.
   */
  public int shiftDelay;
  /**
   * Target gear of a shift in progress, or -1 when none is pending.
   */
  public int pendingGear;
  public long shiftDeadline;
  
  /**
   * Per gear, the rpm at which tick starts an automatic upshift.
   */
  private int[] shiftRpms;

  /**
   * Puts the car at rest in gear 0 with no shift pending. With autoShift set it also needs an
   * engine and a gearbox selected, since it reads their curves.
   */
  public final void reset() {
    travelled = 0;
    speed = 0;
    rpm = 0;
    gear = 0;
    pendingGear = -1;
    if (autoShift) {
      shiftRpms = new int[gearRatios.length];
      for (int i = 0; i < gearRatios.length - 1; i++) {
        int diffMin = Integer.MAX_VALUE;
        int bestRpm = Integer.MIN_VALUE;
        int nextTorque;
        // Scans rpm in steps of 10000 and keeps the point where ratio times torque in this gear
        // comes closest to the same product in the next gear at the rpm after the shift.
        for (int r = minRpm; r <= redline; r += 10000) {
          int diff;
          // With ratios 336 and 209 on the first engine, r = 650000 maps to 404315 after the
          // shift: 209 * 280 = 58520 against 336 * 203 = 68208, a gap of 9688, less than the 18760
          // at r = 600000. Points whose post-shift rpm falls off the curve give 0 and are skipped.
          if ((nextTorque = gearRatios[i + 1] * torqueAt(gearRatios[i + 1] * r / gearRatios[i])) == 0) {
            continue;
          }
          if ((diff = Math.abs(nextTorque - gearRatios[i] * torqueAt(r))) < diffMin) {
            diffMin = diff;
            bestRpm = r;
          }
        }
        shiftRpms[i] = bestRpm;
      }
      // The top gear gets Integer.MAX_VALUE so tick never starts an upshift from it.
      shiftRpms[gearRatios.length - 1] = Integer.MAX_VALUE;
    }
  }
  
  /**
   * Requests a one-step shift from the gear already pending, if any, else from the current gear. A
   * request past the first or last gear is ignored.
   */
  public final void shiftGear(final boolean shiftUp, final long now) {
    synchronized (lock) {
      final int cur = pendingGear < 0 ? gear : pendingGear;
      // In gear 2 of six with no pending shift, an upshift targets 3; a second upshift before the
      // deadline targets 4 and restarts the deadline.
      final int g = shiftUp ? cur < gearRatios.length - 1 ? cur + 1 : -1 : cur > 0 ? cur - 1 : -1;
      if (g >= 0) {
        // A now of -1 asks M.now() for the time instead.
        shiftDeadline = (now == -1L ? M.now() : now) + shiftDelay;
        pendingGear = g;
      }
    }
  }

  /**
   * Interpolates torque linearly between curve points 50000 apart. For the first engine, r =
   * 125000 gives (170 * 50000 + 25000 * 110) / 50000 = 225.
   */
  private int torqueAt(final int r) {
    int index;
    // Outside the curve the torque is 0.
    if (r < rpmCurve[0] || r > rpmCurve[curveSteps]) {
      return 0;
    }
    // The last point has no next point to interpolate toward.
    if ((index = (r - rpmCurve[0]) / 50000) == curveSteps) {
      return torqueCurve[curveSteps];
    }
    return (torqueCurve[index] * 50000 + (r - rpmCurve[index]) * (torqueCurve[index + 1] - torqueCurve[index])) / 50000;
  }

  /**
   * Advances the car by one step of elapsed and returns false when the new rpm would pass redline.
   * While a shift is pending, speed and rpm stay put and distance grows at the current speed.
   */
  public final boolean tick(final int elapsed, final boolean gas, final long now) {
    boolean result = true;
    synchronized (lock) {
      // A shift due by now is committed first, so this same tick already drives in the new gear.
      if (pendingGear >= 0) {
        if (shiftDeadline <= now) {
          gear = pendingGear;
          pendingGear = -1;
          shiftDeadline = -1L;
        }
      } else if (autoShift && rpm >= shiftRpms[gear]) {
        shiftDeadline = now + shiftDelay;
        pendingGear = Math.min(gear + 1, gearRatios.length - 1);
      }
      int acc = 0;
      final int curSpeed = speed;
      
      if (pendingGear < 0) {
        // Pulling away from rest uses a fixed step taken from minRpm, with no dependence on
        // elapsed or weight: the first engine and gearbox give 298.
        if ((curSpeed == 0 && gas)) {
          acc = (minRpm + minRpm / 10) / 100 * 34 * 628 * 10 / gearRatios[0] / finalDrive / 60;
        } else {
          // Drive torque minus a term quadratic in speed (drag times area) and one linear in speed
          // (friction). The result is scaled by elapsed/1000 and divided by partsWeight, the sum of
          // the selected parts' weights, which must not be 0.
          acc = ((gas ? torqueAt(rpm) * driveEfficiency * finalDrive * gearRatios[gear] / 34 : 0) - 129 * areaTotal * dragTotal / 100 / 100 * curSpeed / 100 * curSpeed / 100 / 2 - frictionTotal * curSpeed / 100) * elapsed / 1000 / partsWeight;
        }
        // Speed cannot go below 0, so braking forces and drag stop the car instead of reversing
        // it.
        int newSpeed = curSpeed + acc;
        if (newSpeed < 0) {
          newSpeed = 0;
        }
        
        // Converts speed back to rpm through the current gear: 298 in gear 0 with ratio 336 and
        // final drive 39 gives 109731, about minRpm plus a tenth.
        final int newRpm = newSpeed * gearRatios[gear] * finalDrive * 6 / 34 * 100 / 628;
        if (newRpm > maxRpm) {
          // Past redline the step is discarded: speed keeps its value, rpm pins to redline and the
          // method returns false.
          if (newRpm > redline) {
            acc = 0;
            result = false;
            rpm = redline;
          } else {
            speed = newSpeed;
            rpm = newRpm;
          }
        } else if (newRpm < minRpm - minRpm / 10) {
          acc = 0;
          rpm = minRpm;
        } else {
          speed = newSpeed;
          rpm = newRpm;
        }
      }

      // Adds curSpeed * elapsed / 1000 plus half of acc times elapsed squared over 1000000, with
      // acc zeroed when the step was discarded; curSpeed 298 over an elapsed of 50 with acc 0 adds
      // 14.
      travelled = travelled + curSpeed * elapsed / 1000 + acc * elapsed * elapsed / 1000 / 1000 / 2;
    }
    return result;
  }

  /**
   * Drops the slot, brake and layer images but keeps selected and loadedVariants, so reloadImages
   * can rebuild them.
   */
  public final void releaseImages() {
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i] = null;
      }
      images = null;
      brakeImage = null;
      frontLayer = null;
      backLayer = null;
    }
  }

  /**
   * Acts only after releaseImages, when images is null. It repeats each slot's recorded load and
   * reloads the car layers by selected[0].
   */
  public final void reloadImages() {
    if (images == null) {
      images = new Image[slotCount];
      // A slot whose recorded variant is -1 matches the reset value and returns early in
      // loadSlotImage, so empty slots are never looked up.
      for (int i = 0; i < loadedVariants.length; i++) {
        final int variant = loadedVariants[i];
        // loaded is reset before each call so the cache check in loadSlotImage does not skip the
        // reload.
        loadedVariants[i] = -1;
        loadSlotImage(i, variant);
      }
      // Loaded directly, bypassing setPart, because the car in slot 0 has not changed.
      frontLayer = M.loadImage("cflf_".concat(String.valueOf(selected[0])));
      backLayer = M.loadImage("cflb_".concat(String.valueOf(selected[0])));
    }
  }
}
