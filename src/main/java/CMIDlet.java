/*
 * MIDlet entry point that keeps a static handle to itself and one GameWorld canvas: startApp
 * creates the world only once and shows it on each start, and destroyApp shuts the world down and
 * drops both references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet midlet;
    public static GameWorld gameWorld;

    public CMIDlet() {
        midlet = this;
    }

    public void startApp() {
        if (gameWorld == null) {
            gameWorld = new GameWorld();
        }
        Display.getDisplay(midlet).setCurrent(gameWorld);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameWorld.shutdown();
        midlet = null;
        gameWorld = null;
    }
}
