/*
 * Shows a bordered text window whose geometry, sprites, colors and soft keys come from a row of
 * GameCanvas.windowTable, and whose body text may hold 12-character '#' tokens for sprites,
 * inserted strings, cycling options and actions. show loads the row and parses an optional '#W'
 * header. It then calls layoutGeometry, and wrapText in layout mode, to count lines and find the
 * first and last choice lines, which set the scroll limits. handleInput moves the page or
 * selection through scrollUp and scrollDown, which call wrapText to turn a line index into the
 * text offset kept in pageStart; other presses go to runEmbeddedActions or to the static owner.
 * paint draws the frame and calls drawText, which wraps lines as wrapText does and records
 * embedded items in the static layoutTable; arrow positions, glyphWidth and owner are also static
 * and shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DialogBox {
    /**
     * Per-line scratch rows that drawText fills and reads back within the same line: [0] offset of
     * the token's '#', [1] 0 for a sprite or 1 for a text buffer, [2] its index, [3] frame, [4]
     * fixed x, or -100 for inline at the pen. Being static it is shared by every instance, and it
     * holds at most ten items per line.
     */
    private static int[][] layoutTable = new int[10][5];
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Rows that fit in the text area; show lowers it to totalLines when the text is shorter.
     */
    private int visibleLines;
    /**
     * Line count returned by wrapText in layout mode.
     */
    private int totalLines;
    public int textX;
    public int textY;
    /**
     * Pen x of the last line drawText laid out, after alignment.
     */
    public int alignOffset;
    private int textWidth;
    private int textHeight;
    /**
     * Line index, not choice number, of the highlighted choice.
     */
    private int selectedLine;
    /**
     * Y of the selected line less a small offset, or -100 when drawText did not reach the selected
     * line this pass.
     */
    public int highlightY;
    /**
     * Frames drawn by the cursor sprite at the left and right ends of the selected line.
     */
    public int leftArrowFrame;
    public int rightArrowFrame;
    /**
     * Distance in lines of the selection from firstChoice; recomputed after each scroll and before
     * running actions.
     */
    public int scrollOffset;
    /**
     * Row of GameCanvas.metricsTable: 3 and 4 are used as border width and height, 5 and 6 as
     * inner padding, 2 as the side margin for full width, 7 as the scroll bar inset from the
     * right, 8 as the soft-key arrow margin, 0 and 1 as cursor offsets, and 9 picks the font path.
     */
    private int[] metrics;
    private StringBuffer text;
    /**
     * Offset where the body starts: 13 after a '#W' header, otherwise 0.
     */
    private int textPos;
    private int textLength;
    /**
     * Offset of the first visible line; every change to pageLine recomputes it through wrapText.
     */
    private int pageStart;
    private int pageLine;
    /**
     * Set by wrapText at the first 'A', 'O' or 'I' token, which also centers the text.
     */
    private boolean choiceMode;
    /**
     * Set when the sprite set has no fill tile, so paint fills with backColor instead.
     */
    private boolean solidFill;
    /**
     * True when the window row has no text buffer; scrolling, the scroll bar and drawText are then
     * skipped.
     */
    private boolean emptyText;
    private boolean hasHeader;
    private int backColor;
    private int textColor;
    private int highlightColor;
    private int borderColor;
    /**
     * Rows of GameCanvas.optionTable for the two soft keys, or -1 for none; [0] is the arrow
     * frame, [1] and [2] the action and its argument.
     */
    private int softKeyLeftOption;
    private int softKeyRightOption;
    /**
     * Soft-key arrow positions, static and recomputed by each constructor call from that window's
     * arrow sprite and metrics[8].
     */
    public static int arrowY;
    public static int leftArrowX;
    public static int rightArrowX;
    private Sprite cornerImage;
    private Sprite topBorder;
    private Sprite sideBorder;
    private Sprite cursorImage;
    private Sprite arrowImage;
    private Sprite fillTile;
    private Sprite backgroundTile;
    /**
     * Tile counts rounded up so the tiles cover the whole area.
     */
    private int backgroundCols;
    private int backgroundRows;
    private int fillCols;
    private int fillRows;
    private Sprite iconImage;
    /**
     * Set when the header frame is 99; paint then steps the icon forward on every draw.
     */
    private boolean iconMirrored;
    /**
     * Header kind: 1 puts the icon left of the text, 2 to the right.
     */
    private int iconSide;
    private int iconX;
    private int iconY;
    private Sprite fontImage;
    public int lineHeight;
    /**
     * drawText uses 2 for right, 4 for centered; any other value aligns left.
     */
    private int alignment;
    private int firstChoice;
    private int lastChoice;
    /**
     * Page starts that put firstChoice or lastChoice on the bottom row; scrolling never pages past
     * bottomScrollLine.
     */
    private int topScrollLine;
    private int bottomScrollLine;
    /**
     * Action and argument sent to the owner on confirm outside choice mode; a header can replace
     * the action.
     */
    private int leftAction;
    private int leftActionArg;
    public boolean active;
    /**
     * Digit after '#W' in the header; above 0 it also lets a later 'W' token end the text.
     */
    public int kind;
    public int windowId;
    public static GameRunner owner;
    /**
     * Taken off an embedded sprite's width when it is measured, since its token is then counted as
     * one space.
     */
    private static int glyphWidth;
    /**
     * From window[14]: 0 covers the screen before drawing; 2 and 10 make painting wait on
     * GameRunner.introFinished.
     */
    private int mode;

    /**
     * Sets default colors (white text, blue highlight, black back and border) that a colorTable
     * row may override, stores the static owner and runs show. It then places the static soft-key
     * arrows metrics[8] in from the bottom corners, offset by half the arrow sprite's size.
     */
    public DialogBox(int windowIndex, GameRunner owner) {
            this.backColor = 0;
            this.textColor = 16777215;
            this.highlightColor = 255;
            this.borderColor = 0;
            this.alignment = 1;
            this.leftAction = 2;
            this.leftActionArg = 0;
            // owner is static, so this replaces it for every instance.
            this.owner = owner;
            this.show(windowIndex);
            // Needs show to have run, since show loads arrowImage and metrics.
            arrowY = GameCanvas.screenHeight - this.arrowImage.height / 2 - this.metrics[8];
            leftArrowX = this.metrics[8] - this.arrowImage.width / 2;
            rightArrowX = GameCanvas.screenWidth - this.arrowImage.width / 2 - this.metrics[8];
        }

    /**
     * Loads window row windowIndex and rebuilds all state; a negative index keeps the current
     * windowId and kind and puts textPos one past the previous text's end. Order matters: sizes
     * come before the header, which may enlarge the height for an icon; lineHeight before
     * visibleLines; position before layoutGeometry; and layoutGeometry before wrapText, which
     * measures against textWidth.
     */
    public void show(int windowIndex) {
            System.out.println("winIndex " + windowIndex);
            Constants.keyRepeatEnabled = false;
            if(windowIndex >= 0) {
                this.windowId = windowIndex;
                this.textPos = 0;
                this.kind = 0;
            } else {
                this.textPos = this.textLength + 1;
            }

            this.choiceMode = false;
            this.emptyText = false;
            this.solidFill = false;
            this.active = true;
            this.hasHeader = false;
            this.alignment = 1;
            this.iconImage = null;
            this.iconMirrored = false;
            this.pageStart = 0;
            this.pageLine = 0;
            this.leftArrowFrame = 0;
            this.rightArrowFrame = 2;
            // Row fields used: [0] text buffer or -1, [1] to [4] left, top, width and height, [5]
            // sprite and color set, [6] and [7] confirm action, [8] alignment, [9] and [10] soft
            // keys, [11] font sprite, [12] fixed-layout flag, [13] alpha ticks, [14] mode, [15]
            // metrics row.
            int[] window = GameCanvas.windowTable[this.windowId];
            this.metrics = GameCanvas.metricsTable[window[15]];
            // Only values 1 to 4 replace the default; 3 falls to drawText's default branch and
            // aligns left like 1.
            if(window[8] != 0 && window[8] <= 4) {
                this.alignment = window[8] & 7;
            }

            // Window 4 is always centered, whatever its row says.
            if(windowIndex == 4) {
                this.alignment = 4;
            }

            this.left = window[1];
            this.top = window[2];
            this.width = window[3];
            this.leftAction = window[6];
            this.leftActionArg = window[7];
            // An upper bound only; the final height is trimmed to whole lines below.
            int availableHeight = window[4];
            // A negative size means -1 for full size, or -n for layout[n-2]. For example, -3 reads
            // layout[1]. Full width leaves metrics[2] free on each side.
            if(window[3] < 0) {
                if(window[3] == -1) {
                    this.width = GameCanvas.screenWidth - this.metrics[2] * 2;
                } else {
                    this.width = GameCanvas.layout[window[3] * -1 - 2];
                }
            }

            if(window[4] < 0) {
                if(window[4] == -1) {
                    availableHeight = GameCanvas.screenHeight;
                } else {
                    availableHeight = GameCanvas.layout[window[4] * -1 - 2];
                }
            }

            if(window[0] == -1) {
                this.emptyText = true;
            } else {
                this.text = GameCanvas.textBuffers[window[0]];
                this.textLength = this.text.length();
                // A header is '#W', a kind digit, a 3-digit icon sprite, a 2-digit frame and a
                // 1-digit confirm action, taking 13 characters in all.
                if(this.text.charAt(0) == '#' && this.text.charAt(1) == 'W') {
                    this.kind = Constants.parseDecimal(this.text, this.textPos + 2, 1);
                    if(this.kind == 1 || this.kind == 2) {
                        int iconIndex = Constants.parseDecimal(this.text, this.textPos + 3, 3);
                        this.iconSide = this.kind;
                        this.iconImage = GameCanvas.sprites[iconIndex];
                        if(this.iconImage != null) {
                            int iconFrame = Constants.parseDecimal(this.text, this.textPos + 6, 2);
                            // Frame 99 means frame 0 with iconMirrored set.
                            if(iconFrame == 99) {
                                this.iconMirrored = true;
                                iconFrame = 0;
                            }

                            this.iconImage.setSequencePos(iconFrame);
                            // The box grows so the icon fits inside both borders and paddings.
                            // Example: an icon 60 high with metrics[4] 8 and metrics[6] 4 needs at
                            // least 60 + 24 = 84.
                            if(availableHeight < this.iconImage.height + (this.metrics[4] + this.metrics[6]) * 2) {
                                availableHeight = this.iconImage.height + (this.metrics[4] + this.metrics[6]) * 2;
                            }
                        }
                    }

                    // The header's action replaces window[6] as the confirm action.
                    this.leftAction = Constants.parseDecimal(this.text, this.textPos + 8, 1);
                    this.textPos += 13;
                    this.hasHeader = true;
                }
            }

            // window[5] picks both the sprite set (corner, top and bottom edge, sides, cursor,
            // arrows, fill, background, in that order) and the color row; a null color row keeps
            // the colors already set.
            Sprite[] spriteSet = GameCanvas.menuFrames[window[5]];
            this.fontImage = GameCanvas.optionSprites[window[11]];
            this.cornerImage = spriteSet[0];
            this.topBorder = spriteSet[1];
            this.sideBorder = spriteSet[2];
            this.cursorImage = spriteSet[3];
            this.arrowImage = spriteSet[4];
            this.fillTile = spriteSet[5];
            this.backgroundTile = spriteSet[6];
            int[] colorSet = GameCanvas.colorTable[window[5]];
            if(colorSet != null) {
                this.backColor = colorSet[0];
                this.textColor = colorSet[1];
                this.highlightColor = colorSet[2];
                this.borderColor = colorSet[3];
            }

            if(this.fillTile == null) {
                this.solidFill = true;
            }

            this.mode = window[14];
            // Lines are 10 px taller than the text font's lines, or than the font sprite's frames
            // when the glyph font is in use.
            if(this.metrics[9] == 0 && (Constants.useSpriteFont || this.fontImage == null)) {
                this.lineHeight = Constants.textFont.getLineHeight() + 10;
            } else {
                this.lineHeight = this.fontImage.height + 10;
            }

            // Whole lines only. Example: availableHeight 200, metrics[4] 8, metrics[6] 4 and
            // lineHeight 26 give (200 - 24) / 26 = 6 lines, and height becomes 24 + 156 = 180.
            this.visibleLines = (availableHeight - (this.metrics[4] + this.metrics[6]) * 2) / this.lineHeight;
            this.height = (this.metrics[4] + this.metrics[6]) * 2 + this.visibleLines * this.lineHeight;
            // -1 centers the box. -n reads layout[n-2], the same as for sizes.
            if(this.left < 0) {
                if(this.left == -1) {
                    this.left = GameCanvas.screenWidth - this.width >> 1;
                } else {
                    this.left = GameCanvas.layout[this.left * -1 - 2];
                }
            }

            if(this.top < 0) {
                if(this.top == -1) {
                    this.top = GameCanvas.screenHeight - this.height >> 1;
                } else {
                    this.top = GameCanvas.layout[this.top * -1 - 2];
                }
            }

            // Fixed-layout windows never start above GameCanvas.topLimit.
            if(window[12] == 1 && this.top < GameCanvas.topLimit) {
                this.top = GameCanvas.topLimit;
            }

            // The text rectangle must exist before wrapText measures lines against textWidth.
            this.layoutGeometry();
            if(!this.emptyText) {
                // A target of 10000 is never reached, so layout mode runs to the end and returns
                // the line count while setting firstChoice, lastChoice, selectedLine and
                // choiceMode.
                this.totalLines = this.wrapText(10000, true);
                if(this.visibleLines > this.totalLines) {
                    this.visibleLines = this.totalLines;
                    // Shrinking to fit is skipped when an icon set the minimum height; only a
                    // table top of -1 is re-centered.
                    if(!this.hasHeader || this.hasHeader && this.iconImage == null) {
                        this.height = (this.metrics[4] + this.metrics[6]) * 2 + this.visibleLines * this.lineHeight;
                        if(window[2] == -1) {
                            this.top = GameCanvas.screenHeight - this.height >> 1;
                        }

                        this.layoutGeometry();
                    }
                }

                // Example: firstChoice 2, lastChoice 9 and visibleLines 4 give -1, clamped to 0,
                // and 6. For plain text lastChoice is the last line, so bottomScrollLine is the
                // start of the last full page.
                this.topScrollLine = this.firstChoice - this.visibleLines + 1;
                this.bottomScrollLine = this.lastChoice - this.visibleLines + 1;
                if(this.topScrollLine < 0) {
                    this.topScrollLine = 0;
                }

                if(this.bottomScrollLine < 0) {
                    this.bottomScrollLine = 0;
                }

                this.scrollOffset = 0;
            }

            this.softKeyLeftOption = window[9];
            this.softKeyRightOption = window[10];
            if(this.backgroundTile != null) {
                // Ceiling division. Example: screen width 240 and tile width 64 give 3 + 1 = 4
                // columns.
                this.backgroundCols = GameCanvas.screenWidth / this.backgroundTile.width + (GameCanvas.screenWidth % this.backgroundTile.width != 0?1:0);
                this.backgroundRows = GameCanvas.screenHeight / this.backgroundTile.height + (GameCanvas.screenHeight % this.backgroundTile.height != 0?1:0);
            }

            if(this.fillTile != null) {
                // The fill covers only the area inside the borders.
                this.fillCols = (this.width - this.metrics[3] * 2) / this.fillTile.width + ((this.width - this.metrics[3] * 2) % this.fillTile.width != 0?1:0);
                this.fillRows = (this.height - this.metrics[4] * 2) / this.fillTile.height + ((this.height - this.metrics[4] * 2) % this.fillTile.height != 0?1:0);
            }

            // Static flag read by GameCanvas; it follows whichever window was shown last.
            GameCanvas.fixedLayout = window[12] == 1;
            this.updateFrames(window[13]);
            // glyphWidth is the text-font width of one fixed character on that path, otherwise
            // bound 6 of frame 0 of the font sprite.
            if(Constants.useSpriteFont && this.metrics[9] != 1) {
                glyphWidth = Constants.textFont.stringWidth("\u56fd");
            } else {
                glyphWidth = this.fontImage.getFrameBound(6, 0);
            }

        }

    /**
     * When ticks is positive, passes it to applyAlpha on every loaded frame sprite; then calls
     * setMirrored on each with whether that happened, so a zero or negative window[13] passes
     * false.
     */
    private void updateFrames(int ticks) {
            boolean advanced = false;
            if(ticks > 0) {
                if(this.fontImage != null) {
                    this.fontImage.applyAlpha(ticks);
                }

                if(this.cornerImage != null) {
                    this.cornerImage.applyAlpha(ticks);
                }

                if(this.topBorder != null) {
                    this.topBorder.applyAlpha(ticks);
                }

                if(this.sideBorder != null) {
                    this.sideBorder.applyAlpha(ticks);
                }

                if(this.cursorImage != null) {
                    this.cursorImage.applyAlpha(ticks);
                }

                if(this.arrowImage != null) {
                    this.arrowImage.applyAlpha(ticks);
                }

                if(this.fillTile != null) {
                    this.fillTile.applyAlpha(ticks);
                }

                if(this.backgroundTile != null) {
                    this.backgroundTile.applyAlpha(ticks);
                }

                advanced = true;
            }

            if(this.fontImage != null) {
                this.fontImage.setMirrored(advanced);
            }

            if(this.cornerImage != null) {
                this.cornerImage.setMirrored(advanced);
            }

            if(this.topBorder != null) {
                this.topBorder.setMirrored(advanced);
            }

            if(this.sideBorder != null) {
                this.sideBorder.setMirrored(advanced);
            }

            if(this.cursorImage != null) {
                this.cursorImage.setMirrored(advanced);
            }

            if(this.arrowImage != null) {
                this.arrowImage.setMirrored(advanced);
            }

            if(this.fillTile != null) {
                this.fillTile.setMirrored(advanced);
            }

            if(this.backgroundTile != null) {
                this.backgroundTile.setMirrored(advanced);
            }

        }

    /**
     * Derives the text rectangle inside border (metrics 3, 4) and padding (5, 6), then takes the
     * icon's column from it. Example: left 10, width 200, metrics[3] 6 and metrics[5] 4 give textX
     * 20 and textWidth 180; a 40-wide left icon puts iconX at 20, textX at 64 and textWidth at
     * 136.
     */
    private void layoutGeometry() {
            this.textX = this.left + (this.metrics[3] + this.metrics[5]);
            this.textWidth = this.width - (this.metrics[3] + this.metrics[5]) * 2;
            this.textY = this.top + (this.metrics[4] + this.metrics[6]);
            this.textHeight = this.height - (this.metrics[4] + this.metrics[6]) * 2;
            if(this.iconImage != null) {
                int iconSpace = this.iconImage.width + this.metrics[5];
                if(this.iconSide == 1) {
                    this.iconX = this.textX;
                    this.textX += iconSpace;
                    this.textWidth -= iconSpace;
                } else {
                    this.textWidth -= iconSpace;
                    // A right-hand icon sits after the narrowed text plus one padding.
                    this.iconX = this.textX + this.textWidth + this.metrics[5];
                }

                // The icon is centered vertically in the text area.
                this.iconY = this.textY + (this.textHeight - this.iconImage.height >> 1);
            }

        }

    /**
     * Reads Constants.keyState bit flags, two bits per key, in the order up, down, confirm, right,
     * left, soft keys. keyState is cleared after each handled action so later checks in the same
     * call do not fire on it.
     */
    public void handleInput() {
            if(this.active) {
                if(!this.emptyText) {
                    if((Constants.keyState & 1) == 1 || (Constants.keyState & 64) == 64) {
                        this.scrollUp();
                    }

                    if((Constants.keyState & 2) == 2 || (Constants.keyState & 4096) == 4096) {
                        this.scrollDown();
                    }

                    this.scrollOffset = this.selectedLine - this.firstChoice;
                }

                // Confirm press.
                if((Constants.keyState & 65536) == 65536 || (Constants.keyState & 512) == 512) {
                    if(this.choiceMode) {
                        if(GameCanvas.canSkip && this.selectedLine == 5 && this.windowId == 5) {
                            this.show(12);
                        } else {
                            // wrapText gives the offset where the selected line starts; action 0
                            // means confirm.
                            this.runEmbeddedActions(this.wrapText(this.selectedLine, false), 0);
                        }
                    } else if(this.windowId != 10 && this.windowId != 6 && this.windowId != 7) {
                        owner.handleKey(this.leftAction, this.leftActionArg);
                    }

                    Constants.keyState = 0;
                }

                // Action 1 is the right press; it advances a cycling option.
                if(this.choiceMode && (Constants.keyState & 8) == 8 || (Constants.keyState & 1024) == 1024) {
                    this.runEmbeddedActions(this.wrapText(this.selectedLine, false), 1);
                    Constants.keyState = 0;
                }

                // Action 2 is the left press; it steps a cycling option back.
                if(this.choiceMode && (Constants.keyState & 4) == 4 || (Constants.keyState & 256) == 256) {
                    this.runEmbeddedActions(this.wrapText(this.selectedLine, false), 2);
                    Constants.keyState = 0;
                }

                int actionId = -1;
                int actionArg = 0;
                // When both soft keys are down the right one wins, because it is read second.
                if(this.softKeyLeftOption != -1 && ((Constants.keyState & 131072) == 131072 || (Constants.keyState & 16384) == 16384)) {
                    actionId = GameCanvas.optionTable[this.softKeyLeftOption][1];
                    actionArg = GameCanvas.optionTable[this.softKeyLeftOption][2];
                }

                if(this.softKeyRightOption != -1 && ((Constants.keyState & 262144) == 262144 || (Constants.keyState & 32768) == 32768)) {
                    actionId = GameCanvas.optionTable[this.softKeyRightOption][1];
                    actionArg = GameCanvas.optionTable[this.softKeyRightOption][2];
                }

                if(actionId != -1) {
                    // Action 99 confirms the selected choice and 9 sends the header's confirm
                    // action. Action 1 with argument 2 is taken over when skipping is allowed: it
                    // opens window 12 from window 5 and does nothing elsewhere.
                    if(this.choiceMode && actionId == 99) {
                        this.runEmbeddedActions(this.wrapText(this.selectedLine, false), 0);
                    } else if(this.hasHeader && actionId == 9) {
                        owner.handleKey(this.leftAction, this.leftActionArg);
                    } else if(actionId == 1 && actionArg == 2 && GameCanvas.canSkip) {
                        if(this.windowId == 5) {
                            this.show(12);
                        }
                    } else {
                        owner.handleKey(actionId, actionArg);
                    }

                    Constants.keyState = 0;
                }

                // A choice box swallows any keys still set.
                if(this.choiceMode) {
                    Constants.keyState = 0;
                }

            }
        }

    public void scrollUp() {
            // Boxes under four rows clear every key, so handleInput's later checks in this call
            // see none.
            if(this.visibleLines < 4) {
                Constants.keyState = 0;
            }

            if(this.choiceMode) {
                if(this.selectedLine <= this.firstChoice) {
                    this.selectedLine = this.lastChoice;
                    this.pageLine = this.bottomScrollLine;
                    if(this.pageLine < 0) {
                        this.pageLine = 0;
                    }

                    // wrapText turns pageLine into the text offset that drawText starts from.
                    this.pageStart = this.wrapText(this.pageLine, false);
                    return;
                }

                --this.selectedLine;
                // Still at or below the top visible row, so the page stays.
                if(this.selectedLine >= this.pageLine) {
                    return;
                }
            }

            if(this.pageLine == 0) {
                return;
            }

            int prevLine = this.pageLine - 1;
            this.pageStart = this.wrapText(prevLine, false);
            this.pageLine = prevLine;
        }

    /**
     * Mirror of scrollUp: at the last choice it wraps to the first and jumps the page to
     * topScrollLine; paging stops at bottomScrollLine.
     */
    public void scrollDown() {
            if(this.visibleLines < 4) {
                Constants.keyState = 0;
            }

            if(this.choiceMode) {
                if(this.selectedLine >= this.lastChoice) {
                    this.selectedLine = this.firstChoice;
                    this.pageLine = this.topScrollLine;
                    if(this.pageLine < 0) {
                        this.pageLine = 0;
                    }

                    this.pageStart = this.wrapText(this.pageLine, false);
                    return;
                }

                ++this.selectedLine;
                // Still above the row past the page, so the page stays.
                if(this.selectedLine < this.pageLine + this.visibleLines) {
                    return;
                }
            }

            // Stops at the last page start; for choices this keeps lastChoice on the bottom row.
            if(this.pageLine == this.bottomScrollLine) {
                return;
            }

            int nextLine = this.pageLine + 1;
            this.pageStart = this.wrapText(nextLine, false);
            this.pageLine = nextLine;
        }

    /**
     * Scans from offset from, the start of the selected line, for the first usable token and acts
     * on it; action 0 is confirm, 1 right, 2 left. Tokens are 12 characters: '#', a code, a
     * 3-digit value at +2 and 2-digit values at +5 and +7.
     */
    private void runEmbeddedActions(int from, int action) {
            this.scrollOffset = this.selectedLine - this.firstChoice;

            for(int pos = from; pos < this.textLength; ++pos) {
                // The whole token must lie inside the text.
                if(this.text.charAt(pos) == '#' && pos + 11 < this.textLength) {
                    char code = this.text.charAt(pos + 1);
                    int arg1 = Constants.parseDecimal(this.text, pos + 2, 3);
                    int arg2 = Constants.parseDecimal(this.text, pos + 5, 2);
                    // An 'A' token ends the search for any action, but only confirm sends its two
                    // values to owner.handleKey.
                    if(code == 'A') {
                        if(action == 0) {
                            owner.handleKey(arg1, arg2);
                        }
                        break;
                    }

                    // An 'H' token acts on confirm only when the option flag named by the digit at
                    // +8 is set; otherwise the scan moves on to later tokens.
                    if(code == 'H' && action == 0) {
                        int index = Constants.parseDecimal(this.text, pos + 8, 1);
                        if(GameCanvas.optionEnabled[index] == 1) {
                            owner.handleKey(arg1, arg2);
                            break;
                        }
                    } else if(code == 'O' || code == 'I') {
                        int index = Constants.parseDecimal(this.text, pos + 2, 3);
                        int cycle = GameCanvas.cycleTable[index][0];
                        int oldCycle = cycle;
                        if(action == 2) {
                            --cycle;
                            if(cycle == -1) {
                                cycle = GameCanvas.cycleTable[index].length - 2;
                            }
                        } else {
                            ++cycle;
                            if(cycle == GameCanvas.cycleTable[index].length - 1) {
                                cycle = 0;
                            }
                        }

                        GameCanvas.cycleTable[index][0] = cycle;
                        // The 2-digit key and the action-tagged argument go to the owner, and a
                        // false reply restores the old index. Example: left with value 7 sends 2
                        // << 16 | 7 = 131079. A key of 0 only changes the index.
                        int key = Constants.parseDecimal(this.text, pos + 5, 2);
                        int packed = action << 16 | Constants.parseDecimal(this.text, pos + 7, 2);
                        if(key != 0 && !owner.handleKey(key, packed)) {
                            GameCanvas.cycleTable[index][0] = oldCycle;
                        }
                        break;
                    }
                }
            }

        }

    /**
     * Walks the body line by line with the same break rules drawText uses and returns the start
     * offset of line targetLine; outside layout mode a target past the end gives the last line's
     * start. In layout mode reaching the end returns the line count, records firstChoice and
     * lastChoice and resets pageStart to textPos. Returns -1 when no line starts inside the text.
     */
    public int wrapText(int targetLine, boolean layout) {
            int lineIndex = 0;
            int start = this.textPos;
            int choiceLine = 0;
            if(layout) {
                this.firstChoice = -1;
                this.lastChoice = -1;
            }

            // The loop's increment runs after each line, so each advance below stops one short of
            // the next line's start.
            for(int lineStart = this.textPos; lineStart < this.textLength; ++lineStart) {
                int lineLen = 0;
                int lineWidth = 0;

                boolean leadingSpace = true;
                int lastSpacePos = 0;
                boolean firstWord = true;
                boolean forced = false;
                boolean embedded = false;

                int scan;
                // A line holding a '#' before its newline is forced: it is never broken for width
                // and ends where the scan stops.
                for(scan = lineStart; scan < this.textLength; ++scan) {
                    char ch = this.text.charAt(scan);
                    if(ch == '\n') {
                        break;
                    }

                    if(ch == '#') {
                        forced = true;
                        break;
                    }
                }

                scan = lineStart;

                while(scan < this.textLength) {
                    char ch = this.text.charAt(scan);
                    // Spaces and the final character mark word ends; spaces before any word move
                    // lineStart past them.
                    if(!forced && (ch == ' ' || scan == this.textLength - 1)) {
                        if(leadingSpace) {
                            ++lineStart;
                            ++scan;
                            continue;
                        }

                        lastSpacePos = scan;
                        firstWord = false;
                    } else {
                        leadingSpace = false;
                    }

                    if(ch == '\n') {
                        ++lineLen;
                        break;
                    }

                    if(ch == '#') {
                        char embedCode = this.text.charAt(scan + 1);
                        boolean valid = this.isOptionEnabled(this.text, scan);
                        // A hidden token is skipped along with the character after it, and the
                        // line restarts after it.
                        if(layout) {
                            if(!valid) {
                                scan += 12;
                                lineLen = 0;
                                lineWidth = 0;
                                leadingSpace = true;
                                lastSpacePos = scan + 1;
                                firstWord = true;
                                forced = true;
                                ++scan;
                                continue;
                            }

                            if(embedCode != 'A' && embedCode != 'O' && embedCode != 'I') {
                                // When the header's kind is above 0, a 'W' token ends the text:
                                // textLength is cut to the token's offset minus one and this line
                                // is not counted.
                                if(embedCode == 'W' && this.kind > 0) {
                                    --scan;
                                    this.textLength = scan;
                                    --lineIndex;
                                    forced = true;
                                    break;
                                }
                            } else {
                                // choiceLine tracks the line of the latest choice token, which
                                // becomes lastChoice.
                                choiceLine = lineIndex;
                                if(this.firstChoice == -1) {
                                    this.firstChoice = lineIndex;
                                    this.selectedLine = lineIndex;
                                    this.choiceMode = true;
                                    this.alignment = 4;
                                }
                            }
                        } else if(!valid && embedCode != 'R' && embedCode != 'P') {
                            ++targetLine;
                            embedCode = 32;
                        }

                        // 'P' adds its sprite's width less glyphWidth; the token itself is then
                        // measured as one space.
                        if(embedCode == 'P') {
                            int arg = Constants.parseDecimal(this.text, scan + 2, 3);
                            Sprite sprite = GameCanvas.sprites[arg];
                            if(sprite != null) {
                                embedded = true;
                                lineWidth += sprite.width - glyphWidth;
                            }
                        } else if(embedCode != 79 && embedCode != 73) {
                            // Codes other than 'P', 'R', 'O' and 'I' take no width: all 12
                            // characters are skipped and the line becomes forced.
                            if(embedCode != 82) {
                                scan += 11;
                                forced = true;
                                ++scan;
                                continue;
                            }

                            // 'R' takes the width of a whole text buffer.
                            int arg = Constants.parseDecimal(this.text, scan + 2, 3);
                            StringBuffer str = GameCanvas.textBuffers[arg];
                            lineWidth += Constants.measureLineWidth(this.fontImage, str, 0);
                            embedded = true;
                        } else {
                            int arg = Constants.parseDecimal(this.text, scan + 2, 3);
                            // Cycle values start at slot 1, so the current one is at [0] + 1; 'O'
                            // values are text buffer indexes and 'I' values hold a sprite index in
                            // their top 16 bits.
                            int cycleIdx = GameCanvas.cycleTable[arg][0] + 1;
                            if(embedCode == 'O') {
                                StringBuffer str = GameCanvas.textBuffers[GameCanvas.cycleTable[arg][cycleIdx]];
                                lineWidth += Constants.measureLineWidth(this.fontImage, str, 0);
                            } else {
                                int spriteIdx = GameCanvas.cycleTable[arg][cycleIdx] >> 16 & '\uffff';
                                Sprite sprite = GameCanvas.sprites[spriteIdx];
                                if(sprite != null) {
                                    boolean spriteFlag = true;
                                    lineWidth += sprite.width - glyphWidth;
                                }
                            }

                            embedded = true;
                        }

                        scan += 11;
                        // The item counts as a space after it, so the line may break right after
                        // it, and lineLen grows by 11 so the token counts as 12 characters.
                        if(embedded) {
                            ch = 32;
                            lastSpacePos = scan + 1;
                            leadingSpace = false;
                            firstWord = false;
                            lineLen += 11;
                        }
                    }

                    lineWidth += this.charWidth(ch);
                    // On overflow, a word cut mid-way moves to the next line by ending at the last
                    // space. Example: lineStart 0 and last space at 14 give lineLen 14. A single
                    // overlong word, or an overflow on a space, keeps lineLen as is.
                    if(lineWidth > this.textWidth && !forced) {
                        if(ch != 32 && !firstWord) {
                            lineLen = lastSpacePos - lineStart;
                        }
                        break;
                    }

                    ++lineLen;
                    ++scan;
                }

                if(lineIndex == targetLine) {
                    return lineStart;
                }

                // A forced line ends at scan, others at lineStart + lineLen.
                if((!forced?lineStart + lineLen:scan) == this.textLength) {
                    if(layout) {
                        // For plain text lastChoice becomes the last line index, which show uses
                        // for bottomScrollLine.
                        if(this.lastChoice == -1) {
                            if(this.choiceMode) {
                                this.lastChoice = choiceLine;
                            } else {
                                this.lastChoice = lineIndex;
                            }
                        }

                        this.pageStart = this.textPos;
                        ++lineIndex;
                        return lineIndex;
                    }

                    return lineStart;
                }

                // The loop's increment then skips the character that ended a forced line, such as
                // its newline.
                if(!forced) {
                    lineStart += lineLen - 1;
                } else {
                    lineStart = scan;
                }

                ++lineIndex;
            }

            return -1;
        }

    /**
     * Draws lines from pageStart and pageLine down past the bottom of clip rectangle 4, wrapping
     * each as wrapText does, and returns the y below the last one. It stores highlightY and draws
     * a bar or cursor pieces for the selected line, and animated sprites write their next frame
     * back into the text.
     */
    public int drawText(Graphics graphics) {
            int lineY = this.textY;
            if(Constants.useSpriteFont && this.metrics[9] == 0) {
                Sprite.applyClip(graphics, 4);
            }

            // A line is drawn only when its top is below the clip top minus one line, so a partly
            // clipped top line still shows; the loop stops once lineY passes the clip bottom.
            int clipTop = (Sprite.getClipRect(4))[1] - this.lineHeight;
            int clipBottom = (Sprite.getClipRect(4))[1] + (Sprite.getClipRect(4))[3];
            int lineNo = this.pageLine;
            this.highlightY = -100;

            for(int pos = this.pageStart; pos < this.textLength; ++pos) {
                // Without a cursor sprite the selected line gets a highlightColor bar.
                if(this.choiceMode && this.cursorImage == null && lineNo == this.selectedLine) {
                    Sprite.applyClip(graphics, 4);
                    graphics.setColor(this.highlightColor);
                    graphics.fillRect(this.textX, lineY, this.textWidth, this.lineHeight);
                    if(Constants.useSpriteFont && this.metrics[9] == 0) {
                        graphics.setColor(this.textColor);
                    }
                }

                if(this.choiceMode && lineNo == this.selectedLine) {
                    this.highlightY = lineY;
                    this.highlightY -= 3;
                    if(this.windowId == 19) {
                        this.highlightY -= 2;
                    }
                }

                int lineChars = 0;
                int lineWidth = 0;

                int wordEnd = 0;
                int trimWidth = 0;
                int prevWidth = 0;
                boolean atLineStart = true;
                boolean newline = false;
                // breakPending stays true until a word end is seen; if it is still true at the
                // end, alignment uses the width before the last character.
                boolean breakPending = true;
                boolean forced = false;
                int embedCount = 0;
                int embedX = -100;

                int scan;
                // Same forced-line test as in wrapText.
                for(scan = pos; scan < this.textLength; ++scan) {
                    char ch;
                    if((ch = this.text.charAt(scan)) == '\n') {
                        break;
                    }

                    if(ch == '#') {
                        forced = true;
                        break;
                    }
                }

                scan = pos;

                while(scan < this.textLength) {
                    char ch;
                    if((ch = this.text.charAt(scan)) == '\n') {
                        // A newline straight after a word, in a line without tokens, leaves
                        // breakPending set so trimWidth falls back to prevWidth.
                        if(!forced && scan > 0 && this.text.charAt(scan - 1) != 32) {
                            breakPending = true;
                        }

                        newline = true;
                        break;
                    }

                    boolean imageDrawn = false;
                    if(ch == '#') {
                        char embedCode = this.text.charAt(scan + 1);
                        // A hidden token is skipped with the character after it, and the line
                        // restarts after it with widths reset.
                        if(!this.isOptionEnabled(this.text, scan)) {
                            scan += 12;
                            wordEnd = scan;
                            lineWidth = 0;
                            trimWidth = 0;
                            atLineStart = true;
                            lineChars = 0;
                            pos = scan + 1;
                            ++scan;
                            continue;
                        }

                        if(embedCode == 'P') {
                            int arg1 = Constants.parseDecimal(this.text, scan + 2, 3);
                            int arg2 = Constants.parseDecimal(this.text, scan + 5, 2);
                            int arg3 = Constants.parseDecimal(this.text, scan + 7, 2);
                            Sprite sprite = GameCanvas.sprites[arg1];
                            if(sprite != null) {
                                // arg2 bits place the sprite: 1 at the text's left, 4 centered, 2
                                // flush right. With no placement bit, embedX keeps its prior
                                // value, which is -100 (inline) at the start of each line.
                                if((arg2 & 1) == 1) {
                                    embedX = this.textX;
                                } else if((arg2 & 4) == 4) {
                                    embedX = this.textX + (this.textWidth - sprite.width >> 1);
                                } else if((arg2 & 2) == 2) {
                                    embedX = this.textX + (this.textWidth - sprite.width);
                                }

                                // Bit 8 animates: the next frame is written into the token's two
                                // digits at +7, so the text itself holds the frame between paints.
                                if((arg2 & 8) == 8) {
                                    arg3 = sprite.advance(arg3, Sprite.FORWARD);
                                    Constants.writeDecimal(this.text, arg3, scan + 7, 2);
                                }

                                lineWidth += sprite.width - glyphWidth;
                                imageDrawn = true;
                                layoutTable[embedCount][1] = 0;
                                layoutTable[embedCount][2] = arg1;
                                layoutTable[embedCount][3] = arg3;
                                layoutTable[embedCount][4] = embedX;
                            }
                        } else if(embedCode == 'A') {
                            breakPending = false;
                            trimWidth = lineWidth;
                        } else if(embedCode != 79 && embedCode != 73) {
                            if(embedCode == 'R') {
                                int arg1 = Constants.parseDecimal(this.text, scan + 2, 3);
                                StringBuffer str = GameCanvas.textBuffers[arg1];
                                lineWidth += Constants.measureLineWidth(this.fontImage, str, 0);
                                imageDrawn = true;
                                layoutTable[embedCount][1] = 1;
                                layoutTable[embedCount][2] = arg1;
                                layoutTable[embedCount][3] = 0;
                            }
                        } else {
                            int arg1 = Constants.parseDecimal(this.text, scan + 2, 3);
                            int cycleNext = GameCanvas.cycleTable[arg1][0] + 1;
                            if(embedCode == 'O') {
                                StringBuffer str = GameCanvas.textBuffers[GameCanvas.cycleTable[arg1][cycleNext]];
                                lineWidth += Constants.measureLineWidth(this.fontImage, str, 0);
                                layoutTable[embedCount][1] = 1;
                                layoutTable[embedCount][2] = GameCanvas.cycleTable[arg1][cycleNext];
                                layoutTable[embedCount][3] = 0;
                                imageDrawn = true;
                            } else {
                                // The low 16 bits give the frame to draw.
                                int glyphCode = GameCanvas.cycleTable[arg1][cycleNext] >> 16 & '\uffff';
                                int glyphDefault = GameCanvas.cycleTable[arg1][cycleNext] & '\uffff';
                                Sprite sprite = GameCanvas.sprites[glyphCode];
                                if(sprite != null) {
                                    boolean spriteFlag = true;
                                    lineWidth += sprite.width - glyphWidth;
                                    layoutTable[embedCount][1] = 0;
                                    layoutTable[embedCount][2] = glyphCode;
                                    layoutTable[embedCount][3] = glyphDefault;
                                    layoutTable[embedCount][4] = -100;
                                    imageDrawn = true;
                                }
                            }
                        }

                        // Tokens with nothing to draw are skipped whole and force the line.
                        if(!imageDrawn) {
                            scan += 11;
                            forced = true;
                            ++scan;
                            continue;
                        } else {
                            ch = 32;
                            atLineStart = false;
                            // Records the '#' offset so the draw loop below can spot the item; it
                            // then counts as one space.
                            layoutTable[embedCount++][0] = scan;
                            lineChars += 11;
                            scan += 11;
                        }
                    }

                    // trimWidth keeps the width up to the last word end, so trailing spaces do not
                    // shift aligned text.
                    if(!forced && (ch == ' ' || scan == this.textLength - 1)) {
                        if(atLineStart && ch == ' ') {
                            ++pos;
                            ++scan;
                            continue;
                        }

                        wordEnd = scan;
                        breakPending = false;
                        trimWidth = lineWidth;
                        if(imageDrawn) {
                            ++wordEnd;
                        }
                    } else {
                        atLineStart = false;
                    }

                    // Windows 7 and 8 include the current character in prevWidth.
                    if(this.windowId != 7 && this.windowId != 8) {
                        prevWidth = lineWidth;
                    } else {
                        prevWidth = lineWidth + this.charWidth(ch);
                    }

                    lineWidth += this.charWidth(ch);
                    if(lineWidth > this.textWidth && !forced) {
                        if(ch != 32 && !breakPending) {
                            lineChars = wordEnd - pos;
                        }
                        break;
                    }

                    ++lineChars;
                    ++scan;
                }

                if(breakPending) {
                    trimWidth = prevWidth;
                }

                int alignX;
                // Example: textWidth 180 and trimWidth 100 give textX + 80 when right-aligned and
                // textX + 40 when centered.
                switch(this.alignment) {
                    case 2:
                        alignX = this.textX + (this.textWidth - trimWidth);
                        break;
                    case 4:
                        alignX = this.textX + (this.textWidth - trimWidth >> 1);
                        break;
                    default:
                        alignX = this.textX;
                }

                this.alignOffset = alignX;
                int embedIndex = 0;
                // Four fixed characters that window 2 draws in red.
                char[] menuChars = "\u66f4\u591a\u6e38\u620f".toCharArray();
                if(lineY > clipTop) {
                    for(int charIndex = pos; charIndex < pos + lineChars; ++charIndex) {
                        // Entries are matched in order against the recorded '#' offsets.
                        if(embedCount != 0 && charIndex == layoutTable[embedIndex][0]) {
                            switch(layoutTable[embedIndex][1]) {
                                case 0:
                                    Sprite sprite = GameCanvas.sprites[layoutTable[embedIndex][2]];
                                    int drawX = layoutTable[embedIndex][4];
                                    // Inline sprites sit 10 px past the pen and advance it by
                                    // their width; placed ones leave the pen where it is.
                                    sprite.drawFrameAt(graphics, drawX != -100?drawX:alignX + 10, lineY - (sprite.height - this.lineHeight) / 2 + 4, layoutTable[embedIndex][3], 0, 4);
                                    if(drawX == -100) {
                                        alignX += sprite.width;
                                    }

                                    if(Constants.useSpriteFont && this.metrics[9] == 0) {
                                        Sprite.applyClip(graphics, 4);
                                    }
                                    break;
                                case 1:
                                    StringBuffer str = GameCanvas.textBuffers[layoutTable[embedIndex][2]];
                                    alignX += 7;
                                    // Except in windows 3, 18 and 12, a text item is drawn once,
                                    // centered on the screen width at lineY + 6; those three draw
                                    // it glyph by glyph at the pen.
                                    if(this.windowId != 3 && this.windowId != 18 && this.windowId != 12) {
                                        Constants.textFont.drawAligned(graphics, str.toString(), GameCanvas.screenWidth / 2, lineY + 6, 3);
                                    } else {
                                        for(int glyphIdx = 0; glyphIdx < str.length(); ++glyphIdx) {
                                            char glyph = str.charAt(glyphIdx);
                                            if(Constants.useSpriteFont && this.metrics[9] != 1) {
                                                Constants.textFont.drawAligned(graphics, "" + glyph, alignX, lineY, 20);
                                                alignX += Constants.textFont.stringWidth("" + glyph);
                                            } else {
                                                this.fontImage.drawFrame(graphics, alignX - this.fontImage.getFrameBound(3, glyph), lineY, glyph, 4);
                                                alignX += this.fontImage.getFrameBound(6, glyph) - 1;
                                            }
                                        }
                                    }
                            }

                            ++embedIndex;
                            // With the loop's increment this skips the rest of the 12-character
                            // token.
                            charIndex += 11;
                        } else {
                            char glyph = this.text.charAt(charIndex);
                            // Plain glyphs are drawn only on this text-font path; otherwise only
                            // the pen moves.
                            if(Constants.useSpriteFont && this.metrics[9] != 1) {
                                Constants.textFont.setColor(16777215);
                                if(this.windowId == 2) {
                                    if(glyph == menuChars[0] || glyph == menuChars[1] || glyph == menuChars[2] || glyph == menuChars[3]) {
                                        Constants.textFont.setColor(16711680);
                                    } else {
                                        Constants.textFont.setColor(16777215);
                                    }
                                }

                                Constants.textFont.drawAligned(graphics, "" + glyph, alignX, lineY, 20);
                            }

                            alignX += this.charWidth(glyph);
                        }
                    }
                }

                // The newline counts as part of the line so the next one starts after it.
                if(newline) {
                    ++lineChars;
                }

                if(!forced) {
                    pos += lineChars - 1;
                } else {
                    pos = scan;
                }

                lineY += this.lineHeight;
                ++lineNo;
                if(lineY > clipBottom) {
                    break;
                }
            }

            // With a cursor sprite, three tiles of frame 1 are centered on the selected line and
            // the side frames sit at its ends, inset by metrics[0] and raised by metrics[1].
            if(this.choiceMode && this.cursorImage != null && this.highlightY != -100) {
                Sprite.setClipRect(5, this.textX + this.metrics[0], this.top, this.textWidth - this.metrics[0] * 2, this.height);
                int arrowX = this.textX + (this.textWidth >> 1) - (this.cursorImage.width >> 1) - this.cursorImage.width;

                for(int arrowStep = 0; arrowStep < 3; ++arrowStep) {
                    this.cursorImage.drawFrame(graphics, arrowX, this.highlightY - this.metrics[1], 1, 5);
                    arrowX += this.cursorImage.width;
                }

                this.cursorImage.drawFrame(graphics, this.textX - this.cursorImage.width + this.metrics[0], this.highlightY - this.metrics[1], this.leftArrowFrame, -1);
                this.cursorImage.drawFrame(graphics, this.textX + this.textWidth - this.metrics[0], this.highlightY - this.metrics[1], this.rightArrowFrame, -1);
            }

            return lineY;
        }

    /**
     * Draws the window in order: background, owner panel, fill, icon, edges, corners, scroll bar,
     * text, soft-key arrows and owner overlay. Clip rectangles 4 and 5 are set again before each
     * part, and drawText relies on clip 4 being the text area set just before it.
     */
    public void paint(Graphics graphics) {
            if(this.active) {
                // Mode 2 draws once and becomes 10; mode 10 draws only after
                // GameRunner.introFinished.
                if(this.mode == 2 || this.mode == 10) {
                    if(!GameRunner.introFinished && this.mode != 2) {
                        return;
                    }

                    this.mode = 10;
                }

                // Only mode 0 covers the whole screen first, with tiles or black.
                if(this.mode == 0) {
                    if(this.backgroundTile != null) {
                        for(int row = 0; row < this.backgroundRows; ++row) {
                            for(int col = 0; col < this.backgroundCols; ++col) {
                                this.backgroundTile.draw(graphics, col * this.backgroundTile.width, row * this.backgroundTile.height, 0);
                            }
                        }
                    } else {
                        Sprite.applyClip(graphics, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }

                this.owner.paintPanel(this, graphics);
                Sprite.setClipRect(4, this.left, this.top, this.width, this.height);
                if(this.solidFill) {
                    Sprite.applyClip(graphics, 4);
                    graphics.setColor(this.backColor);
                    graphics.fillRect(this.left + this.metrics[3], this.top + this.metrics[4], this.width - this.metrics[3] * 2, this.height - this.metrics[4] * 2);
                } else {
                    Sprite.setClipRect(5, this.left + this.metrics[3], this.top + this.metrics[4], this.width - this.metrics[3] * 2, this.height - this.metrics[4] * 2);

                    for(int row = 0; row < this.fillRows; ++row) {
                        for(int col = 0; col < this.fillCols; ++col) {
                            this.fillTile.draw(graphics, this.left + this.metrics[3] + col * this.fillTile.width, this.top + this.metrics[4] + row * this.fillTile.height, 5);
                        }
                    }
                }

                if(this.iconImage != null) {
                    this.iconImage.draw(graphics, this.iconX, this.iconY, 4);
                    if(this.iconMirrored) {
                        // A mirrored-flag icon advances one frame on every paint.
                        this.iconImage.step(Sprite.FORWARD);
                    }
                }

                // The top and bottom edges are three frames wide, centered and clipped to the
                // inner width; the top uses frames 0 to 2, the bottom 3 to 5.
                Sprite.setClipRect(4, this.left + this.metrics[3], 0, this.width - this.metrics[3] * 2, GameCanvas.screenHeight);
                int borderX = this.left + (this.width >> 1) - (this.topBorder.width >> 1) - this.topBorder.width;

                int borderY;
                for(borderY = 0; borderY < 3; ++borderY) {
                    this.topBorder.drawFrame(graphics, borderX, this.top, borderY, 4);
                    this.topBorder.drawFrame(graphics, borderX, this.top + this.height - this.metrics[4], borderY + 3, 4);
                    borderX += this.topBorder.width;
                }

                // The side edges work the same way vertically, left frames 0 to 2 and right 3 to
                // 5.
                Sprite.setClipRect(4, 0, this.top + this.metrics[4], GameCanvas.screenWidth, this.height - this.metrics[4] * 2);
                borderY = this.top + (this.height >> 1) - (this.sideBorder.height >> 1) - this.sideBorder.height;

                for(int i = 0; i < 3; ++i) {
                    this.sideBorder.drawFrame(graphics, this.left, borderY, i, 4);
                    this.sideBorder.drawFrame(graphics, this.left + this.width - this.metrics[3], borderY, i + 3, 4);
                    borderY += this.sideBorder.height;
                }

                // Corner frames 0 to 3 go top-left, top-right, bottom-left, bottom-right.
                this.cornerImage.drawFrame(graphics, this.left, this.top, 0, 0);
                this.cornerImage.drawFrame(graphics, this.left + this.width - this.metrics[3], this.top, 1, 0);
                this.cornerImage.drawFrame(graphics, this.left, this.top + this.height - this.metrics[4], 2, 0);
                this.cornerImage.drawFrame(graphics, this.left + this.width - this.metrics[3], this.top + this.height - this.metrics[4], 3, 0);
                if(!this.emptyText) {
                    // Bar size and place are shares of textHeight. Example: textHeight 156, 6 of
                    // 12 lines shown and pageLine 3 give a bar 78 high at offset 39. When every
                    // line fits the bar equals textHeight and is not drawn.
                    int barHeight = this.textHeight * this.visibleLines / this.totalLines;
                    int barOffset = this.textHeight * this.pageLine / this.totalLines;
                    int barX = this.left + this.width - this.metrics[7];
                    if(barHeight != this.textHeight) {
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.setColor(this.borderColor);
                        int barWidth = this.metrics[5] - 2;
                        // Widths below 3 become 2.
                        if(barWidth < 3) {
                            barWidth = 2;
                        }

                        graphics.drawRect(barX, this.textY, barWidth, this.textHeight - 1);
                        graphics.fillRect(barX, this.textY + barOffset, barWidth, barHeight);
                    }
                }

                // Window 19 gets 4 extra pixels below its text area.
                if(this.windowId == 19) {
                    Sprite.setClipRect(4, this.textX, this.textY, this.textWidth, this.textHeight + 4);
                } else {
                    Sprite.setClipRect(4, this.textX, this.textY, this.textWidth, this.textHeight);
                }

                if(!this.emptyText) {
                    if(Constants.useSpriteFont && this.metrics[9] == 0) {
                        graphics.setColor(this.textColor);
                    }

                    this.drawText(graphics);
                    // Arrow frames come from column 0 of each soft key's optionTable row.
                    if(this.softKeyLeftOption >= 0) {
                        this.arrowImage.drawFrame(graphics, leftArrowX, arrowY, GameCanvas.optionTable[this.softKeyLeftOption][0], -1);
                    }

                    if(this.softKeyRightOption >= 0) {
                        this.arrowImage.drawFrame(graphics, rightArrowX, arrowY, GameCanvas.optionTable[this.softKeyRightOption][0], -1);
                    }
                } else {
                    // With no text only the clip is set before the overlay.
                    Sprite.applyClip(graphics, 4);
                }

                this.owner.paintPanelOverlay(this, graphics);
            }
        }

    /**
     * Width of one character in the text font; drawText advances the pen by it on every font path.
     */
    private int charWidth(char ch) {
            return Constants.textFont.stringWidth("" + ch);
        }

    /**
     * A token shows when the character at +9 is 'V', or when the option flag named by the two
     * digits at +10 is nonzero.
     */
    private boolean isOptionEnabled(StringBuffer buffer, int index) {
            if(buffer.charAt(index + 9) != 86) {
                int optionId = Constants.parseDecimal(buffer, index + 10, 2);
                if(GameCanvas.optionEnabled[optionId] == 0) {
                    return false;
                }
            }

            return true;
        }
}
