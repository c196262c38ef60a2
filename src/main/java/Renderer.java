/*
 * Draws whole images, sprite regions, multi-part frames, animated frames and bitmap-font text onto
 * an MIDP Graphics. Images are loaded by number from resources and cached in a static array. The
 * sprite, frame and font tables are public static arrays that must be filled before any drawing.
 * drawAnimated picks a frame and calls drawFrame, which clips and draws each part. The text paths
 * measure the string once to align it, then advance glyph by glyph through drawChar. Every method
 * first compares a sealKey field with an entry of Integrity.checks and returns early with 0, null,
 * false or no drawing when they differ.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Renderer {
    /**
     * Cache indexed by image id; slot n holds the resource "/n", so valid ids run 0 to 55.
     */
    public static Image[] images = new Image[56]; 
    
    public static byte[] imageIds; 
    /**
     * Four shorts per sprite at index sprite << 2: x, y, width and height of the sprite's region
     * inside its source image.
     */
    public static short[] spriteRects; 
    
    public static short[] frameStarts; 
    /**
     * Four shorts per part at index part << 2: sprite index, x offset and y offset, with the
     * fourth not read here. frameStarts gives each frame's first part, and a negative sprite index
     * ends the frame.
     */
    public static short[] frameParts;  
    
    /**
     * Per-sprite transform code for DirectGraphics; 0 means the region is drawn with a plain
     * drawImage.
     */
    public static short[] transforms; 
    
    /**
     * Shift counts used by shiftOffset for an alignment marker. For width 40, markers 0, 1 and 2
     * give offsets 0, -20 and -40, because 40 >>> 31 is 0.
     */
    public static final int[] shiftTable = {31, 1, 0};
    
    public static byte[] charOffsetX, charWidths; 
    public static short[] charOffsetY; 
    public static byte spacing, spaceWidth, letterSpacing; 
    /**
     * Entry id and entry id + 1 bound string id inside textData, end exclusive.
     */
    public static short[] pageStarts; 
    public static short[] textData; 
    public static byte[] charMap; 
    
    /**
     * Packed state per animation slot: bits 0-2 hold the animation state, bits 3-9 the tick
     * counter, and bits 10 and up the motion value that overrides the anchor.
     */
    public static int[] animStates = new int[40];
    
    /**
     * Two bytes per row and glyphSize rows per glyph, used for character codes 126 and above.
     */
    public static byte[]fontBitmap;
    static int glyphSize = 10;
    
    public Renderer(){}

    /**
     * Clears the cache slot so the next loadImage reads the resource again; the gc call lets the
     * dropped image's memory be reclaimed.
     */
    public static void unloadImage(int imageId) {
        if (sealKey11 != Integrity.checks[11]) {
            return;
        }
        if(images[imageId] != null) {
            images[imageId] = null;
            System.gc();
        }
    }
    
    /**
     * Creates the image only on the first request and serves it from the cache afterwards. A
     * failed creation is swallowed and leaves the slot null, so null is returned.
     */
    public static Image loadImage(int imageId) {
        if (sealKey13 != Integrity.checks[13]) {
            return null;
        }
        try {
            if(images[imageId] == null) {
                images[imageId] = Image.createImage("/" + imageId);
            }
        } catch (Exception e) {
        }
        
        return images[imageId];
    }
    
    /**
     * Draws the whole image at x,y shifted by the anchor. It first applies the caller's clip, then
     * narrows it to the image bounds and skips the draw when the clip comes out empty.
     */
    public static void drawSprite(Graphics g, int imageId, int x, int y, int anchor, int[] clipRect) {
        if (sealKey13 != Integrity.checks[13]) {
            return;
        }
        Image img = loadImage(imageId);
        applyClip(g, clipRect);
        x += alignX(img.getWidth(), anchor);
        y += alignY(img.getHeight(), anchor);
        g.clipRect(x, y, img.getWidth(), img.getHeight());
        if ((g.getClipWidth() | g.getClipHeight()) > 0) g.drawImage(img, x, y, 0);
    }
    
    /**
     * Reads the width entry of the sprite's four-short record; getSpriteHeight reads the next
     * entry.
     */
    public static short getSpriteWidth(int spriteId) {
        if (sealKey13 != Integrity.checks[13]) {
            return 0;
        }
        return spriteRects[(spriteId << 2) + 2];
    }
    
    public static short getSpriteHeight(int spriteId) {
        if (sealKey13 != Integrity.checks[13]) {
            return 0;
        }
        return spriteRects[(spriteId << 2) + 3];
    }
    
    /**
     * Resolves the sprite's image, region and transform from the tables; an index of -1 draws
     * nothing.
     */
    public static void drawSpriteFrame(Graphics g, int spriteIdx, int x, int y, int anchor, int[] clipRect) {
        if (sealKey11 != Integrity.checks[11]) {
            return;
        }
        if(spriteIdx == -1) return;
        
        int imageId = imageIds[spriteIdx];
        
        Image img = loadImage(imageId);
        int sp = spriteIdx << 2;
        
        drawRegion(g, img, spriteRects[sp], spriteRects[sp + 1], spriteRects[sp + 2], spriteRects[sp + 3], x, y, anchor, transforms[spriteIdx], clipRect);
    }
    
    /**
     * Draws the whole source image shifted by -rx, -ry so that the region's corner lands at x,y,
     * and clips to rw by rh so that only the region shows. Example: a 16x16 region at (16,8) drawn
     * at (100,50) puts the image at (84,42) with the clip at 100..116 by 50..66.
     */
    private static void drawRegion(Graphics g, Image src, int rx, int ry, int rw, int rh, int x, int y, int anchor, int transform, int[] clipRect) {
        if (sealKey13 != Integrity.checks[13]) {
            return;
        }
        applyClip(g, clipRect);
        
        x += alignX(rw, anchor);
        y += alignY(rh, anchor);

        g.clipRect(x, y, rw, rh);
        
        if ((g.getClipWidth() | g.getClipHeight()) > 0) 
            if (transform == 0)
                g.drawImage(src, x - rx, y - ry, 0);
            else
                DirectUtils.getDirectGraphics(g).drawImage(src, x - rx, y - ry, 0, transform);
    }
    
    /**
     * Draws the parts of a frame in table order until it reaches a part whose sprite index is
     * negative. Each part resets the clip to the full clipRect, with no viewport check. alignX and
     * alignY with anchor 0 add nothing here.
     */
    public static void drawFrame(Graphics g, int frameIdx, int x, int y, int anchor, int[] clipRect) {
        if (sealKey8 != Integrity.checks[8]) {
            return;
        }
        if (frameIdx == -1) return;
        
        for (int i = frameStarts[frameIdx]; frameParts[(i << 2) + 0] >= 0; i++) { 
            g.setClip(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
            
            int imageId = imageIds[frameParts[(i << 2) + 0]];
            Image img = loadImage(imageId);
            int sp = frameParts[(i << 2) + 0] << 2; // index * 4
            int sw = spriteRects[sp + 2]; // Width
            int sh = spriteRects[sp + 3]; // Height
            int tr = transforms[frameParts[(i << 2) + 0]];
            int partX;
            int drawX;
            
            // Anchor 1 mirrors each part's layout around x. Example: x=100, width 20, offset 5
            // puts the clip at 75..95, where the unmirrored layout puts it at 105..125.
            if (anchor == 1) {
                partX = x - (sw + (frameParts[(i << 2) + 1] << 1));
                // region offset measured from the right edge of the image
                drawX = partX - (loadImage(imageId).getWidth() - spriteRects[sp] - sw);
                drawX += alignX(sw, 0);    
            }
            else {
                partX = x;
                drawX = partX;
                drawX -= spriteRects[sp];
                drawX += alignX(sw, 0);
            }
            int drawY = y - spriteRects[sp + 1];
            drawY += alignY(sh, 0);
            
            g.clipRect(partX + frameParts[(i << 2) + 1], y + frameParts[(i << 2) + 2], sw, sh);

            // With anchor 1 or a nonzero transform, another image is drawn with no transform: ids
            // 13 to 19 are shifted up by 35, id 9 becomes 55, and other ids stay the same.
            if ((g.getClipWidth() | g.getClipHeight()) > 0)
                if(anchor != 1 && tr == 0)
                    g.drawImage(img, drawX + frameParts[(i << 2) + 1], drawY + frameParts[(i << 2) + 2], 0);
                else
                    g.drawImage(loadImage(imageId >= 13 && imageId <= 19 ? imageId + 35 : imageId != 9 ? imageId : 55), drawX + frameParts[(i << 2) + 1], drawY + frameParts[(i << 2) + 2], 0);
        }
    }
    
    /**
     * An animId of -1 draws frameId as a static frame. Otherwise animTable[frameId] holds three
     * entries per state: a packed byte (frame count << 4 | ticks per frame), the first frame
     * index, and the next state. Example: packed 0x32 shows frames first, first, first+1, first+1,
     * first+2, first+2 over six calls. The seventh call wraps to the next state and clears motion.
     */
    public static void drawAnimated(Graphics g, int frameId, int x, int y, int animId, int anchor, int[] clipRect) {
        if (sealKey12 != Integrity.checks[12]) {
            return;
        }
        if(frameId < 0) return;
        
        if (animId == -1) {
            drawFrame(g, frameId, x, y, anchor, clipRect); 
            return;
        }
        
        int state = animStates[animId] & 7;
        int cycle = (animStates[animId] >> 3) & 127;
        int motion = animStates[animId] >> 10;
        
        // A nonzero motion overrides the caller's anchor: 1 selects the mirrored layout and any
        // other value selects the normal one.
        if (motion != 0)
            anchor = motion == 1 ? 1 : 0;

        int divisor = SpriteData.animTable[frameId][state * 3] & 15;
        int frameCount = SpriteData.animTable[frameId][state * 3]>> 4;

        drawFrame(g, SpriteData.animTable[frameId][state * 3 + 1] + (cycle / divisor), x, y, anchor, clipRect);

        cycle++;

        if (cycle >= frameCount * divisor) {
            cycle = 0;
            state = SpriteData.animTable[frameId][state * 3 + 2];
            motion = 0;
        }
        
        animStates[animId] = (short)(state | (cycle << 3) | (motion << 10));
    }
    
    /**
     * HCENTER is tested before RIGHT, so an anchor with both bits set centres the image.
     */
    private static int alignX (int width, int anchor) {
        if (sealKey12 != Integrity.checks[12]) {
            return 0;
        }
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            return -(width >>> 1);
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            return -width;
        return 0;
    }
    
    private static int alignY (int height, int anchor) {
        if (sealKey11 != Integrity.checks[11]) {
            return 0;
        }
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            return -(height >>> 1);
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            return -height;
        return 0;
    }
    
    /**
     * Resources are looked up from the root through the class of GameMidlet.instance.
     */
    public static DataInputStream openResource(String path) {
        if (sealKey11 != Integrity.checks[11]) {
            return null;
        }
        return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + path));
    }
    
    /**
     * Reads until size bytes or the end of the stream; any bytes it does not fill stay zero.
     */
    public static byte[] readBytes(DataInputStream dis, int size) throws Exception {
        if (sealKey9 != Integrity.checks[9]) {
            return null;
        }
        byte[] result = new byte[size];
        int n = 0, r;
        // The loop also stops when read returns 0 or -1, which leaves the rest of the array zero.
        while (n < size && (r = dis.read(result, n, size - n)) > 0) {
            n += r;
        }
        return result;
    }
    
    /**
     * Reads size big-endian shorts; a shorter stream makes readShort throw to the caller.
     */
    public static short[] readShorts(DataInputStream dis, int size) throws Exception {
        if (sealKey12 != Integrity.checks[12]) {
            return null;
        }
        short[] result = new short[size];
        for(int i = 0; i < size; i++)
            result[i] = dis.readShort();
        return result;
    }
    
    /**
     * The marker must be 0, 1 or 2, since shiftTable has three entries.
     */
    private static int shiftOffset(int shiftMarker, int offset) {
        if (sealKey9 != Integrity.checks[9]) {
            return 0;
        }
        return -(offset >>> shiftTable[shiftMarker]);
    }

    /**
     * Both rects are corner pairs {x1, y1, x2, y2}. The overlap must have positive width and
     * height, so rects that only touch edges do not count.
     */
    private static boolean intersects(int[] clipRect) {
        if (sealKey10 != Integrity.checks[10]) {
            return false;
        }
        if(Math.min(clipRect[2], SpriteData.viewport[2]) > Math.max(clipRect[0], SpriteData.viewport[0]) && Math.min(clipRect[3], SpriteData.viewport[3]) > Math.max(clipRect[1], SpriteData.viewport[1]))
            return true;
        return false;
    }
    
    /**
     * Replaces the current clip rather than intersecting with it, and only when the rect overlaps
     * SpriteData.viewport; otherwise the clip stays as it was.
     */
    public static void applyClip(Graphics g, int[] clipRect) {
        if (sealKey12 != Integrity.checks[12]) {
            return;
        }
        if(intersects(clipRect)) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
        }
    }
    
    /**
     * Returns the horizontal advance. A negative code is a space: nothing is drawn and 10 is
     * returned. Any exception, including a code beyond charWidths, is printed and 10 is returned.
     */
    public static int drawChar(Graphics g, int ch, int x, int y, int anchor, int[] clipRect) {
        if (sealKey12 != Integrity.checks[12]) {
            return 0;
        }
        
        final int[] bits= new int[]{128, 64, 32, 16, 8, 4, 2, 1};
        
        try{
            int charWidth = charWidth(ch);

            if(ch >= 0) {    
                x += shiftOffset(anchor & 3, charWidth); //modulo 4
                // An offset of 0 gives a zero shift for every valid marker, so y is left
                // unchanged.
                y += shiftOffset(anchor >>> 2, 0); //shift right 2 bits

                if(ch < 126) {
                    // Codes below 126 come from the font sheet, image 0. A cell charWidths[ch]
                    // wide and 9 high is clipped, and the sheet is placed so the glyph at
                    // charOffsetX/Y falls into the cell one pixel lower.
                    g.setClip(x, y, charWidths[ch], 9);
                    g.drawImage(loadImage(0), x - charOffsetX[ch], y - charOffsetY[ch] + 1, Graphics.TOP | Graphics.LEFT);

                    return charWidth;
                } else {
                    short[] rgb = new short[glyphSize * glyphSize];
                    // Each glyph takes 2 * glyphSize bytes, so code 127 starts at byte 20.
                    int k = (ch - 126) * 2 * glyphSize;

                    for(int i = 0; i < glyphSize; i++) {
                        byte tmp = fontBitmap[k++];
                        // The first byte's bits, most significant first, set columns 0-7 to opaque
                        // white, 0xffff in ARGB 4444, and clear bits leave them transparent.
                        for(int j = 0; j < 8; j++) {
                            if((tmp & bits[j]) == bits[j])
                                rgb[i * glyphSize + j] = (short)0xffff;
                            else
                                rgb[i * glyphSize + j] = 0;
                        }
                        // The top glyphSize - 8 bits of the second byte fill the remaining columns
                        // 8 and up.
                        tmp = fontBitmap[k++];
                        for(int j = 0; j < glyphSize - 8; j++) {
                            if((tmp & bits[j]) == bits[j])
                                rgb[i * glyphSize + j + 8] = (short)0xffff;
                            else
                                rgb[i * glyphSize + j + 8] = 0;
                        }
                    }
                    g.setClip(x, y + 1, glyphSize, glyphSize);
                    // 4444 pixel format
                    DirectUtils.getDirectGraphics(g).drawPixels(rgb , true, 0, glyphSize, x, y + 1, glyphSize, glyphSize, 0, 4444);
                    return glyphSize;
                }
            } else {
                return 10;
            }
        }catch(Exception e){e.printStackTrace();}
        return 10;
    }
    
    /**
     * Negative codes measure as spaceWidth.
     */
    private static int charWidth(int ch) {
        if (sealKey13 != Integrity.checks[13]) {
            return 0;
        }
        if(ch < 0) {
            return spaceWidth;
        }
        
        return charWidths[ch];
    }
    
    public static int textWidth(int stringId) {
        if (sealKey12 != Integrity.checks[12]) {
            return 0;
        }
        return measureShorts(textData, pageStarts[stringId], pageStarts[stringId + 1]);
    }
    
    /**
     * Sums the glyph widths with a gap of 1 - letterSpacing between glyphs but none after the
     * last. Example: widths 5, 6 and 4 with letterSpacing 0 give 17. An empty range gives 0.
     */
    public static int measureBytes(byte[] data, int startIdx, int endIdx) {
        if (sealKey11 != Integrity.checks[11]) {
            return 0;
        }
        int width = 0;
        if(startIdx < endIdx) {
            int offset = 1 - letterSpacing;
            for (int i = startIdx; i < endIdx; i++)
                width += charWidth(data[i]) + offset;
            return width - offset;
        }
        return width;
    }
    
    public static int measureShorts(short[] data, int startIdx, int endIdx) {
        if (sealKey9 != Integrity.checks[9]) {
            return 0;
        }
        int width = 0;
        if(startIdx < endIdx) {
            int offset = 1 - letterSpacing;
            for (int i = startIdx; i < endIdx; i++)
                width += charWidth(data[i]) + offset;
            return width - offset;
        }
        return width;
    }
    
    /**
     * The line height is the spacing value plus 2 pixels.
     */
    public static int getLineHeight() {
        if (sealKey9 != Integrity.checks[9]) {
            return 0;
        }
        return spacing + 2;
    }
    
    /**
     * An id of -1 draws nothing.
     */
    public static void drawText(Graphics g, int stringId, int x, int y, int anchor, int[] clipRect) {
        if (sealKey9 != Integrity.checks[9]) {
            return;
        }
        if(stringId != -1) 
            drawShortText(g, textData, pageStarts[stringId], pageStarts[stringId + 1], x, y, anchor, clipRect);
    }
    
    /**
     * Aligns the whole string once using its measured width. Each glyph is then drawn with anchor
     * 0, and x advances by the returned width plus 1 - letterSpacing. The vertical marker in
     * anchor >>> 2 shifts by spacing.
     */
    public static void drawByteText(Graphics g, byte[] data, int startIdx, int endIdx, int x, int y, int anchor, int[] clipRect) {
        if (sealKey11 != Integrity.checks[11]) {
            return;
        }
  
        if((anchor & 3) != 0)
            x += shiftOffset(anchor & 3, measureBytes(data, startIdx, endIdx));
        if((anchor >>> 2) != 0)
            y += shiftOffset(anchor >>> 2, spacing);

        for (int i = startIdx; i < endIdx; i++)
            x += 1 - letterSpacing + drawChar(g, data[i], x, y, 0, clipRect);
    }
    
    public static void drawShortText(Graphics g, short[] data, int startIdx, int endIdx, int x, int y, int anchor, int[] clipRect) {
        if (sealKey11 != Integrity.checks[11]) {
            return;
        }
  
        if((anchor & 3) != 0)
            x += shiftOffset(anchor & 3, measureShorts(data, startIdx, endIdx));
        if((anchor >>> 2) != 0)
            y += shiftOffset(anchor >>> 2, spacing);

        for (int i = startIdx; i < endIdx; i++)
            x += 1 - letterSpacing + drawChar(g, data[i], x, y, 0, clipRect);
    }
    
    /**
     * charMap starts with the highest 128-character block index in bytes 0-1. A page number for
     * each block follows from byte 2, then the code pages start at byte 3 + highest. The code sits
     * at its page times 128 plus the low 7 bits of c. Characters in higher blocks map to -1, which
     * is drawn as a space.
     */
    private static byte mapChar(char c) {
        if (sealKey8 != Integrity.checks[8]) {
            return 0;
        }
        byte code;
        int idx = c >>> 7; //same as division by 128
        int highestIdx = (charMap[0] << 8) + charMap[1]; 
        
        if(idx <= highestIdx) 
            code = charMap[3 + highestIdx + (charMap[2 + idx] << 7) + (c & 127/*modulo 128*/)];
        else
            code = -1;
        
        return code;
    }
    
    /**
     * Produces one glyph code per char, ready for drawShortText or measureShorts.
     */
    public static short[] encodeText(String string) {
        if (sealKey11 != Integrity.checks[11]) {
            return null;
        }
        short[] encoded = new short[string.length()];
        for(int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            encoded[i] = mapChar(ch);
        }
        
        return encoded;
    }
    
    /**
     * Opens the store without creating it, so any exception, including a missing store, yields
     * false.
     */
    public static boolean recordStoreExists(String name) {
        if (sealKey9 != Integrity.checks[9]) {
            return false;
        }
        try{
            RecordStore s = RecordStore.openRecordStore(name, false);

            s.closeRecordStore();

            return true;
        }catch(Exception e){}
        return false;
    }
    
    /**
     * Creates the store if needed and overwrites record 1. When setRecord fails, for example
     * because record 1 does not exist yet, the data is added as a new record instead. The store is
     * closed in either case, and a failure to open it is ignored.
     */
    public static void saveRecord(ByteArrayOutputStream b, String file) {
        if (sealKey13 != Integrity.checks[13]) {
            return;
        }
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(file, true);
            try{
                recordStore.setRecord(1, b.toByteArray(), 0, b.size());
            }catch(RecordStoreException e) {
                recordStore.addRecord(b.toByteArray(), 0, b.size());
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException ex) {}
    }
    
    /**
     * Returns a value from 0 to max inclusive; a max of 0 or less gives 0.
     */
    public static int randomInt(int max) {
        if (sealKey13 != Integrity.checks[13]) {
            return 0;
        }
        if(max <= 0) 
            return 0;
        
        try{
            // Sleeping 1 ms makes consecutive calls seed their new Random with different clock
            // values.
            Thread.sleep(1);
        } catch(InterruptedException ex){}
        
        // The mask clears the sign bit so the remainder is never negative. Example: max 5 gives a
        // value mod 6, from 0 to 5.
        return (new Random(System.currentTimeMillis()).nextInt() & Integer.MAX_VALUE) % (max + 1);
    }
    /**
     * Each method compares one of these values with an entry of Integrity.checks and does nothing
     * on a mismatch.
     */
    public static int sealKey8 = 4549;
    public static int sealKey9 = 27239;
    public static int sealKey10 = 64540;
    public static int sealKey11 = 31901;
    public static int sealKey12 = 49110;
    public static int sealKey13 = 40273;
}
