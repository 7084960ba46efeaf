import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and runs its loop. stage is the stage the current city
 * sets (it picks the monsters' levels and the hints); storyStep advances with each battle won.
 */
public class Game extends MIDlet {
    public static int stage;
    public static int storyStep;
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new MainCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop stops after the frame it is in.
        canvas.running = false;
    }
}
