/*
 * These tests call the game's own methods directly, with no keys: the record's byte layout and
 * what is kept from a short record, archive chunk caching, nibble sections, palette patches in
 * PNGs, text wrapping into pages, the menu back stack, finishLevel's rules, and scoring, passing,
 * bonus rounds and pausing inside a level. loadThenStop starts the game once for the whole class
 * and then sets the hidden flag. Tests that restart the MIDlet must go back to the main menu and
 * idle again, because every test shares the game's statics. dancing gives a level of type 0 that
 * is already in state 1, and beat and arrowFrom turn chart positions into clock times, so a test
 * can place a key exactly relative to an arrow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the game's own code once it has loaded, with its run loop
 * idle as while the game is hidden, so nothing else moves the state under the test.
 */
public class RulesTest {

    @BeforeClass
    public static void loadThenStop() throws Exception {
        // The start is a fresh one, so the language list comes first and FIRE takes its first row.
        Emulator.start(true);
        Emulator.keys(Emulator.FIRE);
        JobsTest.toMainMenu();
        idle();
    }

    static void idle() throws Exception {
        // Setting hidden stops the run loop from moving the state; the sleep gives the loop time
        // to see the flag before a test changes anything.
        MuppetCanvas.hidden = true;
        Thread.sleep(300);
    }

    /** A level of type 0 at difficulty 0, loaded and dancing at clock 0. */
    static GameScreen dancing(final boolean bonus) throws Exception {
        MuppetCanvas.tutorialOn = false;
        MuppetCanvas.variant = 0;
        // Entries 2 to 74 of texts become the level's 73 strings, which the level reads from
        // levelTexts.
        MuppetCanvas.levelTexts = new String[73];
        System.arraycopy(MuppetCanvas.texts, 2, MuppetCanvas.levelTexts, 0, 73);
        final GameScreen level = new GameScreen(0, 0, bonus);
        MuppetCanvas.gameLevel = level;
        level.startGame();
        // Setting state 1 and lastTick directly skips the intro page, so the clock counts from now
        // on the next updateTick.
        level.state = 1;
        level.lastTick = System.currentTimeMillis();
        return level;
    }

    static long beat(final GameScreen level, final int b) {
        // A chart beat b falls (b + LEAD_BEATS) * beatMs after the clock's start; beat 0 comes
        // LEAD_BEATS beats in.
        return (long) (b + GameScreen.LEAD_BEATS) * level.beatMs;
    }

    /** The next beat at or after b that holds an arrow, and its lowest column in column[0]. */
    static int arrowFrom(final GameScreen level, int b, final int[] column) {
        // Each chart entry is a bitmask of columns, and 0 means no arrow on that beat.
        while (level.chart[b] == 0) {
            b++;
        }
        // numberOfTrailingZeros gives the lowest set bit, so a mask of 0b0110 yields column 1.
        column[0] = Integer.numberOfTrailingZeros(level.chart[b]);
        return b;
    }

    /**
     * These are the MIDP Canvas game actions LEFT, UP, RIGHT and DOWN, which handleKey receives,
     * in the same column order that Emulator.dance uses.
     */
    static final int[] KEY_OF_COLUMN = {2, 1, 5, 6};

    @Test
    public void progressRecordLayoutAndShortRecordFallback() throws Exception {
        MuppetCanvas.resetProgress();
        MuppetCanvas.soundOn = false;
        MuppetCanvas.unlockedLevels = 2;
        MuppetCanvas.medalBits = 7;
        MuppetCanvas.languageIndex = 1;
        MuppetCanvas.bestScores[9] = 4321;
        MuppetCanvas.bestMoves[0] = 12;
        MuppetCanvas.retries[4] = 2;
        MuppetCanvas.saveProgress();
        final byte[] record = Emulator.record();
        // The record is 100 bytes: 4 booleans, 3 shorts (bytes 4 to 9), 10 ints for the best
        // scores (bytes 10 to 49), 10 ints for the best move counts (bytes 50 to 89) and 5 shorts
        // for the retries (bytes 90 to 99).
        assertEquals(100, record.length);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(2, in.readShort());
        assertEquals(7, in.readShort());
        assertEquals(1, in.readShort());
        // The skip passes 9 best-score ints, so the next int, at byte 46, is bestScores[9].
        in.skipBytes(36);
        assertEquals(4321, in.readInt());
        assertEquals(12, in.readInt());
        // This skip passes bestMoves[1] to [9] and retries[0] to [3], so the short at bytes 98 and
        // 99 is retries[4].
        in.skipBytes(36 + 8);
        assertEquals(2, in.readShort());

        // A record cut after the unlocked levels keeps what it holds; the language falls back to
        // none, so the language list opens, and the tables start empty.
        final RecordStore store = RecordStore.openRecordStore("rsprefs", false);
        // Six bytes keep only the four booleans and the unlocked-levels short.
        store.setRecord(1, record, 0, 6);
        store.closeRecordStore();
        Emulator.start(false);
        assertEquals(2, MuppetCanvas.unlockedLevels);
        assertEquals(-1, MuppetCanvas.languageIndex);
        assertSame(MuppetCanvas.menus.languageIntroMenu, MuppetCanvas.menus.currentMenu);
        assertArrayEquals(new int[10], MuppetCanvas.bestScores);
        Emulator.keys(Emulator.FIRE);
        JobsTest.toMainMenu();
        idle();
    }

