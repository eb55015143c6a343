/*
 * Each test drives the game in the headless emulator only by keys and then checks the game's
 * statics, its menus and its saved record. The jobs covered are the first start and the language
 * choice, passing a level, the tutorial, the bonus round, the score tables, settings and reset,
 * help and about, hiding, exit, the portal page, the unlock sequence, the ending and progress kept
 * over a restart. The helpers build on each other: freshToMainMenu reaches the main menu,
 * tutorialOff turns the tutorial off from there, and startFirstLevel opens a level. Every test
 * begins with Emulator.start, which ends the MIDlet left running by the test before; only the
 * record store survives, and start(true) empties it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test a job the game offers, each driven by keys from a started MIDlet.
 */
public class JobsTest {

    /** A first start in English, through the welcome pages to the main menu. */
    static GameCanvas freshToMainMenu() throws Exception {
        // An empty record store means no saved language, so the language list opens first and FIRE
        // takes its first row.
        Emulator.start(true);
        Emulator.keys(Emulator.FIRE);
        return toMainMenu();
    }

    static GameCanvas toMainMenu() throws Exception {
        // Pressing FIRE until the main menu is current lets one helper serve both a fresh start,
        // which opens the language list, and a restart, which opens the welcome page.
        while (MuppetCanvas.menus.currentMenu != MuppetCanvas.menus.mainMenu) {
            Emulator.keys(Emulator.FIRE);
        }
        return MuppetCanvas.menus;
    }

    /** Settings, the tutorial switch, back: the saved switch is off. */
    static void tutorialOff() throws Exception {
        // Row 3 of the main menu is settings; FIRE flips the cursor's first row and RIGHT_SOFT
        // leaves, which also saves the settings, as
        // backStackRestoresTheCursorAndSettingsSaveOnLeaving in RulesTest checks.
        Emulator.mainMenuRow(3);
        Emulator.keys(Emulator.FIRE, Emulator.RIGHT_SOFT);
        assertFalse(MuppetCanvas.tutorialOn);
    }

    /** Play, the carousel's help pages, then the first level at the first variant to its intro. */
    static void startFirstLevel() throws Exception {
        Emulator.mainMenuRow(0);
        // The carousel's help pages show only while this flag is set, so a loop rather than a
        // fixed count of keys gets past them.
        while (MuppetCanvas.showCarouselHelp) {
            Emulator.keys(Emulator.FIRE);
        }
        Emulator.keys(Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT);
    }

    @Test
    public void startShowsLanguagesFirstThenWelcomeAndMainMenu() throws Exception {
        Emulator.start(true);
        // The language list is expected to hold exactly two rows.
        assertSame(MuppetCanvas.menus.languageIntroMenu, MuppetCanvas.menus.currentMenu);
        assertEquals(2, MuppetCanvas.menus.currentMenu.items.length);
        Emulator.keys(Emulator.FIRE);
        assertSame(MuppetCanvas.menus.welcomeMenu, MuppetCanvas.menus.currentMenu);
        assertTrue(MuppetCanvas.menus.welcomeMenu.labels[0].startsWith(MuppetCanvas.texts[147]));
        toMainMenu();
        // A restart that keeps the record store has a saved language, so it skips the language
        // list and opens the welcome page.
        Emulator.start(false);
        assertSame(MuppetCanvas.menus.welcomeMenu, MuppetCanvas.menus.currentMenu);
        final GameCanvas menus = toMainMenu();
        assertEquals(6, menus.mainMenu.items.length);
        // The wait gives the menu screen time to spawn flying cells before GameScreen2.spriteList
        // is checked.
        Thread.sleep(1600);
        assertTrue("flying cells", GameScreen2.spriteList.size > 0);
        int steps = 0;
        // Twenty samples 50 ms apart, about one second in all, count how often the right figure's
        // frame changes; at least one change means it is animating.
        for (int i = 0, slot = MuppetCanvas.rightFigure.animFrame; i < 20; i++, Thread.sleep(50)) {
            steps += slot != MuppetCanvas.rightFigure.animFrame ? 1 : 0;
            slot = MuppetCanvas.rightFigure.animFrame;
        }
        assertTrue("the figures dance", steps > 0);
    }

