import java.io.DataInputStream;

/**
 * The resource "data" holds each table behind its length, a big-endian short: imageIds,
 * spriteRects, frameStarts, frameParts, transforms, charOffsetX, charWidths, charOffsetY, then the
 * bytes spacing, spaceWidth and letterSpacing, then pageStarts, textData, charMap, fontBitmap and
 * last animTable as a row count followed by each row.
 */
public final class SpriteData {
    /**
     * One row per animation, three entries per state: (count << 4) | divisor, base frame and next
     * state.
     */
    public static short[][] animTable;
    
    /**
     * Left, top, right and bottom of the screen.
     */
    public static int[] viewport = new int[4];

    public static void load() throws Exception {
        DataInputStream dis = Renderer.openResource("data");
        Renderer.imageIds = Renderer.readBytes(dis, dis.readShort());
        Renderer.spriteRects = Renderer.readShorts(dis, dis.readShort());
        Renderer.frameStarts = Renderer.readShorts(dis, dis.readShort());
        Renderer.frameParts = Renderer.readShorts(dis, dis.readShort());
        Renderer.transforms = Renderer.readShorts(dis, dis.readShort());
        Renderer.charOffsetX = Renderer.readBytes(dis, dis.readShort());
        Renderer.charWidths = Renderer.readBytes(dis, dis.readShort());
        Renderer.charOffsetY = Renderer.readShorts(dis, dis.readShort());
        Renderer.spacing = dis.readByte();
        Renderer.spaceWidth = dis.readByte();
        Renderer.letterSpacing = dis.readByte();
        Renderer.pageStarts = Renderer.readShorts(dis, dis.readShort());
        Renderer.textData = Renderer.readShorts(dis, dis.readShort());
        Renderer.charMap = Renderer.readBytes(dis, dis.readShort());
        Renderer.fontBitmap = Renderer.readBytes(dis, dis.readShort());
        animTable = new short[dis.readShort()][];
        for (int i = 0; i < animTable.length; i++)
            animTable[i] = Renderer.readShorts(dis, dis.readShort());
        dis.close();
    }
}
