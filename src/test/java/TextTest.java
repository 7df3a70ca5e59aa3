/*
 * Covers building and editing ByteStrings, the string helpers, and line wrapping in TextWidget,
 * all measured with one default font entity. The expected breaks come from measure() rather than
 * fixed pixel counts.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class TextTest
{
    static Entity font;

    @BeforeClass
    public static void start()
    {
        Host.start();
        font = new Entity(7);
    }

    static String text(ByteString s)
    {
        return GameUtil.toJavaString(s);
    }

    static int measure(String s)
    {
        return font.measureText(MiscUtil.fromString(s), 0, s.length(), true);
    }

    static TextWidget wrap(String s, int width)
    {
        TextWidget widget = new TextWidget();
        widget.width = (short)width;
        widget.wrapped = true;
        widget.setFont(font);
        widget.setText(MiscUtil.fromString(s));
        return widget;
    }

    @Test
    public void byteStringRules()
    {
        // Numbers turned into ByteStrings read back as text and parse back to the same value; an
        // empty one parses as 0.
        assertEquals("-12", text(new ByteString((byte)-12)));
        assertEquals(-12, new ByteString((byte)-12).parseInt());
        assertEquals(-32000, new ByteString((short)-32000).parseInt());
        assertEquals(123456789, new ByteString(123456789).parseInt());
        assertEquals(0, new ByteString().parseInt());

        // The text ends at the zero byte, so s holds hello; the copy has its own array but is
        // still equal.
        ByteString s = new ByteString("hello\0ignored".getBytes());
        ByteString copy = new ByteString(s);
        assertNotSame(s.bytes, copy.bytes);
        assertTrue(copy.equals(s));
        assertEquals("ell", text(new ByteString(s, 1, 3)));
        s.insertByte(0, (byte)'>');
        s.insertByte(6, (byte)'!');
        // Index 9 lies past the end of the seven bytes, so this insert is ignored.
        s.insertByte(9, (byte)'?');
        assertEquals(">hello!", text(s));
        // Removes the two bytes h and e at index 1.
        s.removeRange(1, 2);
        assertEquals(">llo!", text(s));
        // concatBytes returns a new string and leaves s unchanged, while appendBytes changes s and
        // returns it, so joined and s match afterwards.
        ByteString joined = s.concatBytes(" x\0".getBytes());
        assertEquals(">llo!", text(s));
        assertEquals(">llo! x", text(s.appendBytes(" x\0".getBytes())));
        assertTrue(joined.contentEquals(s));
        // equals with a plain String is false even for the same text.
        assertFalse(joined.contentEquals(copy) || joined.equals(">llo! x"));
        assertEquals("hello", text(joined.assign(copy)));

        Util.toUpper(joined);
        assertEquals("HELLO", text(joined));
        assertEquals("b", Util.between("a[b]c", "[", "]"));
        // N/A when the closing mark is missing or comes before the opening one.
        assertEquals("N/A", Util.between("a[b c", "[", "]"));
        assertEquals("N/A", Util.between("a]b[c", "[", "]"));
        assertEquals("7", text(MiscUtil.fromByte((byte)'7')));
    }

    @Test
    public void wrappedTextBreaksAtSpacesLineEndsAndLongWords()
    {
        int lineHeight = font.getAscent() + font.getLeading();
        // The width is one pixel too narrow for c after the second space, so line two starts at 8
        // and the last entry is the length, 11.
        TextWidget words = wrap("aaa bbb ccc", measure("aaa bbb c") - 1);
        assertArrayEquals(new short[] {0, 8, 11}, words.lineStarts);
        // Line heights add up with no leading after the last line.
        assertEquals(2 * lineHeight - font.getLeading(), words.height);
        // A line end is consumed by the break, and \r\n counts as one break of two bytes.
        assertArrayEquals(new short[] {0, 3, 5}, wrap("ab\ncd", 200).lineStarts);
        assertArrayEquals(new short[] {0, 4, 6}, wrap("ab\r\ncd", 200).lineStarts);
        // Byte 0x1f also allows a break, and the next line starts right after it at 4.
        assertEquals(4, wrap("abc\u001fdefgh", measure("abcd")).lineStarts[1]);

        // A word wider than the line is split, and no piece exceeds the width.
        TextWidget longWord = wrap("abcdefghij", measure("abcd"));
        assertTrue(longWord.lineCount > 2);
        for (int i = 0; i < longWord.lineCount; i++)
            assertTrue(longWord.lineWidths[i] <= measure("abcd"));

        // Resizing rewraps the text: at 200 it fits on one line, one ascent high.
        words.setSize((short)200, words.height);
        assertEquals(1, words.lineCount);
        assertEquals(font.getAscent(), words.height);
    }
}
