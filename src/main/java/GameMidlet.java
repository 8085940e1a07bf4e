/*
 * Builds one GameScreen on the first startApp, shows it and starts GameScreen.gameThread, while
 * destroyApp calls GameScreen.shutdown before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone loads: shows the one GameScreen and starts its thread on the first start.
 */
public class GameMidlet extends MIDlet {
    public static Display display;
    private GameScreen screen;

    protected void startApp() {
        display = Display.getDisplay(this);
        // A thread can be started only once, so a later startApp after a pause only shows the kept
        // screen again.
        if (screen == null) {
            screen = new GameScreen(this);
            display.setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
