public final class ByteString
{
    public byte[] bytes;

    /** Create from a null-terminated byte array. */
    public ByteString(byte[] src)
    {
        // Length counts bytes before the first 0, so only the content is copied and assignBytes
        // adds the terminator.
        assignBytes(src, 0, Util.length(src));
    }

    /** Copy constructor: copies all bytes from another ByteString. */
    public ByteString(ByteString other)
    {
        assignBytes(other.bytes, 0, Util.length(other.bytes));
    }

    /** Copy a sub-range [offset, offset+length) from another ByteString. */
    public ByteString(ByteString other, int offset, int length)
    {
        assignBytes(other.bytes, offset, length);
    }

    /** Create from a byte (converted to its decimal string representation). */
    public ByteString(byte value)
    {
        byte[] buf = new byte[16];
        int pos = GameUtil.formatInt(buf, value);
        // formatInt leaves a 0 at buf[15], so 16 - pos covers the digits plus that terminator. For
        // 42, pos is 13 and the length is 3.
        assignBytes(buf, pos, 16 - pos);
    }

    /** Create from a short (converted to its decimal string representation). */
    public ByteString(short value)
    {
        byte[] buf = new byte[16];
        int pos = GameUtil.formatInt(buf, value);
        assignBytes(buf, pos, 16 - pos);
    }

    /** Create from an int (converted to its decimal string representation). */
    public ByteString(int value)
    {
        byte[] buf = new byte[16];
        int pos = GameUtil.formatInt(buf, value);
        assignBytes(buf, pos, 16 - pos);
    }

    /** Create an empty null-terminated ByteString (content is just a 0 byte). */
    public ByteString()
    {
        byte[] initial = new byte[]
        { 0 };
        // A length of 0 gives a one-byte array that holds only the terminator.
        assignBytes(initial, 0, 0);
    }

    /** Replaces the content with a copy of other's; returns this. */
    public final ByteString assign(ByteString other)
    {
        assignBytes(other.bytes, 0, Util.length(other.bytes));
        return this;
    }

    /** True if both strings hold the same bytes. */
    public final boolean contentEquals(ByteString other)
    {
        // Only bytes before each first 0 are compared, so whatever follows the terminator never
        // affects equality.
        int thisLen = Util.length(bytes);
        if (Util.length(other.bytes) != thisLen)
        {
            return false;
        }
        for (int i = 0; i < thisLen; i++)
        {
            if (bytes[i] != other.bytes[i])
            {
                return false;
            }
        }
        return true;
    }

    public final boolean equals(Object o)
    {
        return o instanceof ByteString && contentEquals((ByteString)o);
    }

    /** Parses the content as a decimal number; a '-' makes it negative. */
    public final int parseInt()
    {
        int len = Util.length(bytes);
        int result = 0;
        boolean negative = false;
        if (len == 0)
        {
            return 0;
        }
        // factor starts at 10^len and drops by 10 per character, so the loop runs len times. For
        // "-12", factor goes 100, 10, 1: '-' sets the sign, then 1*10 + 2*1 = 12, giving -12.
        int factor = 1;
        for (int i = 0; i < len; i++)
        {
            factor *= 10;
        }
        int idx = 0;
        do
        {
            byte ch = bytes[idx++];
            factor /= 10;
            if (ch == '-')
            {
                negative = true;
            }
            else
            {
                result += factor * (ch - '0');
            }
        }
        while (factor != 1);
        if (negative)
        {
            result = -result;
        }
        return result;
    }

    /** Remove count bytes starting at index; shifts trailing bytes down. */
    public final void removeRange(int index, int count)
    {
        // The copy includes the terminator and stops right after moving it. The 0 must therefore
        // lie at or beyond index + count.
        int i = index;
        do
        {
            bytes[i] = bytes[i + count];
        }
        while (bytes[i++] != 0);
    }

    /** Insert byte b at position index, shifting subsequent bytes right. */
    public final void insertByte(int index, byte b)
    {
        int len = Util.length(bytes);
        if (index <= len)
        {
            ensureCapacity(len + 1);
            // Starting at len + 1 moves the terminator along with the content. An index past the
            // end leaves the string unchanged.
            for (int i = len + 1; i > index; i--)
            {
                bytes[i] = bytes[i - 1];
            }
            bytes[index] = b;
        }
    }

    /** Append the content of a null-terminated byte array to this string, returns this. */
    public final ByteString appendBytes(byte[] other)
    {
        ensureCapacity(Util.length(bytes) + Util.length(other));
        // Writing starts at this string's terminator. Copying length + 1 bytes brings other's
        // terminator along.
        MiscUtil.copyCString(bytes, other, Util.length(bytes), 0, Util.length(other) + 1);
        return this;
    }

    /** Functional append of a null-terminated byte array; returns new ByteString. */
    public final ByteString concatBytes(byte[] other)
    {
        ByteString copy = new ByteString(bytes);
        copy.appendBytes(other);
        return copy;
    }

    /** Replace content with up to length bytes of src from offset, null-terminated. */
    public final void assignBytes(byte[] src, int offset, int length)
    {
        // The array is one byte longer than length. A 0 inside the source range ends the copy
        // early, and the last byte is always set to 0.
        bytes = new byte[length + 1];
        MiscUtil.copyCString(bytes, src, 0, offset, length);
        bytes[bytes.length - 1] = 0;
    }

    /** Grow the backing array to hold at least capacity content bytes + 1 null. */
    private void ensureCapacity(int capacity)
    {
        if (capacity + 1 > bytes.length)
        {
            byte[] old = bytes;
            // Rounds capacity + 1 up to the next multiple of 16, always leaving spare room.
            // Capacity 20 gives 32, and capacity 15 also gives 32.
            int newSize = (((capacity + 1) >> 4) + 1) << 4;
            bytes = new byte[newSize];
            int i = 0;
            byte b;
            // Copies up to and including the old terminator. Anything after it is not carried
            // over.
            do
            {
                b = old[i];
                bytes[i] = b;
                i++;
            }
            while (b != 0);
        }
    }
}
