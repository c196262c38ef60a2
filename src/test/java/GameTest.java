/*
 * Starts GameMidlet in MicroEmulator's headless mode and waits until the timer has advanced
 * animation 0. It then pauses the MIDlet, so no repaint runs while the tests draw. Each test draws
 * onto a fresh 176 by 176 black off-screen image and reads single pixels back. All tests share the
 * statics that startup loaded, so any test that swaps a table or an image slot puts it back in a
 * finally block.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs after GameMidlet has started in the headless emulator, through the tables it loaded.
 */
public class GameTest {
    /**
     * Colours are 24-bit RGB so they compare directly with px, which drops the alpha byte.
     */
    static final int RED = 0xff0000, GREEN = 0xff00, BLUE = 0xff, WHITE = 0xffffff;
    /**
     * This is the same array that each paint fills, so it holds the canvas bounds from the last
     * repaint before the pause.
     */
    static final int[] VIEW = SpriteData.viewport;
    static int ticks;
    static Image img;

    @BeforeClass
    public static void start() throws Exception {
        // Memory record stores make the run start with no "save" store. Loading through the system
        // class loader gives the MIDlet and the tests the same Renderer and SoundManager classes,
        // and with them the same statics.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        // This waits at most 50 times 100 ms, about five seconds, for a timer repaint to move
        // animation 0 off its first value.
        for (int i = 0; i < 50 && Renderer.animStates[0] == 0; i++)
            Thread.sleep(100);
        // The tests own the statics from here on.
        GameMidlet.instance.pauseApp();
        // The value is read after the pause so later tests that reset animStates[0] cannot change
        // it.
        ticks = Renderer.animStates[0];
    }

    static Image filled(int w, int h, int rgb) {
        Image i = Image.createImage(w, h);
        Graphics g = i.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return i;
    }

    /** A fresh black image to draw on, read back by px. */
    static Graphics blank() {
        // Each call replaces the static img, so px always reads the image drawn most recently.
        img = filled(176, 176, 0);
        return img.getGraphics();
    }

