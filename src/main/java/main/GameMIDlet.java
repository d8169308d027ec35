package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.JourneyCanvas;

public class GameMIDlet extends MIDlet {

    private JourneyCanvas gameScreen;
    private static Display display;
    public static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;

        // display is static, so it is fetched once, by the first instance constructed.
        if (display == null) {
            display = Display.getDisplay(this);
        }
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        gameScreen = null;
    }

    protected void pauseApp() {
        this.notifyPaused();
    }

    /**
     * startApp runs again after every resume from pauseApp. The null check keeps a resume from
     * building a second JourneyCanvas and starting a second thread.
     */
    protected void startApp() {
        if (gameScreen == null) {
            gameScreen = new JourneyCanvas();
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
    }
}
