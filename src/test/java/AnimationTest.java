/*
 * These tests drive the animation classes against a MIDlet started once for the class. Keyframe
 * curves are built as short arrays and attached to tiles and sprites through Interpolator
 * channels; the tests check stepping, blending, looping and relative playback. They also check
 * when ItemList passes time to its entries, when Slot will start or release, and that the game
 * loop finishes one task before the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnimationTest
{
    @BeforeClass
    public static void start()
    {
        Host.start();
    }

    // A keyframe curve: each key is {time, values...}.
    static short[] curve(int bytes, int linear, int loop, int[][] keys)
    {
        // Header: key count, value width in bytes, 0, and values per key. [4] picks linear
        // blending and [5] a loop length. Each row is packed with its time first.
        short[] curve = Util.newShortArray((short)keys.length, (byte)bytes, (byte)0, (byte)(keys[0].length - 1));
        curve[4] = (short)linear;
        curve[5] = (short)loop;
        for (int i = 0; i < keys.length; i++)
        {
            int[] row = new int[keys[i].length - 1];
            System.arraycopy(keys[i], 1, row, 0, row.length);
            MiscUtil.packRow(i, (short)keys[i][0], row, curve);
        }
        return curve;
    }

    static Interpolator channel(Entity target, int property, short[] curve)
    {
        Interpolator channel = new Interpolator();
        channel.attach(target, property);
        channel.curve = curve;
        return channel;
    }

    // Where a curve puts a tile at a time.
    static short x(short[] curve, int time)
    {
        ColorTile tile = new ColorTile();
        // Uses a fresh tile each time and returns where channel property 0, the position, puts it
        // at that time.
        channel(tile, 0, curve).update(time, 0);
        return tile.x;
    }

    static TileSprite sprite(int frames)
    {
        Entity tiles = new Entity(59);
        // Frame i is an 8x8 cell at source x 8*i, laid out the way drawFrame reads the table.
        tiles.slots[0] = Image.createImage(8 * frames, 8);
        short[] table = new short[8 * frames];
        for (int i = 0; i < frames; i++)
        {
            table[8 * i] = (short)(8 * i);
            table[8 * i + 6] = 8;
            table[8 * i + 7] = 8;
        }
        tiles.slots[1] = table;
        TileSprite sprite = new TileSprite();
        sprite.tileSet = tiles;
        return sprite;
    }

    @Test
    public void runningLoopPlaysAnItemListOfChannels()
    {
        ColorTile tile = new ColorTile();
        TileSprite sprite = sprite(3);
        ItemList list = new ItemList(3);
        // The live loop walks the stage, so new channels and nodes are added only while holding
        // its lock.
        synchronized (GameUtil.lock)
        {
            // Entries start at the canvas's last frame time, with 0x7fff as the window length.
            int now = GameUtil.canvas.lastFrameTime;
            list.addEntry(channel(tile, 0, curve(2, 1, 0, new int[][] {{0, 0, 0}, {200, 100, 50}})), now, 0x7fff);
            list.addEntry(channel(tile, 8, curve(1, 0, 0, new int[][] {{0, 0, 0, 0}, {100, 100, 0, 90}})), now, 0x7fff);
            list.addEntry(channel(sprite, 7, curve(2, 0, 0, new int[][] {{0, 0}, {100, 1}, {200, 2}})), now, 0x7fff);
            Entity stage = MiscUtil.getStage();
            stage.onEntryAdded(tile);
            stage.onEntryAdded(sprite);
            stage.onEntryAdded(list);
        }
        // The first wait catches a value partway through the linear blend; the second waits for
        // every channel's final key.
        Host.waitFor(() -> tile.x > 0 && tile.x < 100);
        Host.waitFor(() -> tile.x == 100 && tile.y == 50 && tile.color[0] == 100 && tile.color[2] == 90 && sprite.frame == 2);
    }

    @Test
    public void curvesStepBlendLoopAndStartAtTheFirstKey()
    {
        // Stepped curves hold 0 until time 100. Looping curves with length 200 blend back to the
        // first key, so both 150 and 250 give 50. A time before the first key gives that key's
        // value, so 50 gives 10.
        int[][] keys = {{0, 0, 0}, {100, 100, -100}};
        assertEquals(0, x(curve(2, 0, 0, keys), 99));
        assertEquals(100, x(curve(2, 0, 0, keys), 100));
        assertEquals(25, x(curve(1, 1, 0, keys), 25));
        assertEquals(33, x(curve(2, 1, 0, keys), 33));
        assertEquals(75, x(curve(4, 1, 0, keys), 75));
        assertEquals(50, x(curve(2, 1, 200, keys), 250));
        assertEquals(50, x(curve(2, 1, 200, keys), 150));
        assertEquals(60, x(curve(4, 1, 200, keys), 140));
        assertEquals(10, x(curve(2, 1, 0, new int[][] {{100, 10, 0}, {200, 20, 0}}), 50));

        ColorTile tile = new ColorTile();
        tile.x = 5;
        tile.y = 7;
        Interpolator relative = channel(tile, 0, curve(2, 1, 0, keys));
        // With the channel disabled, the test expects values added to the start position 5,7.
        // After re-enabling it, the test expects absolute values.
        relative.setEnabled(false);
        relative.update(50, 0);
        assertEquals(55, tile.x);
        assertEquals(-43, tile.y);
        relative.setEnabled(true);
        relative.update(25, 0);
        assertEquals(25, tile.x);
    }

    @Test
    public void itemListPlaysEntriesInsideTheirWindows()
    {
        Host.Recorder windowed = new Host.Recorder();
        Host.Recorder open = new Host.Recorder();
        ItemList list = new ItemList(2);
        list.addEntry(windowed, 100, 50);
        list.addEntry(open, 0, 0x7fff);
        // The test expects the windowed entry (start 100, length 50) to get 20 at time 120 and 50
        // at time 200, and nothing at 90 or 300. The open entry gets every raw time.
        list.update(90, 10);
        list.update(120, 30);
        list.update(200, 80);
        list.update(300, 100);
        assertEquals("[20, 50]", windowed.times.toString());
        assertEquals("[90, 120, 200, 300]", open.times.toString());

        ItemList all = new ItemList(0);
        ((Vector)all.slots[0]).addElement(windowed);
        all.update(70, 10);
        assertEquals(70, windowed.lastTime());
    }

    @Test
    public void slotStartsOnlyWhenOutrankingAndReleasesItsEntries()
    {
        TileSprite sprite = sprite(3);
        ColorTile tile = new ColorTile();
        Slot slot = new Slot(0, 0);
        slot.sprite = sprite;
        slot.primary = channel(sprite, 7, null);
        slot.secondary = channel(tile, 0, null);
        ItemList owner = new ItemList(2);
        short[] frames = curve(2, 0, 0, new int[][] {{0, 1}});
        short[] moves = curve(2, 0, 0, new int[][] {{0, 4, 6}});

        // Type 3 starts and applies the first keys. A lower type 2 is refused, and so is a
        // suspended sprite even at the higher type 5.
        assertTrue(slot.tryStart(3, moves, frames));
        slot.attachTo(owner);
        assertEquals(1, sprite.frame);
        assertEquals(4, tile.x);
        assertTrue(owner.contains(slot.primary) && owner.contains(slot.secondary));
        assertFalse(slot.tryStart(2, moves, frames));
        sprite.suspend(true);
        assertFalse(slot.tryStart(5, moves, frames));
        sprite.suspend(false);

        // Starting a higher type detaches the channels from the owner; release resets the type to
        // -1 and the sprite to frame 0.
        assertTrue(slot.tryStart(5, moves, frames));
        assertEquals(5, slot.type);
        assertFalse(owner.contains(slot.primary) || owner.contains(slot.secondary));
        slot.attachTo(owner);
        slot.release();
        assertEquals(-1, slot.type);
        assertEquals(0, sprite.frame);
        assertFalse(owner.contains(slot.primary) || owner.contains(slot.secondary));
    }

    @Test
    public void taskQueueRunsTheFirstTaskUntilItIsDone()
    {
        Vector runs = new Vector();
        // The tasks share one runs count: t0 is done after 3 runs. t1 needs only 1, which is met
        // before it runs, so the expected single t1 run shows update comes before the isDone
        // check.
        Vector tasks = (Vector)GameUtil.cacheRoot.slots[4];
        synchronized (GameUtil.lock)
        {
            for (int i = 0; i < 2; i++)
            {
                String name = "t" + i;
                int steps = 3 - 2 * i;
                tasks.addElement(new Entity(0)
                {
                    public void update()
                    {
                        runs.addElement(name);
                    }

                    public boolean isDone()
                    {
                        return runs.size() >= steps;
                    }
                });
            }
        }
        Host.waitFor(() -> tasks.isEmpty());
        assertEquals("[t0, t0, t0, t1]", runs.toString());
    }
}
