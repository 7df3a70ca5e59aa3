/*
 * These tests change the live stage through Host.paint and read pixels back from the back buffer.
 * They check colour tiles, sprite frames, fixed-width clipping, text alignment and wrapping. They
 * also check how the screen layer clamps, overflows and merges dirty regions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DrawTest
{
    static Entity stage;

    @BeforeClass
    public static void start()
    {
        Host.start();
        stage = MiscUtil.getStage();
    }

    static ColorTile tile(int x, int y, int w, int h, int red)
    {
        ColorTile tile = new ColorTile();
        tile.x = (short)x;
        tile.y = (short)y;
        tile.width = (short)w;
        tile.height = (short)h;
        tile.color[0] = (short)red;
        return tile;
    }

    // True when some pixel of the row between x0 and x1 is dark.
    static boolean inkBetween(int x0, int x1, int y0, int y1)
    {
        // Scans the whole rectangle, rows y0 to y1 and columns x0 to x1, and returns at the first
        // pixel that is exactly black.
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (Host.pixel(x, y) == 0)
                    return true;
        return false;
    }

    @Test
    public void tilesSpritesAndTextReachTheImage()
    {
        Image art = Image.createImage(32, 16);
        Graphics g = art.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 16, 16);
        g.setColor(0x00ff00);
        g.fillRect(16, 0, 16, 16);
        Entity tiles = new Entity(59);
        tiles.slots[0] = art;
        // Two 16x16 frames in drawFrame's layout: frame 0 at source x 0 (blue) and frame 1 at
        // source x 16 (green).
        tiles.slots[1] = new short[] {0, 0, 0, 0, 0, 0, 16, 16, 16, 0, 0, 0, 0, 0, 16, 16};
        TileSprite sprite = new TileSprite();
        sprite.tileSet = tiles;
        sprite.x = 100;
        sprite.y = 10;
        TextWidget text = new TextWidget();
        text.x = 10;
        text.y = 100;
        text.width = 200;
        text.height = 20;
        Entity font = new Entity(7);
        TextWidget lines = new TextWidget();
        lines.y = 200;
        lines.width = 40;
        lines.wrapped = true;

        Host.paint(() ->
        {
            stage.onEntryAdded(tile(0, 0, 240, 320, 255));
            stage.onEntryAdded(tile(10, 10, 40, 30, 0x80));
            stage.onEntryAdded(sprite);
            stage.onEntryAdded(text);
            sprite.setFrame(1);
            text.setFont(font);
            text.setText(MiscUtil.fromString("WWW"));
            stage.onEntryAdded(lines);
            lines.setFont(font);
            lines.setText(MiscUtil.fromString("WW\nWW\nWW"));
        });
        // The half-red tile is drawn over the full-red background, and outside it the background
        // shows.
        assertEquals(0x800000, Host.pixel(20, 20));
        assertEquals(0xff0000, Host.pixel(60, 20));
        assertEquals(0x00ff00, Host.pixel(105, 15));
        assertEquals(16, sprite.width);
        assertTrue(inkBetween(10, 40, 100, 100 + text.height));
        assertFalse(inkBetween(180, 210, 100, 100 + text.height));
        // Ascent plus leading equals the font height, so each wrapped line should show ink within
        // its first ascent pixels.
        int lineHeight = font.getAscent() + font.getLeading();
        assertTrue(lines.height > 2 * lineHeight);
        for (int line = 0; line < 3; line++)
            assertTrue(inkBetween(0, 40, 200 + line * lineHeight, 200 + line * lineHeight + font.getAscent()));

        Host.paint(() ->
        {
            sprite.setFrame(2);
            // With a fixed width and a size of 8x16, the test expects the frame only in the first
            // 8 columns and the background at x 110.
            sprite.fixedWidth = 1;
            sprite.setSize((short)8, (short)16);
            text.align = 2;
        });
        assertEquals(0x0000ff, Host.pixel(105, 15));
        assertEquals(0xff0000, Host.pixel(110, 15));
        assertFalse(inkBetween(10, 40, 100, 100 + text.height));
        assertTrue(inkBetween(180, 210, 100, 100 + text.height));
    }

    @Test
    public void dirtyRegionsAreClippedToTheScreenAndMerged()
    {
        Entity screen = GameUtil.currentScreen;
        synchronized (GameUtil.lock)
        {
            // Starts from an empty list. The first box clamps to 0 300 15 20, and the second lies
            // past the right edge and is dropped.
            screen.counters[2] = 0;
            screen.addDirtyRegion((short)-5, (short)300, (short)20, (short)40);
            screen.addDirtyRegion((short)240, (short)0, (short)10, (short)10);
            assertEquals(1, screen.counters[2]);
            assertEquals("0 300 15 20", ((short[])screen.slots[3])[0] + " " + ((short[])screen.slots[4])[0]
                + " " + ((short[])screen.slots[5])[0] + " " + ((short[])screen.slots[2])[0]);
            // These 16 boxes take the count from 1 to 16, and the next one finds the list full, so
            // everything collapses into one full-screen region.
            for (int i = 0; i < 16; i++)
                screen.addDirtyRegion((short)i, (short)i, (short)1, (short)1);
            assertEquals(1, screen.counters[2]);
            assertEquals(240 * 320, ((int[])screen.slots[0])[0]);
            screen.counters[2] = 0;
        }

        // only the dirty regions are drawn; with enough slack two regions merge into one box
        Host.paint(() -> stage.onEntryAdded(tile(0, 0, 240, 320, 0x40)));
        // Runs twice: with slack 0 the two boxes stay apart, and with slack 10000 the comment's
        // merge applies. The second pass draws red 0x41, so repainted pixels can be told apart.
        for (int slack = 0; slack <= 10000; slack += 10000)
        {
            int merge = slack;
            synchronized (GameUtil.lock)
            {
                stage.onEntryAdded(tile(0, 0, 240, 320, 0x40 + merge / 10000));
                screen.height = 1;
                screen.counters[1] = merge;
                screen.addDirtyRegion((short)0, (short)0, (short)10, (short)10);
                screen.addDirtyRegion((short)20, (short)20, (short)10, (short)10);
            }
            Host.waitFor(() -> screen.counters[2] == 0);
            assertEquals(0x40 + slack / 10000, Host.pixel(25, 25) >> 16);
            // Pixel 15,15 lies between the two boxes, so it changes only when they are merged into
            // one enclosing box.
            assertEquals(merge == 0 ? 0x40 : 0x41, Host.pixel(15, 15) >> 16);
            assertEquals(0x40, Host.pixel(100, 100) >> 16);
        }
        // Puts back the height this test changed on the shared screen.
        screen.height = 0;
    }
}