    static int px(int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    @Test
    public void startLoadsTablesAndDrawsTextAndAnimation() {
        // textData is read near the end of the resource, so a correct value here also shows that
        // every earlier length prefix was parsed in order.
        assertArrayEquals(new short[] {0, 1, 2, 126}, Renderer.textData);
        assertSame(GameMidlet.instance.screen, Display.getDisplay(GameMidlet.instance).getCurrent());
        assertTrue("the timer's ticks advance animation 0", ticks != 0);
        // Resetting the state makes this paint start animation 0 from frame 0, whatever the timer
        // left.
        Renderer.animStates[0] = 0;
        GameMidlet.instance.screen.paint(blank());
        // String 0 centred at x 88, a row below y 20: glyphs 0, 1, 2 from image 0, then 126.
        assertEquals(WHITE, px(74, 21));
        // Column 79 is a gap between two glyphs of the string.
        assertEquals(0, px(79, 21));
        assertEquals(WHITE, px(101, 21));
        // Animation 0 at 76, 80: frame 0, then after eight ticks frame 1 with its second part.
        assertEquals(RED, px(76, 80));
        // Point 95, 90 is 19, 10 from the origin at 76, 80. That lies inside frame 1's second
        // part, which covers 16 to 23 by 8 to 15, but frame 0 leaves it black.
        assertEquals(0, px(95, 90));
        for (int i = 0; i < 8; i++)
            GameMidlet.instance.screen.paint(blank());
        assertEquals(RED, px(95, 90));
    }

    @Test
    public void imagesAreCachedDroppedAndMissingOnesNull() {
        // A second load of the same id must return the cached object, not a new image.
        Image one = Renderer.loadImage(1);
        assertSame(one, Renderer.loadImage(1));
        Renderer.unloadImage(1);
        assertNull(Renderer.images[1]);
        assertNotSame(one, Renderer.loadImage(1));
        // An id with no image gives null rather than an exception.
        assertNull(Renderer.loadImage(40));
    }

    @Test
    public void drawSpriteAnchorsAndClips() {
        // Setting the slot directly means drawSprite uses this image without loading anything. The
        // finally block clears the slot again so the other tests still find slot 40 empty.
        Renderer.images[40] = filled(21, 5, RED);
        try {
            // HCENTER over RIGHT and VCENTER over BOTTOM: a width of 21 moves it by -10.
            Renderer.drawSprite(blank(), 40, 50, 50, 1 | 8 | 2 | 32, VIEW);
            // With a width of 21 and a height of 5 at 50, 50, the sprite covers x 40 to 60 and y
            // 48 to 52. Pixels 40, 48 and 60, 52 are its corners.
            assertEquals(RED, px(40, 48));
            assertEquals(RED, px(60, 52));
            // These two points are one pixel left of and one pixel above the drawn area.
            assertEquals(0, px(39, 48));
            assertEquals(0, px(40, 47));
            // A clipRect that only touches the viewport's edge leaves the clip; one that overlaps
            // replaces it.
            Renderer.drawSprite(blank(), 40, 50, 50, 0, new int[] {176, 0, 300, 176});
            // Pixel 70, 54 is the sprite's bottom-right corner, drawn because a clip starting at
            // the viewport's right edge is ignored.
            assertEquals(RED, px(70, 54));
            Renderer.drawSprite(blank(), 40, 50, 50, 0, new int[] {0, 0, 60, 176});
            // A clip right edge of 60 excludes column 60, so the right bound is exclusive.
            assertEquals(0, px(60, 50));
        } finally {
            Renderer.images[40] = null;
        }
    }

    @Test
    public void drawSpriteFrameCutsItsRegionPlainOrTransformed() {
        // The widths and heights come from the loaded spriteRects, read as x, y, width, height:
        // sprite 0 is 16 by 16 and sprite 1 is 8 by 8.
        assertEquals(16, Renderer.getSpriteWidth(0));
        assertEquals(8, Renderer.getSpriteHeight(1));
        byte[] ids = Renderer.imageIds;
        short[] rects = Renderer.spriteRects, transforms = Renderer.transforms;
        // The sheet is four pixels wide and one high: red, green, blue and white, with no alpha.
        Renderer.images[40] = Image.createRGBImage(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, -1}, 4, 1, false);
        Renderer.imageIds = new byte[] {40};
        // The region starts at x 1 and is 2 by 1, so it holds only the green and blue pixels.
        Renderer.spriteRects = new short[] {1, 0, 2, 1};
        try {
            Renderer.transforms = new short[] {0};
            Renderer.drawSpriteFrame(blank(), 0, 10, 10, 0, VIEW);
            assertEquals(GREEN, px(10, 10));
            assertEquals(BLUE, px(11, 10));
            // Column 12 stays black because the region is only two pixels wide.
            assertEquals(0, px(12, 10));
            // A horizontal flip through DirectGraphics mirrors the whole sheet.
            Renderer.transforms = new short[] {0x2000};
            Renderer.drawSpriteFrame(blank(), 0, 10, 10, 0, VIEW);
            assertEquals(BLUE, px(10, 10));
            assertEquals(GREEN, px(11, 10));
            // Sprite index -1 draws nothing.
            Renderer.drawSpriteFrame(blank(), -1, 10, 10, 0, VIEW);
            assertEquals(0, px(10, 10));
        } finally {
            Renderer.imageIds = ids;
            Renderer.spriteRects = rects;
            Renderer.transforms = transforms;
            Renderer.images[40] = null;
        }
    }

    @Test
    public void drawFramePartsAndMirroring() {
        // Frame 1: sprite 0 (16 x 16) at 0, 0 and sprite 1 (8 x 8) at 16, 8, then the end mark.
        Renderer.drawFrame(blank(), 1, 100, 10, 0, VIEW);
        // Sprite 1 spans 116 to 123 by 18 to 25, so 123, 25 is its last pixel. The next two points
        // lie just to its right and just above it, where sprite 0 (100 to 115) does not reach.
        assertEquals(RED, px(123, 25));
        assertEquals(0, px(124, 18));
        assertEquals(0, px(116, 17));
        // Anchor 1 mirrors about x and takes image 13's mirror, 48, where sprite 0 stands at
        // 8 to 23 (green) and sprite 1 at 0 to 7 (blue).
        byte[] ids = Renderer.imageIds;
        Renderer.imageIds = new byte[] {13, 13};
        Renderer.images[13] = Renderer.loadImage(1);
        // Image 48 is blue in columns 0 to 7 and green in columns 8 to 23, so each sprite's colour
        // shows which rectangle was cut.
        Renderer.images[48] = filled(24, 16, BLUE);
        Graphics m = Renderer.images[48].getGraphics();
        m.setColor(GREEN);
        m.fillRect(8, 0, 16, 16);
        try {
            Renderer.drawFrame(blank(), 1, 100, 10, 1, VIEW);
            // Mirrored about x 100, sprite 0 lands on 84 to 99 and sprite 1 on 76 to 83. Columns
            // 75 and 100 fall outside both.
            assertEquals(GREEN, px(99, 10));
            assertEquals(GREEN, px(84, 25));
            assertEquals(BLUE, px(76, 18));
            assertEquals(BLUE, px(83, 25));
            assertEquals(0, px(75, 18));
            assertEquals(0, px(100, 10));
        } finally {
            Renderer.imageIds = ids;
            Renderer.images[13] = Renderer.images[48] = null;
        }
    }

