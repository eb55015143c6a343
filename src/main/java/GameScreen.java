import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The dance level. Arrows rise from the bottom to a target row; the key of an arrow's direction
 * near that row scores and lengthens the chain, a miss or a wrong key breaks it. The run loop of
 * MuppetCanvas feeds it keys, ticks it and hands result to finishLevel once state is 7.
 * States: -1 just loaded, 0 a page (intro or tutorial) with the clock standing, 1 dancing, 4 the
 * pause box, 5 the results page, 7 finished. All strings come from MuppetCanvas.levelTexts, since
 * texts is dropped during a level.
 */
public final class GameScreen {
    /** Milliseconds a beat lasts, per level; the tutorial dances slower. */
    static final int[] BEAT_MS = {560, 520, 480, 440, 400};
    static final int TUTORIAL_BEAT_MS = 650;
    /** Per cent of its arrows a difficulty must hit to pass. */
    static final int[] PASS_MARK = {50, 60, 70};
    /** Beats an arrow takes to rise from the bottom edge to the target row. */
    static final int LEAD_BEATS = 4;
    static final int TARGET_Y = 26;
    /** Milliseconds off its beat within which a key still hits: perfect, great, good. */
    static final int[] WINDOW = {60, 120, 200};
    static final int[] POINTS = {100, 60, 30};
    /** Arrow columns in spriteSheet frame order, which is also the bit order of a chart nibble. */
    static final int[] COLUMN_X = {52, 76, 100, 124};
    /** dn.mup sections: the tutorial's page beats and chart, and the first level chart. */
    static final int TUTORIAL_PAGES = 8;
    static final int TUTORIAL_CHART = 26;
    static final int FIRST_CHART = 11;
    public int state = -1;
    public int result;
    /** Parts to redraw whole on the next tick: 1024 scene, 64 panel, 128 bonus panel, 8192 results. */
    public int eventMask;
    public int score;
    public int maxChain;
    /** The level's own clock in ms; it stands still outside state 1. */
    public long now;
    public boolean paused;
    /** Keys are taken; cleared while the results page settles, so a held key does not skip it. */
    public boolean inputEnabled = true;
    public boolean bonusMode;
    final int level;
    final int difficulty;
    final boolean tutorial;
    int beatMs;
    /** One arrow mask a beat (bit 0 left, 1 up, 2 right, 3 down) and the arrows already taken. */
    byte[] chart;
    byte[] done;
    int arrows;
    int hits;
    int misses;
    int chain;
    /** First beat that may still hold an arrow not hit or missed. */
    int firstOpen;
    byte[] pageBeats;
    int nextPage;
    String page;
    int pauseRow;
    int rating = -1;
    int lastPoints;
    long ratingUntil;
    long lastTick;
    long resultsShownAt;
    BitmapFont titleFont;
    BitmapFont pointsFont;
    BitmapFont numberFont;

    public GameScreen(final int level, final int difficulty, final boolean bonusMode) {
        this.level = level;
        this.difficulty = difficulty;
        this.bonusMode = bonusMode;
        this.tutorial = MuppetCanvas.tutorialOn;
    }

    private static String text(final int id) {
        return MuppetCanvas.levelTexts[id - 2];
    }

