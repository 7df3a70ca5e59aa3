/*
 * Holds shared static fields read and written by other classes, including the cache root entity,
 * plus helpers that keep no state: decimal and UTF-16 encoding, rectangle overlap, alignment
 * offsets, CRC-32, and a walk over the parentTypes chain that the static block fills in. Several
 * helpers work on an Entity whose slots[0] holds an int array of pairs. resizeIntArray grows that
 * array, and setFirstAt and setSecondAt write pair i at indices 2i and 2i+1. getSoundState reads
 * and lazily fills cacheRoot.slots[2], so cacheRoot must be assigned before it is called.
 */
import javax.microedition.lcdui.Image;

public final class GameUtil
{
    public static long nextTick;
    public static boolean frameReady = true;
    public static long lastTime;
    public static long frameTime;
    public static byte[] parentTypes;
    public static boolean keepUpright = false;
    public static int[] intSlots = new int[8];
    public static Bejeweled game;
    public static Image backBuffer;
    public static Bejeweled gameInstance;
    public static Entity currentScreen;
    public static Object lock = new Object();
    public static Entity cacheRoot;
    public static Entity stage;
    public static long startTime;
    public static boolean running = true;
    public static GameCanvas canvas;

    /**
     * Fills parentTypes, where entry n is the parent of n and -1 ends a chain; isAncestor walks
     * it.
     */
    static
    {
        byte[] table = new byte[74];
        table[0] = -1;
        table[1] = -1;
        table[2] = -1;
        table[3] = 53;
        table[4] = 55;
        table[5] = -1;
        table[6] = -1;
        table[7] = -1;
        table[8] = -1;
        table[9] = 23;
        table[10] = 11;
        table[11] = 2;
        table[12] = 10;
        table[13] = -1;
        table[14] = 10;
        table[15] = -1;
        table[16] = 2;
        table[17] = 27;
        table[18] = 46;
        table[19] = -1;
        table[20] = -1;
        table[21] = -1;
        table[22] = 31;
        table[23] = -1;
        table[24] = -1;
        table[25] = 53;
        table[26] = -1;
        table[27] = 55;
        table[28] = 23;
        table[29] = 38;
        table[30] = -1;
        table[31] = 10;
        table[32] = -1;
        table[33] = 14;
        table[34] = -1;
        table[35] = -1;
        table[36] = -1;
        table[37] = 30;
        table[38] = 53;
        table[39] = -1;
        table[40] = -1;
        table[41] = 64;
        table[42] = 71;
        table[43] = 10;
        table[44] = -1;
        table[45] = 53;
        table[46] = 2;
        table[47] = 53;
        table[48] = -1;
        table[49] = 2;
        table[50] = -1;
        table[51] = -1;
        table[52] = 37;
        table[53] = 43;
        table[54] = -1;
        table[55] = 11;
        table[56] = -1;
        table[57] = -1;
        table[58] = -1;
        table[59] = -1;
        table[60] = -1;
        table[61] = -1;
        table[62] = 53;
        table[63] = -1;
        table[64] = -1;
        table[65] = -1;
        table[66] = 38;
        table[67] = -1;
        table[68] = 10;
        table[69] = -1;
        table[70] = -1;
        table[71] = -1;
        table[72] = -1;
        table[73] = -1;
        parentTypes = table;
    }

    /**
     * Writes the decimal digits of value so that they end before the 0 byte at buf[15]; returns the
     * index of the first character.
     */
    public static int formatInt(byte[] buf, int value)
    {
        boolean neg = false;
        if (value < 0)
        {
            neg = true;
            value = -value;
        }
        // Digits are written backwards from index 14 so the number ends right before the
        // terminator: for 42, buf[13] is '4', buf[14] is '2', and 13 is returned. buf needs at
        // least 16 bytes.
        int pos = 15;
        buf[15] = 0;
        do
        {
            pos--;
            buf[pos] = (byte)('0' + value % 10);
            value /= 10;
        }
        while (value != 0);
        // The sign is placed in front of the digits last, so -7 yields '-' at 13 and '7' at 14.
        if (neg)
        {
            pos--;
            buf[pos] = '-';
        }
        return pos;
    }

    /**
     * Writes each char of s as two bytes, high byte first, starting at b[i], and returns the index
     * after the last byte. Writing "A" at 4 fills b[4]=0 and b[5]=65, then returns 6. The
     * parameter i is reused as the loop counter once its value is saved in o.
     */
    final static public int writeUtf16(String s, byte[] b, int i)
    {
        int n = s.length();
        int o = i;
        for (i = 0; i < n; ++i)
        {
            char c = s.charAt(i);
            b[o++] = (byte)(c >>> 8);
            b[o++] = (byte)(c & 255);
        }
        return o;
    }