    @Test
    public void drawAnimatedStepsStatesAndMotion() {
        short[][] table = SpriteData.animTable;
        // State 0: frames 0 and 1 for two ticks each, then state 1: frame 1 for one tick.
        SpriteData.animTable = new short[][] {{0x22, 0, 1, 0x11, 1, 0}};
        try {
            String frames = "";
            for (int t = 0; t < 5; t++) {
                // Animation id 5 keeps its state in animStates[5]. From 10, 10, point 26, 18 is
                // inside frame 1's second part.
                Renderer.drawAnimated(blank(), 0, 10, 10, 5, 0, VIEW);
                frames += px(26, 18) == RED ? 1 : 0;
                // The first four draws show frames 0, 0, 1, 1. After the fourth draw the stored
                // value is 1, the fifth draw shows state 1's frame, and the value then returns to
                // 0.
                if (t == 3)
                    assertEquals(1, Renderer.animStates[5]);
            }
            assertEquals("00111", frames);
            assertEquals(0, Renderer.animStates[5]);
            // Motion 1 mirrors until the state changes, then is cleared.
            Renderer.animStates[5] = 1 << 10;
            // Frame 0 drawn mirrored about x 100 ends at column 99.
            Renderer.drawAnimated(blank(), 0, 100, 10, 5, 0, VIEW);
            assertEquals(RED, px(99, 10));
            assertEquals(0, px(100, 10));
            // These three draws plus the one above make four ticks, which finishes state 0. The
            // value left is 1, so the motion bits are gone.
            for (int t = 1; t < 4; t++)
                Renderer.drawAnimated(blank(), 0, 100, 10, 5, 0, VIEW);
            assertEquals(1, Renderer.animStates[5]);
            // animId -1 draws frame 1 still.
            Renderer.drawAnimated(blank(), 1, 10, 10, -1, 0, VIEW);
            assertEquals(RED, px(26, 18));
            assertEquals(1, Renderer.animStates[5]);
        } finally {
            SpriteData.animTable = table;
            Renderer.animStates[5] = 0;
        }
    }

    @Test
    public void textIsMeasured() {
        // Codes 0, 1 and 2 are 5, 6 and 4 wide, as the sum below shows. Each total here has one
        // extra unit per gap between characters: 2 for three codes, 3 for four.
        assertEquals(17, Renderer.measureBytes(new byte[] {0, 1, 2}, 0, 3));
        // A negative code takes spaceWidth 3.
        assertEquals(5 + 3 + 6 + 2, Renderer.measureShorts(new short[] {0, -1, 1}, 0, 3));
        assertEquals(5 + 6 + 4 + 10 + 3, Renderer.textWidth(0));
        assertEquals(11, Renderer.getLineHeight());
    }

    @Test
    public void textIsDrawnFromImageZeroAndFontBitmap() {
        // Anchor 2 | 1 << 2: right-aligned and raised by half of spacing 9.
        Renderer.drawText(blank(), 0, 100, 10, 2 | 1 << 2, VIEW);
        // The string is 28 wide, so right alignment at 100 puts it on columns 72 to 99.
        assertEquals(WHITE, px(72, 7));
        assertEquals(0, px(71, 7));
        assertEquals(0, px(72, 6));
        assertEquals(WHITE, px(99, 7));
        // Glyph 126 from fontBitmap: its top row and left column, most significant bit leftmost.
        assertEquals(10, Renderer.drawChar(blank(), 126, 50, 50, 0, VIEW));
        assertEquals(WHITE, px(59, 51));
        assertEquals(WHITE, px(50, 60));
        assertEquals(0, px(51, 52));
        assertEquals(10, Renderer.drawChar(blank(), -1, 50, 50, 0, VIEW));
        assertEquals(0, px(50, 51));
        // Bytes 2 and 0 draw glyph 2 and then glyph 0 from x 10. Column 14 is the gap between
        // them.
        Renderer.drawByteText(blank(), new byte[] {2, 0}, 0, 2, 10, 30, 0, VIEW);
        assertEquals(WHITE, px(13, 31));
        assertEquals(0, px(14, 31));
        assertEquals(WHITE, px(19, 31));
    }

    @Test
    public void encodeTextMapsThroughCharMap() {
        assertArrayEquals(new short[] {0, 1, 126, -1, -1}, Renderer.encodeText("AB~Z\u0080"));
    }

