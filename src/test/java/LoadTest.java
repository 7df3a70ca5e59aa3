/*
 * Builds one byte stream by hand in the exact order that a plain node, a colour tile, a tile
 * sprite, a text widget, an item list and two interpolators read it, then loads each of them from
 * the same reader entity. The reader carries the bytes in flags and the objects the stream refers
 * to by index in slots. Every load advances a shared position, so the load order must match the
 * write order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LoadTest
{
    @Test
    public void eachNodeReadsItselfFromOneStream() throws IOException
    {
        Host.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four shorts per node, x, y, width and height, in load order; the sprite's 100 and 15 are
        // replaced by the size of its frame.
        int[] boxes = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 0, 0, 20, 21, 100, 15, 30, 31, 0, 0};
        for (int i = 0; i < 8; i++)
            out.writeShort(boxes[i]);
        // The colour tile's three channel bytes; 200 needs a cast because it exceeds a signed
        // byte, yet it reads back as 200.
        out.write(new byte[] {(byte)200, 100, 50});
        for (int i = 8; i < 12; i++)
            out.writeShort(boxes[i]);
        // Sprite: slot index 2 picks the tile set, then frame 1, whose size 12x6 comes from shorts
        // 14 and 15 of the frame table.
        out.writeShort(2);
        out.writeInt(1);
        for (int i = 12; i < 16; i++)
            out.writeShort(boxes[i]);
        // Text: slot indices 0 and 1 pick the words and the font; the six bytes after them are
        // read too, and the asserts check only that align is 1 and wrapping is off.
        out.writeShort(0);
        out.writeShort(1);
        out.write(new byte[] {1, 3, 9, 9, 9, 0});
        for (int i = 16; i < 20; i++)
            out.writeShort(boxes[i]);
        // Item list: a count of 4, then four shorts that become its data and two entries in its
        // vector.
        out.writeShort(4);
        out.writeShort(100);
        out.writeShort(50);
        out.writeShort(0);
        out.writeShort(0x7fff);
        // Interpolator: target slot 4, property 8, a flag written true that reads back as relative
        // 0, then curve slot 3.
        out.writeShort(4);
        out.writeInt(8);
        out.writeBoolean(true);
        out.writeShort(3);
        // A target index of -1 leaves the target null, and the flag written false reads back as
        // relative 1.
        out.writeShort(-1);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeShort(3);

        ColorTile target = new ColorTile();
        Entity tiles = new Entity(59);
        tiles.slots[0] = Image.createImage(32, 8);
        // Eight shorts per frame; frame 1 ends with 12 and 6.
        tiles.slots[1] = new short[] {0, 0, 0, 0, 0, 0, 8, 8, 8, 0, 0, 0, 0, 0, 12, 6};
        short[] curve = Util.newShortArray((short)1, (byte)2, (byte)0, (byte)1);
        ByteString words = MiscUtil.fromString("Loaded");
        Entity font = new Entity(7);
        Entity reader = new Entity(0);
        reader.flags = bytes.toByteArray();
        // The slot indices written into the stream refer to these positions, so their order
        // matters.
        reader.slots = new Object[] {words, font, tiles, curve, target};

        Entity node = new Entity(2);
        ColorTile tile = new ColorTile();
        TileSprite sprite = new TileSprite();
        TextWidget text = new TextWidget();
        ItemList list = new ItemList();
        Interpolator colour = new Interpolator();
        Interpolator none = new Interpolator();
        Entity[] nodes = {node, tile, sprite, text, list};
        for (int i = 0; i < nodes.length; i++)
            nodes[i].load(reader);
        colour.load(reader);
        none.load(reader);
        // Proves that the loads together consumed every byte, no more and no fewer.
        assertEquals(reader.flags.length, reader.counters[0]);

        for (int i = 0; i < nodes.length; i++)
            assertEquals(boxes[4 * i] + " " + boxes[4 * i + 1], nodes[i].x + " " + nodes[i].y);
        assertEquals("3 4 7 8", node.width + " " + node.height + " " + tile.width + " " + tile.height);
        assertArrayEquals(new short[] {200, 100, 50}, tile.color);
        assertSame(tiles, sprite.tileSet);
        assertEquals("1 12 6", sprite.frame + " " + sprite.width + " " + sprite.height);
        assertSame(words, text.text);
        assertSame(font, text.font);
        assertEquals(1, text.align);
        assertEquals(0, text.wrapped ? 1 : 0);
        // The first line's width must equal the font's measure of all six letters.
        assertEquals(font.measureText(words, 0, 6, true), text.lineWidths[0]);
        assertArrayEquals(new short[] {100, 50, 0, 0x7fff}, list.data);
        assertEquals(2, ((Vector)list.slots[0]).size());
        assertSame(target, colour.target);
        assertEquals("8 0", colour.property + " " + colour.relative);
        assertSame(curve, colour.curve);
        assertNull(none.target);
        assertEquals("0 1", none.property + " " + none.relative);
        assertSame(curve, none.curve);
    }
}