    /**
     * Loads the level behind the progress bar that startNewGame put up, then leaves state -1 for
     * the run loop to turn into the intro page.
     */
    public final void startGame() throws Exception {
        GameScreen2.startLevel(this.level, MuppetCanvas.variant);
        MuppetCanvas.advanceProgress();
        // The tutorial starts from the main menu, where no carousel built the dancer.
        if (MuppetCanvas.dancer == null || MuppetCanvas.dancer.id != this.level) {
            MuppetCanvas.dancer = new Actor(this.level, MuppetCanvas.variant, 88, 120);
        }
        MuppetCanvas.dancer.x = 88;
        MuppetCanvas.dancer.y = 120;
        MuppetCanvas.dancer.selected = true;
        MuppetCanvas.dancer.frameHold = 2;
        if (MuppetCanvas.dancer.secondActor != null) {
            MuppetCanvas.dancer.secondActor.x = 0;
            MuppetCanvas.dancer.secondActor.y = 21;
        }
        MuppetCanvas.advanceProgress();
        this.titleFont = new BitmapFont(MuppetCanvas.titleFontData[0], MuppetCanvas.titleFontData[1]);
        this.pointsFont = new BitmapFont(MuppetCanvas.pointsFontData[0], MuppetCanvas.pointsFontData[1]);
        this.numberFont = new BitmapFont(MuppetCanvas.numberFontData[0], MuppetCanvas.numberFontData[1]);
        MuppetCanvas.advanceProgress();
        this.beatMs = this.tutorial ? GameScreen.TUTORIAL_BEAT_MS : GameScreen.BEAT_MS[this.level];
        if (this.bonusMode) {
            // A bonus round has no chart: one random arrow a beat, now and then a rest.
            this.chart = new byte[256];
            for (int i = 0; i < this.chart.length; i++) {
                final int r = (MuppetCanvas.random.nextInt() >>> 1) % 5;
                this.chart[i] = (byte) (r < 4 ? 1 << r : 0);
            }
        } else {
            final ByteArrayOutputStream steps = new ByteArrayOutputStream();
            MuppetCanvas.seekSection(this.tutorial ? GameScreen.TUTORIAL_CHART : GameScreen.FIRST_CHART + this.level * 3 + this.difficulty);
            for (int n = MuppetCanvas.readNibble(); n >= 0; n = MuppetCanvas.readNibble()) {
                steps.write(n);
            }
            MuppetCanvas.resetDataStream();
            this.chart = steps.toByteArray();
        }
        MuppetCanvas.advanceProgress();
        if (this.tutorial) {
            final ByteArrayOutputStream beats = new ByteArrayOutputStream();
            MuppetCanvas.seekSection(GameScreen.TUTORIAL_PAGES);
            for (int b = MuppetCanvas.readStreamByte(); b >= 0; b = MuppetCanvas.readStreamByte()) {
                beats.write(b);
            }
            MuppetCanvas.resetDataStream();
            this.pageBeats = beats.toByteArray();
        }
        this.done = new byte[this.chart.length];
        for (int i = 0; i < this.chart.length; i++) {
            for (int c = 0; c < 4; c++) {
                this.arrows += this.chart[i] >> c & 1;
            }
        }
        this.page = new StringBuffer().append(text(14 + this.level)).append("||").append(text(this.bonusMode ? 20 : 19)).toString();
        this.eventMask = 1024 | panelMask();
        MuppetCanvas.finishLoading();
    }

    private int panelMask() {
        return this.bonusMode ? 128 : 64;
    }

    private long beatTime(final int beat) {
        return (long) (beat + GameScreen.LEAD_BEATS) * this.beatMs;
    }

    public final void handleKey(final int key) {
        if (!this.inputEnabled) {
            return;
        }
        if (this.state == 0) {
            if (key == Canvas.FIRE || key == -7) {
                go();
            }
        } else if (this.state == 1) {
            if (key == -6 || key == -7) {
                pauseGame(this.now);
                return;
            }
            final int column = key == Canvas.LEFT ? 0 : key == Canvas.UP ? 1 : key == Canvas.RIGHT ? 2 : key == Canvas.DOWN ? 3 : -1;
            if (column >= 0) {
                hit(column);
            }
        } else if (this.state == 4) {
            if (key == Canvas.UP) {
                this.pauseRow = (this.pauseRow + 2) % 3;
            } else if (key == Canvas.DOWN) {
                this.pauseRow = (this.pauseRow + 1) % 3;
            } else if (key == -6 || (key == Canvas.FIRE || key == -7) && this.pauseRow == 0) {
                resume();
            } else if (key == Canvas.FIRE || key == -7) {
                // Row 1 leaves to the level list, row 2 to the main menu, as finishLevel reads it.
                end(this.pauseRow == 1 ? 4 : 3);
            }
            this.eventMask |= 1024 | panelMask();
        } else if (this.state == 5) {
            end(this.bonusMode || passed() ? 0 : 1);
        }
    }

    /**
     * Leaves a page: the next tutorial page due, the end once the song is over, else the dance. A
     * page is due once every arrow before its beat is hit or missed.
     */
    private void go() {
        if (pageDue()) {
            this.page = new StringBuffer().append(text(75)).append("||").append(text(76 + this.nextPage++)).toString();
            this.eventMask |= 1024 | panelMask();
        } else if (this.firstOpen >= this.chart.length) {
            endSong();
        } else {
            this.state = 1;
            this.lastTick = System.currentTimeMillis();
            GameScreen2.playTune("pfkgadsw".charAt(this.level), true);
        }
    }

