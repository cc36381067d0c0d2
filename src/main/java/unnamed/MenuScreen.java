/*
 * Draws a four-item menu over a background and runs its slide-in and slide-out animation as a
 * state machine that moves one step on each paint call. Key and pointer input only act in
 * STATE_MENU. Choosing start (when no dialog takes over) or exit moves to STATE_LEAVE_MENU. paint
 * then plays the closing animation and carries out the chosen action once. All public methods are
 * synchronized, so input handling, painting and release never interleave their changes to state
 * and the arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.furka.M;

public final class MenuScreen extends Component {

    public int selected;

    /**
     * targetX is each item's full travel distance, and currentX is how far it has moved so far. An
     * item is drawn at 334 + targetX - currentX, with its right edge anchored there.
     */
    private int targetX[];
    private int currentX[];
    /**
     * End time of the running 500-unit animation, measured on the M.now() clock.
     */
    private long deadline;
    private int pulsePhase, pulseDirection;
    private Image background;
    private Image frame, selectedFrame;
    private Image icons[];
    /**
     * Holds the option labels last passed to the info dialog.
     */
    public String options[];
    public int state;
    private static final int
            STATE_NEW_GAME = 0,
            STATE_ANIM_ENTRY = 1,
            STATE_MENU = 2,
            STATE_LEAVE_MENU = 3,
            STATE_ANIM_CLOSE = 4,
            STATE_CLOSED = 5,
            STATE_DONE = 6;

    private static final int NUM_MENU_ITEMS = 4;
    private static final int FRAME_OFFSET_Y = 8;

    public MenuScreen(final Image background, boolean gameStarted) {
        super(0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        this.background = background;
        icons = new Image[NUM_MENU_ITEMS];
        icons[0] = M.loadImage("mi0" + (gameStarted ? "b" : "a"));
        icons[1] = M.loadImage("mi1");
        icons[2] = M.loadImage("mi2");
        icons[3] = M.loadImage("mi3");
        selectedFrame = M.loadImage("miba");
        frame = M.loadImage("mibb");
        targetX = new int[NUM_MENU_ITEMS];
        currentX = new int[NUM_MENU_ITEMS];
        for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
            // For example, with width 240 the distances are 480, 720, 960 and 1200. Every item
            // finishes at the same moment, so the lower items move faster.
            targetX[i] = width + (i + 1) * width;
        }
        // The pulse starts in the middle of M.bobOffsets and bounces between its ends while the menu
        // is idle.
        pulsePhase = M.bobOffsets.length - 1 >> 1;
        pulseDirection = 1;
        state = STATE_NEW_GAME;
    }

    /**
     * Only action 0 is handled, and the x coordinate is not checked. Any tap below y 165 selects a
     * row and activates it at once through the same path as the OK key.
     */
    public final synchronized boolean handlePointer(int action, int x, int y) {
        if (state == STATE_MENU) {
            switch (action) {
                case 0:
                    if (y >= 165) {
                        // Row height matches the layout in paint. With a frame height of 40, rows
                        // are 48 tall, so y 270 gives 105 / 48 = row 2. Taps below the last row
                        // are clamped to row 3.
                        selected = (y - 165) / (selectedFrame.getHeight() + FRAME_OFFSET_Y);
                        if (selected > NUM_MENU_ITEMS - 1) {
                            selected = NUM_MENU_ITEMS - 1;
                        }
                        handleCommand(-5);
                    }
            }
        }
        return false;
    }

    public final synchronized boolean handleCommand(int command) {
        if (state == STATE_MENU) {
            switch (command) {
                // Up and down wrap around, so moving up from row 0 selects row 3.
                case -1: // up
                    --selected;
                    if (selected < 0) {
                        selected = NUM_MENU_ITEMS - 1;
                    }
                    break;
                case -2: // down
                    ++selected;
                    if (selected > NUM_MENU_ITEMS - 1) {
                        selected = 0;
                    }
                    break;
                case -5: // ok, select
                    switch (selected) {
                        case 0:
                            // Start only leaves the menu when bit 0 of hintFlags is set and
                            // dateStatus is not 1 to 4. Otherwise it shows a dialog and sets a
                            // sub-state, and the menu stays open.
                            if ((M.instance.hintFlags & 1) == 0) {
                                M.instance.setSubState(2052);
                                M.canvas.showDialog("Gra jest przystosowana do obsługi przez ekran dotykowy w Twoim telefonie. Suwaj palcem by przewijać długie teksty. Dotykaj czerwonych przycisków by wykonywać akcje.");
                            } else {
                                if (M.dateStatus == 3 || M.dateStatus == 4) {
                                    M.instance.setSubState(2059);
                                    M.canvas.showDialog("Ustaw prawidłową datę w komórce, inaczej Twoja furka pójdzie na złom!", new String[]{"Wyjdź i zmień", "Gram od nowa"});
                                } else if (M.dateStatus == 1 || M.dateStatus == 2) {
                                    M.instance.setSubState(2060);
                                    M.canvas.showDialog("Aby gra działała poprawnie musisz ustawić bieżącą datę w komórce.");
                                } else {
                                    state = STATE_LEAVE_MENU;
                                }
                            }
                            break;
                        case 1:
                            M.instance.setSubState(2054);
                            M.canvas.showDialog(M.infoPrefix + "Aby przeczytać regulamin wybierz opcję 'Regulamin' (opcje zmienia się strzałkami w lewo i w prawo). Regulamin jest też dostępny na stronie internetowej www.gra.example",
                                    options = (M.servicesId != -1 ? new String[]{"Serwisy", "OK", "Regulamin", "Aktualizacja"} : new String[]{"OK", "Regulamin", "Aktualizacja"}));
                            break;
                        case 2:
                            // Each time the pages are opened, they begin again at the first page.
                            M.pageIndex = 0;
                            M.instance.setSubState(2058);
                            M.canvas.showDialog(M.pages[M.pageIndex], M.pageOptions);
                            break;
                        case 3: // exit
                            state = STATE_LEAVE_MENU;
                            break;
                    }
                    break;
            }
        }
        // Always returns true, whatever the state or command.
        return true;
    }

    public final synchronized void paint(Graphics g) {
        // animation handling
        if (state == STATE_NEW_GAME) {
            // Timing starts at the first paint rather than at construction, so the whole entry
            // animation is visible.
            deadline = M.now() + 500L;
            for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
                currentX[i] = 0;
            }
            state = STATE_ANIM_ENTRY;
        } else if (state == STATE_ANIM_ENTRY) {
            long animTime = M.now();
            if (deadline < animTime) {
                state = STATE_MENU;
                for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
                    currentX[i] = targetX[i];
                }
            } else {
                for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
                    // The easing index runs from 0 when 500 units remain to M.easing.length - 1
                    // when none remain. Each entry, shifted right by 10, acts as a fraction of
                    // 1024. An entry of 1024 moves the item its full targetX, placing its right
                    // edge at 334.
                    currentX[i] = targetX[i] * M.easing[(500 - (int) (deadline - animTime)) * (M.easing.length - 1) / 500] >> 10;
                }
            }
        } else if (state == STATE_MENU) {
            // The direction flips before the step, so pulsePhase stays within 0 to
            // M.bobOffsets.length - 1.
            if (pulsePhase <= 0 || pulsePhase >= M.bobOffsets.length - 1) {
                pulseDirection = -pulseDirection;
            }
            pulsePhase += pulseDirection;
        } else if (state == STATE_LEAVE_MENU) {
            deadline = M.now() + 500L;
            state = STATE_ANIM_CLOSE;
        } else if (state == STATE_ANIM_CLOSE) {
            long animTime = M.now();
            if (deadline < animTime) {
                state = STATE_CLOSED;
                for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
                    // Doubling the distance places each item at 334 - targetX. For a width of 240,
                    // the first item ends at -146, past the left edge.
                    currentX[i] = targetX[i] << 1;
                }
            } else {
                for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
                    // During closing, currentX grows from targetX towards twice targetX, so each
                    // item slides left off the screen.
                    currentX[i] = targetX[i] + (targetX[i] * M.easing[(500 - (int) (deadline - animTime)) * (M.easing.length - 1) / 500] >> 10);
                }
            }
        } else if (state == STATE_CLOSED) {
            // Moving to STATE_DONE first means the action below runs only once. Only rows 0 and 3
            // can reach this point, because they are the only choices that set STATE_LEAVE_MENU.
            state = STATE_DONE;
            RaceCanvas.inputLocked = false;
            switch (selected) {
                case 0:
                    // The second argument is 0 if a game is already started and 3076 otherwise.
                    M.instance.switchScreen(3, M.instance.isGameStarted() ? 0 : 3076);
                    break;
                case 3:
                    M.instance.destroyApp(true);
            }
        }

        // rendering
        if (background == null) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (icons != null) {
            // The menu block starts at y 165. The pointer hit test uses the same value.
            g.translate(0, 165);
            int translationY = 0;
            for (int i = 0; i < NUM_MENU_ITEMS; ++i) {
                // The frame and the icon share the same right anchor, so the icon is drawn over
                // its frame.
                g.drawImage((i == selected ? selectedFrame : frame), 334 + targetX[i] - currentX[i], translationY, Graphics.RIGHT | Graphics.TOP);
                g.drawImage(icons[i], 334 + targetX[i] - currentX[i], translationY, Graphics.RIGHT | Graphics.TOP);
                // Every row uses the height of selectedFrame plus FRAME_OFFSET_Y, which matches
                // the row height in handlePointer.
                translationY += selectedFrame.getHeight() + FRAME_OFFSET_Y;
            }
            g.translate(0, -165);
        }
    }

    public final synchronized void release() {
        // Drops every array and image reference so the images can be reclaimed. Because release is
        // synchronized, a paint call cannot run while these are being cleared.
        currentX = null;
        targetX = null;
        selectedFrame = null;
        frame = null;
        background = null;
        for (int i = 0; i < icons.length; ++i) {
            icons[i] = null;
        }
        icons = null;
    }

}