    public static boolean rectsOverlap(short ax, short ay, short aw, short ah, short bx, short by,
        short bw, short bh)
    {
        // Touching edges count as overlapping because of >=: boxes with the same y range at x 0
        // width 10 and at x 10 share the line x=10, and this returns true.
        return bx + bw >=
               ax
               && by + bh >= ay
               && ax + aw >= bx
               && ay + ah >= by;
    }

    public static short[] copyPair(short[] src)
    {
        short[] dst = new short[2];
        dst[0] = src[0];
        dst[1] = src[1];
        return dst;
    }

    /** Offset for aligning content in the available space: 0, centred (align 1) or the full gap. */
    public static short halfDelta(byte align, short available, short used)
    {
        int delta = 0;
        // Example: with available 100 and used 40, align 0 gives 0, align 1 gives 30, and any
        // other value gives 60. A negative gap stays negative after the arithmetic shift.
        if (align != 0)
        {
            delta = (short)(available - used);
            if (align == 1)
            {
                delta >>= 1;
            }
        }
        return (short)delta;
    }

    /** Follows the parent chain from node; true if it reaches ancestor before -1. */
    public static boolean isAncestor(byte node, byte ancestor)
    {
        byte[] chain = parentTypes;
        // Returns true at once when node equals ancestor, so a node counts as its own ancestor.
        // Every node reached other than -1 must be a valid index into parentTypes.
        for (; node != ancestor; node = chain[node])
        {
            if (node == -1)
            {
                return false;
            }
        }
        return true;
    }

    public static void copyRows(Entity source, Entity head, int index)
    {
        // Each recursion step moves source forward when index <= 0 and head forward when index >=
        // 0 (both for 0), until the two entities meet.
        if (source == head)
        {
            return;
        }
        int next = index;
        Entity notified = null;
        if (index <= 0)
        {
            // Dispatches with argument 0 on the way down, before the recursive call, in the order
            // the source entities are reached.
            source.dispatch(source, -128, 0);
            source = source.getNext();
            next = index + 1;
        }
        if (index >= 0)
        {
            notified = head;
            head = head.getNext();
            next--;
        }
        copyRows(source, head, next);
        // Dispatches with argument 1 only after the deeper calls return, so the head entities are
        // notified in reverse order.
        if (notified != null)
        {
            notified.dispatch(notified, -128, 1);
        }
    }

    public static void resizeIntArray(Entity a, int pairs)
    {
        final int size;

        if (a.slots[0] == null)
        {
            size = 0;
        }
        else
        {
            size = ((int[])a.slots[0]).length;
        }

        int newSize = pairs * 2;

        // Never shrinks: an existing array of 6 ints with pairs 2 keeps size 6. counters[1]
        // records the resulting size.
        if (size > newSize)
        {
            newSize = size;
        }
        a.setCapacity(newSize);
        a.counters[1] = newSize;
    }

    /** Returns CRC32 checksum of data[off..off+len). */
    public static long crc32(byte[] data, int off, int len)
    {
        // The 256-entry table for the reflected CRC-32 polynomial 0xEDB88320 is rebuilt on each
        // call.
        long[] table = new long[256];
        for (int n = 0; n < 256; n++)
        {
            long c = n;
            for (int k = 0; k < 8; k++)
            {
                if ((c & 1) != 0)
                {
                    c = 0xEDB88320L ^ (c >> 1);
                }
                else
                {
                    c = c >> 1;
                }
            }
            table[n] = c;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = off; i < off + len; i++)
        {
            // Masking with 0xFF keeps the table index in range even though data[i] is
            // sign-extended.
            crc = table[(int)((crc ^ data[i]) & 0xFF)] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    public static Entity getSoundState()
    {
        // Created on first use and kept in cacheRoot.slots[2], so later calls return the same
        // entity.
        if (cacheRoot.slots[2] == null)
        {
            cacheRoot.slots[2] = new Entity(58);
        }
        return (Entity)cacheRoot.slots[2];
    }

    /** Converts a byte-backed ByteString to a String. */
    public static String toJavaString(ByteString s)
    {
        char[] chars = new char[Util.length(s.bytes)];
        for (int i = 0; i < Util.length(s.bytes); i++)
        {
            // Each byte becomes the char with the same value, 0 to 255, so bytes map one-to-one to
            // chars without any decoding.
            chars[i] = (char)(s.bytes[i] & 0xFF);
        }
        return new String(chars);
    }

    /**
     * Pair i occupies indices 2i and 2i+1 of the int array in slots[0]. resizeIntArray must
     * already have made that array large enough.
     */
    public static void setSecondAt(Entity object, int i, int v)
    {
        ((int[])object.slots[0])[(i * 2) + 1] = v;
    }

    public static void setFirstAt(Entity object, int i, int v)
    {
        ((int[])object.slots[0])[(i * 2) + 0] = v;
    }
}