    @Test
    public void archiveChunksAreCachedReleasedAndReadAgain() throws Exception {
        // readChunk with false returns the chunk and keeps it cached, while true hands it over and
        // clears the cache slot; a later read still gets the same bytes.
        GameScreen2.loadArchive("/img.smh", false);
        final byte[] copy = GameScreen2.readChunk(21, false);
        assertNotNull(GameScreen2.resourceChunks[21]);
        final byte[] taken = GameScreen2.readChunk(21, true);
        assertNull(GameScreen2.resourceChunks[21]);
        assertArrayEquals(copy, taken);
        assertArrayEquals(copy, GameScreen2.readChunk(21, true));
        // After clearChunks the chunk is not available until the archive is loaded again.
        GameScreen2.clearChunks();
        assertNull(GameScreen2.readChunk(21, false));
        GameScreen2.loadArchive("/img.smh", false);
        assertArrayEquals(copy, GameScreen2.readChunk(21, false));
    }

    @Test
    public void sectionsReadTheSameLoadedOrNotAndByNibbles() throws Exception {
        // A section read from a loaded file leaves dataBuffer in place, while one read after
        // unloadData frees its buffer afterwards; both ways must give the same nibbles.
        MuppetCanvas.loadDataResource("/dn.mup");
        final byte[] loaded = nibbles(GameScreen.TUTORIAL_CHART);
        assertNotNull("a loaded file stays", MuppetCanvas.dataBuffer);
        MuppetCanvas.unloadData();
        final byte[] read = nibbles(GameScreen.TUTORIAL_CHART);
        assertNull("a single section is freed", MuppetCanvas.dataBuffer);
        assertArrayEquals(loaded, read);
        assertEquals(32, read.length);
        // The tutorial chart is 32 nibbles long, and the six nibbles checked here pin where it
        // starts.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 2, 0}, new byte[] {read[0], read[1], read[2], read[3], read[4], read[5]});
        assertEquals(-1, MuppetCanvas.readNibble());
    }

