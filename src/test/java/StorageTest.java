/*
 * Checks small helpers against fixed answers: the record store, CRC-32, the seeded random,
 * ancestry, rectangle overlap, halving, index clamping and resource names.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StorageTest
{
    @BeforeClass
    public static void start()
    {
        Host.start();
    }

    @Test
    public void recordStoreKeepsTheLastRecordWritten()
    {
        ByteString name = MiscUtil.fromString("scores");
        byte[] fallback = {9};
        // A store that does not exist returns the fallback array itself.
        assertSame(fallback, Util.recordStore(MiscUtil.fromString("missing"), fallback, -1, false));
        Util.recordStore(name, new byte[] {1, 2, 3}, -1, true);
        assertArrayEquals(new byte[] {1, 2, 3}, Util.recordStore(name, fallback, 0, false));
        // A limit of 2 keeps only the first two bytes, where -1 above wrote the whole array.
        Util.recordStore(name, new byte[] {4, 5, 6, 7}, 2, true);
        assertArrayEquals(new byte[] {4, 5}, Util.recordStore(name, fallback, 0, false));
    }

    @Test
    public void crc32MatchesTheCheckValue()
    {
        // Offset 1 and length 9 skip the leading x and leave the standard CRC-32 check input
        // 123456789.
        assertEquals(0xCBF43926L, GameUtil.crc32("x123456789".getBytes(), 1, 9));
    }

    @Test
    public void randomStaysInBoundsAndRepeatsFromTheSameSeed()
    {
        short[] first = new short[50];
        // The seed sits in counters[0]; resetting it to 42 must replay the same 50 values, each
        // within -3 to 4 inclusive.
        GameUtil.cacheRoot.counters[0] = 42;
        for (int i = 0; i < first.length; i++)
        {
            first[i] = MiscUtil.random((short)-3, (short)4);
            assertTrue(first[i] >= -3 && first[i] <= 4);
        }
        GameUtil.cacheRoot.counters[0] = 42;
        for (int i = 0; i < first.length; i++)
            assertEquals(first[i], MiscUtil.random((short)-3, (short)4));
        // Equal bounds leave only one possible value.
        assertEquals(6, MiscUtil.random((short)6, (short)6));
    }

    @Test
    public void smallHelpersBranches()
    {
        assertTrue(GameUtil.isAncestor((byte)55, (byte)2));
        assertTrue(GameUtil.isAncestor((byte)2, (byte)2));
        assertFalse(GameUtil.isAncestor((byte)0x2a, (byte)2));
        // Rectangles that meet at the corner (10,10) count as overlapping, so edges are included;
        // one starting at x 11 does not overlap.
        assertTrue(GameUtil.rectsOverlap((short)0, (short)0, (short)10, (short)10, (short)10, (short)10, (short)5, (short)5));
        assertFalse(GameUtil.rectsOverlap((short)0, (short)0, (short)10, (short)10, (short)11, (short)0, (short)5, (short)5));
        // Mode 0 gives 0, mode 1 half of 100 - 40, which is 30, and mode 2 the full 60.
        assertEquals("0 30 60", GameUtil.halfDelta((byte)0, (short)100, (short)40) + " "
            + GameUtil.halfDelta((byte)1, (short)100, (short)40) + " " + GameUtil.halfDelta((byte)2, (short)100, (short)40));
        short[] clamped = {3, 0, 0, 0, 0, 0};
        short[] looped = {3, 0, 0, 0, 0, 1};
        // With element 5 at 0 an index is clamped to 0..2; with it at 1 the index wraps, so -1
        // becomes 2 and 3 becomes 0.
        assertEquals("0 2 1", MiscUtil.clampIndex(-1, clamped) + " " + MiscUtil.clampIndex(3, clamped) + " " + MiscUtil.clampIndex(1, clamped));
        assertEquals("2 0", MiscUtil.clampIndex(-1, looped) + " " + MiscUtil.clampIndex(3, looped));
        String[] names = {"app.bin", "n.bin", "t.bin", "", "l.bin"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], GameUtil.toJavaString(Util.loadResource((byte)i)));
    }
}
