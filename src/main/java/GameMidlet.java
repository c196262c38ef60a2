/*
 * Starts the game and keeps it redrawing. The constructor publishes the instance; startApp loads
 * the sprite and text tables and preloads sound only on its first run, shows the canvas, and
 * schedules a timer that repaints it every 100 ms. pauseApp and destroyApp cancel that timer and
 * stop all sound. Each paint copies the canvas size into SpriteData.viewport before drawing, so
 * every draw call clips against the current screen.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    
    Screen screen;
    
    private Timer timer;

    public GameMidlet() {
        // Set before anything loads: Renderer.openResource reads through it.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on resume; the data is loaded once.
        if (screen == null) {
            try {
                // A failed load is only printed, so the canvas is still created and shown with
                // whatever tables load reached.
                SpriteData.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SoundManager.preload();
            screen = new Screen();
        }
        Display.getDisplay(this).setCurrent(screen);
        // A new Timer is made on every start because a java.util.Timer cannot schedule tasks once
        // pauseApp has cancelled it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                screen.repaint();
            }
        }, 0, 100);
    }

    protected void pauseApp() {
        timer.cancel();
        SoundManager.stopAll();
    }

    protected void destroyApp(boolean unconditional) {
        timer.cancel();
        SoundManager.stopAll();
    }

    /**
     * Draws string 0 and animation 0, which moves on one tick each paint.
     */
    static class Screen extends Canvas {
        protected void paint(Graphics g) {
            int w = getWidth(), h = getHeight();
            // Entries 0 and 1, the left and top, are never written and stay 0 from the array's
            // creation.
            SpriteData.viewport[2] = w;
            SpriteData.viewport[3] = h;
            g.setClip(0, 0, w, h);
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            Renderer.drawText(g, 0, w / 2, 20, 1, SpriteData.viewport);
            // On a 176 by 176 canvas this puts the animation's origin at 88 - 12 = 76 and 88 - 8 =
            // 80.
            Renderer.drawAnimated(g, 0, w / 2 - 12, h / 2 - 8, 0, 0, SpriteData.viewport);
        }
    }
}
