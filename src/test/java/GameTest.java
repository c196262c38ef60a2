import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs after GameMidlet has started in the headless emulator, through the tables it loaded.
 */
public class GameTest {
    static int ticks;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        for (int i = 0; i < 50 && Renderer.animStates[0] == 0; i++)
            Thread.sleep(100);
        // The tests own the statics from here on.
        GameMidlet.instance.pauseApp();
        ticks = Renderer.animStates[0];
    }

    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++)
            px[i] &= 0xffffff;
        return px;
    }

    @Test
    public void startLoadsTablesAndDrawsTextAndAnimation() {
        assertArrayEquals(new short[] {0, 1, 2, 126}, Renderer.textData);
        assertEquals(3, SpriteData.animTable[0].length);
        assertSame(GameMidlet.instance.screen, Display.getDisplay(GameMidlet.instance).getCurrent());
        assertTrue("the timer's ticks advance animation 0", ticks != 0);

        Image img = Image.createImage(176, 176);
        Renderer.animStates[0] = 0;
        GameMidlet.instance.screen.paint(img.getGraphics());
        int[] px = pixels(img);
        // String 0 centred at x 88, one row below y 20: glyphs 0, 1, 2 from image 0, then 126.
        assertEquals(0xffffff, px[21 * 176 + 74]);
        assertEquals(0, px[21 * 176 + 79]);
        assertEquals(0xffffff, px[21 * 176 + 101]);
        assertEquals(0, px[22 * 176 + 93]);
        // Animation 0, frame 0: sprite 0 at 76, 80; sprite 1 of frame 1 not yet there.
        assertEquals(0xff0000, px[80 * 176 + 76]);
        assertEquals(0, px[90 * 176 + 95]);
        // Eight ticks later it draws frame 1.
        for (int i = 0; i < 8; i++)
            GameMidlet.instance.screen.paint(img.getGraphics());
        assertEquals(0xff0000, pixels(img)[90 * 176 + 95]);
    }
}
