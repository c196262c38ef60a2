/**
 * Seal values: entries 8 to 13 match Renderer's sealKey8 to sealKey13, and 14 to 17 SoundManager's
 * sealKey14 to sealKey17.
 */
public final class Integrity {
    public static final int[] checks = {0, 0, 0, 0, 0, 0, 0, 0, 4549, 27239, 64540, 31901, 49110, 40273, 24965, 14957, 4549, 57204};
}
