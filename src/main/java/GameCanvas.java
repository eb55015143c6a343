/*
 * Drives the menu screens: building menus from the loaded text table, drawing the current one,
 * turning keys into menu actions, and choosing the language from a list file at startup. Menus are
 * opened with openMenu, which pushes the previous menu on menuStack; goBack pops it. A new menu
 * waits until paint has loaded its screen layout before it accepts keys. handleKey maps raw keys
 * to either a row index or the soft-key actions -1 and -2, and handleAction dispatches on which
 * menu object is current. The static loadLanguages and detectLocale must run before the
 * constructor, because initMenus reads languageCount and languageNames.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas implements GameConstants {

    /**
     * One-based index into languageCodes, set by detectLocale. It falls back to 1 when the device
     * locale is missing or matches no code.
     */
    public static int localeIndex = 0;
    /**
     * Number of languages whose text file was found by loadLanguages. Above 1, the language
     * pickers and the extra settings row are built.
     */
    public static int languageCount = 0;
    /**
     * Codes from the list file. Only the first languageCount entries are meaningful, because
     * skipped languages are overwritten in place.
     */
    public static String[] languageCodes = null;
    public static String[] languageNames = null;
    /**
     * Lazily loaded by drawDialog on first use and then reused for every later dialog.
     */
    private static Image dialogTile = null;
    public Menu welcomeMenu;
    public Menu scoresMenu;
    public Menu currentMenu;
    public Menu endingQuestion;
    /**
     * Taken from the shared static font when the object is created, so a later font swap does not
     * reach this reference.
     */
    public BitmapFont font = MuppetCanvas.font;
    public Menu resultDialog;
    public Menu languageIntroMenu;
    public Menu languageMenu;
    public Menu linkMenu;
    public Menu mainMenu;
    public String[] messages;
    public Menu bonusScoresMenu;
    /**
     * Page of the help text in messages currently shown over the skill menu.
     */
    public int pageIndex;
    /**
     * While positive, paint draws nothing. handleAction sets it to 1 to start a level.
     */
    public int pendingState = -1;
    public Menu quitMenu;
    public Sprite2 cursorSprite;
    public Menu extrasMenu;
    public Menu endingDialog;
    public Menu settingsMenu;
    public Menu skillMenu;
    public Menu skillUnlockMenu;
    public String chainColumn, scoreColumn;
    /**
     * selected is the highlighted row, and subIndex is the page of a paged text menu. The slide
     * fields drive the label animation on the level carousel. scrollPos and scrollTicks drive its
     * scrolling hint marquee.
     */
    public int selected, subIndex, iconWidth, pendingSlot, slideFrom, slideTo, slideStart, slideEnd, slideFrames, scrollPos, scrollTicks;
    /**
     * Holds the menus to return to. openMenu pushes, goBack pops, and several actions clear it to
     * rebuild a known path.
     */
    public Stack menuStack = new Stack();
    /**
     * Chosen difficulty per level, in the range 0 to 2. It is cycled by the up and down keys on
     * the carousel and compared against the earned retries.
     */
    public int[] levels = new int[5];
    public boolean editing;
    public String hintText;
    public String[] wrappedLines;
    public Menu resetMenu;
    public Menu timedMessage;
    public Menu levelConfirm;
    /**
     * Layout currently loaded by paint. -1 forces a reload on the next paint, and handleKey
     * ignores keys until then.
     */
    public int loadedLayout = -1;
    public static Image mascotImage;
    public static Image titleFrame, subtitleFrame;
    public Sprite2 mascotSprite;
    /**
     * Position in cheatKeys of the next expected key. -1 means the sequence is disarmed.
     */
    public int cheatIndex;
    // key sequence that unlocks every level while the skill menu is open
    public final int[] cheatKeys = {Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.KEY_NUM7, Canvas.RIGHT, Canvas.LEFT, Canvas.UP};

    /**
     * Builds the shared cursor art and the two gradient frames, seeds the difficulties, then
     * builds the menus.
     */
    public GameCanvas() throws Exception {
        System.gc();
        // Cursor animation cycles frames 1 to 3 only. iconWidth is later used to centre it to the
        // left of a row.
        cursorSprite = new Sprite2(GameScreen2.getImage(33, false), 4);
        cursorSprite.minFrame = 1;
        cursorSprite.maxFrame = 3;
        cursorSprite.reset();
        iconWidth = cursorSprite.width;
        MuppetCanvas.advanceProgress();
        // Each frame is painted as a full-height gradient, then a second gradient over rows 2 to
        // 12. This leaves a two-pixel band of the first gradient above and below.
        titleFrame = Image.createImage(112, 16);
        Graphics g = titleFrame.getGraphics();
        MuppetCanvas.setRect(0, 0, 112, 16);
        MuppetCanvas.fillGradientHorizontal(g, 3771614, 0);
        MuppetCanvas.setRect(0, 2, 112, 11);
        MuppetCanvas.fillGradientHorizontal(g, 108, 0);
        subtitleFrame = Image.createImage(96, 16);
        g = subtitleFrame.getGraphics();
        MuppetCanvas.setRect(0, 0, 96, 16);
        MuppetCanvas.fillGradientHorizontal(g, 3771647, 108);
        MuppetCanvas.setRect(0, 2, 96, 11);
        MuppetCanvas.fillGradientHorizontal(g, 139, 108);
        // Difficulties start at the highest value the level's retries allow, capped at 2. For
        // example, retries of 1 gives difficulty 1 and retries of 3 gives 2.
        for (int i = 0; i < 5; i++) {
            levels[i] = Math.min(2, MuppetCanvas.retries[i]);
        }
        try {
            // A load failure is ignored and leaves mascotSprite null.
            mascotImage = Image.createImage("/kermit_head.png");
            mascotSprite = new Sprite2(mascotImage);
        } catch (Exception e) {
        }
        // Needs languageNames and languageCount from loadLanguages, and the text table if anything
        // beyond the intro picker is wanted.
        initMenus();
    }

    /**
     * Builds every menu from the current text table. Only the language picker is built while
     * languageIndex is negative or texts are unloaded. Call again after loadTexts so labels follow
     * the new language. Also disarms the unlock sequence.
     */
    public final void initMenus() {
        // Rebuilding always disarms the key sequence. Only opening the skill menu from the main
        // menu or a result page arms it again.
        this.cheatIndex = -1;
        String[] names = languageNames;
        // The intro picker is built before texts exist, so its title and footer are literal
        // strings. All its checked entries are -1, so paint draws no tick boxes.
        if (1 < languageCount) {
            this.languageIntroMenu = new Menu();
            this.languageIntroMenu.items = names;
            this.languageIntroMenu.type = 0;
            this.languageIntroMenu.xs = new int[languageCount];
            this.languageIntroMenu.ys = new int[languageCount];
            this.languageIntroMenu.checked = new int[languageCount];
            for (int i = 0; i < languageCount; i++) {
                this.languageIntroMenu.checked[i] = -1;
            }
            this.languageIntroMenu.title = "";
            this.languageIntroMenu.footer = "ok";
            this.languageIntroMenu.layout = 0;
        }
        if (MuppetCanvas.languageIndex >= 0 && MuppetCanvas.texts != null) {
            // Row labels for both yes/no confirmations, shared by quitMenu and resetMenu. Row 0
            // goes back and row 1 confirms.
            short[] confirmOptions = {6, 7};
            if (1 < languageCount) {
                this.languageMenu = new Menu(1, new short[languageCount], 3, 8, (byte) 0);
                this.languageMenu.items = names;
                MuppetCanvas.advanceProgress();
            }
            // The sixth row, index 5, exists only when portalEnabled is set. handleAction opens
            // the link page for that index.
            if (MuppetCanvas.portalEnabled) {
                this.mainMenu = new Menu(1, new short[]{105, 107, 108, 113, 114, 197}, 103, 8, (byte) 0);
            } else {
                this.mainMenu = new Menu(1, new short[]{105, 107, 108, 113, 114}, 103, 8, (byte) 0);
            }
            MuppetCanvas.advanceProgress();
            this.skillMenu = new Menu(1, new short[5], 195, 8, (byte) 2);
            // Levels up to and including unlockedLevels show their names from text entries 133
            // onward, and the rest show the locked label. For example, unlockedLevels 2 names rows
            // 0 to 2.
            for (int i2 = 0; i2 < 5; i2++) {
                if (i2 <= MuppetCanvas.unlockedLevels) {
                    this.skillMenu.items[i2] = MuppetCanvas.texts[133 + i2];
                } else {
                    this.skillMenu.items[i2] = MuppetCanvas.texts[111];
                }
            }
            this.skillMenu.layout = 1;
            this.skillUnlockMenu = new Menu(1, new short[5], 195, 8, (byte) 2);
            for (int i3 = 0; i3 < 5; i3++) {
                // In bonus mode a level is named only when its bit is set in medalBits. For
                // example, medalBits 5 (binary 101) names levels 0 and 2.
                if ((MuppetCanvas.medalBits & (1 << i3)) != 0) {
                    this.skillUnlockMenu.items[i3] = MuppetCanvas.texts[133 + i3];
                } else {
                    this.skillUnlockMenu.items[i3] = MuppetCanvas.texts[111];
                }
            }
            this.skillUnlockMenu.layout = 2;
            MuppetCanvas.advanceProgress();
            // With one language the language row is dropped, so the reset row moves from index 4
            // to index 3. handleAction's settings branch mirrors this.
            if (1 < languageCount) {
                this.settingsMenu = new Menu(1, new short[]{75, 115, 116, 123, 122}, 3, 8, (byte) 0);
            } else {
                this.settingsMenu = new Menu(1, new short[]{75, 115, 116, 122}, 3, 8, (byte) 0);
            }
            // Tick boxes show the current flags: 1 is ticked and 0 is an empty box. The reset row
            // keeps its default entry.
            this.settingsMenu.checked[0] = MuppetCanvas.tutorialOn ? 1 : 0;
            this.settingsMenu.checked[1] = MuppetCanvas.soundOn ? 1 : 0;
            this.settingsMenu.checked[2] = MuppetCanvas.vibrateOn ? 1 : 0;
            MuppetCanvas.advanceProgress();
            this.extrasMenu = new Menu(1, new short[]{124, 126, 110, 128}, 3, 8, (byte) 0);
            MuppetCanvas.advanceProgress();
            this.quitMenu = new Menu(132, confirmOptions, 3, 8, (byte) 0);
            MuppetCanvas.advanceProgress();
            this.resetMenu = new Menu(131, confirmOptions, 3, 8, (byte) 0);
            MuppetCanvas.advanceProgress();
            this.welcomeMenu = new Menu(1, 147, 4, 195, 100, 18, 18);
            MuppetCanvas.advanceProgress();
            // Starts empty so the joined string begins with '|'. That leaves a blank first row
            // beside the header rows that refreshLabels puts at the top of both columns.
            // Example: "|A|B|C|D|E" for five level names.
            String levelNames = "";
            for (int i4 = 0; i4 < 5; i4++) {
                levelNames = levelNames + "|" + MuppetCanvas.texts[133 + i4];
            }
            // Both score tables share the same row labels. refreshLabels fills the two number
            // columns before each table is opened.
            this.bonusScoresMenu = new Menu(levelNames, 3, 100);
            this.bonusScoresMenu.type = 3;
            this.bonusScoresMenu.header = MuppetCanvas.texts[107] + " " + MuppetCanvas.texts[108];
            this.scoresMenu = new Menu(levelNames, 3, 102);
            this.scoresMenu.type = 3;
            this.scoresMenu.header = MuppetCanvas.texts[105] + " " + MuppetCanvas.texts[108];
        }
    }

    public final synchronized void openMenu(Menu menu) throws Exception {
        // The outgoing menu is pushed even when currentMenu is still null on the first open.
        this.menuStack.push(this.currentMenu);
        if (menu != this.endingDialog) {
            // endingDialog keeps loadedLayout. If its layout is the one already loaded, paint
            // neither reloads the screen nor blocks input.
            this.loadedLayout = -1;
        }
        this.currentMenu = menu;
        this.selected = 0;
        this.wrappedLines = null;
        this.editing = false;
        // Clears any key still queued, so the key that opened the menu is not replayed on the new
        // one.
        MuppetCanvas.clearPendingKey();
        // Type 0 is a plain list. Every row gets the same x, so the labels form a left-aligned
        // column whose widest label is centred on x 88. For example, a widest label of 60 gives x
        // 58.
        if (menu.type == 0) {
            int maxWidth = 0;
            for (int i = 0; i < menu.items.length; i++) {
                maxWidth = Math.max(this.font.width(menu.items[i]), maxWidth);
            }
            int menuCenterX = 88 - (maxWidth >> 1);
            for (int i2 = 0; i2 < menu.xs.length; i2++) {
                menu.xs[i2] = menuCenterX;
            }
        } else if (menu.type == 1) {
            // The wrap width leaves the left margin on both sides, plus 16 more for the result
            // dialog. Example: xs[0] of 18 on the result dialog gives 176 - 36 - 16 = 124. Layout 3
            // fits 13 lines per page, the others 6.
            int borderPad = menu != this.resultDialog ? 0 : 16;
            int linesPerBox = menu.layout == 3 ? 13 : 6;
            // The text is split into pages, and items[0] then shows one page at a time.
            this.wrappedLines = wrapText(menu.items[0], 176 - (menu.xs[0] << 1) - borderPad, linesPerBox);
            this.subIndex = 0;
            if (menu == this.welcomeMenu || menu == this.linkMenu) {
                this.currentMenu.title = MuppetCanvas.texts[195];
            } else if (menu == this.resultDialog) {
                this.currentMenu.title = MuppetCanvas.texts[99];
            } else {
                this.currentMenu.title = MuppetCanvas.texts[3];
            }
            // Single-page texts get the closing footer at once, and multi-page texts get the
            // paging footer. The link page uses its own closing footer.
            if (this.wrappedLines.length == 1) {
                if (menu == this.linkMenu) {
                    this.currentMenu.footer = MuppetCanvas.texts[7];
                } else {
                    this.currentMenu.footer = MuppetCanvas.texts[102];
                }
            } else {
                this.currentMenu.footer = MuppetCanvas.texts[100];
            }
            // Replaces the full text with page 0. The full text is gone from items after this, so
            // the page list in wrappedLines is the only copy.
            menu.items[0] = this.wrappedLines[0];
        } else if (menu.type == 2) {
            // Opening a carousel resets the variant to 0 and shows the default hint.
            MuppetCanvas.variant = 0;
            this.hintText = MuppetCanvas.texts[112];
        }
        // While showCarouselHelp is set, the skill menu opens with its help pages drawn over it.
        // With more than one page, the paging title and footer stay and the method returns early.
        if (this.currentMenu == this.skillMenu && MuppetCanvas.showCarouselHelp) {
            // wrapText also stores its result in wrappedLines, so this replaces any page list set
            // above.
            this.messages = wrapText(MuppetCanvas.texts2[0], 158, 6);
            this.pageIndex = 0;
            if (1 < this.messages.length) {
                this.currentMenu.title = MuppetCanvas.texts2[1];
                this.currentMenu.footer = MuppetCanvas.texts2[2];
                return;
            }
            this.currentMenu.title = "";
            this.currentMenu.footer = MuppetCanvas.texts2[4];
        }
    }

    /**
     * Returns to the previous menu behind a short loading bar. Leaving a level menu drops
     * dancer and collects garbage; leaving settings saves. With an empty stack the current menu
     * stays, but its saved selection is restored.
     */
    public final void goBack() throws Exception {
        // Four-step loading bar, advanced between the cleanup, stack pop and state reset.
        MuppetCanvas.startLoading(4);
        MuppetCanvas.loadingPhase = 2;
        MuppetCanvas.advanceProgress();
        // Leaving a level carousel releases the preview dancer so its images can be collected.
        if (this.currentMenu == this.skillMenu || this.currentMenu == this.skillUnlockMenu) {
            MuppetCanvas.dancer = null;
            System.gc();
        } else if (this.currentMenu == this.settingsMenu) {
            MuppetCanvas.saveProgress();
        }
        MuppetCanvas.advanceProgress();
        if (!this.menuStack.isEmpty()) {
            this.currentMenu = (Menu) this.menuStack.pop();
        }
        // Restores the row the menu had when it was left, which handleKey saves into selection
        // after every key.
        this.selected = this.currentMenu.selection;
        this.wrappedLines = null;
        // Forces paint to reload the restored menu's layout, and blocks keys until it has.
        this.loadedLayout = -1;
        MuppetCanvas.levelPassed = false;
        GameScreen2.passedMessageEnd = -1L;
        this.slideFrames = 0;
        MuppetCanvas.clearPendingKey();
        MuppetCanvas.advanceProgress();
        MuppetCanvas.finishLoading();
    }

    /**
     * Fills the two score columns for one page of five levels. true reads entries 0 to 4 and false
     * reads 5 to 9, so bestMoves and bestScores need at least ten entries.
     */
    public final void refreshLabels(boolean showBar) {
        int offset = 0;
        if (!showBar) {
            offset = 5;
        }
        int pageStart = offset;
        int pageEnd = pageStart + 5;
        this.chainColumn = MuppetCanvas.texts[13];
        this.scoreColumn = MuppetCanvas.texts[31];
        // Each column starts with its header text and appends one '|'-separated value per level. A
        // negative stored value shows as "--". For example, header H with scores 40, -1, … gives
        // "H|40|--|…".
        for (int i = pageStart; i < pageEnd; i++) {
            this.chainColumn = this.chainColumn + "|" + (MuppetCanvas.bestMoves[i] < 0 ? "--" : String.valueOf(MuppetCanvas.bestMoves[i]));
            this.scoreColumn = this.scoreColumn + "|" + (MuppetCanvas.bestScores[i] < 0 ? "--" : String.valueOf(MuppetCanvas.bestScores[i]));
        }
    }

    public final void paint(Graphics g) {
        try {
            // Nothing is drawn while a level start is pending.
            if (this.pendingState > 0) {
                return;
            }
            // A timed menu expires here. timedMessage is fed the select key as if pressed. Other
            // menus clear the timer and open nextMenu when one is set.
            if (this.currentMenu.timeoutAt > 0 && System.currentTimeMillis() >= this.currentMenu.timeoutAt) {
                if (this.currentMenu == this.timedMessage) {
                    handleKey(8);
                    return;
                }
                this.currentMenu.timeoutAt = -1L;
                if (this.currentMenu.nextMenu != null) {
                    openMenu(this.currentMenu.nextMenu);
                }
                return;
            }
            // The layout is loaded only on the first paint after a menu change. This is also what
            // lets handleKey accept keys again.
            if (this.loadedLayout != this.currentMenu.layout) {
                this.loadedLayout = this.currentMenu.layout;
                GameScreen2.loadScreen(this.loadedLayout, this.currentMenu.items.length);
                // Carousels also load the dancer preview for the current row and pick a tune. A
                // level that is locked, or in bonus mode lacks its medal, gets the 't' tune.
                // Others get the character at the row's index in a fixed tune string.
                if (this.currentMenu == this.skillMenu || this.currentMenu == this.skillUnlockMenu) {
                    if (MuppetCanvas.progressHidden) {
                        MuppetCanvas.startLoading(6);
                        MuppetCanvas.loadingPhase = 2;
                    }
                    GameScreen2.previewVariant = 0;
                    GameScreen2.loadDancer(this.selected);
                    if (this.currentMenu == this.skillMenu) {
                        if (this.selected <= MuppetCanvas.unlockedLevels) {
                            GameScreen2.playTune("pfkgadsw".charAt(this.selected), true);
                        } else {
                            GameScreen2.playTune('t', true);
                        }
                    } else if (!MuppetCanvas.bonusMode || (MuppetCanvas.medalBits & (1 << this.selected)) == 0) {
                        GameScreen2.playTune('t', true);
                    } else {
                        GameScreen2.playTune("pfkgadsw".charAt(this.selected), true);
                    }
                } else if (this.currentMenu == this.linkMenu || this.currentMenu == this.levelConfirm || this.currentMenu == this.welcomeMenu || this.currentMenu == this.resultDialog || this.currentMenu == this.endingQuestion) {
                    GameScreen2.playTune('t', true);
                }
                MuppetCanvas.finishLoading();
            }
            // The full screen clip is 176 by 199. Later steps narrow it for parts that must not
            // spill over.
            g.setClip(0, 0, 176, 199);
            GameScreen2.drawCurrentScreen(g, this.currentMenu);
            if (this.currentMenu.type == 0) {
                int y = 17;
                // Confirmation menus first draw their question 7 px lower and then push the rows
                // down by another 28 px.
                if (this.currentMenu == this.quitMenu || this.currentMenu == this.resetMenu) {
                    y = 17 + 7;
                    this.font.drawText(g, this.currentMenu.header, 88, y, 17);
                    y += 28;
                }
                g.setClip(0, 0, 176, 99);
                // The cursor sits 4 px left of the selected row's column, and rows are 14 px
                // apart. For example, row 2 of a list starting at y 17 puts the cursor centre near
                // y 51.
                int cursorX = this.currentMenu.xs[this.selected] - 4;
                // Anchor 6 is VCENTER|LEFT in MIDP Graphics, so the frame is vertically centred on
                // the row.
                g.drawImage(titleFrame, cursorX - (this.iconWidth >> 1), (y + (this.selected * 14)) + 7 + -1, 6);
                this.cursorSprite.setPosition(cursorX - (this.iconWidth >> 1), (y + (this.selected * 14)) + 7 + -1);
                this.cursorSprite.update();
                this.cursorSprite.draw(g, 3);
                // The head image is drawn at the cursor sprite's position, on top of the animated
                // cursor.
                this.mascotSprite.draw(g, this.cursorSprite.x, this.cursorSprite.y, 3);
                g.setColor(16777215);
                int i = 0;
                // Every row's tick box and text use xs[0]. openMenu gives all rows the same x, so
                // this matches xs[i].
                while (i < this.currentMenu.xs.length) {
                    g.setColor(16777215);
                    int cx = this.currentMenu.xs[0];
                    // A non-negative entry draws an 8×8 box, filled when the value is 1. The label
                    // then shifts 16 px right.
                    if (this.currentMenu.checked[i] >= 0) {
                        int tickY = (y + 7) - 4;
                        g.drawRect(cx, tickY - 1, 8, 8);
                        if (this.currentMenu.checked[i] == 1) {
                            g.fillRect(cx + 2, (tickY - 1) + 2, 5, 5);
                        }
                        cx += 16;
                    }
                    g.setClip(0, 0, 176, 199);
                    this.font.drawText(g, this.currentMenu.items[i], cx, y, 0);
                    y += 14;
                    i++;
                }
            } else if (this.currentMenu.type == 1) {
                g.setClip(0, 0, 176, 199);
                // Sets the shared wrap width to the full screen before drawing the page text.
                BitmapFont.wrapWidth = 176;
                // The result and ending dialogs are drawn centred on x 88. The leading '|' adds a
                // blank first line. Other text menus draw at their own xs[0], ys[0].
                if (this.currentMenu == this.resultDialog || this.currentMenu == this.endingDialog) {
                    this.font.drawText(g, "|" + this.currentMenu.items[0], 88, this.currentMenu.ys[0], 1);
                } else {
                    this.font.drawText(g, this.currentMenu.items[0], this.currentMenu.xs[0], this.currentMenu.ys[0], 4);
                }
            } else if (this.currentMenu.type == 2) {
                // The carousel label area is clipped to x 58 to 120, y 165 to 192. Labels centred
                // on x 89 sit in the middle of it.
                g.setClip(58, 165, 62, 28);
                if (this.slideFrames > 0) {
                    if (this.slideFrames >> 1 > 0) {
                        // The outgoing label closes the rest of its distance over half the
                        // remaining frames, so it leaves faster than the new one arrives. It lands
                        // on slideTo once fewer than four frames remain.
                        this.slideFrom += (this.slideTo - this.slideFrom) / (this.slideFrames >> 1);
                    }
                    // The incoming label moves by the remaining distance divided by the remaining
                    // frames, so it lands exactly on slideEnd on the last frame. For example, from
                    // 231 towards 60 with 12 frames, the first step is -171/12 = -14, reaching
                    // 217.
                    this.slideStart += (this.slideEnd - this.slideStart) / this.slideFrames;
                    this.font.drawText(g, this.currentMenu.items[this.pendingSlot], this.slideFrom, 179, 4);
                    this.font.drawText(g, this.currentMenu.items[this.selected], this.slideStart, 179, 4);
                    this.slideFrames -= 1;
                    // When the slide ends, the marquee bounds are set. slideEnd is 58 minus the
                    // text width, so the text has fully left the clip on the left. slideTo is 120,
                    // the clip's right edge, where it re-enters.
                    if (this.slideFrames <= 0) {
                        this.scrollTicks = 0;
                        if (this.hintText != null) {
                            this.slideEnd = 58 - this.font.width(this.hintText);
                        } else {
                            this.slideEnd = 58 - this.font.width(this.currentMenu.items[this.selected]);
                        }
                        this.slideTo = 120;
                        this.scrollPos = 64;
                    }
                } else {
                    // The label stays still for 16 frames after a slide before any marquee starts
                    // scrolling.
                    this.scrollTicks += 1;
                    // In bonus mode, a level without its medal scrolls the hint 2 px per frame and
                    // wraps back to x 120 once it has fully left the left edge.
                    if (MuppetCanvas.bonusMode && (MuppetCanvas.medalBits & (1 << this.selected)) == 0 && this.scrollTicks >= 16) {
                        this.scrollPos -= 2;
                        if (this.scrollPos <= this.slideEnd) {
                            this.scrollPos = this.slideTo;
                        }
                        this.font.drawText(g, this.hintText, this.scrollPos, 179, 4);
                    } else if (!MuppetCanvas.bonusMode && MuppetCanvas.retries[this.selected] < this.levels[this.selected]) {
                        this.font.drawText(g, MuppetCanvas.texts[111], 89, 179, 1);
                    } else if (this.editing) {
                        if (MuppetCanvas.retries[this.selected] >= MuppetCanvas.variant) {
                            // The variant is stored 0-based and shown 1-based.
                            this.font.drawText(g, MuppetCanvas.texts[144] + (MuppetCanvas.variant + 1), 89, 179, 1);
                        } else {
                            this.scrollPos -= 2;
                            if (this.scrollPos <= this.slideEnd) {
                                this.scrollPos = this.slideTo;
                            }
                            this.font.drawText(g, this.hintText, this.scrollPos, 179, 4);
                        }
                    } else {
                        this.font.drawText(g, this.currentMenu.items[this.selected], 89, 179, 1);
                    }
                }
            } else if (this.currentMenu.type == 3) {
                // Score table: the header, then three '|'-joined columns with level names at x 6,
                // scores at 106 and chains at 156, all anchored at y 111.
                this.font.drawText(g, this.currentMenu.header, 6, 15, 4);
                this.font.drawText(g, this.currentMenu.items[0], 6, 111, 6);
                this.font.drawText(g, this.scoreColumn, 106, 111, 3);
                this.font.drawText(g, this.chainColumn, 156, 111, 3);
            }
            GameScreen2.drawSpawns(g);
            GameScreen2.drawLevelMarkers(g);
            if (this.currentMenu != null) {
                g.setClip(0, 0, 176, 199);
                GameScreen2.drawBottomBar(g);
                String menuTitle = this.currentMenu.title;
                String menuFooter = this.currentMenu.footer;
                // While paused, the title is blanked and the footer is replaced, whatever the menu
                // set.
                if (MuppetCanvas.paused) {
                    menuTitle = "";
                    menuFooter = MuppetCanvas.texts[8];
                }
                this.font.drawText(g, menuTitle, 172, 207, 8);
                this.font.drawText(g, menuFooter, 4, 207, 0);
            }
            // The help page is drawn last so it covers the menu.
            if (this.currentMenu == this.skillMenu && MuppetCanvas.showCarouselHelp) {
                drawDialog(g, this.messages[this.pageIndex]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Key handling for the current menu. The help pages on the skill menu swallow every key. Soft
     * keys -6 and -7 become actions -1 (back) and -2 (accept), except on paged text, where they
     * turn pages; 8 selects.
     */
    public final void handleKey(int keyCode) throws Exception {
        // Input is dropped until paint has loaded the screen for the menu just opened. openMenu
        // and goBack set loadedLayout to -1, and only paint sets it again.
        if (this.loadedLayout < 0) {
            return;
        }
        // With several help pages, 8 and -7 page forward and -6 pages back. With a single page,
        // only 8 or -7 close it. Either way the key is consumed and no menu action runs.
        if (this.currentMenu == this.skillMenu && MuppetCanvas.showCarouselHelp) {
            // Title and footer track the page. The first page shows texts2[1], middle pages
            // texts2[3] with footer texts2[2], and the last page texts2[3] with footer texts2[4].
            if (1 < this.messages.length) {
                if (keyCode == 8 || keyCode == -7) {
                    // On the last page, 8 or -7 closes the help pages for good: showCarouselHelp
                    // is cleared and saved.
                    if (this.messages.length - 1 <= this.pageIndex) {
                        this.pageIndex = this.messages.length - 1;
                        MuppetCanvas.showCarouselHelp = false;
                        MuppetCanvas.saveProgress();
                        this.currentMenu.title = MuppetCanvas.texts[195];
                        this.currentMenu.footer = MuppetCanvas.texts[8];
                        return;
                    }
                    this.pageIndex += 1;
                    if (this.messages.length - 1 <= this.pageIndex) {
                        this.currentMenu.title = MuppetCanvas.texts2[3];
                        this.currentMenu.footer = MuppetCanvas.texts2[4];
                        return;
                    }
                    this.currentMenu.title = MuppetCanvas.texts2[3];
                    this.currentMenu.footer = MuppetCanvas.texts2[2];
                    return;
                } else if (keyCode == -6) {
                    this.pageIndex--;
                    // Backing before the first page also closes the help pages and saves.
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                        MuppetCanvas.showCarouselHelp = false;
                        MuppetCanvas.saveProgress();
                        this.currentMenu.title = MuppetCanvas.texts[3];
                        this.currentMenu.footer = MuppetCanvas.texts[8];
                        return;
                    } else if (0 < this.pageIndex) {
                        this.currentMenu.title = MuppetCanvas.texts2[3];
                        this.currentMenu.footer = MuppetCanvas.texts2[2];
                        return;
                    } else {
                        this.currentMenu.title = MuppetCanvas.texts2[1];
                        this.currentMenu.footer = MuppetCanvas.texts2[2];
                        return;
                    }
                }
            } else if (keyCode == 8 || keyCode == -7) {
                MuppetCanvas.showCarouselHelp = false;
                MuppetCanvas.saveProgress();
                this.currentMenu.title = MuppetCanvas.texts[3];
                this.currentMenu.footer = MuppetCanvas.texts[8];
            }
            return;
        }
        // Each key on the armed skill menu either advances the sequence or disarms it. The key is
        // still handled normally below, so it also moves the carousel.
        if (this.currentMenu == this.skillMenu && this.cheatIndex >= 0) {
            if (keyCode == this.cheatKeys[this.cheatIndex]) {
                this.cheatIndex += 1;
                // After all eight keys, every level is unlocked, every medal bit and all retries
                // are set, and difficulties go to the maximum of 2. Only the skill menu labels are
                // renamed here.
                if (this.cheatIndex >= this.cheatKeys.length) {
                    MuppetCanvas.unlockedLevels = 5;
                    MuppetCanvas.medalBits = 255;
                    for (int i = 0; i < 5; i++) {
                        MuppetCanvas.retries[i] = 3;
                        this.skillMenu.items[i] = MuppetCanvas.texts[133 + i];
                        this.levels[i] = 2;
                    }
                    this.cheatIndex = -1;
                }
            } else {
                this.cheatIndex = -1;
            }
        }
        // Text menus handle the soft keys themselves as page turns. All other types map them
        // straight to back and accept actions.
        if (this.currentMenu.type != 1) {
            if (keyCode == -6) {
                handleAction(this.currentMenu, -1);
                return;
            } else if (keyCode == -7) {
                handleAction(this.currentMenu, -2);
                return;
            }
        }
        // Values 1, 6, 2, 5 and 8 equal the MIDP Canvas game actions UP, DOWN, LEFT, RIGHT and
        // FIRE. Lists wrap at both ends, so UP on row 0 selects the last row.
        if (this.currentMenu.type == 0) {
            if (keyCode == 8) {
                handleAction(this.currentMenu, this.selected);
            } else if (keyCode == 1) {
                this.selected -= 1;
                if (this.selected < 0) {
                    this.selected = this.currentMenu.items.length - 1;
                }
            } else if (keyCode == 6) {
                this.selected += 1;
                if (this.selected > this.currentMenu.items.length - 1) {
                    this.selected = 0;
                }
            }
        } else if (this.currentMenu.type == 1) {
            // Pages step with -6 back and with -7 or 8 forward. Stepping before page 0 sends
            // action -1. Stepping past the last page sends -2. subIndex is then left at -1.
            if (keyCode == -6 || keyCode == -7 || keyCode == 8) {
                if (keyCode == -6) {
                    this.subIndex--;
                    if (this.subIndex < 0) {
                        handleAction(this.currentMenu, -1);
                        this.subIndex = -1;
                        return;
                    }
                    this.currentMenu.items[0] = this.wrappedLines[this.subIndex];
                } else {
                    // Any forward key on the timed message restarts its 5 second timer, so the
                    // page shown stays up for another full interval.
                    if (this.currentMenu == this.timedMessage) {
                        this.currentMenu.timeoutAt = System.currentTimeMillis() + 5000L;
                    }
                    this.subIndex += 1;
                    if (this.subIndex >= this.wrappedLines.length) {
                        handleAction(this.currentMenu, -2);
                        this.subIndex = -1;
                        return;
                    }
                    this.currentMenu.items[0] = this.wrappedLines[this.subIndex];
                }
                // Between pages the title and footer are the paging ones. The first page gets back
                // its menu-specific title, and the last page the closing footer set as in
                // openMenu.
                if (this.subIndex != -1) {
                    this.currentMenu.title = MuppetCanvas.texts[101];
                    this.currentMenu.footer = MuppetCanvas.texts[100];
                    if (this.subIndex == 0) {
                        if (this.currentMenu == this.welcomeMenu) {
                            this.currentMenu.title = MuppetCanvas.texts[195];
                        } else if (this.currentMenu == this.linkMenu) {
                            this.currentMenu.title = MuppetCanvas.texts[195];
                        } else if (this.currentMenu == this.resultDialog) {
                            this.currentMenu.title = MuppetCanvas.texts[99];
                        } else {
                            this.currentMenu.title = MuppetCanvas.texts[3];
                        }
                    }
                    if (this.subIndex == this.wrappedLines.length - 1) {
                        if (this.currentMenu == this.linkMenu) {
                            this.currentMenu.footer = MuppetCanvas.texts[7];
                        } else {
                            this.currentMenu.footer = MuppetCanvas.texts[102];
                        }
                    }
                }
            }
        } else if (this.currentMenu.type == 2) {
            // Keys are ignored during a slide and while GameScreen2.passedMessageEnd is set.
            if (this.slideFrames > 0 || GameScreen2.passedMessageEnd != -1L) {
                return;
            }
            if (keyCode == 8) {
                handleAction(this.currentMenu, this.selected);
            } else if (this.editing) {
                // While editing, 5 and 2 cycle variant through 0..3. A value within the
                // level's retries schedules a preview 1000 ms later, unless that value is already
                // pending, and clears the hint. A value above the retries shows hint texts[145] as
                // a marquee from x 120.
                if (keyCode == 5) {
                    MuppetCanvas.variant += 1;
                    if (MuppetCanvas.variant > 3) {
                        MuppetCanvas.variant = 0;
                    }
                    if (MuppetCanvas.retries[this.selected] >= MuppetCanvas.variant) {
                        if (MuppetCanvas.variant != GameScreen2.previewVariant) {
                            GameScreen2.scheduleAction(this.selected, 1000);
                        }
                        this.hintText = null;
                    } else if (this.hintText == null) {
                        this.hintText = MuppetCanvas.texts[145];
                        this.slideStart = 176;
                        this.slideEnd = 58 - this.font.width(this.hintText);
                        this.slideTo = 120;
                        this.scrollPos = 120;
                    }
                } else if (keyCode == 2) {
                    MuppetCanvas.variant -= 1;
                    if (MuppetCanvas.variant < 0) {
                        MuppetCanvas.variant = 3;
                    }
                    if (MuppetCanvas.retries[this.selected] >= MuppetCanvas.variant) {
                        if (MuppetCanvas.variant != GameScreen2.previewVariant) {
                            GameScreen2.scheduleAction(this.selected, 1000);
                        }
                        this.hintText = null;
                    } else if (this.hintText == null) {
                        this.hintText = MuppetCanvas.texts[145];
                        this.slideStart = 176;
                        this.slideEnd = 58 - this.font.width(this.hintText);
                        this.slideTo = 120;
                        this.scrollPos = 120;
                    }
                }
            } else if (keyCode == 2) {
                MuppetCanvas.variant = 0;
                this.hintText = MuppetCanvas.texts[112];
                this.pendingSlot = this.selected;
                // The outgoing label starts where it is drawn now. That is its centred position,
                // unless the bonus-mode marquee is already scrolling, in which case it starts at
                // the marquee position.
                if (!MuppetCanvas.bonusMode || (MuppetCanvas.medalBits & (1 << this.selected)) != 0 || this.scrollTicks < 16) {
                    this.slideFrom = 89 - (this.font.width(this.currentMenu.items[this.selected]) >> 1);
                } else {
                    this.slideFrom = this.scrollPos;
                }
                this.slideTo = 264;
                this.selected -= 1;
                if (this.selected < 0) {
                    this.selected = this.currentMenu.items.length - 1;
                }
                this.slideStart = -88;
                this.slideEnd = 89 - (this.font.width(this.currentMenu.items[this.selected]) >> 1);
                this.slideFrames = 12;
                // Schedules the carousel action for the newly selected level with no delay. The
                // edit branch above uses a 1000 ms delay.
                GameScreen2.scheduleAction(this.selected, 0);
            } else if (keyCode == 5) {
                MuppetCanvas.variant = 0;
                this.hintText = MuppetCanvas.texts[112];
                this.pendingSlot = this.selected;
                if (!MuppetCanvas.bonusMode || (MuppetCanvas.medalBits & (1 << this.selected)) != 0 || this.scrollTicks < 16) {
                    this.slideFrom = 89 - (this.font.width(this.currentMenu.items[this.selected]) >> 1);
                } else {
                    this.slideFrom = this.scrollPos;
                }
                this.slideTo = -88;
                this.selected += 1;
                if (this.selected > this.currentMenu.items.length - 1) {
                    this.selected = 0;
                }
                this.slideStart = 231;
                this.slideEnd = 89 - (this.font.width(this.currentMenu.items[this.selected]) >> 1);
                this.slideFrames = 12;
                GameScreen2.scheduleAction(this.selected, 0);
            } else if (keyCode == 1) {
                this.levels[this.selected] += 1;
                if (this.levels[this.selected] > 2) {
                    this.levels[this.selected] = 0;
                }
            } else if (keyCode == 6) {
                this.levels[this.selected] -= 1;
                if (this.levels[this.selected] < 0) {
                    this.levels[this.selected] = 2;
                }
            }
        }
        // Saves the row into the menu so goBack can restore it.
        if (this.currentMenu != null) {
            this.currentMenu.selection = this.selected;
        }
    }

    /**
     * Dispatches on the menu object. Non-negative indices are rows, -1 is back and -2 is accept.
     * Branches that do not return fall through to the shared tail, where -1 goes back and -2
     * re-runs the action with the selected row.
     */
    public final void handleAction(Menu m, int actionIndex) throws Exception {
        if (m == this.mainMenu) {
            if (actionIndex == -1) {
                openMenu(this.quitMenu);
                return;
            } else if (actionIndex == 1) {
                // While tutorialOn is set, either mode skips level selection and starts level 0
                // directly through pendingState.
                if (MuppetCanvas.tutorialOn) {
                    MuppetCanvas.variant = 0;
                    MuppetCanvas.selectedLevel = 0;
                    MuppetCanvas.bonusMode = true;
                    this.pendingState = 1;
                    return;
                }
                MuppetCanvas.bonusMode = true;
                openMenu(this.skillUnlockMenu);
                this.scrollTicks = 0;
                this.hintText = MuppetCanvas.texts[112];
                this.slideEnd = 58 - this.font.width(this.hintText);
                this.slideTo = 120;
                this.scrollPos = 64;
            } else if (actionIndex == 0) {
                if (MuppetCanvas.tutorialOn) {
                    MuppetCanvas.variant = 0;
                    MuppetCanvas.selectedLevel = 0;
                    MuppetCanvas.bonusMode = false;
                    this.pendingState = 1;
                    return;
                }
                MuppetCanvas.bonusMode = false;
                openMenu(this.skillMenu);
                this.cheatIndex = 0;
            } else if (actionIndex == 2) {
                refreshLabels(false);
                openMenu(this.bonusScoresMenu);
            } else if (actionIndex == 3) {
                openMenu(this.settingsMenu);
            } else if (actionIndex == 4) {
                openMenu(this.extrasMenu);
            } else if (actionIndex == 5) {
                // The link page is rebuilt on each visit and returns directly, so the shared tail
                // does not run.
                this.linkMenu = new Menu(1, 198, 5, 195, 100, 18, 18);
                openMenu(this.linkMenu);
                return;
            }
        } else if (m == this.bonusScoresMenu) {
            if (actionIndex == -2) {
                refreshLabels(true);
                openMenu(this.scoresMenu);
                return;
            }
        } else if (m == this.scoresMenu) {
            if (actionIndex == -1) {
                refreshLabels(false);
            } else if (actionIndex == -2) {
                goBack();
                goBack();
                return;
            }
        } else if (m == this.languageIntroMenu) {
            if (actionIndex != -1) {
                MuppetCanvas.startLoading(15);
                MuppetCanvas.languageIndex = this.selected;
                System.out.println(new StringBuffer().append("lang ").append(this.selected).toString());
                MuppetCanvas.saveProgress();
                MuppetCanvas.loadTexts();
                initMenus();
                openMenu(this.welcomeMenu);
            }
            return;
        } else if (m == this.languageMenu) {
            // A row index picks that language directly. Accept reaches here again through the tail
            // with the selected row. Back falls through to goBack.
            if (actionIndex != -1 && actionIndex != -2) {
                MuppetCanvas.startLoading(15);
                MuppetCanvas.languageIndex = actionIndex;
                MuppetCanvas.saveProgress();
                MuppetCanvas.loadTexts();
                initMenus();
                openMenu(this.mainMenu);
                GameScreen2.playTune('t', true);
                MuppetCanvas.finishLoading();
            }
        } else if (m == this.settingsMenu) {
            if (actionIndex == -1) {
                MuppetCanvas.saveProgress();
            } else if (actionIndex == 0) {
                MuppetCanvas.tutorialOn = !MuppetCanvas.tutorialOn;
                this.settingsMenu.checked[0] = MuppetCanvas.tutorialOn ? 1 : 0;
            } else if (actionIndex == 1) {
                MuppetCanvas.soundOn = !MuppetCanvas.soundOn;
                this.settingsMenu.checked[1] = MuppetCanvas.soundOn ? 1 : 0;
                // Turning sound on plays a tune, then waits 50 ms and drops any queued key.
                if (!MuppetCanvas.soundOn) {
                    GameScreen2.stopTune();
                } else {
                    GameScreen2.playTune('t', true);
                    MuppetCanvas.sleep(50L);
                    MuppetCanvas.clearPendingKey();
                }
            } else if (actionIndex == 2) {
                MuppetCanvas.vibrateOn = !MuppetCanvas.vibrateOn;
                this.settingsMenu.checked[2] = MuppetCanvas.vibrateOn ? 1 : 0;
                GameScreen2.vibrate(400);
            } else if (actionIndex == 3) {
                if (1 < languageCount) {
                    openMenu(this.languageMenu);
                } else {
                    openMenu(this.resetMenu);
                }
            } else if (actionIndex == 4) {
                openMenu(this.resetMenu);
            }
        } else if (m == this.extrasMenu) {
            if (actionIndex == 0) {
                openMenu(new Menu(124, 125, 3, 195, 100, 12, 16));
            } else if (actionIndex == 1) {
                openMenu(new Menu(126, 127, 3, 195, 100, 12, 16));
            } else if (actionIndex == 2) {
                this.timedMessage = new Menu(110, 0, 3, 195, 100, 12, 16);
                this.timedMessage.nextMenu = null;
                openMenu(this.timedMessage);
                this.currentMenu.timeoutAt = System.currentTimeMillis() + 5000L;
            } else if (actionIndex == 3) {
                openMenu(new Menu(128, 129, 3, 195, 100, 12, 16));
            }
        } else if (m == this.quitMenu) {
            if (actionIndex == 0) {
                goBack();
            } else if (actionIndex == 1) {
                GameScreen2.stopTune();
                MuppetCanvas.running = false;
            }
        } else if (m == this.linkMenu) {
            if (actionIndex == -1) {
                if (!this.menuStack.isEmpty()) {
                    this.menuStack.removeAllElements();
                }
                openMenu(this.mainMenu);
                return;
            } else if (actionIndex == -2) {
                try {
                    MuppetCanvas.midlet.platformRequest(MuppetCanvas.portalUrl);
                    GameScreen2.stopTune();
                    MuppetCanvas.running = false;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!this.menuStack.isEmpty()) {
                        this.menuStack.removeAllElements();
                    }
                    openMenu(this.mainMenu);
                    return;
                }
            }
        } else if (m == this.resetMenu) {
            if (actionIndex == 0) {
                goBack();
            } else if (actionIndex == 1) {
                // After reset, the tick boxes and level labels are rebuilt from the reset state,
                // and all difficulties drop to 0.
                MuppetCanvas.resetProgress();
                this.settingsMenu.checked[0] = MuppetCanvas.tutorialOn ? 1 : 0;
                this.settingsMenu.checked[1] = MuppetCanvas.soundOn ? 1 : 0;
                this.settingsMenu.checked[2] = MuppetCanvas.vibrateOn ? 1 : 0;
                for (int i = 0; i < 5; i++) {
                    if (i <= MuppetCanvas.unlockedLevels) {
                        this.skillMenu.items[i] = MuppetCanvas.texts[133 + i];
                    } else {
                        this.skillMenu.items[i] = MuppetCanvas.texts[111];
                    }
                    if ((MuppetCanvas.medalBits & (1 << i)) != 0) {
                        this.skillUnlockMenu.items[i] = MuppetCanvas.texts[133 + i];
                    } else {
                        this.skillUnlockMenu.items[i] = MuppetCanvas.texts[111];
                    }
                    this.levels[i] = 0;
                }
                GameScreen2.playTune('t', true);
                goBack();
            }
        } else if (m == this.skillMenu) {
            // Back while editing only leaves editing mode. Otherwise it plays the 't' tune and the
            // tail's goBack leaves the carousel.
            if (actionIndex == -1) {
                if (this.editing) {
                    this.editing = false;
                    this.currentMenu.title = MuppetCanvas.texts[195];
                    return;
                }
                GameScreen2.playTune('t', true);
            }
            // Only unlocked levels respond, and a difficulty above the retries earned is ignored.
            // The first select enters editing and clamps variant to the retries. A second
            // select with a valid bonus records level and difficulty and opens the confirm text.
            if (actionIndex != -1 && actionIndex != -2 && MuppetCanvas.unlockedLevels >= actionIndex) {
                if (this.levels[this.selected] > MuppetCanvas.retries[this.selected]) {
                    return;
                }
                if (this.editing && MuppetCanvas.variant <= MuppetCanvas.retries[this.selected]) {
                    MuppetCanvas.selectedLevel = actionIndex;
                    MuppetCanvas.difficulty = this.levels[actionIndex];
                    this.currentMenu.selection = actionIndex;
                    // The preview is reloaded only when the chosen variant differs from the one
                    // already loaded.
                    if (MuppetCanvas.dancer.variant != MuppetCanvas.variant) {
                        GameScreen2.loadDancer(actionIndex);
                    }
                    this.currentMenu.title = MuppetCanvas.texts[195];
                    // The confirm text is chosen per level and difficulty, with nine entries per
                    // level. For example, level 2 at difficulty 1 gives 148 + 18 + 1 = 167.
                    this.levelConfirm = new Menu(1, 148 + (MuppetCanvas.selectedLevel * 9) + MuppetCanvas.difficulty, 5, 99, 100, 18, 18);
                    openMenu(this.levelConfirm);
                } else if (!this.editing) {
                    this.currentMenu.title = MuppetCanvas.texts[3];
                    MuppetCanvas.selectedLevel = actionIndex;
                    this.editing = true;
                    this.hintText = null;
                    if (MuppetCanvas.variant > MuppetCanvas.retries[this.selected]) {
                        MuppetCanvas.variant = MuppetCanvas.retries[this.selected];
                    }
                }
            }
        } else if (m == this.skillUnlockMenu) {
            if (actionIndex == -1) {
                if (this.editing) {
                    this.editing = false;
                    this.currentMenu.title = MuppetCanvas.texts[195];
                    return;
                }
                GameScreen2.playTune('t', true);
            }
            if (actionIndex != -1 && actionIndex != -2) {
                // Only levels with their medal bit respond. The second select with a variant
                // within the retries starts the level at once, without a confirm page.
                if ((MuppetCanvas.medalBits & (1 << actionIndex)) == 0) {
                    return;
                }
                if (this.editing && MuppetCanvas.variant <= MuppetCanvas.retries[this.selected]) {
                    this.currentMenu.title = MuppetCanvas.texts[195];
                    MuppetCanvas.selectedLevel = actionIndex;
                    this.currentMenu.selection = actionIndex;
                    if (MuppetCanvas.dancer.variant != MuppetCanvas.variant) {
                        GameScreen2.loadDancer(actionIndex);
                    }
                    this.pendingState = 1;
                    return;
                }
                this.currentMenu.title = MuppetCanvas.texts[3];
                this.editing = true;
            }
        } else if (m == this.levelConfirm) {
            // Accept starts the chosen level in normal mode. Back falls through to goBack.
            if (actionIndex == -2) {
                MuppetCanvas.bonusMode = false;
                this.pendingState = 1;
                return;
            }
        } else if (m == this.resultDialog) {
            if (actionIndex == -1 || actionIndex == -2) {
                this.resultDialog = null;
                // Closing the result page after the last level (index 4) with both flags set leads
                // to endingQuestion. Otherwise the stack is rebuilt as main menu then skill menu.
                // selected is set after openMenu, which zeroes it; a passed level moves the cursor
                // to the next level.
                if (MuppetCanvas.endingPromptEnabled && MuppetCanvas.selectedLevel == 4 && MuppetCanvas.retryFlag) {
                    this.endingQuestion = new Menu(1, 193, 4, 99, 100, 18, 18);
                    openMenu(this.endingQuestion);
                    return;
                }
                if (!this.menuStack.isEmpty()) {
                    this.menuStack.removeAllElements();
                }
                openMenu(this.mainMenu);
                openMenu(this.skillMenu);
                this.cheatIndex = 0;
                if (MuppetCanvas.levelPassed) {
                    this.selected = MuppetCanvas.selectedLevel + 1;
                    return;
                }
                this.selected = MuppetCanvas.selectedLevel;
                return;
            }
            return;
        } else if (m == this.endingQuestion) {
            // Back rebuilds the main menu and carousel path. skillMenu.selection is forced to 4 so
            // a later goBack returns to the last row.
            if (actionIndex == -1) {
                if (!this.menuStack.isEmpty()) {
                    this.menuStack.removeAllElements();
                }
                openMenu(this.mainMenu);
                openMenu(this.skillMenu);
                this.cheatIndex = 0;
                this.skillMenu.selection = 4;
                this.selected = MuppetCanvas.selectedLevel;
                return;
            } else if (actionIndex == -2) {
                this.endingDialog = new Menu(1, 194, 4, 99, 100, 18, 18);
                openMenu(this.endingDialog);
                return;
            }
        } else if (m != this.endingDialog) {
            if (m == this.welcomeMenu) {
                if (!this.menuStack.isEmpty()) {
                    this.menuStack.removeAllElements();
                }
                openMenu(this.mainMenu);
                return;
            } else if (!this.menuStack.isEmpty()) {
                goBack();
                return;
            }
        } else if (actionIndex == -1 || actionIndex == -2) {
            if (!this.menuStack.isEmpty()) {
                this.menuStack.removeAllElements();
            }
            openMenu(this.mainMenu);
            openMenu(this.skillMenu);
            this.cheatIndex = 0;
            this.skillMenu.selection = 4;
            this.selected = MuppetCanvas.selectedLevel;
            return;
        }
        // Shared tail: back pops a menu, and accept re-enters this method with the highlighted row
        // as if it had been selected.
        if (actionIndex == -1) {
            goBack();
        } else if (actionIndex == -2) {
            handleAction(m, this.selected);
        }
    }

    /**
     * Reads "code,name" lines from the "lang" section of lang.txt. It keeps only languages whose
     * "/text__<code>.txt" resource opens, and compacts both arrays to the kept entries in file
     * order. Any failure is swallowed, leaving whatever was set so far.
     */
    public static final void loadLanguages() {
        try {
            TextLoader res = null;
            try {
                res = new TextLoader("lang.txt");
            } catch (Exception e) {
            }
            String[] languageData = res.readSection("lang");
            res.close();
            System.gc();
            languageCodes = new String[languageData.length];
            languageNames = new String[languageData.length];
            int found = 0;
            Vector valid = new Vector();
            // found counts kept languages. A skipped entry is written at index found and then
            // overwritten by the next line, so kept entries stay contiguous.
            for (int i = 0; i < languageData.length; i++) {
                int idx = languageData[i].indexOf(",");
                // The first comma splits code from name. For example, "de,Deutsch" gives code "de"
                // and name "Deutsch".
                languageCodes[found] = languageData[i].substring(0, idx);
                languageNames[found] = languageData[i].substring(idx + 1, languageData[i].length());
                // only keep languages whose text file is present
                try {
                    // The file is only opened and closed to test that it exists. A failure skips
                    // the language without advancing found.
                    DataInputStream dataInputStream = new DataInputStream(MuppetCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languageCodes[found]).append(".txt").toString()));
                    dataInputStream.close();
                    System.gc();
                } catch (Exception e2) {
                    continue;
                }
                valid.addElement(languageNames[found]);
                found++;
            }
            languageCount = found;
            // languageNames is rebuilt at exactly languageCount entries, so its length can serve
            // as the row count. languageCodes keeps its original length.
            languageNames = new String[languageCount];
            int i2 = 0;
            Enumeration en = valid.elements();
            while (en.hasMoreElements()) {
                languageNames[i2] = (String) en.nextElement();
                i2++;
            }
            System.gc();
        } catch (Exception e3) {
        }
    }

    /**
     * Picks the first language whose code prefixes the device locale. For example, codes
     * {"en","de"} with locale "de-DE" give localeIndex 2, and a locale matching none gives 1.
     */
    public static final void detectLocale() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            localeIndex = 1;
            return;
        }
        localeIndex = 1;
        // localeIndex is one-based, hence the -1 when indexing languageCodes. The loop stops one
        // past the last code when nothing matches.
        while (localeIndex <= languageCount && !locale.startsWith(languageCodes[localeIndex - 1])) {
            localeIndex += 1;
        }
        if (localeIndex >= languageCount + 1) {
            localeIndex = 1;
        }
    }

    /**
     * Draws a 162×128 panel at (7, 36). The panel is tiled with the dialog image, gets a white
     * outer border and a grey inner border, and then the text is centred near (88, 100).
     */
    public static final void drawDialog(Graphics g, String text) throws Exception {
        if (null == dialogTile) {
            dialogTile = GameScreen2.getImage(29, true);
        }
        int dialogW = 162;
        int dialogH = 128;
        g.setClip(7, 36, 162, 128);
        int ty = 36;
        // Tiles are drawn with anchor 20, TOP|LEFT in MIDP Graphics. They step by the tile size,
        // and the clip trims the last row and column at the panel edge.
        while (ty < 36 + dialogH) {
            int tx = 7;
            while (tx < 7 + dialogW) {
                g.drawImage(dialogTile, tx, ty, 20);
                tx += dialogTile.getWidth();
            }
            ty += dialogTile.getHeight();
        }
        g.setColor(16777215);
        g.drawRect(7, 36, dialogW - 1, dialogH - 1);
        g.setColor(9211020);
        g.drawRect(8, 37, dialogW - 2, dialogH - 2);
        // The shared wrap width is narrowed to 158 px for the panel and restored afterwards, so
        // other drawing keeps its own width.
        int saveWrap = BitmapFont.wrapWidth;
        BitmapFont.wrapWidth = dialogW - 4;
        MuppetCanvas.font.drawText(g, text, 88, 100, 19);
        BitmapFont.wrapWidth = saveWrap;
    }

    /**
     * Wraps text to width pixels and splits it into pages of at most maxLinesPerBox lines. Lines
     * within a page stay joined by '|'. The page list is stored in wrappedLines as well as
     * returned.
     */
    private String[] wrapText(String text, int width, int maxLinesPerBox) throws Exception {
        char[] wrapped = this.font.wrap(text, width);
        int boxes = 1;
        int lineCount = 0;
        // '|' marks a line break, 182 (pilcrow) a break between boxes
        for (int i = 0; i < wrapped.length; i++) {
            if (wrapped[i] == '|') {
                lineCount += 1;
                // Line breaks are counted per page, and the break that would start line
                // maxLinesPerBox + 1 becomes a page break. For example, with 6 the sixth '|' in a
                // page turns into 182, giving six lines per page.
                if (lineCount >= maxLinesPerBox) {
                    wrapped[i] = 182;
                    lineCount = 0;
                    boxes += 1;
                }
            } else if (wrapped[i] == 182) {
                lineCount = 0;
                boxes += 1;
            }
        }
        this.wrappedLines = new String[boxes];
        int idx = 0;
        for (int box = 0; box < boxes; box++) {
            this.wrappedLines[box] = "";
            // Line breaks at the start of a page are skipped, so a page does not open with blank
            // lines.
            while (wrapped[idx] == '|') {
                idx += 1;
            }
            while (idx < wrapped.length && wrapped[idx] != 182) {
                this.wrappedLines[box] = new StringBuffer().append(this.wrappedLines[box]).append(wrapped[idx]).toString();
                idx += 1;
            }
            // Steps over the page-break character that ended this page.
            idx++;
        }
        return this.wrappedLines;
    }
}
