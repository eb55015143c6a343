import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the emulator starts. The first startApp builds the canvas and runs its loop on a
 * thread; MuppetCanvas.run does the one-time loading while startPending is true. A later startApp
 * (after pauseApp) only shows the canvas again.
 */
public final class MuppetMIDlet extends MIDlet {
    public static MuppetCanvas canvas;
    public static Display display;
    public static boolean startPending = true;

    public MuppetMIDlet() {
        MuppetMIDlet.startPending = true;
        MuppetMIDlet.canvas = null;
    }

    public final void startApp() {
        MuppetMIDlet.display = Display.getDisplay(this);
        if (MuppetMIDlet.canvas == null) {
            MuppetMIDlet.canvas = new MuppetCanvas(this);
            MuppetMIDlet.display.setCurrent(MuppetMIDlet.canvas);
            new Thread(MuppetMIDlet.canvas).start();
        } else {
            MuppetMIDlet.display.setCurrent(MuppetMIDlet.canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        MuppetCanvas.running = false;
        GameScreen2.stopTune();
    }
}
