/*
 * Runs the game loop on its own thread through a splash sequence, staged resource loading, and
 * then the menu and dialog screens. run() waits for the canvas to be shown. Each tick it calls
 * update(), or only watches two exit keys when screenMode is non-zero, then restarts stopped music
 * and repaints, pacing each tick to at least 50 ms. update() dispatches on state, changeState()
 * runs each state's entry actions, and advanceLoading() steps loadStage from 0 to 7 before
 * initGame() lays out sprites and builds the DialogBox. The static ready flag, taken atomically by
 * takeReady(), passes control between the loop and renderFrame() so that updating and painting
 * never overlap. When the loop ends, a non-zero exitCode opens a PromoScreen; otherwise the midlet
 * is destroyed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRunner extends GameBase implements Runnable {

    /**
     * In states 2 and 5 this outranks every other overlay: only key bit 0x40000 is read, which
     * clears it and resumes the music track for the current state.
     */
    public boolean paused;
    /**
     * Checked after paused and showMoreGames. Key bit 0x40000 dismisses it and drops
     * Constants.pendingCommand, and key bit 0x20000 stops the music and ends the loop with
     * exitCode 2.
     */
    public boolean showExitPrompt;
    /**
     * Every tick in this mode stops the music. Key bit 0x40000 ends the loop with exitCode left
     * unchanged, and key bit 0x20000 ends it with exitCode 2.
     */
    public boolean showMoreGames;

    /**
     * Set in initGame() from the application property "User-Cheat" being exactly "ON".
     */
    public static boolean cheatEnabled;

    /**
     * Loaded lazily from /Hbg.png the first time either prompt is painted, then kept.
     */
    public Image backgroundImage;

    /**
     * Sets clearPending first so the next paint wipes the screen; only the branches for states 0,
     * 1 and 2 cancel that clear again. Keys are zeroed after the switch so that a key held during
     * it is not read by the new state.
     */
    public void changeState(int newState) {
        clearPending = true;
        switch (newState) {
            case 0:
                try {
                    splash = null;
                    System.gc();
                    // The pre-increment advances to the next splash step on each entry, and the
                    // old image is released before decoding to free memory. Any failure, including
                    // an index past the end of splashSteps, backdates splashTime by 1500 ms so
                    // update() moves on at the next tick.
                    splash = Image.createImage(splashSteps[++splashIndex]);
                    splashTime = System.currentTimeMillis();
                    clearPending = false;
                } catch (Exception e) {
                    splash = null;
                    splashTime = System.currentTimeMillis() - 1500L;
                }
                break;
            case 1:
                Constants.openResource(loadStage);
                clearPending = false;
                break;
            case 2:
                splash = null;
                clearPending = false;
                // Depends on menuPanel already existing; initGame() builds it before calling
                // changeState(2).
                menuPanel.active = true;
                break;
            case 3:
                startIntro();
                break;
            case 5:
                menuPanel.show(19);
                break;
        }
        state = newState;
        Constants.keyState = 0;
        Constants.keyPressed = 0;
    }

    /**
     * Keys are read once per tick. In states 2 and 5 the overlays are checked in a fixed priority
     * (paused, showMoreGames, showExitPrompt, then the panel), and each overlay branch zeroes
     * keyState so the panel never sees keys the overlay consumed.
     */
    public void update() {
        Constants.updateKeys();
        switch (state) {
            case 0:
                if (System.currentTimeMillis() - splashTime > 1500L) {
                    // Once 1500 ms have passed on the current image, there are three cases. An
                    // index equal to the array length shows /t.png with the time backdated so it
                    // is checked again at the next tick. An index beyond the length starts
                    // loading. Any other index enters the next splash step.
                    if (splashIndex == splashSteps.length) {
                        splashIndex = 2;
                        splash = null;
                        System.gc();
                        splashTime = System.currentTimeMillis() - 1500L;
                        clearPending = true;
                        try {
                            splash = Image.createImage("/t.png");
                        } catch (Exception e) {
                            splash = null;
                        }
                    } else if (splashIndex > splashSteps.length) {
                        changeState(1);
                    } else {
                        changeState(0);
                    }
                }
                break;
            case 1:
                advanceLoading();
                break;
            case 2:
            case 5:
                if (paused) {
                    if ((Constants.keyState & 0x40000) != 0) {
                        paused = false;
                        if (midi != null) {
                            if (state == 2) {
                                // Track 0 belongs to state 2 and track 1 to state 5, both passed
                                // -1 as the second argument.
                                midi.play(0, -1);
                            } else if (state == 5) {
                                midi.play(1, -1);
                            }
                        }
                    }
                    Constants.keyState = 0;
                } else if (showMoreGames) {
                    if ((Constants.keyState & 0x40000) != 0) {
                        // exitCode is left as it is here, so if it is still 0, run() destroys the
                        // midlet instead of showing the promo.
                        clearPending = true;
                        running = false;
                    } else if ((Constants.keyState & 0x20000) != 0) {
                        exitCode = 2;
                        running = false;
                    }
                    if (midi != null) {
                        midi.stop();
                    }
                    Constants.keyState = 0;
                } else if (showExitPrompt) {
                    if ((Constants.keyState & 0x40000) != 0) {
                        Constants.pendingCommand = null;
                        showExitPrompt = false;
                    } else if ((Constants.keyState & 0x20000) != 0) {
                        if (midi != null) {
                            midi.stop();
                        }
                        exitCode = 2;
                        running = false;
                    }
                    Constants.keyState = 0;
                } else {
                    menuPanel.handleInput();
                }
                break;
            case 3:
                updateIntro();
                break;
            case 4:
                updateMenu();
                break;
        }
    }

    /**
     * Advances only when Constants.processEntry() reports the current entry done, so each tick
     * moves at most one stage. For example, finishing stage 3 opens resource 4, and finishing
     * stage 7 calls initGame(). The step from 0 to 1 also forces state 1 and drops sprites 0 and
     * 1.
     */
    public void advanceLoading() {
        inputReady = Constants.processEntry();
        if (inputReady) {
            if (loadStage == 0) {
                loadStage = 1;
                Constants.openResource(loadStage);
                state = 1;
                sprites[0] = null;
                sprites[1] = null;
                System.gc();
            } else if (loadStage == 1) {
                loadStage = 2;
                Constants.openResource(loadStage);
            } else if (loadStage > 1 && loadStage < 7) {
                loadStage = loadStage + 1;
                Constants.openResource(loadStage);
            } else if (loadStage == 7) {
                initGame();
            }
        }
    }

    private void initGame() {
        leftBg = bgPair[0];
        rightBg = bgPair[1];
        System.gc();
        // The second row repeats the first with a null last slot, and the third row swaps in
        // sprites 71 to 74.
        this.menuFrames = (new Sprite[][] {{this.sprites[80], this.sprites[81], this.sprites[82], this.sprites[83], this.sprites[84], this.sprites[88], this.sprites[90]},
                {this.sprites[80], this.sprites[81], this.sprites[82], this.sprites[83], this.sprites[84], this.sprites[88], null},
                {this.sprites[71], this.sprites[72], this.sprites[73], this.sprites[74], this.sprites[84], this.sprites[88], this.sprites[90]}});
        // Halving the stored bound is not idempotent, so this setup relies on initGame() running
        // once per load.
        this.sprites[86].setFrameBound(6, 0, this.sprites[86].getFrameBound(6, 0) / 2);
        this.sprites[87].setFrameBound(6, 0, this.sprites[87].getFrameBound(6, 0) / 2);
        this.optionSprites = (new Sprite[] {this.sprites[86], this.sprites[87], this.sprites[60]});
        this.menuCache.clear();

        // Entry index of menuCounts pairs with entry index + 20 of menuIds.
        for (int index = 0; index < menuCounts.length; ++index) {
            Constants.placeItem(menuIds[index + 20], menuCounts[index] + 1, 0, 2);
        }

        // Centres of the left and right screen halves and of the upper and lower rows
        int leftX = (screenWidth / 2 - sprites[65].width) / 2 + sprites[65].width / 2;
        // For example, with screenWidth = 240 and sprites[64].width = 100, this gives 120 + 10 + 50
        // = 180, the centre of the right half.
        int rightX = screenWidth / 2 + (screenWidth / 2 - sprites[64].width) / 2 + sprites[64].width / 2;
        // upperY is the middle of the area above bottomY, and lowerY is the middle of the area
        // from topY down. For example, screenHeight 320 with topY 160 gives 160 + 80 = 240. For
        // leftX, screenWidth 240 with a sprite 65 width of 80 gives (120 - 80) / 2 + 40 = 60, the
        // centre of the left half.
        int upperY = bottomY / 2;
        int lowerY = topY + (screenHeight - topY) / 2;
        // Each layout pair is a top-left corner. This pair centres sprite 64 on (rightX, lowerY).
        this.layout[0] = rightX - sprites[64].width / 2;
        this.layout[1] = lowerY - sprites[64].height / 2;
        // Clip region 3 is built from sprite 64's frame-3 bounds offset by the corner just stored,
        // so it must follow layout[0] and layout[1].
        Sprite.setClipRect(3, this.layout[0] + this.sprites[64].getFrameBound(3, 3), this.layout[1] + this.sprites[64].getFrameBound(5, 3), this.sprites[64].getFrameBound(6, 3), this.sprites[64].getFrameBound(7, 3));
        this.layout[2] = leftX - sprites[65].width / 2;
        this.layout[3] = lowerY - sprites[65].height / 2;
        this.layout[4] = this.layout[2];
        // Sprite 66 shares sprite 65's x and is centred on the upper row.
        this.layout[5] = upperY - sprites[66].height / 2;
        // A point 11 pixels left of and above sprite 66's centre.
        this.layout[6] = this.layout[4] + (sprites[66].width / 2) - 11;
        this.layout[7] = this.layout[5] + (sprites[66].height / 2) - 11;
        // rightX + sprites[64].width / 2 is the right edge of sprite 64, so sprites 67, 68 and 69
        // are right-aligned to it. For example, rightX 180, width 100 and a sprite width of 40
        // give 230 - 40 = 190.
        this.layout[8] = rightX + sprites[64].width / 2 - sprites[67].width;
        this.layout[9] = upperY - sprites[67].height / 2;
        this.layout[10] = rightX + sprites[64].width / 2 - sprites[68].width;
        // Vertical centring here uses frame 0's bound 7 rather than the sprite height.
        this.layout[11] = upperY - sprites[68].getFrameBound(7, 0) / 2;
        // The point sits width/2 + width/8 across. For a width of 80, that is 40 + 10 = 50 pixels
        // from layout[10].
        this.layout[16] = this.layout[10] + (sprites[68].width >> 1) + (sprites[68].width >> 3);
        this.layout[17] = this.layout[11] + (sprites[68].height >> 1);
        // Holds the same values as layout[10] and layout[11], in separate slots.
        this.layout[12] = rightX + sprites[64].width / 2 - sprites[68].width;
        this.layout[13] = upperY - sprites[68].getFrameBound(7, 0) / 2;
        this.layout[14] = rightX + sprites[64].width / 2 - sprites[69].width;
        this.layout[15] = lowerY - sprites[69].getFrameBound(7, 0) / 2;
        this.layout[18] = this.layout[12] + (sprites[68].width >> 1) + (sprites[68].width >> 3);
        this.layout[19] = this.layout[13] + (sprites[68].height >> 1);
        this.layout[20] = this.layout[14] + (sprites[69].width >> 1) + (sprites[69].width >> 3);
        this.layout[21] = this.layout[15] + (sprites[69].height >> 1);
        // The horizontal screen centre on the upper row.
        this.layout[22] = screenWidth >> 1;
        this.layout[23] = upperY;
        // Recreated at the current screen size. It must exist before the DialogBox is built and
        // painted.
        GameCanvas.buffer = Image.createImage(screenWidth, screenHeight);
        GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();
        Constants.keyState = 0;
        Constants.keyPressed = 0;
        // Built only after the layout and the new buffer exist. handleKey(8, 1) and changeState(2)
        // then activate it.
        this.menuPanel = new DialogBox(1, this);
        handleKey(8, 1);
        changeState(2);
        // The loading indicator is painted only in states 0 and 1, which initGame() has now left.
        sprites[62] = null;
        try {
            // getAppProperty returns null when the property is absent, and the resulting
            // NullPointerException is swallowed, leaving cheatEnabled unchanged.
            GameRunner.cheatEnabled = midlet.getAppProperty("User-Cheat").equals("ON");
        } catch (Exception e) {
        }
        // Keys set during the slow setup are not carried into the first menu tick.
        Constants.keyState = 0;
        Constants.keyPressed = 0;
    }

    /**
     * These hooks do nothing in this class, and handleKey() always returns true, so state 4 paints
     * nothing and state 3 shows only the panel.
     */
    public void startIntro() {
    }

    public void updateIntro() {
    }

    public void updateMenu() {
    }

    public void drawMenu() {
    }

    public boolean handleKey(int action, int arg) {
        return true;
    }

    public void run() {
        // Wait for the canvas to be shown, forcing a size update if it takes too long
        int i = 1000;
        while (!shown) {
            Thread.yield();
            // The post-decrement means about 1002 yields pass before shown is forced and the
            // canvas is asked to recompute its size.
            if(i-- < 0){
                shown = true;
                canvas.sizeChanged(-1, -1);
                break;
            }
        }
        long time = 0;
        while (running) {
            time = System.currentTimeMillis();
            if (!suspended && takeReady()) {
                // Cleared while updating so renderFrame() skips any paint that arrives mid-update.
                // It is set again before the repaint below.
                // Any screenMode other than 0 shows only the narrow or wide notice image. In that
                // mode the loop only watches for the keys that end the game.
                if (canvas.screenMode == 0) {
                    update();
                } else {
                    Constants.updateKeys();
                    // Either key bit ends the loop while a notice image is showing.
                    if ((Constants.keyState & 0x40000) != 0 || (Constants.keyState & 0x8000) != 0) {
                        running = false;
                    }
                }
                // Whenever the player reports state 2 while music is neither paused nor disabled,
                // the current track is replayed.
                if (midi != null && midi.getPlayerState() == 2 && !paused && !midiDisabled) {
                    midi.play(midi.currentTrack, -1);
                }
                // Must come before repaintNow(); otherwise renderFrame() would fail takeReady()
                // and draw nothing.
                ready = true;
                canvas.repaintNow();
                // If a tick took 15 ms, the thread sleeps 35 ms, giving about 20 ticks per second.
                // Slower ticks only yield.
                long elapsed = System.currentTimeMillis() - time;
                if (elapsed < 50) {
                    try {
                        Thread.sleep(50 - elapsed);
                    } catch (Exception e) {
                    }
                } else {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
        }
        if (exitCode != 0) {
            // Cleared so that renderFrame() stops drawing once the promo screen takes over.
            ready = false;
            new PromoScreen(this.midlet).show(exitCode);
        } else {
            this.midlet.destroyApp(false);
        }
    }

    /** Clears the ready flag and tells whether it was set, in one step for both threads. */
    private static synchronized boolean takeReady() {
        boolean wasReady = ready;
        ready = false;
        return wasReady;
    }

    /**
     * Returns without drawing unless it can take ready. Each drawing path sets ready again so the
     * loop's next takeReady() succeeds.
     */
    public void renderFrame(Graphics graphics) {
        if (!takeReady()) {
            return;
        }
        screenGraphics = graphics;
        if (canvas.screenMode != 0) {
            // Clears the whole canvas and centres the notice image for the mode, using anchor 20
            // (TOP|LEFT) offset by half the size difference. A 10x10 square is then drawn 5 pixels
            // in from the bottom-right corner. If the mode has no image, only the clear happens.
            Constants.fillClipArea(canvas.getWidth(), canvas.getHeight(), 0, screenGraphics);
            screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            if ((canvas.screenMode == 1 && canvas.narrowImage != null) || (canvas.screenMode == 2 && canvas.wideImage != null)) {
                Image image;
                if (canvas.screenMode == 1) {
                    image = canvas.narrowImage;
                } else {
                    image = canvas.wideImage;
                }
                screenGraphics.drawImage(image, (canvas.getWidth() - image.getWidth()) / 2, (canvas.getHeight() - image.getHeight()) / 2, 20);
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(canvas.getWidth() - 15, canvas.getHeight() - 15, 10, 10);
            }
            ready = true;
        } else {
            // One full clear, requested by changeState() or update(), before the normal drawing.
            if (clearPending) {
                Constants.fillClipArea(canvas.getWidth(), canvas.getHeight(), 0, screenGraphics);
                clearPending = false;
            }
            switch (state) {
                case 0:
                    if (splash == null) {
                        break;
                    }
                    // The background colour fill is applied only while splashIndex is below the
                    // length of splashSteps.
                    if (splashIndex < splashSteps.length) {
                        Constants.fillClipArea(canvas.getWidth(), canvas.getHeight(), splashColors[splashIndex], screenGraphics);
                    }
                    screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    screenGraphics.drawImage(splash, (canvas.getWidth() - splash.getWidth()) / 2, (canvas.getHeight() - splash.getHeight()) / 2, 20);
                    // falls through: the loading overlay is drawn over the splash too
                case 1:
                    // At loadStage 0 nothing more is drawn. Otherwise the indicator sits half its
                    // width from the right edge: canvas width 240 and width 20 give x = 210, y =
                    // 10. It advances one frame per paint.
                    if (loadStage != 0) {
                        screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        if (splash != null) {
                            screenGraphics.drawImage(splash, (canvas.getWidth() - splash.getWidth()) / 2, (canvas.getHeight() - splash.getHeight()) / 2, 20);
                        }
                        sprites[62].draw(screenGraphics, canvas.getWidth() - sprites[62].width - sprites[62].width / 2, sprites[62].height >> 1, -1);
                        sprites[62].step(Sprite.FORWARD);
                    }
                    break;
                case 2:
                    // The panel is drawn first so that any overlay covers it.
                    menuPanel.paint(screenGraphics);
                    if (paused) {
                        screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(16777215);
                        Constants.textFont.setColor(16777215);
                        Constants.textFont.drawAligned(screenGraphics, "\u6682\u505c", canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
                        Constants.textFont.drawAligned(screenGraphics, "\u8fd4\u56de", canvas.getWidth() - 2, canvas.getHeight() - 2, 40);
                    } else if (showExitPrompt) {
                        screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        if (backgroundImage == null) {
                            try {
                                backgroundImage = Image.createImage("/Hbg.png");
                            } catch (Exception e) {
                                System.out.println("" + e);
                            }
                        }
                        // Anchor 3 (HCENTER|VCENTER) centres the image on the canvas.
                        screenGraphics.drawImage(backgroundImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
                        screenGraphics.setColor(16777215);
                        Constants.textFont.setColor(16777215);
                        Constants.textFont.drawAligned(screenGraphics, "\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417?", canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
                        Constants.textFont.drawAligned(screenGraphics, "\u786e\u5b9a", 2, canvas.getHeight() - 2, 36);
                        Constants.textFont.drawAligned(screenGraphics, "\u8fd4\u56de", canvas.getWidth() - 2, canvas.getHeight() - 2, 40);
                    } else if (showMoreGames) {
                        screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(16777215);
                        Constants.textFont.setColor(16777215);
                        if (backgroundImage == null) {
                            try {
                                backgroundImage = Image.createImage("/Hbg.png");
                            } catch (Exception e) {
                                System.out.println("" + e);
                            }
                        }
                        screenGraphics.drawImage(backgroundImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
                        Constants.textFont.drawAligned(screenGraphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", canvas.getWidth() / 2, canvas.getHeight() / 2 - 15, 3);
                        Constants.textFont.drawAligned(screenGraphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
                        Constants.textFont.drawAligned(screenGraphics, "wap.gamechannel.example", canvas.getWidth() / 2, canvas.getHeight() / 2 + 15, 3);
                        Constants.textFont.drawAligned(screenGraphics, "\u786e\u5b9a", 2, canvas.getHeight() - 2, 36);
                        Constants.textFont.drawAligned(screenGraphics, "\u9000\u51fa", canvas.getWidth() - 2, canvas.getHeight() - 2, 40);
                    } else if (showHint) {
                        // Centred horizontally, and vertically within the band from 0 to hintY.
                        // For example, hintY 60 with height 20 gives y = 20.
                        sprites[89].draw(screenGraphics, (screenWidth - sprites[89].width) >> 1, (hintY - sprites[89].height) >> 1, -1);
                    }
                    break;
                case 3:
                // These states offer only the pause overlay, with no exit or more-games prompts.
                case 5:
                    menuPanel.paint(screenGraphics);
                    if (paused) {
                        screenGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        screenGraphics.setColor(16777215);
                        Constants.textFont.setColor(16777215);
                        Constants.textFont.drawAligned(screenGraphics, "\u6682\u505c", canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
                        Constants.textFont.drawAligned(screenGraphics, "\u8fd4\u56de", canvas.getWidth() - 2, canvas.getHeight() - 2, 40);
                    }
                    break;
                case 4:
                    drawMenu();
            }
            // Every normal-mode paint, state 4 included, hands the frame back to the loop and
            // clears repaintQueued.
            ready = true;
            repaintQueued = false;
        }
    }

    /**
     * Both DialogBox paint callbacks draw nothing in this class.
     */
    public void paintPanel(DialogBox panel, Graphics graphics) {
    }

    public void paintPanelOverlay(DialogBox panel, Graphics graphics) {
    }
}
