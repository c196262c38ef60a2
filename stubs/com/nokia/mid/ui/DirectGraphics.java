// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members
// the game calls, drawn through MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation sums a horizontal flip (0x2000), a vertical flip (0x4000) and a counter-clockwise
     * rotation (90, 180 or 270); the image is rotated, then flipped.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int turns = (manipulation & 0x1fff) / 90;
        boolean mirror = (manipulation & 0x2000) != 0;
        if ((manipulation & 0x4000) != 0) {
            // A vertical flip is a horizontal flip turned half way round.
            mirror = !mirror;
            turns += 2;
        }
        // Sprite transforms for 0, 90, 180 and 270 degrees counter-clockwise, plain and mirrored.
        int[] plain = {0, 6, 3, 5};
        int[] mirrored = {2, 7, 1, 4};
        int transform = (mirror ? mirrored : plain)[turns & 3];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Format 4444 only: four bits each of alpha, red, green and blue. The pixels go through an RGB
     * image, as the emulator's drawRGB on the screen ignores the translation, clip and alpha.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] | (transparency ? 0 : 0xf000);
                argb[row * width + col] = ((p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15)) * 17;
            }
        }
        drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
    }
}
