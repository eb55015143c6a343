/**
 * Tables shared by the canvas, the menus and the screens. Colours are 0xRRGGBB and positions are
 * on the 176x220 screen.
 */
public interface GameConstants {
    /**
     * Level type 3 cycles these rows every 6 frames. Each row holds one entry per bubble of the
     * 5x3 grid: 0 keeps its red colours, 1 and 2 shift them to green or blue.
     */
    int[][] patternTable = {
        {0, 1, 2, 1, 0, 1, 2, 0, 2, 1, 0, 1, 2, 1, 0},
        {1, 2, 0, 2, 1, 2, 0, 1, 0, 2, 1, 2, 0, 2, 1},
        {2, 0, 1, 0, 2, 0, 1, 2, 1, 0, 2, 0, 1, 0, 2},
        {0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 2, 1, 0, 1, 2}
    };
    /**
     * Row type * 4 + variant: four gradient colours, then the mode (0 rows, 1 columns, 2 arcs).
     */
    int[][] backdropTable = {
        {0x200040, 0x6020A0, 0xC040C0, 0x300030, 0},
        {0x002040, 0x2060A0, 0x40C0C0, 0x003030, 0},
        {0x402000, 0xA06020, 0xC0A040, 0x302000, 1},
        {0x102010, 0x30A030, 0x80E080, 0x103010, 2},
        {0x401010, 0xA03020, 0xE0A040, 0x401000, 0},
        {0x101040, 0x3030A0, 0xA0A0E0, 0x101040, 1},
        {0x204010, 0x60A020, 0xE0E040, 0x202000, 2},
        {0x300020, 0xA00060, 0xE060A0, 0x200010, 0},
        {0x002000, 0x006020, 0x20A060, 0x001010, 1},
        {0x200020, 0x600060, 0xA020A0, 0x100010, 0},
        {0x000030, 0x002080, 0x0060E0, 0x000020, 2},
        {0x302000, 0x806000, 0xE0C000, 0x201000, 1},
        {0x100000, 0x600000, 0xC02000, 0x200000, 0},
        {0x000010, 0x000060, 0x2000C0, 0x000020, 1},
        {0x001010, 0x006060, 0x00C0C0, 0x002020, 2},
        {0x101010, 0x505050, 0xA0A0A0, 0x202020, 0},
        {0x000000, 0x400040, 0x8000FF, 0x000040, 2},
        {0x000000, 0x004040, 0x00FFFF, 0x004000, 0},
        {0x000000, 0x404000, 0xFFFF00, 0x400000, 1},
        {0x000000, 0x400000, 0xFF4000, 0x000040, 2}
    };
    /** Background of the result screen (6), one per level. */
    int[] levelColors = {0x400060, 0x604000, 0x600020, 0x004060, 0x202060};
    /** Flying cell colours, written to palette entries 2 and 3 of chunk 21, one pair a variant. */
    int[][] cellRanges = {
        {0xFF4040, 0xFFC0C0},
        {0x40FF40, 0xC0FFC0},
        {0x4040FF, 0xC0C0FF},
        {0xFFFF40, 0xFFFFC0},
        {0xFF40FF, 0xFFC0FF}
    };
    /** Icon colours written to palette entry 1 of chunk 32: [2] a lit icon, [3] a dim one. */
    int[][] blockRanges = {
        {0xFFFFFF},
        {0xFFFFFF},
        {0xFFD020},
        {0x505050}
    };
    /** Where a level's portrait sits on screens 4 and 5 (anchored at its top centre). */
    int[] iconX = {88, 88, 88, 88, 88};
    int[] iconY = {134, 134, 134, 134, 134};
    /** Where a level's portrait sits on the result screen 6 (anchored at its top left). */
    int[] levelX = {124, 124, 124, 124, 124};
    int[] levelY = {136, 136, 136, 136, 136};
    /**
     * Chunks only start-up needs: the studio logo, the splash, the arrows (kept in
     * MuppetCanvas.spriteSheet) and the two menu dancers' sheets (their actors are kept).
     */
    int[] chunkIds = {0, 27, 38, 13, 14};
    /** Finishing the last level leads to the ending question (text 193) and the ending (194). */
    boolean endingPromptEnabled = true;
}
