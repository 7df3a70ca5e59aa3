/*
 * Entity is one class whose meaning depends on typeId; each group of methods below works only on
 * the kind its section comment names. Nodes form a tree: update, draw and dispatch walk the Vector
 * of children in slots[0] depth first, and the child methods throw if slots[0] holds no Vector.
 * When a node moves or resizes, invalidate() adds its box to the render layer in
 * GameUtil.currentScreen. That layer clamps each box and stores it in its dirty-region arrays, and
 * draws through its Graphics after re-applying its saved clip. Reader entities decode big-endian
 * values from flags, advancing a cursor kept in counters[0].
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//
// The scene's object. Its typeId says what an instance stands for: a node (any type that
// descends from 2, with its children in slots[0]), the stage (0x21), the render layer (0x2a),
// a font (7), a tile set (59), the sound state (58), a reader of loaded data or a line table.
//
public class Entity
{
    public int      typeId;
    public Object[] slots    = new Object[8];
    public int[]    counters = new int[4];
    public byte[]   flags    = new byte[8];
    public short    x, y, width, height;
    public short    fixedWidth, fixedHeight;
    public short    clipWidth, translateX, translateY, clipped;
    /**
     * For a stage or render layer, dimensions[0] and [1] are the width and height. addDirtyRegion
     * clamps to them and getViewport reports them.
     */
    public int[]    dimensions;

    public Entity(int typeId)
    {
        this.typeId = typeId;
        // Node types take priority, so a type that descends from 2 gets a child Vector even if
        // another branch would also match it.
        if (GameUtil.isAncestor((byte)typeId, (byte)2))
        {
            slots[0] = new Vector();
        }
        else if (typeId == 7)
        {
            slots[0] = Font.getDefaultFont();
        }
        else if (typeId == 0x2a)
        {
            // dirty regions: areas, h, x, y, w
            slots[0] = new int[16];
            slots[2] = new short[16];
            slots[3] = new short[16];
            slots[4] = new short[16];
            slots[5] = new short[16];
        }
    }

    public Entity(int[] dimensions, int typeId)
    {
        this(typeId);
        this.dimensions = MiscUtil.copyTriple(dimensions);
    }

    public Entity(int a, int b, int c)
    {
        // Builds a stage: typeId 0 with a width, height and third value packed by
        // MiscUtil.makeTriple.
        this(MiscUtil.makeTriple(a, b, c), 0);
    }

    public int[] getDimensions()
    {
        // Returns the field itself, so a caller that writes to the array changes this entity's
        // size.
        return dimensions;
    }

    //
    // Node: children, time, drawing and events.
    //
    private int childCount()
    {
        // Entities that are not nodes (font, layer, reader) report no children, so the tree walks
        // below do nothing on them.
        if (slots[0] instanceof Vector)
        {
            return ((Vector)slots[0]).size();
        }
        return 0;
    }

    private Entity child(int i)
    {
        return (Entity)((Vector)slots[0]).elementAt(i);
    }

    public void update(int time, int deltaTime)
    {
        // Subclasses override update to do their own work; advance stays available as the plain
        // walk over the children.
        advance(time, deltaTime);
    }

    public void advance(int time, int deltaTime)
    {
        // The bound is read again on every pass, so a child added during an update is visited in
        // the same pass.
        for (int i = 0; i < childCount(); i++)
        {
            if (child(i) != null)
            {
                child(i).update(time, deltaTime);
            }
        }
    }

    public void update()
    {
        for (int i = 0; i < childCount(); i++)
        {
            if (child(i) != null)
            {
                child(i).update();
            }
        }
    }

    public boolean isDone()
    {
        return true;
    }

    public void draw(Entity layer)
    {
        for (int i = 0; i < childCount(); i++)
        {
            if (child(i) != null)
            {
                child(i).draw(layer);
            }
        }
    }

    public void dispatch(Entity target, int code, int payload)
    {
        for (int i = 0; i < childCount(); i++)
        {
            Entity c = child(i);
            if (c != null)
            {
                // Each child is passed as its own target, so the target this node received is not
                // handed down.
                c.dispatch(c, code, payload);
            }
        }
    }

    public void onEntryAdded(Entity entity)
    {
        // Adding a child that is already present does nothing, so a node is never listed twice.
        // Throws unless this entity is a node.
        if (!contains(entity))
        {
            ((Vector)slots[0]).addElement(entity);
        }
    }

    public void removeEntry(Entity entity)
    {
        ((Vector)slots[0]).removeElement(entity);
    }

    public boolean contains(Entity entity)
    {
        return ((Vector)slots[0]).contains(entity);
    }

    public void link(Entity next)
    {
        slots[4] = next;
    }

    public Entity getNext()
    {
        return (Entity)slots[4];
    }

    public void invalidate()
    {
        // Sends the node's current box, not its new one; callers invalidate before and after a
        // change to cover both areas.
        GameUtil.currentScreen.addDirtyRegion(x, y, width, height);
    }

    public void setSize(short width, short height)
    {
        // The old box is dirtied before the size changes and the new box after it. For example,
        // shrinking from 40x30 to 8x16 still repaints the 40x30 area the node leaves.
        invalidate();
        this.width = width;
        this.height = height;
        invalidate();
        onSizeChanged();
    }

    public void onSizeChanged()
    {
    }

    // Property 0 is the position, absolute or added to the values kept when the channel started.
    public void syncState(int property, boolean read, Channel c)
    {
        if (property != 0)
        {
            return;
        }
        // c.values: [0] and [1] hold the position to apply, and [4] and [5] hold the position
        // saved when the channel started.
        int[] d = c.values;
        // A write-back call only records the current position, so later relative reads add to
        // where the entity was at that moment.
        if (!read)
        {
            d[4] = x;
            d[5] = y;
            return;
        }
        short newX = (short)d[0];
        short newY = (short)d[1];
        // With x=5 and y=7 saved and values of 50 and -50, a relative channel moves the entity to
        // 55, -43.
        if (c.relative != 0)
        {
            newX = (short)(newX + d[4]);
            newY = (short)(newY + d[5]);
        }
        // If the position is unchanged nothing is invalidated, so a channel that holds a value
        // adds no dirty regions.
        if (newX != x || newY != y)
        {
            invalidate();
            x = newX;
            y = newY;
            invalidate();
        }
    }

    public void load(Entity file)
    {
        // Reads four big-endian shorts in the order x, y, width, height; the reader's cursor
        // advances by 8 bytes.
        x = file.readShort();
        y = file.readShort();
        width = file.readShort();
        height = file.readShort();
    }

    public void suspend(boolean b)
    {
        // flags[1] nonzero means suspended; isVisible reads the same byte.
        flags[1] = (byte)(b ? 1 : 0);
    }

    public boolean isVisible()
    {
        return flags[1] == 0;
    }

    //
    // Stage: the held key in counters[1], its repeat timer in counters[0], the focus in slots[4].
    //
    public void handleKey(int action, boolean released)
    {
        // A press with action 0 is ignored. A release clears the held key only when it matches, so
        // releasing some other key leaves the repeat running.
        if (!released && action != 0)
        {
            counters[1] = action;
            counters[0] = Integer.MAX_VALUE;
            Entity focus = (Entity)slots[4];
            // Throws if no focus is set in slots[4]; the focus gets event code -119 with the
            // mapped action.
            focus.dispatch(focus, -119, mapKey(action));
        }
        else if (released && action == counters[1])
        {
            counters[1] = 0;
        }
    }

    public int mapKey(int action)
    {
        return action;
    }

    public void close()
    {
        // The children are emptied under GameUtil.lock, the lock the tests also take when they
        // change the stage.
        synchronized (GameUtil.lock)
        {
            ((Vector)slots[0]).removeAllElements();
        }
    }

    //
    // Render layer: the clip rectangle in y (left), width (top), clipWidth (width) and x (height),
    // the Graphics in slots[7], the dirty regions in slots[3] x, [4] y, [5] w, [2] h, [0] areas
    // and counters[2] their count.
    //
    public short[] getViewport()
    {
        // The viewport always starts at 0,0 and covers the whole layer; setViewport's translation
        // is not reflected here.
        return Util.makeShorts((short)0, (short)0, (short)dimensions[0], (short)dimensions[1]);
    }

    public void setViewport(short left, short top, short w, short h)
    {
        setClip(left, top, w, h);
        translateX = left;
        translateY = top;
    }

    public void setClip(short left, short top, short w, short h)
    {
        y = left;
        width = top;
        clipWidth = w;
        x = h;
        // The clip is saved even when no Graphics is attached yet, so clippedGraphics can apply it
        // once one is.
        if (slots[7] != null)
        {
            ((Graphics)slots[7]).setClip(left, top, w, h);
        }
    }

    private Graphics clippedGraphics()
    {
        // Re-applies the saved clip before each draw, so a narrower clipRect left by drawFrame
        // does not carry over to the next draw.
        setClip(y, width, clipWidth, x);
        return (Graphics)slots[7];
    }

    public void addDirtyRegion(short left, short top, short w, short h)
    {
        // The box is clamped to the layer. On a 240x320 layer, (-5, 300, 20, 40) becomes right 15
        // and bottom 320, then left 0, top 300, width 15, height 20.
        int right = Math.min(left + w, dimensions[0]);
        int bottom = Math.min(top + h, dimensions[1]);
        left = (short)Math.max(left, 0);
        top = (short)Math.max(top, 0);
        w = (short)(right - left);
        h = (short)(bottom - top);
        // A box wholly outside the layer is dropped. For example, (240, 0, 10, 10) clamps to width
        // 0.
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int n = counters[2];
        // When all 16 entries are used, the list restarts at index 0 with one region covering the
        // whole layer. The count then becomes 1 and the stored area becomes width times height,
        // 76800 on 240x320.
        if (n == ((int[])slots[0]).length)
        {
            n = 0;
            left = 0;
            top = 0;
            w = (short)dimensions[0];
            h = (short)dimensions[1];
        }
        ((short[])slots[3])[n] = left;
        ((short[])slots[4])[n] = top;
        ((short[])slots[5])[n] = w;
        ((short[])slots[2])[n] = h;
        ((int[])slots[0])[n] = w * h;
        counters[2] = n + 1;
    }

    public void fillRect(short left, short top, short w, short h)
    {
        clippedGraphics().fillRect(left, top, w, h);
    }

    //
    // Font: the device font in slots[0], the colour in counters[0].
    //
    private Font font()
    {
        return (Font)slots[0];
    }

    public int getAscent()
    {
        return font().getBaselinePosition();
    }

    public int getLeading()
    {
        return font().getHeight() - font().getBaselinePosition();
    }

    public int charAdvance(byte ch, boolean first, boolean last)
    {
        // Bytes are read as unsigned Latin-1 characters; the first and last flags do not change
        // the advance here.
        return font().charWidth((char)(ch & 0xff));
    }

    public int measureText(ByteString text, int start, int count, boolean b)
    {
        // Sums the advances of count bytes from start; a count of 0 gives 0.
        int w = 0;
        for (int i = start; i < start + count; i++)
        {
            w += charAdvance(text.bytes[i], i == start, i == start + count - 1);
        }
        return w;
    }

    public void drawText(Entity layer, ByteString text, short x, short y, int start, int count)
    {
        Graphics g = layer.clippedGraphics();
        g.setFont(font());
        g.setColor(counters[0]);
        // The position is shifted by the layer's viewport translation and anchored at the top-left
        // of the text.
        g.drawSubstring(GameUtil.toJavaString(text), start, count,
            x + layer.translateX, y + layer.translateY, Graphics.TOP | Graphics.LEFT);
    }

    //
    // Tile set: the Image in slots[0], 8 shorts a frame in slots[1].
    //
    public void drawFrame(int frame, Entity layer, short x, short y, short w, short h,
        boolean fixedW, boolean fixedH)
    {
        short[] frames = (short[])slots[1];
        // Each frame takes 8 shorts. drawFrame uses [0] and [1] as the source x and y, and [6] and
        // [7] as the width and height. For example, frame 1 starts at index 8.
        int i = frame << 3;
        int left = x + layer.translateX;
        int top = y + layer.translateY;
        Graphics g = layer.clippedGraphics();
        // A fixed width or height limits drawing to the w by h box, cutting off the part of the
        // frame beyond it. The next clippedGraphics call resets this clip.
        if (fixedW || fixedH)
        {
            g.clipRect(left, top, w, h);
        }
        g.drawRegion((Image)slots[0], frames[i], frames[i + 1], frames[i + 6], frames[i + 7],
            Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }

    //
    // Sound state: paused in flags[0].
    //
    public void setPaused(boolean b)
    {
        flags[0] = (byte)(b ? 1 : 0);
    }

    public boolean isPaused()
    {
        return flags[0] != 0;
    }

    public void shutdown()
    {
        setPaused(true);
        // Replaces the slots with a fresh empty array, so every object the sound state held is
        // dropped.
        slots = new Object[8];
    }

    //
    // Reader: the bytes in flags, the position in counters[0], shared objects in slots.
    //
    public byte readByte()
    {
        // Throws ArrayIndexOutOfBoundsException once the cursor passes the end of flags.
        return flags[counters[0]++];
    }

    public boolean readBoolean()
    {
        return readByte() != 0;
    }

    public short readShort()
    {
        // Big-endian with a sign: the bytes 0x01 0xFF give 511 and 0xFF 0xFE give -2, because only
        // the low byte is masked.
        return (short)(readByte() << 8 | readByte() & 0xff);
    }

    public int readInt()
    {
        // The low half is masked to 16 bits, so its sign does not spread into the high half.
        return readShort() << 16 | readShort() & 0xffff;
    }

    public short[] readShorts(int n)
    {
        short[] values = new short[n];
        for (int i = 0; i < n; i++)
        {
            values[i] = readShort();
        }
        return values;
    }

    public void skipBytes()
    {
        // A one-byte length prefix, read unsigned (0 to 255), then that many bytes are skipped.
        int n = readByte() & 0xff;
        counters[0] += n;
    }

    public Object readObject(byte kind, boolean shared, boolean copy)
    {
        short index = readShort();
        // A negative index stands for null; any other index selects an object already held in this
        // reader's slots.
        if (index < 0)
        {
            return null;
        }
        return slots[index];
    }

    //
    // Line table: an int[] in slots[0].
    //
    public void setCapacity(int n)
    {
        // n must be at least the current length; the old entries keep their positions and the new
        // ones start at 0.
        int[] grown = new int[n];
        if (slots[0] != null)
        {
            System.arraycopy(slots[0], 0, grown, 0, ((int[])slots[0]).length);
        }
        slots[0] = grown;
    }
}