    @Test
    public void resourcesAreRead() throws Exception {
        DataInputStream dis = Renderer.openResource("data");
        // The first two tables of "data" mean both sprites use image 1, and the sprite rectangles
        // sit at 0, 0 and 16, 0.
        assertArrayEquals(new byte[] {1, 1}, Renderer.readBytes(dis, dis.readShort()));
        assertArrayEquals(new short[] {0, 0, 16, 16, 16, 0, 8, 8}, Renderer.readShorts(dis, dis.readShort()));
        // What the 26-byte MIDI file does not fill stays zero.
        byte[] mid = Renderer.readBytes(Renderer.openResource("0.mid"), 30);
        assertEquals('M', mid[0]);
        assertEquals(0, mid[29]);
        try {
            // Twenty shorts need 40 bytes, more than the file holds, so reading throws
            // EOFException instead of padding.
            Renderer.readShorts(Renderer.openResource("0.mid"), 20);
            fail();
        } catch (EOFException e) {
        }
    }

    @Test
    public void recordsAreCreatedThenOverwritten() throws Exception {
        // Memory record stores start empty, so the store does not exist yet.
        assertFalse(Renderer.recordStoreExists("save"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        Renderer.saveRecord(b, "save");
        assertTrue(Renderer.recordStoreExists("save"));
        // The stream still holds 1, so the second save writes 1, 2. Afterwards the store has one
        // record, which shows the save replaces the record instead of adding one.
        b.write(2);
        Renderer.saveRecord(b, "save");
        RecordStore rs = RecordStore.openRecordStore("save", false);
        assertEquals(1, rs.getNumRecords());
        assertArrayEquals(new byte[] {1, 2}, rs.getRecord(1));
        rs.closeRecordStore();
    }

    @Test
    public void randomIntStaysInRange() {
        // A bound of zero or less gives 0.
        assertEquals(0, Renderer.randomInt(0));
        assertEquals(0, Renderer.randomInt(-3));
        for (int i = 0; i < 20; i++) {
            int r = Renderer.randomInt(2);
            // The upper bound 2 can itself be returned.
            assertTrue(r >= 0 && r <= 2);
        }
    }

    @Test
    public void soundPlaysOneAtATimeAndBlocks() throws Exception {
        for (int i = 0; i < 7; i++)
            assertNotNull(SoundManager.players[i]);
        try {
            // Clearing the block time stops an earlier play from blocking this one.
            SoundManager.nextPlayTime = 0;
            SoundManager.play2(2);
            assertEquals(Player.STARTED, SoundManager.players[2].getState());
            // Track 2 lasts 5 s: track 1 may not override it, track 4 may, and stops it.
            SoundManager.play2(1);
            assertEquals(2, SoundManager.currentTrack);
            SoundManager.play2(4);
            assertEquals(4, SoundManager.currentTrack);
            assertTrue(SoundManager.players[2].getState() != Player.STARTED);
            // stopAll after a track drops player 0.
            assertNull(SoundManager.players[0]);
            // With sound off nothing plays, yet the block still applies.
            SoundManager.setSoundEnabled(false);
            assertFalse(SoundManager.isSoundEnabled());
            SoundManager.nextPlayTime = 0;
            SoundManager.play2(2);
            assertEquals(4, SoundManager.currentTrack);
            long blocked = SoundManager.nextPlayTime;
            // The block set here covers track 2's five seconds.
            assertTrue(blocked > System.currentTimeMillis() + 4000);
            SoundManager.play2(1);
            // A blocked call leaves the block time unchanged.
            assertEquals(blocked, SoundManager.nextPlayTime);
            SoundManager.setPaused(true);
            assertTrue(SoundManager.paused);
        } finally {
            SoundManager.setPaused(false);
            SoundManager.setSoundEnabled(true);
            SoundManager.nextPlayTime = 0;
            // preload rebuilds the players, because playing a track dropped player 0.
            SoundManager.preload();
        }
    }

    @Test
    public void changedSealKeyDisablesWhatItGuards() {
        // Moving each key away from its sealed value must turn off what it guards: image loading
        // and sound. The asserts after the finally block check that both work again once the keys
        // are restored.
        Renderer.sealKey13++;
        SoundManager.sealKey17++;
        try {
            assertNull(Renderer.loadImage(1));
            assertFalse(SoundManager.isSoundEnabled());
        } finally {
            Renderer.sealKey13--;
            SoundManager.sealKey17--;
        }
        assertNotNull(Renderer.loadImage(1));
        assertTrue(SoundManager.isSoundEnabled());
    }
}