    @Test
    public void languageIsPickedChangedAndKept() throws Exception {
        Emulator.start(true);
        // DOWN then FIRE picks row 1, so languageIndex becomes 1.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, MuppetCanvas.languageIndex);
        // texts is read after the language is chosen, so it holds that language's string, which
        // the main menu's row 3 must show.
        final String german = MuppetCanvas.texts[113];
        toMainMenu();
        assertEquals(german, MuppetCanvas.menus.mainMenu.items[3]);
        Emulator.mainMenuRow(3);
        // Three DOWNs from the top of settings reach the language row.
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(MuppetCanvas.menus.languageMenu, MuppetCanvas.menus.currentMenu);
        Emulator.keys(Emulator.FIRE);
        assertSame(MuppetCanvas.menus.mainMenu, MuppetCanvas.menus.currentMenu);
        // Picking row 0 of the language list must change the label back, which shows the menu
        // texts were reloaded.
        assertFalse(german.equals(MuppetCanvas.menus.mainMenu.items[3]));
        // The record holds four booleans at bytes 0 to 3, then shorts for the unlocked levels,
        // medal bits and language, so byte 9 is the low byte of the language short at bytes 8 and
        // 9.
        assertEquals(0, Emulator.record()[9]);
        Emulator.start(false);
        assertEquals(0, MuppetCanvas.languageIndex);
    }

    @Test
    public void aPassedLevelUnlocksTheNextAndSavesItsBests() throws Exception {
        freshToMainMenu();
        tutorialOff();
        startFirstLevel();
        // A count of -1 makes Emulator.dance press every arrow of the chart on its beat.
        Emulator.dance(-1);
        Emulator.waitState(5, 30000);
        // The score is read while the level still exists, because closeResults waits for gameLevel
        // to be null.
        final int score = MuppetCanvas.gameLevel.score;
        assertTrue(MuppetCanvas.gameLevel.passed());
        Emulator.closeResults();
        assertSame(MuppetCanvas.menus.resultDialog, MuppetCanvas.menus.currentMenu);
        assertEquals(MuppetCanvas.texts[151], MuppetCanvas.menus.resultDialog.labels[0]);
        assertEquals(1, MuppetCanvas.unlockedLevels);
        assertEquals(1, MuppetCanvas.retries[0]);
        assertEquals(score, MuppetCanvas.bestScores[0]);
        assertTrue(MuppetCanvas.bestMoves[0] > 0);
        // bestScores[0] is a big-endian int at bytes 10 to 13 of the record; bytes 12 and 13 are
        // its low 16 bits, enough for this score.
        assertEquals(score, Emulator.record()[13] & 0xFF | (Emulator.record()[12] & 0xFF) << 8);
        // LEFT_SOFT pages through the result dialog until it is gone and the carousel is back.
        while (MuppetCanvas.menus.resultDialog != null) {
            Emulator.keys(Emulator.LEFT_SOFT);
        }
        assertSame(MuppetCanvas.menus.skillMenu, MuppetCanvas.menus.currentMenu);
        // The cursor lands on row 1, the level that has just been unlocked, which now shows its
        // own title.
        assertEquals(1, MuppetCanvas.menus.selected);
        assertEquals(MuppetCanvas.texts[134], MuppetCanvas.menus.skillMenu.items[1]);
    }