    static byte[] nibbles(final int section) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        MuppetCanvas.seekSection(section);
        // readNibble returns -1 at the end of the section; resetDataStream then frees what the
        // seek loaded.
        for (int n = MuppetCanvas.readNibble(); n >= 0; n = MuppetCanvas.readNibble()) {
            out.write(n);
        }
        MuppetCanvas.resetDataStream();
        return out.toByteArray();
    }

    @Test
    public void paletteEditsKeepThePngValid() throws Exception {
        final byte[] png = GameScreen2.readChunk(21, false);
        // After the new palette colours are applied, the pixel at (3, 3) is expected to show the
        // first of them.
        final Image image = MuppetCanvas.loadPaletteImage(png, new int[] {0x123456, 0xABCDEF}, 2, 2);
        assertNotNull(image);
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 3, 3, 1, 1);
        assertEquals(0x123456, rgb[0] & 0xFFFFFF);
        int plte = 0;
        while (!new String(png, plte, 4, "ISO-8859-1").equals("PLTE")) {
            plte++;
        }
        // A PNG chunk's 4-byte length comes right before its type, and its CRC follows the data
        // and covers the type plus the data, length + 4 bytes in all.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, plte - 4, png.length));
        final int length = in.readInt();
        final CRC32 crc = new CRC32();
        crc.update(png, plte, length + 4);
        in.skipBytes(4 + length);
        assertEquals((int) crc.getValue(), in.readInt());
        // MuppetCanvas.crc32 returns the register without the final complement, so its bitwise NOT
        // must match both the standard CRC32 and the one stored in the file.
        assertEquals((int) crc.getValue(), ~MuppetCanvas.crc32(png, plte, length + 4));
        // setPaletteEntry edits the bytes in place, and loadPatchedImage must decode the edited
        // PNG with the new colour at the same pixel.
        MuppetCanvas.setPaletteEntry(png, 2, 0xFF8000);
        MuppetCanvas.loadPatchedImage(png).getRGB(rgb, 0, 1, 3, 3, 1, 1);
        assertEquals(0xFF8000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void pagedTextWrapsToItsWidthAndBreaksPages() throws Exception {
        final GameCanvas menus = MuppetCanvas.menus;
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            // The pilcrow after word20 marks a forced page break; every other word is separated by
            // a space.
            text.append("word").append(i).append(i == 20 ? "\u00b6" : " ");
        }
        final Menu page = new Menu();
        page.type = 1;
        page.items = new String[] {text.toString().trim()};
        page.xs = new int[] {12};
        page.ys = new int[] {16};
        menus.openMenu(page);
        // Each page is one string whose lines are joined by '|', which split takes apart.
        final String[] pages = menus.wrappedLines;
        assertTrue(pages.length >= 3);
        final StringBuffer words = new StringBuffer();
        for (int p = 0; p < pages.length; p++) {
            final String[] lines = split(pages[p]);
            assertTrue("six lines a page", lines.length <= 6);
            for (int l = 0; l < lines.length; l++) {
                // Every line must fit 176 less twice the 12 given in page.xs.
                assertTrue(lines[l], MuppetCanvas.font.width(lines[l]) <= 176 - 24);
                words.append(lines[l]).append(' ');
            }
            if (pages[p].startsWith("word21")) {
                assertTrue("the page break ends a page", pages[p - 1].endsWith("word20"));
            }
        }
        // Joining every line back together must give the original words in order, so no word is
        // lost, doubled or moved by the wrapping.
        assertEquals(text.toString().replace('\u00b6', ' ').trim(), words.toString().trim());
        assertEquals(MuppetCanvas.texts[100], page.footer);
    }

    static String[] split(final String s) {
        return s.split("\\|");
    }

    @Test
    public void backStackRestoresTheCursorAndSettingsSaveOnLeaving() throws Exception {
        final GameCanvas menus = MuppetCanvas.menus;
        // An empty back stack with the main menu current gives a known start, whatever earlier
        // tests opened.
        menus.menuStack.removeAllElements();
        menus.currentMenu = menus.mainMenu;
        menus.mainMenu.selection = 3;
        menus.openMenu(menus.settingsMenu);
        menus.openMenu(menus.resetMenu);
        // Opening a menu puts its cursor on row 0, while the main menu's selection of 3 waits on
        // the stack.
        assertEquals(0, menus.selected);
        MuppetCanvas.soundOn = false;
        menus.goBack();
        assertSame(menus.settingsMenu, menus.currentMenu);
        menus.goBack();
        assertSame(menus.mainMenu, menus.currentMenu);
        assertEquals(3, menus.selected);
        // Leaving settings saves them, so byte 0 now holds the sound switch turned off above.
        assertEquals("settings saved on leaving", 0, Emulator.record()[0]);
        // With the stack empty, goBack leaves the main menu where it is.
        menus.goBack();
        assertSame(menus.mainMenu, menus.currentMenu);
        // The sound switch is turned back on because the next tests share these statics.
        MuppetCanvas.soundOn = true;
    }

    static void finish(final int level, final int difficulty, final boolean bonus, final int score, final int result) throws Exception {
        MuppetCanvas.selectedLevel = level;
        MuppetCanvas.difficulty = difficulty;
        MuppetCanvas.bonusMode = bonus;
        MuppetCanvas.gameLevel = new GameScreen(level, difficulty, bonus);
        MuppetCanvas.gameLevel.score = score;
        // maxChain is derived from the score so that each call has one, for example 50 for a score
        // of 500.
        MuppetCanvas.gameLevel.maxChain = score / 10;
        // The result codes used in these tests: 0 after a pass, 1 after a fail, 3 after leaving
        // from the pause box to the main menu, and 4 after the tutorial.
        MuppetCanvas.finishLevel(result);
    }

    @Test
    public void finishLevelUnlocksOnlyFromTheHighestLevelAndRaisesRetriesUpToTheDifficulty() throws Exception {
        MuppetCanvas.resetProgress();
        MuppetCanvas.tutorialOn = false;
        MuppetCanvas.unlockedLevels = 1;
        MuppetCanvas.retries[1] = 1;
        finish(1, 1, false, 500, 0);
        // Passing level 1 while unlockedLevels is 1, the highest level open, opens the next;
        // passing level 0 later opens nothing.
        assertEquals(2, MuppetCanvas.unlockedLevels);
        assertEquals(1 | 2, MuppetCanvas.medalBits);
        // The three cases fit retries[level] being raised to difficulty + 1: from 1 to 2 at
        // difficulty 1, from 0 to 1 at difficulty 0, while a 2 stays at difficulty 0.
        assertEquals(2, MuppetCanvas.retries[1]);
        assertTrue(MuppetCanvas.retryFlag && MuppetCanvas.levelPassed);
        assertEquals(500, MuppetCanvas.bestScores[1]);
        assertEquals(MuppetCanvas.texts[151 + 9 + 1], MuppetCanvas.menus.resultDialog.labels[0]);

        finish(1, 0, false, 300, 1);
        assertEquals("a lower difficulty earns no retry", 2, MuppetCanvas.retries[1]);
        assertFalse(MuppetCanvas.retryFlag);
        assertEquals(2, MuppetCanvas.unlockedLevels);
        assertEquals("the best score stays", 500, MuppetCanvas.bestScores[1]);
        assertEquals(MuppetCanvas.texts[154 + 9], MuppetCanvas.menus.resultDialog.labels[0]);

        finish(0, 0, false, 100, 0);
        assertEquals("an earlier level unlocks nothing", 2, MuppetCanvas.unlockedLevels);
        assertEquals(1, MuppetCanvas.retries[0]);
        // retries[0] is the short at bytes 90 and 91, so byte 91 holds its low byte after
        // finishLevel saves.
        assertEquals("saved", 1, Emulator.record()[91]);
    }

    @Test
    public void finishLevelKeepsBonusScoresApartAndLeavesWhereAsked() throws Exception {
        MuppetCanvas.resetProgress();
        MuppetCanvas.tutorialOn = false;
        finish(2, 0, true, 900, 0);
        // The bonus best goes to slot level + 5, here 7 for level 2; the normal slot, the retries
        // and the unlocked count are left untouched.
        assertEquals(900, MuppetCanvas.bestScores[7]);
        assertEquals(-1, MuppetCanvas.bestScores[2]);
        assertEquals(0, MuppetCanvas.retries[2]);
        assertEquals(0, MuppetCanvas.unlockedLevels);
        assertSame(MuppetCanvas.menus.skillUnlockMenu, MuppetCanvas.menus.currentMenu);

        finish(0, 0, false, 0, 3);
        assertSame(MuppetCanvas.menus.mainMenu, MuppetCanvas.menus.currentMenu);
        assertEquals(0, MuppetCanvas.retries[0]);

        MuppetCanvas.tutorialOn = true;
        finish(0, 0, false, 0, 4);
        assertFalse(MuppetCanvas.tutorialOn);
        // Finishing the tutorial turns it off, turns the carousel help on and opens the carousel.
        assertTrue(MuppetCanvas.showCarouselHelp);
        assertSame(MuppetCanvas.menus.skillMenu, MuppetCanvas.menus.currentMenu);
    }

    @Test
    public void keysScoreByTheirDistanceFromTheBeatAndMissesBreakTheChain() throws Exception {
        final GameScreen level = dancing(false);
        final int[] column = new int[1];
        final int first = arrowFrom(level, 0, column);
        // Pressing 300 ms before the arrow's beat is expected to fall outside every window and
        // count as a miss, which also starts the screen shake.
        level.now = beat(level, first) - 300;
        level.handleKey(KEY_OF_COLUMN[column[0]]);
        assertEquals("too early is a miss", 1, level.misses);
        assertTrue(GameScreen2.shakeEndTime > 0);
        level.now = beat(level, first) + 50;
        level.handleKey(KEY_OF_COLUMN[column[0]]);
        // Each hit adds its window's points plus the chain length after the hit: 1 for this first
        // hit, and 2 for the next, which lands in window 2.
        assertEquals(GameScreen.POINTS[0] + 1, level.score);
        final int second = arrowFrom(level, first + 1, column);
        level.now = beat(level, second) - 150;
        level.handleKey(KEY_OF_COLUMN[column[0]]);
        assertEquals(GameScreen.POINTS[0] + 1 + GameScreen.POINTS[2] + 2, level.score);
        assertEquals(2, level.chain);
        final int third = arrowFrom(level, second + 1, column);
        level.now = beat(level, third);
        // The key for the next column over is a wrong key.
        level.handleKey(KEY_OF_COLUMN[(column[0] + 1) % 4]);
        assertEquals("a wrong key breaks the chain", 0, level.chain);
        assertEquals(2, level.maxChain);
        // Moving the clock past the widest window (WINDOW[2]) and ticking counts the unanswered
        // arrow as the third miss, after the early key and the wrong key, and moves firstOpen
        // beyond it.
        level.now = beat(level, third) + GameScreen.WINDOW[2] + 10;
        level.lastTick = System.currentTimeMillis();
        level.updateTick();
        assertEquals("the arrow that went past is missed", 3, level.misses);
        assertTrue(level.firstOpen > third);
        // The level's images are released because the level is dropped without finishing.
        GameScreen2.releaseImages();
    }

    @Test
    public void theSongEndsOnItsResultsPassedOnlyAtThePassMark() throws Exception {
        final GameScreen level = dancing(false);
        // The pass mark is half the arrows, rounded up: with 31 arrows, 16 hits pass and 15 do
        // not.
        level.hits = (level.arrows + 1) / 2;
        assertTrue(level.passed());
        level.hits--;
        assertFalse(level.passed());
        // A clock past the last chart beat plus the widest window ends the song and opens the
        // results in state 5.
        level.now = beat(level, level.chart.length) + GameScreen.WINDOW[2];
        level.lastTick = System.currentTimeMillis();
        level.updateTick();
        assertEquals(5, level.state);
        assertFalse("the results page settles first", level.inputEnabled);
        // FIRE is ignored until the results page has settled; after a second and one tick it
        // closes the level in state 7.
        level.handleKey(8);
        assertEquals(5, level.state);
        Thread.sleep(1000);
        level.updateTick();
        level.handleKey(8);
        assertEquals(7, level.state);
        // With the hits one below the mark, the result is 1.
        assertEquals(1, level.result);
    }

    @Test
    public void aBonusRoundEndsAtTheThirdMissAsAPass() throws Exception {
        final GameScreen level = dancing(true);
        level.now = 10;
        // At clock 10, before any arrow, every key is a miss; the third one ends the bonus round.
        level.handleKey(2);
        level.handleKey(2);
        assertEquals(1, level.state);
        level.handleKey(2);
        assertEquals(5, level.state);
        Thread.sleep(1000);
        level.updateTick();
        level.handleKey(8);
        // A bonus round that ends at its third miss still closes with result 0.
        assertEquals(0, level.result);
    }

    @Test
    public void theClockStandsStillWhilePaused() throws Exception {
        final GameScreen level = dancing(false);
        level.now = 1000;
        // pauseGame takes the clock value to hold; while paused, ticks leave the clock at that
        // value.
        level.pauseGame(1000);
        assertEquals(4, level.state);
        assertTrue(level.paused);
        Thread.sleep(300);
        level.updateTick();
        assertEquals(1000, level.now);
        level.handleKey(8);
        assertEquals(1, level.state);
        Thread.sleep(100);
        level.updateTick();
        // After resuming, the clock moves on only by the time since FIRE, 100 ms and a little more
        // for the tick, not by the 300 ms spent paused.
        assertTrue(level.now >= 1100 && level.now < 1250);
        level.pauseGame(level.now);
        level.handleKey(6);
        level.handleKey(6);
        // Two DOWNs reach the last row of the pause box, and FIRE there leaves to the main menu.
        level.handleKey(8);
        assertEquals("the pause box's last row leaves to the main menu", 3, level.result);
        assertEquals(7, level.state);
    }
}
