import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator with no window, as the emulator starts it (its record store in
 * memory, kept across restarts), and drives it through MuppetCanvas.keyPressed. The MIDlet's
 * classes come from the system class loader, so the tests read the game's own statics.
 */
final class Emulator {
    /** Raw key codes as the device sends them; keyPressed maps them. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SEVEN = 55;
    private static boolean started;

    /**
     * Starts the MIDlet, ending one that runs; fresh empties the record store first. Returns when
     * the first menu takes keys.
     */
    static void start(final boolean fresh) throws Exception {
        if (!started) {
            // The game's classes may only load inside the emulator, so nothing touches them before.
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/dance.jad", "MuppetMIDlet"});
        } else {
            stop();
            if (fresh) {
                RecordStore.deleteRecordStore("rsprefs");
            }
            // A new phone VM would start with these empty.
            MuppetCanvas.gameLevel = null;
            MuppetCanvas.menus = null;
            MuppetCanvas.paused = false;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the first menu", new Condition() {
            public boolean met() {
                return MuppetCanvas.menus != null && MuppetCanvas.menus.currentMenu != null && settled();
            }
        }, 30000);
    }

    /** Ends the run loop, as its own exit does, and gives it time to stop. */
    static void stop() throws Exception {
        MuppetCanvas.running = false;
        Thread.sleep(400);
    }

    /** True once no key, loading bar or menu change is pending. */
    static boolean settled() {
        final GameCanvas menus = MuppetCanvas.menus;
        return MuppetCanvas.pendingKey == 0 && !MuppetCanvas.inputLocked && MuppetCanvas.progressHidden
            && (menus == null || menus.currentMenu != null && menus.loadedLayout >= 0 && menus.pendingState < 0
                && (menus.currentMenu.type != 2 || menus.slideFrames == 0 && GameScreen2.passedMessageEnd == -1L));
    }

    /** Sends keys one by one, each once the game has handled the one before and drawn twice since. */
    static void keys(final int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            do {
                quiet();
                if (READY.met()) {
                    MuppetMIDlet.canvas.keyPressed(codes[i]);
                }
            } while (MuppetCanvas.pendingKey == 0);
            waitFor("the key to be taken", new Condition() {
                public boolean met() {
                    return MuppetCanvas.pendingKey == 0;
                }
            }, 5000);
        }
        quiet();
    }

    static final Condition READY = new Condition() {
        public boolean met() {
            return settled() || MuppetCanvas.gameLevel != null && MuppetCanvas.pendingKey == 0 && !MuppetCanvas.inputLocked;
        }
    };

    /**
     * Waits until the game takes keys and has drawn two frames since, as a menu that has just
     * opened may still be loading its screen in the frame it opened in. A game that has ended
     * draws no more frames.
     */
    static void quiet() throws Exception {
        waitFor("the game to take keys", new Condition() {
            public boolean met() {
                return READY.met() || !MuppetCanvas.running;
            }
        }, 20000);
        final int frame = MuppetCanvas.frameCount;
        waitFor("two frames", new Condition() {
            public boolean met() {
                return MuppetCanvas.frameCount >= frame + 2 || !MuppetCanvas.running;
            }
        }, 5000);
    }

    /** Moves the cursor of a list to row n and selects it. */
    static void mainMenuRow(final int n) throws Exception {
        while (MuppetCanvas.menus.selected != n) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /** Closes the results page once it takes keys, and waits until the menus are back. */
    static void closeResults() throws Exception {
        waitFor("the results page", new Condition() {
            public boolean met() {
                return MuppetCanvas.gameLevel != null && MuppetCanvas.gameLevel.state == 5 && MuppetCanvas.gameLevel.inputEnabled;
            }
        }, 40000);
        keys(FIRE);
        waitFor("the menus", new Condition() {
            public boolean met() {
                return MuppetCanvas.gameLevel == null && MuppetCanvas.menus != null && settled();
            }
        }, 20000);
    }

    /** Waits for a level to reach state s. */
    static void waitState(final int s, final long millis) throws Exception {
        waitFor("level state " + s, new Condition() {
            public boolean met() {
                return MuppetCanvas.gameLevel != null && MuppetCanvas.gameLevel.state == s;
            }
        }, millis);
    }

    /**
     * Dances the current level from its intro page: each open arrow's key on its beat, for the
     * first count arrows (all when count is negative), then waits for the results page or the end.
     */
    static void dance(final int count) throws Exception {
        waitState(0, 20000);
        keys(FIRE);
        final GameScreen level = MuppetCanvas.gameLevel;
        int pressed = 0;
        for (int b = 0; b < level.chart.length && (count < 0 || pressed < count); b++) {
            for (int c = 0; c < 4 && (count < 0 || pressed < count); c++) {
                if ((level.chart[b] & 1 << c) != 0) {
                    final long at = (long) (b + GameScreen.LEAD_BEATS) * level.beatMs;
                    while (level.state == 0 || level.state == 1 && level.now < at - 40) {
                        if (level.state == 0) {
                            keys(FIRE);
                        }
                        Thread.sleep(5);
                    }
                    keys(new int[] {LEFT, UP, RIGHT, DOWN}[c]);
                    pressed++;
                }
            }
        }
    }

    static void waitFor(final String what, final Condition c, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The saved progress record, as the game wrote it. */
    static byte[] record() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("rsprefs", false);
        final byte[] r = store.getRecord(1);
        store.closeRecordStore();
        return r;
    }

    interface Condition {
        boolean met();
    }
}
