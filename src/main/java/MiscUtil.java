/**
 * Small shared helpers: building short and int arrays, clamping or wrapping an index, copying C
 * strings, making ByteStrings from a byte or a String, packing a row of values into a short
 * buffer, pushing a screen onto the stage, and a pseudo-random generator. random, getStage,
 * showScreen and getSecondaryCache read GameUtil.cacheRoot, which must be set first.
 */
public final class MiscUtil
{
    public static int[] copyTriple(int[] a)
    {
        int[] out = new int[3];
        out[0] = a[0];
        out[1] = a[1];
        out[2] = a[2];
        return out;
    }

    /**
     * Brings an out-of-range index back into [0, array[0]): wraps around when array[5] is set,
     * otherwise clamps.
     */
    public static int clampIndex(int index, short[] array)
    {
        short size = array[0];
        if (index < 0)
        {
            // Corrects by one step, not by modulo. With size 5 and wrapping, 5 becomes 0 and -1
            // becomes 4; without wrapping they become 4 and 0.
            index = (((array[5] != 0)) ? size - 1 : 0);
        }
        else if (index >= size)
        {
            index = (((array[5] != 0)) ? 0 : size - 1);
        }
        return index;
    }

    /** Copies src[srcPos..] into dst[dstPos..] as a C-string (stops after a 0 byte) for len bytes. */
    public static void copyCString(byte[] dst, byte[] src, int dstPos, int srcPos, int len)
    {
        // The 0 byte is copied only if it lies within len; no terminator is added when len runs
        // out first.
        for (int i = 0; i < len; i++)
        {
            dst[dstPos + i] = src[srcPos + i];
            if (src[srcPos + i] == 0)
            {
                return;
            }
        }
    }

    public static int[] makeTriple(int a, int b, int c)
    {
        int[] v = new int[3];
        v[0] = a;
        v[1] = b;
        v[2] = c;
        return v;
    }

    public static ByteString fromByte(byte b)
    {
        byte[] bs = new byte[2];
        bs[0] = b;
        bs[1] = 0;
        return new ByteString(bs);
    }

    public static Entity getStage()
    {
        return (Entity)GameUtil.cacheRoot.slots[1];
    }

    public static short[] makeShortPair(short a, short b)
    {
        short[] pair = new short[2];
        pair[0] = a;
        pair[1] = b;
        return pair;
    }

    public static ByteString fromString(String s)
    {
        // getBytes uses the platform default encoding, whereas GameUtil.toJavaString maps bytes
        // back one per char.
        byte[] bytes = s.getBytes();
        ByteString result = new ByteString();
        result.assignBytes(bytes, 0, bytes.length);
        return result;
    }

    public static void packRow(int row, short code, int[] rows, short[] buf)
    {
        buf[7 + row] = code;
        for (int i = 0; i < buf[1]; ++i)
        {
            rows[i] >>= -buf[3];
        }

        // Data starts after the 7 header shorts and the buf[0] row-code slots. With 2 bytes per
        // element, 3 elements and row 1, the row starts at base + 3.
        int base = 7 + buf[0];
        short bpe = buf[2];
        int idx = row * (bpe * buf[1]);
        if (bpe > 1)
        {
            idx = (idx >> 1) + base;
        }
        for (int i = 0; i < buf[1]; ++i)
        {
            int v = rows[i];
            if (bpe == 4)
            {
                buf[idx++] = (short)(v >> 16);
                buf[idx] = (short)v;
            }
            else if (bpe == 2)
            {
                buf[idx] = (short)v;
            }
            else
            {
                int bi = base + (idx >> 1);
                buf[bi] = (short)(buf[bi] & 255 << ((idx & 1) << 3) | (v & 255) <<
                    ((~idx & 1) << 3));
            }
            ++idx;
        }
    }

    public static void showScreen(byte b, Entity a, int type)
    {
        Entity stage = getStage();
        if (type == -2)
        {
            // With type -2, a is pushed onto the list headed by stage.slots[5], linked through
            // a.slots[4]. This happens before the dispatch, so the dispatch receives a as the
            // head.
            a.slots[4] = stage.slots[5];
            stage.slots[5] = a;
        }
        stage.flags[4] = b;
        stage.onEntryAdded(a);
        a.dispatch((Entity)stage.slots[5], -117, type);
    }

    public static short random(short min, short max)
    {
        if (max == min)
        {
            return min;
        }
        int[] seed = GameUtil.cacheRoot.counters;
        // Linear congruential step on the state in cacheRoot.counters[0]. Bits 16 to 30 give 0 to
        // 32767, which is reduced into [min, max] inclusive, so min 1 and max 6 yields 1 to 6.
        int next = GameUtil.cacheRoot.counters[0] * 214013 + 2531011;
        seed[0] = next;
        return (short)(min + (next >> 16 & 0x7fff) % (max - min + 1));
    }

    public static Entity getSecondaryCache()
    {
        if (GameUtil.cacheRoot.slots[3] == null)
        {
            GameUtil.cacheRoot.slots[3] = new Entity(39);
        }
        return (Entity)GameUtil.cacheRoot.slots[3];
    }
}