    @Test
    public void tutorialRunsOnceAndSwitchesItselfOff() throws Exception {
        freshToMainMenu();
        // On a fresh start the tutorial is on, and row 0 opens a level straight away instead of
        // the carousel.
        assertTrue(MuppetCanvas.tutorialOn);
        Emulator.mainMenuRow(0);
        Emulator.waitState(0, 20000);
        assertEquals(97, MuppetCanvas.levelTexts.length);
        // A count of 0 only gets past the intro page; the loop below then answers each page that
        // waits in state 0 until the tutorial ends by itself.
        Emulator.dance(0);
        while (MuppetCanvas.gameLevel != null) {
            if (MuppetCanvas.gameLevel.state == 0) {
                Emulator.keys(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
        assertFalse(MuppetCanvas.tutorialOn);
        Emulator.waitFor("the carousel", new Emulator.Condition() {
            public boolean met() {
                return MuppetCanvas.menus != null && MuppetCanvas.menus.currentMenu == MuppetCanvas.menus.skillMenu && Emulator.settled();
            }
        }, 20000);
        // Once the tutorial is over, the carousel help is expected once.
        assertTrue(MuppetCanvas.showCarouselHelp);
        while (MuppetCanvas.showCarouselHelp) {
            Emulator.keys(Emulator.FIRE);
        }
        // Bytes 2 and 3 of the record must both drop to 0 once the tutorial and the carousel help
        // are done.
        assertEquals(0, Emulator.record()[2]);
        assertEquals(0, Emulator.record()[3]);
    }

    @Test
    public void bonusRoundEndsAtTheThirdMissAndFillsTheBonusTable() throws Exception {
        freshToMainMenu();
        tutorialOff();
        // Row 1 of the main menu opens the bonus menu, where two FIREs start a round.
        Emulator.mainMenuRow(1);
        assertSame(MuppetCanvas.menus.skillUnlockMenu, MuppetCanvas.menus.currentMenu);
        Emulator.keys(Emulator.FIRE, Emulator.FIRE);
        // After two hits nothing more is pressed, so the arrows that pass are missed and the third
        // miss ends the round, leaving a chain of 2.
        Emulator.dance(2);
        Emulator.waitState(5, 30000);
        final GameScreen level = MuppetCanvas.gameLevel;
        assertTrue(level.bonusMode);
        assertEquals(3, level.misses);
        assertEquals(2, level.maxChain);
        Emulator.closeResults();
        assertSame(MuppetCanvas.menus.skillUnlockMenu, MuppetCanvas.menus.currentMenu);
        // Bonus bests go to bestScores[level + 5], here slot 5 for level 0, while the normal slot
        // 0 stays at -1, its empty value.
        assertEquals(level.score, MuppetCanvas.bestScores[5]);
        assertEquals(2, MuppetCanvas.bestMoves[5]);
        assertEquals(-1, MuppetCanvas.bestScores[0]);
    }

    @Test
    public void scoresShowTheBonusTableThenTheNormalOne() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        // Slot 7 is the bonus best for level 2, so in the bonus table, which lists slots 5 to 9
        // joined by '|', it is the third entry; every empty entry shows "--".
        MuppetCanvas.bestScores[7] = 1234;
        Emulator.mainMenuRow(2);
        assertSame(menus.bonusScoresMenu, menus.currentMenu);
        assertEquals(MuppetCanvas.texts[31] + "|--|--|1234|--|--", menus.scoreColumn);
        Emulator.keys(Emulator.LEFT_SOFT);
        assertSame(menus.scoresMenu, menus.currentMenu);
        assertEquals(MuppetCanvas.texts[31] + "|--|--|--|--|--", menus.scoreColumn);
        Emulator.keys(Emulator.LEFT_SOFT);
        assertSame(menus.mainMenu, menus.currentMenu);
    }

    @Test
    public void settingsAreSavedAndResetAsksFirst() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        Emulator.mainMenuRow(3);
        // The expected outcome is sound off, vibration on and the second row's check cleared.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertFalse(MuppetCanvas.soundOn);
        assertTrue(MuppetCanvas.vibrateOn);
        assertEquals(0, menus.settingsMenu.checked[1]);
        Emulator.keys(Emulator.RIGHT_SOFT);
        // Leaving settings saves them: byte 0 of the record holds the sound switch and byte 1 the
        // vibration switch.
        assertEquals(0, Emulator.record()[0]);
        assertEquals(1, Emulator.record()[1]);
        // The value is set directly, so that resetting can be seen to clear it.
        MuppetCanvas.unlockedLevels = 3;
        Emulator.mainMenuRow(3);
        // A newly opened menu starts with its cursor on row 0, so UP lands on the reset row at the
        // bottom.
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertSame(menus.resetMenu, menus.currentMenu);
        // The reset menu asks first, so nothing is cleared just by opening it.
        assertEquals(3, MuppetCanvas.unlockedLevels);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertSame(menus.settingsMenu, menus.currentMenu);
        assertEquals(0, MuppetCanvas.unlockedLevels);
        // Reset also restores the sound switch, and the restored value is saved at once.
        assertTrue(MuppetCanvas.soundOn);
        assertEquals(1, Emulator.record()[0]);
    }

    @Test
    public void helpPagesTurnAndAboutShowsTheVersion() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        // Row 4 of the main menu opens help, and FIRE moves from one page to the next.
        Emulator.mainMenuRow(4);
        Emulator.keys(Emulator.FIRE);
        assertEquals(MuppetCanvas.texts[125], menus.currentMenu.labels[0]);
        Emulator.keys(Emulator.FIRE);
        assertEquals(1, menus.subIndex);
        assertEquals(MuppetCanvas.texts[101], menus.currentMenu.title);
        Emulator.keys(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        assertSame(menus.extrasMenu, menus.currentMenu);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(menus.timedMessage, menus.currentMenu);
        // The timed message is left alone for more than five seconds, and it must move on to the
        // next page without any key.
        Thread.sleep(5600);
        assertEquals(1, menus.subIndex);
        Emulator.keys(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.FIRE);
        // The about page is expected to show the version string in its first label.
        assertTrue(menus.currentMenu.labels[0].indexOf("1.0.0") >= 0);
    }

    @Test
    public void hidingPausesMenusAndStopsTheLevelClock() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        // Hiding and showing the canvas while the menus are up must raise the pause overlay; the
        // wait also checks that no repaint is still pending, so the overlay has been drawn.
        MuppetMIDlet.canvas.hideNotify();
        MuppetMIDlet.canvas.showNotify();
        Emulator.waitFor("the pause overlay", new Emulator.Condition() {
            public boolean met() {
                return MuppetCanvas.paused && !MuppetCanvas.repaintRequested;
            }
        }, 5000);
        // While paused, DOWN must not move the menu cursor; FIRE ends the pause.
        Emulator.keys(Emulator.DOWN);
        assertEquals(0, menus.selected);
        Emulator.keys(Emulator.FIRE);
        assertFalse(MuppetCanvas.paused);
        tutorialOff();
        startFirstLevel();
        Emulator.dance(1);
        // pausedTime records the level clock at the moment of hiding, and it becomes the baseline
        // for both checks below.
        MuppetMIDlet.canvas.hideNotify();
        final long hiddenAt = MuppetCanvas.pausedTime;
        Thread.sleep(500);
        MuppetMIDlet.canvas.showNotify();
        Emulator.waitState(4, 5000);
        assertTrue(MuppetCanvas.gameLevel.paused);
        Thread.sleep(500);
        // Half a second after showing, the clock must still stand at the value it had when the
        // canvas was hidden.
        assertEquals(hiddenAt, MuppetCanvas.gameLevel.now);
        Emulator.keys(Emulator.FIRE);
        assertEquals(1, MuppetCanvas.gameLevel.state);
        // After FIRE resumes the level, the clock must be less than 400 ms past that value, so the
        // second or so spent hidden and paused did not count.
        assertTrue(MuppetCanvas.gameLevel.now - hiddenAt < 400);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        // RIGHT_SOFT on the main menu asks before quitting: row 0 returns to the main menu and row
        // 1 stops the run loop.
        Emulator.keys(Emulator.RIGHT_SOFT);
        assertSame(menus.quitMenu, menus.currentMenu);
        Emulator.keys(Emulator.FIRE);
        assertSame(menus.mainMenu, menus.currentMenu);
        Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.FIRE);
        assertFalse(MuppetCanvas.running);
    }

    @Test
    public void portalPageHandsTheAddressToThePlatformAndEnds() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        Emulator.mainMenuRow(5);
        assertSame(menus.linkMenu, menus.currentMenu);
        // The portal address is compared with a fixed value that the test setup must supply.
        assertEquals("http://localhost/", MuppetCanvas.portalUrl);
        // LEFT_SOFT is pressed until the run loop stops, because handing the address to the
        // platform ends the game.
        while (MuppetCanvas.running) {
            Emulator.keys(Emulator.LEFT_SOFT);
            Thread.sleep(200);
        }
        assertEquals(MuppetCanvas.texts[7], menus.linkMenu.footer);
    }

    @Test
    public void unlockSequenceOpensEveryLevel() throws Exception {
        final GameCanvas menus = freshToMainMenu();
        tutorialOff();
        Emulator.mainMenuRow(0);
        while (MuppetCanvas.showCarouselHelp) {
            Emulator.keys(Emulator.FIRE);
        }
        // This key sequence on the carousel is expected to unlock all five levels, set all eight
        // medal bits (255), give every level 3 retries and show each level's own title.
        Emulator.keys(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.SEVEN, Emulator.RIGHT, Emulator.LEFT, Emulator.UP);
        assertEquals(5, MuppetCanvas.unlockedLevels);
        assertEquals(255, MuppetCanvas.medalBits);
        for (int i = 0; i < 5; i++) {
            assertEquals(3, MuppetCanvas.retries[i]);
            assertEquals(MuppetCanvas.texts[133 + i], menus.skillMenu.items[i]);
        }
    }

    @Test
    public void passingTheLastLevelLeadsToTheEnding() throws Exception {
        freshToMainMenu();
        // The statics are set and saved, then the MIDlet is restarted, so the test starts from a
        // state loaded from the record.
        MuppetCanvas.tutorialOn = false;
        MuppetCanvas.showCarouselHelp = false;
        MuppetCanvas.unlockedLevels = 4;
        MuppetCanvas.medalBits = 31;
        MuppetCanvas.saveProgress();
        Emulator.start(false);
        toMainMenu();
        Emulator.mainMenuRow(0);
        // LEFT from the first carousel item is expected to reach the last level, index 4.
        Emulator.keys(Emulator.LEFT, Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT);
        assertEquals(4, MuppetCanvas.selectedLevel);
        Emulator.dance(-1);
        Emulator.closeResults();
        while (MuppetCanvas.menus.resultDialog != null) {
            Emulator.keys(Emulator.LEFT_SOFT);
        }
        assertNotNull(MuppetCanvas.menus.endingQuestion);
        assertEquals(MuppetCanvas.texts[193], MuppetCanvas.menus.endingQuestion.labels[0]);
        while (MuppetCanvas.menus.currentMenu == MuppetCanvas.menus.endingQuestion) {
            Emulator.keys(Emulator.LEFT_SOFT);
        }
        assertEquals(MuppetCanvas.texts[194], MuppetCanvas.menus.endingDialog.labels[0]);
        while (MuppetCanvas.menus.currentMenu == MuppetCanvas.menus.endingDialog) {
            Emulator.keys(Emulator.LEFT_SOFT);
        }
        assertSame(MuppetCanvas.menus.skillMenu, MuppetCanvas.menus.currentMenu);
        // Passing the last level raises unlockedLevels to 5, the same count the unlock sequence
        // gives.
        assertEquals(5, MuppetCanvas.unlockedLevels);
    }

    @Test
    public void progressIsKeptAcrossARestart() throws Exception {
        freshToMainMenu();
        tutorialOff();
        MuppetCanvas.bestScores[2] = 777;
        MuppetCanvas.saveProgress();
        Emulator.start(false);
        assertSame(MuppetCanvas.menus.welcomeMenu, MuppetCanvas.menus.currentMenu);
        assertFalse(MuppetCanvas.tutorialOn);
        assertEquals(0, MuppetCanvas.languageIndex);
        assertEquals(777, MuppetCanvas.bestScores[2]);
        // totalScore must equal the only saved best, so the empty entries, -1 as the bonus test
        // shows, add nothing to it.
        assertEquals(777, MuppetCanvas.totalScore);
    }
}