    private boolean pageDue() {
        return this.tutorial && this.nextPage < this.pageBeats.length && this.pageBeats[this.nextPage] <= this.firstOpen;
    }

    /** The earliest open arrow of that column within the window scores, else the key is a miss. */
    private void hit(final int column) {
        for (int b = this.firstOpen; b < this.chart.length && beatTime(b) - this.now <= GameScreen.WINDOW[2]; b++) {
            final long off = Math.abs(beatTime(b) - this.now);
            if ((this.chart[b] & ~this.done[b] & 1 << column) != 0 && off <= GameScreen.WINDOW[2]) {
                this.done[b] |= 1 << column;
                int r = 0;
                while (off > GameScreen.WINDOW[r]) {
                    r++;
                }
                this.hits++;
                this.chain++;
                this.maxChain = Math.max(this.maxChain, this.chain);
                this.lastPoints = GameScreen.POINTS[r] + this.chain;
                this.score += this.lastPoints;
                showRating(r);
                MuppetCanvas.dancer.play(column, false);
                return;
            }
        }
        miss();
    }

    private void miss() {
        this.misses++;
        this.chain = 0;
        this.lastPoints = 0;
        showRating(3);
        GameScreen2.shakeEndTime = System.currentTimeMillis() + 400L;
        GameScreen2.vibrate(200);
        MuppetCanvas.dancer.play(4, false);
        if (this.bonusMode && this.misses >= 3) {
            endSong();
        }
    }

    private void showRating(final int r) {
        this.rating = r;
        this.ratingUntil = this.now + 600L;
        this.eventMask |= panelMask();
    }

    /**
     * The pause box, with the clock set to t: a soft key while dancing, or the screen shown again
     * after the game was hidden at t.
     */
    public final void pauseGame(final long t) {
        this.now = t;
        this.state = 4;
        this.paused = true;
        this.pauseRow = 0;
        GameScreen2.stopTune();
        this.eventMask |= 1024 | panelMask();
    }

    private void resume() {
        this.paused = false;
        this.state = 1;
        this.lastTick = System.currentTimeMillis();
        GameScreen2.playTune("pfkgadsw".charAt(this.level), true);
    }

    private void endSong() {
        GameScreen2.stopTune();
        if (this.tutorial) {
            end(4);
            return;
        }
        this.state = 5;
        this.eventMask = 8192 | panelMask();
        this.inputEnabled = false;
        this.resultsShownAt = System.currentTimeMillis();
    }

    private void end(final int result) {
        this.result = result;
        GameScreen2.stopTune();
        GameScreen2.releaseImages();
        this.state = 7;
    }

    final boolean passed() {
        return this.hits * 100 >= GameScreen.PASS_MARK[this.difficulty] * this.arrows;
    }

    /**
     * One frame: the clock, the arrows that went past, a tutorial page that is due, then drawing.
     */
    public final void updateTick() {
        if (this.state == 1) {
            final long t = System.currentTimeMillis();
            this.now += t - this.lastTick;
            this.lastTick = t;
            while (this.state == 1 && this.firstOpen < this.chart.length
                && (this.done[this.firstOpen] == this.chart[this.firstOpen] || this.now > beatTime(this.firstOpen) + GameScreen.WINDOW[2])) {
                final int open = this.chart[this.firstOpen] & ~this.done[this.firstOpen];
                this.done[this.firstOpen] = this.chart[this.firstOpen];
                this.firstOpen++;
                for (int c = 0; c < 4 && this.state == 1; c++) {
                    if ((open & 1 << c) != 0) {
                        miss();
                    }
                }
            }
            // A page that is due, or the song's end, stops the dance; go takes either.
            if (this.state == 1 && (pageDue() || this.firstOpen >= this.chart.length)) {
                GameScreen2.stopTune();
                this.state = 0;
                go();
            }
            MuppetCanvas.dancer.update();
            MuppetCanvas.rightFigure.update();
            MuppetCanvas.leftFigure.update();
        } else if (this.state == 5 && !this.inputEnabled && System.currentTimeMillis() - this.resultsShownAt >= 1000L) {
            this.inputEnabled = true;
        }
        if (this.state != 7) {
            try {
                draw(MuppetCanvas.offscreenGraphics);
            } catch (Exception e) {
            }
        }
    }

