/*
 * Runs the game as a MIDlet. The constructor starts a thread that repaints the canvas's 128 by 128
 * area and sleeps for the canvas delay, until the canvas requests exit. startApp puts the canvas
 * on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class robot extends MIDlet implements Runnable {

    private GameCanvas canvas = new GameCanvas(this);
    private Thread t;

    public robot() {
        try {
            System.gc();
            t = new Thread(this);
            t.start();
        } catch (IllegalArgumentException e) {
        }
    }

    public void destroyApp(boolean flag) {
    }

    public void pauseApp() {
    }

    public void run() {
        // Any exception, such as an interrupted sleep, is swallowed and ends the loop without
        // notifying destruction.
        try {
            do {
                if (canvas.exitRequested) {
                    destroyApp(false);
                    notifyDestroyed();
                    return;
                }
                System.out.flush();
                canvas.repaint(0, 0, 128, 128);
                Thread.sleep(canvas.delay);
            } while (true);
        } catch (Exception e) {
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }
}
