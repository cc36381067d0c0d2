/*
 * Lets the player pick a car model and a paint colour, shown as two panels: a stage 0 info panel
 * with price, weight, CxA, power and torque, and a stage 1 palette grid of 16 colours per row.
 * Keys reach onKey and taps reach handlePointer, which turns screen regions into commands through
 * M.instance.sendCommand. Changes go into the shared CarBuild car through applyParts or
 * loadSlotImage, and the info strings are recached in updateTexts. Switching stages is animated:
 * onKey records transitionDir and a deadline 500 past M.now() and sets RaceCanvas.inputLocked.
 * paint then eases slideOffset, completes the switch and clears the lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.ctsms.furka.M;

public final class ConfigScreen extends Component {
    /**
     * Edited by every model or colour change and drawn at the top; its offsetY and height set
     * where the info panel and palette grid begin.
     */
    public final CarBuild car;
    /**
     * Index into CarBuild.partTable[0]; onKey wraps it at both ends.
     */
    private int modelIndex;
    /**
     * Read once from M.instance.isBuyMode(); it picks the bottom-right label and whether a centre
     * buyImage button is drawn and tappable.
     */
    public boolean canBuy;
    /**
     * Index into M.palette, laid out row-major with 16 per row; it starts at 2.
     */
    public int colorIndex;
    /**
     * 0 shows the info panel and 1 the palette. A slide towards the palette sets 1 at once, while
     * a slide back leaves 1 until paint ends the slide.
     */
    private int stage;
    private final int screenWidth;
    private final int centerX;
    private final int listTop;
    private final int listWidth;
    private final int listHeight;
    private final int colWidth;
    private final int rowHeight;
    /**
     * 0 when idle, 1 while the palette slides in, 2 while it slides out; any nonzero value also
     * blocks palette taps.
     */
    private int transitionDir;
    /**
     * Deadline on the M.now() clock for the running slide, set to Long.MIN_VALUE once paint
     * completes it.
     */
    private long transitionEnd;
    /**
     * How far the palette has moved in from the left, from 0 (fully off screen) to screenWidth
     * (fully shown).
     */
    private int slideOffset;
    public int pendingAction;
    private final Image buyImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "  Kup  ");
    private final Image cityImage;
    private final Image colorImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, " Kolor ");
    private final Image paramsImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Parametry");
    /**
     * Width of the widest of the price, weight and CxA strings, recomputed by updateTexts and used
     * by paint to size backgrounds and centre the columns.
     */
    private int infoWidth;
    private int powerWidth;
    private int nameWidth;
    private String modelName;
    private String moneyText;
    private String priceText;
    private String weightText;
    private String aeroText;
    private String powerText;
    private String torqueText;
    private int infoTop;
    /**
     * Index into M.bobOffsets that bounces between both ends, with arrowStep as +1 or -1, so the
     * arrows beside the model name swing in and out.
     */
    private int arrowPhase;
    private int arrowStep;

    public ConfigScreen() {
        super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        this.cityImage = RaceCanvas.createLabelImage(BitmapFont.REGULAR, "Miasto");
        this.buyImage.getWidth();
        this.screenWidth = this.width;
        this.centerX = this.screenWidth >> 1;
        this.canBuy = M.instance.isBuyMode();
        this.stage = 0;
        this.car = new CarBuild(null, null);
        this.car.offsetX = (this.screenWidth - 496) >> 1;
        this.car.offsetY = RaceCanvas.screenHeight - 198 - ((2 + BitmapFont.BOLD.charHeight) * 3 + 2) - this.buyImage.getHeight() - BitmapFont.REGULAR.charHeight;
        this.modelIndex = 0;
        this.colorIndex = 2;
        // Fits the starting parts before updateTexts, because updateTexts reads car.selected and
        // the car's computed price, weight and stats.
        selectPart(this.car, 0, 2);
        updateTexts();
        this.infoTop = BitmapFont.REGULAR.charHeight;
        // Puts the car one bold line below infoTop, the row where paint draws the model name.
        this.car.offsetY = this.infoTop + BitmapFont.BOLD.charHeight;
        // Both the info panel and the palette grid start two pixels under the car.
        this.listTop = this.car.offsetY + this.car.height + 2;
        this.listWidth = this.screenWidth - 4;
        // Whatever height is left under the car, less margins and the height of a bottom label.
        this.listHeight = (this.height - (this.car.offsetY + this.car.height)) - 2 - 1 - this.buyImage.getHeight();
        // Rounds listWidth down to a multiple of 16 before dividing, e.g. listWidth 236 gives (236
        // - 12) / 16 = 14 pixels per column.
        this.colWidth = (this.listWidth - (this.listWidth % 16)) / 16;
        // Same rounding per row, with M.palette.length / 16 rows; e.g. 64 colours make 4 rows, and
        // listHeight 90 gives (90 - 2) / 4 = 22.
        this.rowHeight = (this.listHeight - (this.listHeight % (M.palette.length / 16))) / (M.palette.length / 16);
        // Starts the arrow bob at the middle entry, moving upward.
        this.arrowPhase = (M.bobOffsets.length - 1) >> 1;
        this.arrowStep = 1;
    }

    /**
     * Gives slot 1 the first partTable[1] entry with colour argument 16, then fits the model
     * through applyParts; onKey calls only applyParts, so slot 1 keeps this part.
     */
    public static void selectPart(CarBuild car, int modelIndex, int colorIndex) {
        car.setPart(1, CarBuild.partTable[1][0].id, 16);
        applyParts(car, modelIndex, colorIndex);
    }

    /**
     * Sets slot 0 to the chosen model in the given colour, then for slots 10 and 11 fits the first
     * table entry whose fitMask has the model's bit; if no entry matches, that slot is not
     * touched.
     */
    private static void applyParts(CarBuild car, int modelIndex, int colorIndex) {
        car.setPart(0, CarBuild.partTable[0][modelIndex].id, colorIndex);
        for (int i = 0; i < CarBuild.partTable[10].length; i++) {
            // The mask is cut to a byte, so model id 7 gives 0x80 sign-extended and ids of 8 or
            // more give 0, which matches no entry.
            if ((CarBuild.partTable[10][i].fitMask & ((byte) (1 << CarBuild.partTable[0][modelIndex].id))) != 0) {
                car.setPart(10, CarBuild.partTable[10][i].id, -1);
                break;
            }
        }
        for (int i = 0; i < CarBuild.partTable[11].length; i++) {
            if ((CarBuild.partTable[11][i].fitMask & ((byte) (1 << CarBuild.partTable[0][modelIndex].id))) != 0) {
                car.setPart(11, CarBuild.partTable[11][i].id, -1);
                return;
            }
        }
    }

    /**
     * Stage 0 keys change the model or start the slide to the palette; stage 1 keys move the
     * palette selection or start the slide back.
     */
    public final void onKey(int event) {
        boolean changed = false;
        switch (this.stage) {
            case 0:
                switch (event) {
                    // The stage changes at once while the palette slides in; input stays locked
                    // until paint sees the deadline pass.
                    case -6:
                        this.transitionEnd = M.now() + 500;
                        RaceCanvas.inputLocked = true;
                        this.stage = 1;
                        this.transitionDir = 1;
                        break;
                    // -4 steps forward and -3 steps back through the models, wrapping past either
                    // end.
                    case -4:
                        this.modelIndex++;
                        if (this.modelIndex >= CarBuild.partTable[0].length) {
                            this.modelIndex = 0;
                        }
                        changed = true;
                        break;
                    case -3:
                        this.modelIndex--;
                        if (this.modelIndex < 0) {
                            this.modelIndex = CarBuild.partTable[0].length - 1;
                        }
                        changed = true;
                        break;
                }
                if (changed) {
                    applyParts(this.car, this.modelIndex, this.colorIndex);
                }
                // Runs on every stage 0 key, even without a change, so the money line is refreshed
                // too.
                updateTexts();
                break;
            case 1:
                int oldColor = this.colorIndex;
                switch (event) {
                    // stage is left at 1 here; paint sets it to 0 once the slide back is finished.
                    case -6:
                        this.transitionEnd = M.now() + 500;
                        RaceCanvas.inputLocked = true;
                        this.transitionDir = 2;
                        break;
                    case -4:
                        this.colorIndex++;
                        if (this.colorIndex >= M.palette.length) {
                            this.colorIndex = 0;
                        }
                        break;
                    case -3:
                        this.colorIndex--;
                        if (this.colorIndex < 0) {
                            this.colorIndex = M.palette.length - 1;
                        }
                        break;
                    // -2 and -1 move a whole row of 16 and wrap, e.g. with 64 colours, 55 + 16 =
                    // 71 becomes 7.
                    case -2:
                        this.colorIndex += 16;
                        if (this.colorIndex >= M.palette.length) {
                            this.colorIndex -= M.palette.length;
                        }
                        break;
                    case -1:
                        this.colorIndex -= 16;
                        if (this.colorIndex < 0) {
                            this.colorIndex += M.palette.length;
                        }
                        break;
                }
                // The car image is rebuilt only when the colour really changed.
                if (oldColor != this.colorIndex) {
                    this.car.loadSlotImage(0, this.colorIndex);
                }
                break;
        }
    }

    /**
     * A press at the bottom left sends -6 (stage switch), at the bottom right -7, at the bottom
     * centre -5 when buying is off; over the car the left half sends -3 and the right half -4.
     */
    public final synchronized boolean handlePointer(int eventType, int pointerX, int pointerY) {
        switch (eventType) {
            case 0:
                Image stageLabel = this.stage == 0 ? this.colorImage : this.paramsImage;
                Image menuLabel = this.canBuy ? this.buyImage : this.cityImage;
                // Each corner zone is the label image's size plus a 20-pixel margin, checked
                // against the label paint shows for the current stage.
                if (pointerX <= stageLabel.getWidth() + 20 && pointerY >= this.height - (stageLabel.getHeight() + 20)) {
                    M.instance.sendCommand(-6);
                } else if (pointerX >= this.width - (menuLabel.getWidth() + 20) && pointerY >= this.height - (menuLabel.getHeight() + 20)) {
                    M.instance.sendCommand(-7);
                } else if (!this.canBuy && pointerX >= (this.width >> 1) - ((this.buyImage.getWidth() >> 1) + 20) && pointerX <= (this.width >> 1) + ((this.buyImage.getWidth() >> 1) + 20) && pointerY >= this.height - (this.buyImage.getHeight() + 20)) {
                    M.instance.sendCommand(-5);
                } else if (pointerY < this.car.offsetY + this.car.height) {
                    if (pointerX < this.width >> 1) {
                        M.instance.sendCommand(-3);
                    } else {
                        M.instance.sendCommand(-4);
                    }
                } else if (this.stage == 1 && this.transitionDir == 0 && pointerY >= this.listTop && pointerY < this.listTop + this.rowHeight * (M.palette.length / 16) && pointerX >= 2 && pointerX < 2 + (this.colWidth << 4)) {
                    // palette grid has 16 colours per row
                    int newColor = (((pointerY - this.listTop) / this.rowHeight) << 4) + ((pointerX - 2) / this.colWidth);
                    // For example, listTop 100, rowHeight 22 and colWidth 14 with a tap at (45,
                    // 150) give row 2 and column 3, so newColor 35.
                    if (this.colorIndex != newColor) {
                        this.colorIndex = newColor;
                        this.car.loadSlotImage(0, this.colorIndex);
                    }
                }
                break;
        }
        // Returns true whatever the event, even a press that hits no zone.
        return true;
    }

    /**
     * Caches every string paint draws, plus the widths that centre the two columns, so paint does
     * no string building.
     */
    private void updateTexts() {
        // car.selected[0] goes through CarBuild.partIndex[0] to find the table row of the fitted
        // model.
        this.modelName = CarBuild.partTable[0][CarBuild.partIndex[0][this.car.selected[0]]].name;
        this.moneyText = new StringBuffer().append("W kieszeni masz ").append(M.instance.money).append("zł").toString();
        this.nameWidth = BitmapFont.BOLD.textWidth(this.modelName);
        this.priceText = new StringBuffer().append("Cena: ").append(this.car.computePrice()).append(" zł").toString();
        this.weightText = new StringBuffer().append("Waga: ").append(this.car.computeWeight()).append(" kg").toString();
        // computeStats returns CxA in hundredths, split here into a whole part and a remainder,
        // e.g. 68 gives 0 and 68.
        int cxa = this.car.computeStats();
        this.aeroText = new StringBuffer().append("CxA: ").append(cxa / 100).append(".").append(M.pad(cxa % 100, 2)).append(" m2").toString();
        this.infoWidth = Math.max(Math.max(BitmapFont.BOLD.textWidth(this.priceText), BitmapFont.BOLD.textWidth(this.weightText)), BitmapFont.BOLD.textWidth(this.aeroText));
        // Both rpm values are divided by 100 before printing.
        this.powerText = new StringBuffer().append(this.car.peakPowerRaw).append("kW/").append(this.car.peakHorsepower).append("HP @").append(this.car.peakPowerRpm / 100).append("rpm").toString();
        this.torqueText = new StringBuffer().append(this.car.peakTorque).append("Nm @").append(this.car.peakTorqueRpm / 100).append("rpm").toString();
        // The header is counted as well, since it shares the right column.
        this.powerWidth = Math.max(BitmapFont.BOLD.textWidth("Moc & Moment:"), Math.max(BitmapFont.BOLD.textWidth(this.powerText), BitmapFont.BOLD.textWidth(this.torqueText)));
    }

    /**
     * Draws the background, title and car, advances any slide, then draws the info panel and/or
     * palette grid and the bottom labels.
     */
    public final void paint(Graphics g) {
        int transition;
        Image stageLabel;
        // The direction flips before the step at either end, which keeps arrowPhase within 0 and
        // M.bobOffsets.length - 1.
        if (this.arrowPhase <= 0 || this.arrowPhase >= M.bobOffsets.length - 1) {
            this.arrowStep = -this.arrowStep;
        }
        this.arrowPhase += this.arrowStep;
        g.setColor(0x404040);
        g.fillRect(0, 0, this.width, this.height);
        BitmapFont.REGULAR.draw(g, "Dziupla", 30, 0);
        this.car.paint(g);
        // With no slide running, the label names the other stage: colorImage in stage 0,
        // paramsImage in stage 1.
        if (this.transitionDir != 1 && this.transitionDir != 2) {
            stageLabel = this.stage == 1 ? this.paramsImage : this.colorImage;
            transition = 0;
        } else {
            stageLabel = this.transitionDir == 1 ? this.colorImage : this.paramsImage;
            transition = 1;
            long currentTime = M.now();
            // Once the deadline has passed, the slide snaps to its end position, the stage is set
            // and input is unlocked.
            if (this.transitionEnd < currentTime) {
                RaceCanvas.inputLocked = false;
                this.slideOffset = this.transitionDir == 2 ? 0 : this.screenWidth;
                this.transitionEnd = Long.MIN_VALUE;
                this.stage = this.transitionDir == 2 ? 0 : 1;
                this.transitionDir = 0;
            } else {
                int easingStart = this.transitionDir == 2 ? 0 : 500;
                int easingSign = this.transitionDir == 2 ? 1 : -1;
                // Remaining time is at most 500 ms and maps to an M.easing index. Sliding in runs
                // the curve forward and sliding out runs it backward. Curve values are 1/1024 of
                // the screen width, so 250 ms remaining reads the middle entry.
                this.slideOffset = (M.easing[(easingStart + (easingSign * ((int) (this.transitionEnd - currentTime)))) * (M.easing.length - 1) / 500] * this.screenWidth) >> 10;
            }
        }
        g.setColor(0x505050);
        g.fillRect(0, this.infoTop, this.screenWidth, BitmapFont.BOLD.charHeight);
        BitmapFont.BOLD.drawAligned(g, this.modelName, this.centerX, this.infoTop, 2, -1);
        BitmapFont.BOLD.drawAligned(g, this.moneyText, this.centerX, this.infoTop + BitmapFont.BOLD.charHeight, 2, -1);
        // Drawn in stage 0 and during either slide, so both panels show while the palette moves
        // over it.
        if (this.stage == 0 || transition != 0) {
            // The arrows sit one sprite width beyond each end of the model name and move outward
            // by the current bob offset; the right one is mirrored.
            g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_NONE, (this.centerX - (this.nameWidth >> 1)) - M.spriteWidth - M.bobOffsets[this.arrowPhase], this.infoTop + (BitmapFont.BOLD.charHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            g.drawRegion(M.spriteSheet, 0, 0, M.spriteWidth, M.spriteHeight, Sprite.TRANS_MIRROR, this.centerX + (this.nameWidth >> 1) + M.spriteWidth + M.bobOffsets[this.arrowPhase], this.infoTop + (BitmapFont.BOLD.charHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            // Centres both columns plus their 4-pixel gaps, e.g. width 240, infoWidth 100 and
            // powerWidth 120 give (240 - 228) >> 1 = 6.
            int offsetX = (this.width - (this.infoWidth + 4 + this.powerWidth + 4)) >> 1;
            g.translate(offsetX, 0);
            int y = this.listTop;
            // Each left-column row gets its own 0x505050 strip, the colour still set for the name
            // row.
            g.fillRect(1, y, this.infoWidth + 1, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, this.priceText, 2, y);
            y += 2 + BitmapFont.BOLD.charHeight;
            g.fillRect(1, y, this.infoWidth + 1, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, this.weightText, 2, y);
            y += 2 + BitmapFont.BOLD.charHeight;
            g.fillRect(1, y, this.infoWidth + 1, BitmapFont.BOLD.charHeight);
            BitmapFont.BOLD.draw(g, this.aeroText, 2, y);
            int paramRight = 2 + this.infoWidth + 4;
            y = this.listTop;
            // One box covers all three right-column rows: a line height plus two line pitches.
            g.fillRect(paramRight - 1, y, this.powerWidth + 1, BitmapFont.BOLD.charHeight + ((2 + BitmapFont.BOLD.charHeight) << 1));
            BitmapFont.BOLD.draw(g, "Moc & Moment:", paramRight, y);
            y += 2 + BitmapFont.BOLD.charHeight;
            BitmapFont.BOLD.draw(g, this.powerText, paramRight, y);
            y += 2 + BitmapFont.BOLD.charHeight;
            BitmapFont.BOLD.draw(g, this.torqueText, paramRight, y);
            // Undoes the shift so the palette and labels use screen coordinates again.
            g.translate(-offsetX, 0);
        }
        if (this.stage == 1 || transition != 0) {
            // Shifts the grid left by screenWidth - slideOffset, so slideOffset 0 hides it off the
            // left edge and screenWidth puts it in place.
            g.translate(-(this.screenWidth - this.slideOffset), 0);
            int cellIndex = 0;
            int y = this.listTop;
            for (int row = 0; row < (M.palette.length / 16); row++) {
                int x = 2;
                for (int col = 0; col < 16; col++) {
                    g.setColor(M.palette[cellIndex]);
                    g.fillRect(x, y, this.colWidth, this.rowHeight);
                    // The selected cell gets a black outer frame and a white frame one pixel
                    // inside it.
                    if (cellIndex == this.colorIndex) {
                        g.setColor(0x000000);
                        g.drawLine(x, y, (x + this.colWidth) - 1, y);
                        g.drawLine((x + this.colWidth) - 1, y, (x + this.colWidth) - 1, (y + this.rowHeight) - 1);
                        g.drawLine((x + this.colWidth) - 1, (y + this.rowHeight) - 1, x, (y + this.rowHeight) - 1);
                        g.drawLine(x, (y + this.rowHeight) - 1, x, y);
                        g.setColor(0xFFFFFF);
                        g.drawLine(x + 1, y + 1, (x + this.colWidth) - 2, y + 1);
                        g.drawLine((x + this.colWidth) - 2, y + 1, (x + this.colWidth) - 2, (y + this.rowHeight) - 2);
                        g.drawLine((x + this.colWidth) - 2, (y + this.rowHeight) - 2, x + 1, (y + this.rowHeight) - 2);
                        g.drawLine(x + 1, (y + this.rowHeight) - 2, x + 1, y + 1);
                    }
                    cellIndex++;
                    x += this.colWidth;
                }
                y += this.rowHeight;
            }
            g.translate(this.screenWidth - this.slideOffset, 0);
        }
        // These are the images whose sizes set the tap zones in handlePointer.
        RaceCanvas.drawAligned(g, this.canBuy ? this.buyImage : this.cityImage, 0);
        if (stageLabel != null) {
            RaceCanvas.drawAligned(g, stageLabel, 1);
        }
        if (!this.canBuy) {
            RaceCanvas.drawAligned(g, this.buyImage, -1);
        }
    }
}
