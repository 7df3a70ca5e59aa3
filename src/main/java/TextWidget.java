/**
 * Shows a ByteString in a font, either as one line or wrapped to the widget width. wrapLines scans
 * the text using Util.charFlags bits and the font's charAdvance, records each line's start offset
 * and width, then sets the widget height to fit the lines. measure fills the single width used
 * when text is not wrapped. setText, setFont, load and onSizeChanged rerun these steps. draw uses
 * lineStarts, lineWidths and firstLine to draw only the lines inside the render context's clip,
 * offset by halfDelta according to align.
 */
public final class TextWidget
    extends Entity
{
    public ByteString text;
    /**
     * Holds lineCount + 1 offsets. The last one is the text length, so line i spans lineStarts[i]
     * up to lineStarts[i + 1].
     */
    public short[] lineStarts;
    public short lineCount;
    public short[] lineWidths;
    /**
     * Index of the line placed at the widget's top y; draw measures its vertical offsets from this
     * line.
     */
    public short firstLine;
    public boolean wrapped;
    /**
     * Width the current line table was built for; onSizeChanged rewraps only when the widget width
     * differs from it.
     */
    public short wrapWidth;
    public Entity font;
    /**
     * Passed to GameUtil.halfDelta: 0 keeps lines at x, 1 centres them, and other values shift
     * them by the whole gap.
     */
    public byte align = 0;

    public TextWidget()
    {
        super(11);
        this.text = new ByteString();
        // Starts with one line so that measure allocates a single width entry.
        this.lineCount = 1;
    }

    public final void update()
    {
        if (isVisible())
        {
            // Wrapped text is invalidated on every update while visible.
            if (wrapped)
            {
                invalidate();
            }
        }
        super.update();
    }

    public final void onSizeChanged()
    {
        // wrapLines stores wrapWidth before its own setSize, so a size change it causes leaves
        // wrapWidth equal to width and returns here.
        if (!wrapped || wrapWidth == width)
        {
            return;
        }
        wrapLines();
    }

    // The render context keeps its clip rectangle in its y (left), width (top),
    // clipWidth and x (height) fields.
    public final void draw(Entity g)
    {
        ByteString text = this.text;
        Entity font = this.font;
        boolean empty;
        // A 0 first byte means an empty string, and nothing is drawn.
        if (text.bytes[0] == 0)
        {
            empty = true;
        }
        else
        {
            empty = false;
        }
        if (!empty && font != null)
        {
            if (wrapped && lineCount > 1)
            {
                short[] lineStarts = this.lineStarts;
                short lineCount = this.lineCount;
                short x = this.x;
                short y = this.y;
                short width = this.width;
                short height = this.height;
                short firstLine = this.firstLine;
                byte align = this.align;
                short[] widths = this.lineWidths;
                if (font == null)
                {
                    return;
                }
                // The first line needs only the ascent; each later line needs ascent plus leading.
                int fontAscent = font.getAscent();
                int firstHeight = fontAscent;
                int lineHeight = fontAscent + font.getLeading();
                short absX = (short)(x + g.translateX);
                short translateY = g.translateY;
                short absY = (short)(y + translateY);
                boolean fitsX;
                // The context's y and clipWidth bound the clip horizontally. fitsX is true when
                // the widget lies wholly inside them.
                if (absX >= g.y && (short)(absX + width - 1) <= (short)(g.y + g.clipWidth - 1))
                {
                    fitsX = true;
                }
                else
                {
                    fitsX = false;
                }
                short clipTop = g.width;
                short clipBottom = (short)(g.width + g.x - 1);
                short bottom = (short)(absY + height - 1);
                // hidden counts the widget's pixels above the clip top.
                int hidden = clipTop - absY;
                int startLine = firstLine;
                int top = absY;
                if (hidden > 0)
                {
                    top = absY + hidden;
                    // skip the lines that lie entirely above the clip
                    if (hidden > fontAscent)
                    {
                        // Example: ascent 10, leading 2 and hidden 30 give 1 + 20 / 12 = 2 lines
                        // to skip, so drawing starts at firstLine + 2.
                        startLine = firstLine + 1 + (hidden - fontAscent) / lineHeight;
                        firstHeight = lineHeight;
                    }
                }
                // Returns when every line lies above the clip.
                if (startLine > lineCount - 1)
                {
                    return;
                }
                short lastY = bottom;
                if (bottom > clipBottom)
                {
                    lastY = clipBottom;
                }
                int offset = (startLine - firstLine) * lineHeight;
                // drawY is in local coordinates: absY minus translateY equals y, plus the height
                // of the skipped lines.
                short drawY = (short)(absY - g.translateY + offset);
                int topLocal = top - translateY;
                int lastLocal = lastY - translateY;
                int index = startLine;
                int lineTop = y + offset;
                int lineBottom = lineTop + firstHeight;
                do
                {
                    // g.clipped is 1 only for a line that fits the clip both horizontally and
                    // vertically.
                    if (fitsX && lineTop >= topLocal && lineBottom - 1 <= lastLocal)
                    {
                        g.clipped = 1;
                    }
                    else
                    {
                        g.clipped = 0;
                    }
                    // Line length comes from consecutive offsets, so a break character that ends a
                    // line is counted in that line.
                    int charCount = lineStarts[index + 1] - lineStarts[index];
                    font.drawText(
                        g,
                        text,
                        (short)(x + GameUtil.halfDelta(align, width, widths[index])),
                        drawY,
                        lineStarts[index],
                        charCount);
                    drawY += lineHeight;
                    index++;
                    lineTop = lineBottom;
                    lineBottom += lineHeight;
                }
                while (index < lineCount && lineTop <= lastLocal);
                g.clipped = 0;
                return;
            }
            short x1 = this.x;
            short y1 = this.y;
            short w1 = this.width;
            short h1 = this.height;
            byte align = this.align;
            int length = Util.length(this.text.bytes);
            // The single-line width comes from lineWidths[0], which measure fills.
            short ww = this.lineWidths[0];
            if (text.bytes[0] == 0)
                return;
            short absX = (short)(x1 + g.translateX);
            short absY = (short)(y1 + g.translateY);
            short clipX = g.y;
            short clipY = g.width;
            short clipWidth = g.clipWidth;
            short clipHeight = g.x;
            // Fully inside the clip sets clipped. Partial overlap draws with clipped unchanged,
            // and no overlap draws nothing.
            if (absX >= clipX
                && absY >= clipY
                && (short)(absX + w1 - 1) <= (short)(clipX + clipWidth - 1)
                && (short)(absY + h1 - 1) <= (short)(clipY + clipHeight - 1))
            {
                g.clipped = 1;
            }
            else if (!GameUtil.rectsOverlap(
                            clipX,
                            clipY,
                            clipWidth,
                            clipHeight,
                            absX,
                            absY,
                            w1,
                            h1))
            {
                return;
            }
            font.drawText(
                g,
                text,
                (short)(x1 + GameUtil.halfDelta(align, w1, ww)),
                y1,
                0,
                length);
            g.clipped = 0;
            return;
        }
    }

    public final void load(Entity loader)
    {
        super.load(loader);
        // Fields are read in stream order: text, font, align, a skipped field, then the wrapped
        // flag. Reading in any other order would misread the data.
        this.text = (ByteString)loader.readObject((byte)14, false, false);
        this.font = (Entity)loader.readObject((byte)7, false, false);
        this.align = loader.readByte();
        loader.skipBytes();
        this.wrapped = loader.readBoolean();
        // Lines are rebuilt only once wrapped is known, since wrapLines branches on it.
        this.wrapLines();
        if (!this.wrapped)
        {
            this.measure(true);
        }
    }

    public final void setText(ByteString text)
    {
        this.text = text;
        // The new text's line table and widths are rebuilt before invalidate is called.
        wrapLines();
        if (!wrapped)
        {
            measure(true);
        }
        short first;
        if (0 >= lineCount && lineCount > 0)
        {
            first = (short)(lineCount - 1);
        }
        else
        {
            first = 0;
        }
        firstLine = first;
        invalidate();
    }

    private void wrapLines()
    {
        short width = this.width;
        Entity font = this.font;
        // Without a width or a font, the old line table is kept unchanged.
        if (width != 0 && font != null)
        {
            if (!wrapped)
            {
                // Unwrapped text is one line; lineStarts is not rebuilt, and measure supplies the
                // width.
                lineCount = 1;
                return;
            }
            // Line table: pair i holds the start offset of line i and the width of line i.
            Entity buf = new Entity(128, 128, 24);
            ByteString text = this.text;
            Entity metrics = this.font;
            short lines = 1;
            short softBreakPos = -1;
            int softBreakWidth = 0;
            short breakPos = -1;
            int lineWidth = 0;
            int breakWidth = 0;
            GameUtil.resizeIntArray(buf, 2);
            GameUtil.setFirstAt(buf, 0, 0);
            short pos = 0;
            byte ch;
            // ch and flags hold the character at pos when each step begins; each step also looks
            // one character ahead.
            int flags = Util.charFlags(ch = text.bytes[0]);
            while (ch != 0)
            {
                byte current = ch;
                int currentFlags = flags;
                byte next = text.bytes[pos + 1];
                ch = next;
                flags = Util.charFlags(next);
                // a CR directly followed by LF is skipped
                if (current != 13 || next != 10)
                {
                    // Bit 8 makes a character a break point. Bit 4 does so only when the next
                    // character has bit 2 and is not the terminator.
                    boolean breakable = false;
                    if ((currentFlags & 8) != 0)
                    {
                        breakable = true;
                    }
                    else if ((currentFlags & 4) != 0)
                    {
                        breakable = (flags & 2) != 0 && next != 0;
                    }
                    if (breakable)
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    // Bit 0x20 records a fallback break point, used only when no other break was
                    // seen on the line.
                    if ((currentFlags & 0x20) != 0)
                    {
                        softBreakPos = pos;
                        softBreakWidth = lineWidth;
                    }
                    boolean newLine = false;
                    // Bit 0x10 forces a new line regardless of width.
                    if ((currentFlags & 0x10) != 0)
                    {
                        newLine = true;
                    }
                    else
                    {
                        // When the segment ends here, the next character's advance is added as
                        // well, so the check covers the character that would follow on this line.
                        boolean segmentEnd = breakable || (flags & 2) == 0;
                        int nextWidth = lineWidth + metrics.charAdvance(current, lineWidth == 0, !segmentEnd);
                        if (segmentEnd)
                        {
                            nextWidth += metrics.charAdvance(next, false, true);
                        }
                        if (nextWidth > width)
                        {
                            newLine = true;
                        }
                        else if (nextWidth == width)
                        {
                            // An exact fit still breaks unless the next character has bit 8.
                            newLine = (flags & 8) == 0;
                        }
                    }
                    if (!newLine)
                    {
                        lineWidth += metrics.charAdvance(current, lineWidth == 0, (flags & 0x10) != 0);
                    }
                    else
                    {
                        // A break character without bit 8 stays at the end of the finished line,
                        // so its advance is added to that line's width.
                        if (breakPos != -1)
                        {
                            byte breakChar = text.bytes[breakPos];
                            if ((Util.charFlags(breakChar) & 8) == 0)
                            {
                                breakWidth += metrics.charAdvance(breakChar, false, false);
                            }
                        }
                        byte lastChar = 0;
                        if (breakPos == -1 && softBreakPos != -1)
                        {
                            breakPos = softBreakPos;
                            breakWidth = softBreakWidth;
                        }
                        if (breakPos == -1)
                        {
                            // no break opportunity: cut before the current character
                            breakPos = (short)(pos - 1);
                            breakWidth = lineWidth;
                            lastChar = text.bytes[breakPos];
                        }
                        else if (breakPos > 0)
                        {
                            byte breakChar = text.bytes[breakPos];
                            if ((Util.charFlags(breakChar) & 8) != 0)
                            {
                                // For a break character with bit 8, the width correction uses the
                                // character before it.
                                lastChar = text.bytes[breakPos - 1];
                            }
                            else
                            {
                                lastChar = breakChar;
                            }
                        }
                        softBreakPos = -1;
                        softBreakWidth = 0;
                        // Swaps the last character's advance computed with false for the one
                        // computed with true, correcting the finished line's width.
                        int plainAdvance = metrics.charAdvance(lastChar, breakWidth == 0, false);
                        breakWidth += metrics.charAdvance(lastChar, breakWidth == 0, true) - plainAdvance;
                        GameUtil.resizeIntArray(buf, lines + 1);
                        GameUtil.setSecondAt(buf, lines - 1, breakWidth);
                        // The new line starts just after the break position.
                        GameUtil.setFirstAt(buf, lines, breakPos + 1);
                        lines++;
                        // The pos++ below resumes the scan at breakPos + 1, so characters after a
                        // break are measured again on the new line. A break at 5 restarts the scan
                        // at 6.
                        pos = breakPos;
                        flags = Util.charFlags(ch = text.bytes[breakPos + 1]);
                        breakPos = -1;
                        lineWidth = 0;
                    }
                }
                pos++;
            }
            if (pos > 0)
            {
                byte lastChar = text.bytes[pos - 1];
                int endAdvance = metrics.charAdvance(lastChar, lineWidth == 0, true);
                lineWidth += endAdvance - metrics.charAdvance(lastChar, lineWidth == 0, false);
            }
            // The closing pair holds the last line's width and the terminator's index, so
            // lineStarts[lineCount] equals the text length.
            GameUtil.resizeIntArray(buf, lines + 1);
            GameUtil.setSecondAt(buf, lines - 1, lineWidth);
            GameUtil.setFirstAt(buf, lines, pos);
            short count = lines;
            // Offsets and widths are narrowed to short when copied out of the int pairs.
            short[] starts = new short[lines + 1];
            for (int i = 0; i <= count; i++)
            {
                starts[i] = (short)((int[])buf.slots[0])[i * 2 + 0];
            }
            short[] widths = new short[count];
            for (int i = 0; i < count; i++)
            {
                widths[i] = (short)((int[])buf.slots[0])[i * 2 + 1];
            }
            this.lineStarts = starts;
            lineWidths = widths;
            wrapWidth = width;
            lineCount = (short)count;
            short ascent = (short)font.getAscent();
            short leading = (short)font.getLeading();
            // Height is lineCount lines minus one trailing leading: ascent 10, leading 2 and 3
            // lines give 36 - 2 = 34.
            setSize(width, (short)((ascent + leading) * lineCount - leading));
        }
    }

    public final void measure(boolean b)
    {
        Entity font = this.font;
        ByteString text = this.text;
        // Skips when text or font is missing, or when wrapped text has no line table yet.
        if (text != null && font != null && (!wrapped || lineStarts != null))
        {
            short[] widths = new short[lineCount];
            // Only the first entry is filled, with the width of the whole text.
            widths[0] = (short)font.measureText(text, 0, Util.length(text.bytes), b);
            lineWidths = widths;
            return;
        }
    }

    public final void setFont(Entity font)
    {
        // Setting the same font returns at once, without rewrapping or invalidating.
        if (this.font == font)
            return;

        this.font = font;
        wrapLines();
        if (!wrapped)
        {
            measure(true);
        }

        invalidate();
    }
}
