/*
 * Draws full-screen overlay effects and animated window frames for a 240×320 screen, keeping all
 * state in static fields. setMode, setDirection with setWipe, and startFade with setView switch
 * effects on by marking slots 8, 2 and 10 of taskStates. drawAll then draws the wipe, curtain,
 * fade and progress bar (slot 14) for each positive slot, and each effect advances one step only
 * when drawn. setShake and shakeStep move the Viewport offsets instead. Windows live in a separate
 * six-slot table, filled by addWindow and advanced by drawWindows at the shared stepsPerFrame
 * rate.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {
    /**
     * Curtain progress from 0 to 18. Modes 1 and 5 count it down from 18, and modes 2 and 4 count
     * it up from 0.
     */
    public static int step;
    public static int mode;
    public static int baseTopHeight;
    public static int baseBottomHeight;
    private static int shakeAmount;
    private static int shakeFrames;
    private static int phase;
    private static byte direction;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int cellSize;
    private static int cellCount;
    private static boolean wipeHorizontal;
    public static byte fadeType;
    public static int fadeStep;
    private static int alpha;
    private static int fadeColor;
    private static int[] polyX;
    private static int[] polyY;
    public static int viewX;
    public static int viewY;
    public static int viewW;
    public static int viewH;
    /**
     * Per-effect switches indexed by slot. drawAll reads slots 2 (wipe), 8 (curtain), 10 (fade)
     * and 14 (progress bar) and draws an effect only while its slot is above 0.
     */
    private static int[] taskStates;
    public static boolean slowMotion;
    public static int frame;
    public static int seed;
    /**
     * Counter steps that each window animation takes per drawWindows call. It starts at 1, and any
     * type 4 window raises it to 3.
     */
    public static int stepsPerFrame;
    public static int activeWindow;
    public static int lastWindow;
    /**
     * Set by the fourth type 1 window draw since repeatCount was last zeroed; any animating window
     * zeroes that count. Opening and closing windows and reset clear this flag.
     */
    public static boolean windowsDone;
    /**
     * Six slots of ten columns each: 0 type (0 = free), 1 to 4 x, y, width and height, 5 loop, 6
     * and 7 horizontal and vertical inset counters, 8 the type 4 direction flag, 9 the opening
     * type saved when the window becomes type 1.
     */
    public static int[][] windows;
    private static int repeatCount;
    public static boolean showBar;
    public static int barHeight;
    public static int barFill;
    public static int barWidth;
    public static int blinkTimer;

    public ScreenEffects() {
    }

    /**
     * 设置幕布模式：1、5 黑边收起，2、4 黑边展开，0 固定黑边，3 关闭幕布，6 显示背景图
     */
    public static void setMode(int i) {
        // Each curtain mode except 6 writes slot 8, which mode 3 clears and the others set. Any
        // value not handled here changes nothing.
        if (i == 1) {
            mode = 1;
            // Mode 1 keeps the current base heights, so after mode 3 it starts from two bands of
            // 161 rows that cover the screen and then retracts them.
            step = 18;
            setTaskState(1, 8);
        } else if (i == 2) {
            mode = 2;
            step = 0;
            setTaskState(1, 8);
        } else if (i == 4) {
            baseTopHeight = 0;
            baseBottomHeight = 0;
            mode = 4;
            step = 0;
            setTaskState(1, 8);
        } else if (i == 5) {
            // Mode 5 sets the base heights, but its bands are computed from step alone, giving 64
            // and 32 rows at step 18.
            baseTopHeight = 64;
            baseBottomHeight = 32;
            mode = 5;
            step = 18;
            setTaskState(1, 8);
        } else if (i == 0) {
            step = 0;
            // In mode 0 the band heights are baseTopHeight and baseBottomHeight, matching the end
            // state of mode 4.
            baseTopHeight = 64;
            baseBottomHeight = 32;
            mode = 0;
            setTaskState(1, 8);
        } else if (i == 3) {
            mode = 3;
            baseTopHeight = 0;
            baseBottomHeight = 0;
            step = 0;
            setTaskState(0, 8);
        } else if (i == 6) {
            // Mode 6 does not touch slot 8, so a running curtain keeps calling drawCurtain, which
            // then takes the zero-height branch.
            ImageUtil.fitImage(GameScreen.bgImage, 0, 0, 320);
            mode = 6;
        }
    }

    /**
     * Moves step once per call for the current mode and hands over at the end of the range: 1 and
     * 5 go to 3, 2 goes to 6, and 4 goes to 0. It then fills the top and bottom black bands.
     */
    private static void drawCurtain(Graphics g) {
        int topHeight;
        int bottomHeight;
        int newStep;
        int current;
        int progress = 0;
        // When a hand-over happens below, mode already holds the new value by the time the heights
        // are computed. That frame therefore uses the new mode's heights, which are zero for modes
        // 3 and 6.
        if (mode == 1) {
            newStep = step - 1;
            step = newStep;
            if (newStep < 0) {
                step = 0;
                setMode(3);
            }
        } else if (mode == 2) {
            newStep = ++step;
            if (step > 18) {
                step = 18;
                setMode(6);
            }
        } else if (mode == 4) {
            newStep = ++step;
            if (step > 18) {
                step = 18;
                // setMode(0) resets step to 0 and sets the bases to 64 and 32, which matches mode
                // 4 at step 18.
                setMode(0);
            }
        } else if (mode == 5) {
            newStep = step - 1;
            step = newStep;
            if (newStep < 0) {
                step = 0;
                setMode(3);
            }
        } else if (mode == 0) {
            step = 0;
        }
        if (mode == 2 || mode == 1 || mode == 0) {
            progress = step > 18 ? 18 : step;
            // At step 18 each band is 161 pixels, so the two overlap and cover all 320 rows. With
            // baseTopHeight 64 and step 9 the top band is 64 + 9*97/18 = 112.
            topHeight = baseTopHeight + progress * (160 - baseTopHeight + 1) / 18;
            bottomHeight = baseBottomHeight + progress * (160 - baseBottomHeight + 1) / 18;
        } else if (mode == 4 || mode == 5) {
            progress = current = step;
            // Modes 4 and 5 scale from zero: step 9 gives a top band of 9*64/18 = 32 and a bottom
            // band of 9*32/18 = 16.
            topHeight = current * 64 / 18;
            bottomHeight = progress * 32 / 18;
        } else {
            topHeight = 0;
            bottomHeight = 0;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, topHeight);
        g.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        // The two grey lines shade the inner edge of each band and are skipped only at progress
        // 18. progress stays 0 in the zero-height branch, so the lines are then drawn at the
        // screen edges.
        if (progress != 18) {
            g.setColor(0x414141);
            g.drawLine(0, topHeight, 240, topHeight);
            g.drawLine(0, 320 - bottomHeight - 1, 240, 320 - bottomHeight - 1);
            g.setColor(0x6a6a6a);
            g.drawLine(0, topHeight + 1, 240, topHeight + 1);
            g.drawLine(0, 320 - bottomHeight - 2, 240, 320 - bottomHeight - 2);
        }
    }

    public static void setShake(int speed, int time) {
        if (speed != 0) {
            shakeAmount = speed;
        }
        if (time != 0) {
            // time is divided by the frame length to give a frame count, so 700 gives 10 frames.
            // Zero keeps the previous value.
            shakeFrames = time / MainCanvas.FRAME_MILLIS;
        }
    }

    /**
     * Moves Viewport.offsetX and offsetY by the same amount, so anything drawn relative to
     * Viewport shakes diagonally.
     */
    public static void shakeStep() {
        if (shakeFrames > 0) {
            // The offset alternates sign each frame. An even frame count returns the viewport to
            // where it started, and an odd one leaves it shifted by -shakeAmount.
            if ((shakeFrames & 1) == 0) {
                Viewport.offsetX += shakeAmount;
                Viewport.offsetY += shakeAmount;
            } else {
                Viewport.offsetX -= shakeAmount;
                Viewport.offsetY -= shakeAmount;
            }
            shakeFrames--;
        }
    }

    /**
     * Starts the wipe by marking slot 2. drawWipe uses whatever rectangle and strip size setWipe
     * last stored.
     */
    public static void setDirection(byte b) {
        direction = b;
        setTaskState(1, 2);
    }

    public static void setWipe(int x, int y, int w, int h, int size, boolean horizontal) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        cellSize = size;
        // Adds one strip beyond those that fit, so the remainder is covered: a 240-wide horizontal
        // wipe with size 20 gets 240/20 + 1 = 13 strips. A size of 0 throws ArithmeticException.
        cellCount = (horizontal ? clipW : clipH) / cellSize + 1;
        wipeHorizontal = horizontal;
    }

    /**
     * phase rests at -1 and is incremented before use, so the first frame has phase 0. The wipe
     * draws 2*cellCount frames, which is 26 for 13 strips, and the next call ends it.
     */
    private static boolean drawWipe(Graphics g) {
        int current = ++phase;
        if (current >= -cellCount && current < 2 * cellCount) {
            g.setClip(clipX, clipY, clipW, clipH);
            g.setColor(0x000000);
            // Strip k starts at k*cellSize from the screen origin and is extent-k pixels long, so
            // each strip lags its neighbour by one pixel. With direction 1 at phase 5, strip 0 is
            // 5 wide and strip 5 is empty. fillRect draws nothing for a length of zero or less.
            int extent = direction == 0 ? cellSize - current : current;
            int cell;
            if (wipeHorizontal) {
                for (cell = 0; cell < cellCount; ++cell) {
                    g.fillRect(cell * cellSize, 0, extent - cell, clipH);
                }
            } else {
                for (cell = 0; cell < cellCount; ++cell) {
                    g.fillRect(0, cell * cellSize, clipW, extent - cell);
                }
            }

            return true;
        } else {
            // At the end the wipe frees task slot 2 and resets direction and phase (to -1, as at
            // the start), so setDirection must be called again to restart.
            setTaskState(0, 2);
            direction = -1;
            phase = -1;
            return false;
        }
    }

    /**
     * Sets the rectangle that the fade clips to and fills, stored as a four-point polygon for
     * fillPolygon.
     */
    public static void setView(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        polyX = new int[]{x, x + w, x + w, x};
        polyY = new int[]{y, y, y + h, y + h};
    }

    /**
     * Type 1 fades in from transparent to opaque; any other type fades out from opaque to
     * transparent.
     */
    public static void startFade(byte b, int color, int duration) {
        alpha = b == 1 ? 0 : 0xFF;
        fadeType = b;
        fadeColor = color;
        // duration is in the same 70-per-frame units as setShake: 700 gives a step of 25 and a
        // full fade in 11 frames. A duration of 0 throws ArithmeticException.
        fadeStep = 255 * MainCanvas.FRAME_MILLIS / duration;
        setTaskState(1, 10);
    }

    /**
     * A fade-in stops at 255 but keeps slot 10 set, so it keeps covering the view. A fade-out that
     * reaches 0 clears the slot and restores the full-screen view, then still draws this last,
     * fully transparent frame.
     */
    private static void drawFade(Graphics g, int x, int y, int w, int h) {
        if (fadeType == 1) {
            alpha += fadeStep;
            if (alpha >= 255) {
                alpha = 255;
            }
        } else {
            alpha -= fadeStep;
            if (alpha <= 0) {
                alpha = 0;
                setView(0, 0, 240, 320);
                setTaskState(0, 10);
            }
        }

        // fadeColor is ORed in after the alpha, so it must have no top byte of its own: 0x000000
        // at alpha 128 gives 0x80000000.
        int argb = (alpha << 0x18) | fadeColor;
        g.setClip(x, y, w, h);
        GameScreen.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argb);
    }

    private static void setTaskState(int i, int index) {
        if (index >= 0 && index < taskStates.length) {
            taskStates[index] = i;
            if (i <= 0) {
                return;
            }
        }
    }

    /**
     * Returns the array itself, so writes by a caller change what drawAll draws. Slot 14 for the
     * progress bar is set by no method of this class.
     */
    public static final int[] getTaskStates() {
        return taskStates;
    }

    /**
     * Stops every effect at once but leaves mode, step, phase, alpha and the windows unchanged. A
     * wipe stopped here resumes from its old phase when setDirection is called again.
     */
    public static void clearTaskStates() {
        int i = 0;
        while (i < taskStates.length) {
            taskStates[i] = 0;
            ++i;
        }
    }

    /**
     * Draws in a fixed order, so the curtain covers the wipe, the fade covers both, and the
     * progress bar ends up on top.
     */
    public static void drawAll(Graphics g) {
        if (taskStates[2] > 0) {
            drawWipe(g);
        }
        if (taskStates[8] > 0) {
            drawCurtain(g);
        }
        if (taskStates[10] > 0) {
            drawFade(g, viewX, viewY, viewW, viewH);
        }
        if (taskStates[14] > 0) {
            drawProgressBar(g);
        }
    }

    public static void setSlowMotion(boolean value) {
        if (slowMotion != value) {
            slowMotion = value;
        }
    }

    /**
     * Takes the first slot whose type is 0 and returns its index, or -1 when all six are in use.
     * Type 2 counts 6-pixel steps to half the size: width 120 gives 120/2/6-1 = 9, so it first
     * draws 120-2*54 = 12 wide. Type 4 counts single pixels from its largest inset. Other types
     * keep columns 6 and 7 from the slot's last use.
     */
    public static int addWindow(int sX, int sY, int eX, int eY, int type, int loop, int offsetMode) {
        int index = -1;
        for (int i = 0; i < windows.length; i++) {
            if (windows[i][0] == 0) {
                windows[i][0] = type;
                windows[i][1] = sX;
                windows[i][2] = sY;
                windows[i][3] = eX;
                windows[i][4] = eY;
                windows[i][5] = loop;
                if (windows[i][0] == 4) {
                    windows[i][6] = (windows[i][3] / 4 - 1); //宽
                    windows[i][7] = (windows[i][4] / 4 - 1); //高

                } else if (windows[i][0] == 2) {
                    windows[i][6] = (windows[i][3] / 2 / 6 - 1); //宽
                    windows[i][7] = (windows[i][4] / 2 / 6 - 1); //高

                } else if (windows[i][0] == 6) {
                    windows[i][6] = 0;
                    windows[i][7] = (windows[i][4] / 2 / 4 - 1); //高

                } else if (windows[i][0] == 5) {
                    windows[i][6] = (windows[i][3] / 2 / 4 - 1); //宽
                    windows[i][7] = 0;
                }
                windows[i][8] = offsetMode;
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Frees all slots without any closing animation. Counters, stepsPerFrame and repeatCount keep
     * their values.
     */
    public static void reset() {
        if (windows == null) {
            return;
        }
        for (int i = 0; i < windows.length; i++) {
            windows[i][0] = 0;
        }
        windowsDone = false;
    }

    /**
     * Frees one slot at once, with no closing animation. windowID must be below 6.
     */
    public static void closeWindow(int windowID) {
        if (windows == null || windowID < 0) {
            return;
        }
        windows[windowID][0] = 0;
    }

    /**
     * Starts the closing animation of a window that has finished opening. Column 9 is written only
     * when a window becomes type 1, so before that it holds the slot's earlier value.
     */
    public static void reopenWindow(int wID) {
        if (windows == null) {
            return;
        }
        // Maps the type in column 9 to a closing type: 2 to 3, 5 to 7, 6 to 8. Other values leave
        // the window unchanged.
        if (windows[wID][9] == 2) {
            windows[wID][0] = 3;
        } else if (windows[wID][9] == 5) {
            windows[wID][0] = 7;
        } else if (windows[wID][9] == 6) {
            windows[wID][0] = 8;
        }
    }

    public static void drawWindows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (windows == null) {
            return;
        }
        for (int i = 0; i < windows.length; i++) {
            drawWindow(g, i);
        }
    }

    private static void drawWindow(Graphics g, int windowID) {
        if (windowID < 0) {
            Debug.assertTrue(false, "windowID 不正确");
            return;
        }
        switch (windows[windowID][0]) {
            case 1: {
                drawWindowFrame(g, windows[windowID][1], windows[windowID][2], windows[windowID][3], windows[windowID][4], 0);
                // repeatCount is shared by all windows, so two type 1 windows on screen reach the
                // limit in two frames.
                if ((++repeatCount) > 3) {
                    windowsDone = true;
                }
                break;
            }
            case 2:             //窗口向外展开，展开完毕后转为类型 1
            case 5:
            case 6: {
                repeatCount = 0;
                windowsDone = false;
                // Counters move stepsPerFrame steps per frame but the frame is drawn only on the
                // last pass, so stepsPerFrame sets the speed.
                for (int layer = 0; layer < stepsPerFrame; layer++) {
                    int insetX;
                    int insetY;
                    if (windows[windowID][0] == 2) {
                        // The insets use the counters from before this pass's decrement, so the
                        // frame drawn on the last pass lags the counters by one step.
                        insetX = windows[windowID][6] * 6;
                        insetY = windows[windowID][7] * 6;
                    } else {
                        insetX = windows[windowID][6] * 4;
                        insetY = windows[windowID][7] * 4;
                    }
                    if (layer == stepsPerFrame - 1) {
                        drawWindowFrame(g, windows[windowID][1] + insetX, windows[windowID][2] + insetY, windows[windowID][3] - 2 * insetX, windows[windowID][4] - 2 * insetY, 0);
                    }
                    if (windows[windowID][0] == 2) {
                        if (windows[windowID][6] > 0) {
                            --windows[windowID][6];
                        }
                        if (windows[windowID][7] > 0) {
                            --windows[windowID][7];
                        }
                    } else if (windows[windowID][0] == 5) {
                        if (windows[windowID][6] > 0) {
                            --windows[windowID][6];
                        }
                    } else if (windows[windowID][0] == 6) {
                        if (windows[windowID][7] > 0) {
                            --windows[windowID][7];
                        }
                    }

                    // Both counters at 0 means fully open. The opening type is saved for
                    // reopenWindow and the window becomes type 1, so any remaining passes in this
                    // call draw it at full size.
                    if (windows[windowID][6] == 0 && windows[windowID][7] == 0) {
                        windows[windowID][9] = windows[windowID][0];
                        windows[windowID][0] = 1;
                    }
                }
                break;
            }
            case 3:             //窗口向内收起，收起完毕后关闭
            case 7:
            case 8: {
                repeatCount = 0;
                windowsDone = false;
                for (int layer = 0; layer < stepsPerFrame; layer++) {
                    int insetX;
                    int insetY;
                    int maxX;
                    int maxY = 0;
                    // Type 3 closes a window that opened as type 2, in the same 6-pixel steps.
                    if (windows[windowID][0] == 3) {
                        insetX = windows[windowID][6] * 6;
                        insetY = windows[windowID][7] * 6;
                        // These limits recompute the start values that addWindow used for the
                        // matching opening type. A window therefore shrinks back to the size it
                        // first appeared at, and then type 0 frees its slot.
                        maxX = windows[windowID][3] / 2 / 6 - 1;
                        maxY = windows[windowID][4] / 2 / 6 - 1;
                    } else {
                        insetX = windows[windowID][6] * 4;
                        insetY = windows[windowID][7] * 4;
                        maxX = windows[windowID][3] / 2 / 4 - 1;
                        maxY = windows[windowID][4] / 2 / 4 - 1;
                    }
                    if (layer == stepsPerFrame - 1) {
                        drawWindowFrame(g, windows[windowID][1] + insetX, windows[windowID][2] + insetY, windows[windowID][3] - 2 * insetX, windows[windowID][4] - 2 * insetY, 0);
                    }
                    if (windows[windowID][0] == 3) {
                        if (windows[windowID][6] < maxX) {
                            ++windows[windowID][6];
                        }
                        if (windows[windowID][7] < maxY) {
                            ++windows[windowID][7];
                        }
                    } else if (windows[windowID][0] == 7) {
                        if (windows[windowID][6] < maxX) {
                            ++windows[windowID][6];
                        }
                    } else if (windows[windowID][0] == 8) {
                        if (windows[windowID][7] < maxY) {
                            ++windows[windowID][7];
                        }
                    }
                    if (windows[windowID][0] == 3) {
                        if (windows[windowID][6] == maxX && windows[windowID][7] == maxY) {
                            windows[windowID][0] = 0;
                        }
                    } else if (windows[windowID][0] == 7) {
                        if (windows[windowID][6] == maxX) {
                            windows[windowID][0] = 0;
                        }
                    } else if (windows[windowID][0] == 8) {
                        if (windows[windowID][7] == maxY) {
                            windows[windowID][0] = 0;
                        }
                    }
                }
                break;
            }
            case 4: {
                int layer;
                int insetX;
                int insetY;
                repeatCount = 0;
                // Sets the static stepsPerFrame, which also speeds up every other window drawn
                // afterwards.
                stepsPerFrame = 3;
                // Column 8 picks the direction, stepping one pixel per pass: 0 grows the inset
                // toward w/4-1 and h/4-1, and 1 shrinks it toward 0. Each end flips the flag, so
                // the window pulses until it is closed. Because addWindow starts the counters at
                // the limit, offsetMode 0 flips after one call with no change. Passing type 4 as
                // the frame mode draws the border only.
                if (windows[windowID][8] == 0) {
                    layer = 0;
                    while (layer < stepsPerFrame) {
                        insetX = windows[windowID][6];
                        insetY = windows[windowID][7];
                        if (layer == stepsPerFrame - 1) {
                            drawWindowFrame(g, windows[windowID][1] + insetX, windows[windowID][2] + insetY, windows[windowID][3] - 2 * insetX, windows[windowID][4] - 2 * insetY, windows[windowID][0]);
                        }
                        if (windows[windowID][6] < windows[windowID][3] / 4 - 1) {
                            ++windows[windowID][6];
                        }
                        if (windows[windowID][7] < windows[windowID][4] / 4 - 1) {
                            ++windows[windowID][7];
                        }
                        if (windows[windowID][6] == windows[windowID][3] / 4 - 1 && windows[windowID][7] == windows[windowID][4] / 4 - 1) {
                            windows[windowID][8] = 1;
                        }
                        ++layer;
                    }
                } else {
                    layer = 0;
                    while (layer < stepsPerFrame) {
                        insetX = windows[windowID][6];
                        insetY = windows[windowID][7];
                        if (layer == stepsPerFrame - 1) {
                            drawWindowFrame(g, windows[windowID][1] + insetX, windows[windowID][2] + insetY, windows[windowID][3] - 2 * insetX, windows[windowID][4] - 2 * insetY, windows[windowID][0]);
                        }
                        if (windows[windowID][6] > 0) {
                            --windows[windowID][6];
                        }
                        if (windows[windowID][7] > 0) {
                            --windows[windowID][7];
                        }
                        if (windows[windowID][6] == 0 && windows[windowID][7] == 0) {
                            windows[windowID][8] = 0;
                        }
                        ++layer;
                    }
                }
                break;

            }
        }
    }

    /**
     * Fills the rectangle unless mode is 4, then tiles the edge images along each side and draws
     * the corner image, flipped or rotated, at each corner. Each image group is skipped when its
     * first entry is null.
     */
    private static void drawWindowFrame(Graphics g, int x, int y, int w, int h, int mode) {
        if (mode != 4) {
            g.setColor(0x442211);
            g.fillRect(x, y, w, h);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (GameScreen.verticalEdgeImages[0] != null) {
            int edgeH = GameScreen.verticalEdgeImages[0].getHeight();
            int halfW = GameScreen.verticalEdgeImages[0].getWidth() >> 1;
            // Only whole tiles are drawn, starting half a tile in: h 100 with 16-row tiles draws
            // 100/16 = 6 tiles from y+8 onward.
            int count = h / edgeH;
            int n = 0;
            while (n < count) {
                // The right edge is drawn as is and the left one flipped horizontally, each 2 pixels
                // inside the frame.
                g.drawImage(GameScreen.verticalEdgeImages[0], x + w - halfW - 2, y + edgeH / 2 + n * edgeH, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(GameScreen.verticalEdgeImages[0], x - halfW + 2, y + edgeH / 2 + n * edgeH, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                ++n;
            }
        }
        if (GameScreen.horizontalEdgeImages[0] != null) {
            int edgeW = GameScreen.horizontalEdgeImages[0].getWidth();
            int halfH = GameScreen.horizontalEdgeImages[0].getHeight() >> 1;
            int count = w / edgeW;
            int n = 0;
            while (n < count) {
                g.drawImage(GameScreen.horizontalEdgeImages[0], x + edgeW / 2 + n * edgeW, y - halfH + 2, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(GameScreen.horizontalEdgeImages[0], x + edgeW / 2 + n * edgeW, y + h - halfH - 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                ++n;
            }
        }
        if (GameScreen.cornerImages[0] != null) {
            int halfW = GameScreen.cornerImages[0].getWidth() >> 1;
            int halfH = GameScreen.cornerImages[0].getHeight() >> 1;
            g.drawImage(GameScreen.cornerImages[0], x - halfW + 2, y - halfH + 2, Graphics.TOP | Graphics.LEFT);
            dg.drawImage(GameScreen.cornerImages[0], x - halfW + 2, y + h - halfH - 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(GameScreen.cornerImages[0], x + w - halfW - 2, y - halfH + 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(GameScreen.cornerImages[0], x + w - halfW - 2, y + h - halfH - 2, Graphics.TOP | Graphics.LEFT, 180);
        }
    }

    /**
     * The outline spans barWidth+1 pixels from x 40, and the fill starts one pixel in. A barFill
     * from 0 to barWidth therefore keeps the red inside the outline. showBar hides the bar while
     * slot 14 stays set.
     */
    private static void drawProgressBar(Graphics g) {
        if (showBar) {
            g.setColor(0xFFFFFF);
            g.drawRoundRect(40, 304, barWidth + 1, barHeight, 2, 2);
            g.setColor(0xFF0000);
            g.fillRect(41, 305, barFill, barHeight - 1);
        }
    }

    /**
     * Counts blinkTimer down to 0 and returns true while the remaining count is odd. Starting from
     * 6, the calls return true, false, true, false, true, false, and then false from then on.
     */
    public static boolean tickBlink() {
        if (ScreenEffects.blinkTimer > 0) {
            ScreenEffects.blinkTimer--;
        }
        int timer = ScreenEffects.blinkTimer;
        if (timer % 2 == 1) {
            return true;
        } else {
            return false;
        }
    }

    static {
        // Starts with the fade view and polygon covering the full 240×320 screen, the wipe idle at
        // phase -1, windows advancing one step per call, and six empty window slots.
        polyX = new int[]{0, 240, 240, 0};
        polyY = new int[]{0, 0, 320, 320};
        viewW = 240;
        viewH = 320;
        taskStates = new int[19];
        phase = -1;
        seed = 1064807167;
        stepsPerFrame = 1;
        activeWindow = -1;
        lastWindow = -1;
        windows = new int[6][10];
    }
}