    private void draw(final Graphics g) throws Exception {
        if (this.state == 1 || (this.eventMask & 1024) != 0) {
            g.setClip(0, 0, 176, 199);
            GameScreen2.drawAll(g);
            GameScreen2.drawScene(Math.min(9, this.chain / 4), g);
            g.setClip(0, 0, 176, 199);
            MuppetCanvas.dancer.paint(g);
            g.setClip(0, 22, 176, 177);
            final int w = MuppetCanvas.spriteSheet.width;
            g.setColor(0xFFFFFF);
            for (int c = 0; c < 4; c++) {
                g.drawRect(GameScreen.COLUMN_X[c] - (w >> 1) - 1, GameScreen.TARGET_Y - 1, w + 1, MuppetCanvas.spriteSheet.height + 1);
            }
            // An arrow covers its outline on its beat and rises the whole way in LEAD_BEATS beats.
            for (int b = this.firstOpen; b < this.chart.length; b++) {
                final int y = GameScreen.TARGET_Y + (int) ((beatTime(b) - this.now) * (199 - GameScreen.TARGET_Y) / (GameScreen.LEAD_BEATS * this.beatMs));
                if (y >= 199) {
                    break;
                }
                for (int c = 0; c < 4; c++) {
                    if ((this.chart[b] & ~this.done[b] & 1 << c) != 0) {
                        MuppetCanvas.spriteSheet.frame = c;
                        MuppetCanvas.spriteSheet.draw(g, GameScreen.COLUMN_X[c], y, Graphics.HCENTER);
                    }
                }
            }
            if (this.now < this.ratingUntil) {
                this.titleFont.drawText(g, text(21 + this.rating), 88, 64, Graphics.HCENTER);
                if (this.lastPoints > 0) {
                    this.pointsFont.drawText(g, "+" + this.lastPoints, 88, 64 + this.titleFont.lineHeight, Graphics.HCENTER);
                }
                if (this.chain > 1) {
                    MuppetCanvas.smallFont.drawText(g, text(25) + " " + this.chain, 88, 66 + this.titleFont.lineHeight * 2, Graphics.HCENTER);
                }
            }
            if (this.state == 0) {
                GameCanvas.drawDialog(g, this.page);
            } else if (this.state == 4) {
                GameCanvas.drawDialog(g, new StringBuffer().append(text(26)).append("||").append(this.pauseRow == 0 ? "> " : "").append(text(9))
                    .append('|').append(this.pauseRow == 1 ? "> " : "").append(text(27)).append('|').append(this.pauseRow == 2 ? "> " : "").append(text(28)).toString());
            }
            this.eventMask |= panelMask();
        }
        if ((this.eventMask & 8192) != 0) {
            final StringBuffer sb = new StringBuffer().append(this.bonusMode ? text(36) : text(14 + this.level)).append("||")
                .append(text(31)).append(": ").append(this.score).append('|')
                .append(text(13)).append(": ").append(this.maxChain).append('|')
                .append(text(29)).append(": ").append(this.hits).append('/').append(this.arrows).append('|')
                .append(text(30)).append(": ").append(this.misses);
            if (!this.bonusMode) {
                sb.append('|').append(text(37)).append(": ").append(GameScreen.PASS_MARK[this.difficulty]).append("%||").append(passed() ? text(32) : text(33));
            }
            GameCanvas.drawDialog(g, sb.toString());
        }
        if ((this.eventMask & (64 | 128)) != 0) {
            GameScreen2.drawBottomBar(g);
            this.numberFont.drawText(g, String.valueOf(this.score), 4, 206, 0);
            if (this.bonusMode) {
                MuppetCanvas.font.drawText(g, text(34) + " " + Math.max(0, 3 - this.misses), 88, 206, Graphics.HCENTER);
            } else {
                MuppetCanvas.font.drawText(g, text(25) + " " + this.chain, 88, 206, Graphics.HCENTER);
            }
            MuppetCanvas.font.drawText(g, this.state == 1 ? text(35) : "", 172, 206, Graphics.RIGHT);
        }
        this.eventMask = 0;
    }
}
