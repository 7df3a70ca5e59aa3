import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet in MicroEmulator inside this JVM, once per test class.
public final class Host
{
    public static Bejeweled start(String... options)
    {
        // A resizable 240×320 screen, loaded through the system class loader so the tests see the
        // same static fields as the game.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(options));
        args.add("Bejeweled");
        Headless.main(args.toArray(new String[0]));
        // Ready once the canvas is shown and cacheRoot.slots[1] is set.
        waitFor(() -> GameUtil.canvas != null && GameUtil.canvas.isShown() && GameUtil.cacheRoot.slots[1] != null);
        return GameUtil.gameInstance;
    }

    public static void waitFor(BooleanSupplier condition)
    {
        // Polls every 10 ms and fails after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    // Puts a node on the stage as a game would.
    public static <T extends Entity> T addToStage(T node)
    {
        synchronized (GameUtil.lock)
        {
            MiscUtil.getStage().onEntryAdded(node);
        }
        return node;
    }

    // Changes the scene under the game's lock, then waits until the canvas has painted it.
    public static void paint(Runnable change)
    {
        // The lock is held only while changing the scene. The wait runs outside it so the game can
        // paint.
        synchronized (GameUtil.lock)
        {
            change.run();
            // Marks the whole stage dirty. The canvas has drawn it once the region count is back
            // to 0.
            MiscUtil.getStage().invalidate();
        }
        waitFor(() -> GameUtil.currentScreen.counters[2] == 0);
    }

    // A pixel of the off-screen image, as 0xRRGGBB.
    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        GameUtil.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off.
        return rgb[0] & 0xffffff;
    }

    // A node that records the times it is updated at and the events it hears.
    public static class Recorder extends Entity
    {
        public final Vector times = new Vector();
        public final Vector events = new Vector();

        public Recorder()
        {
            // Type 2 gives it a children Vector like any node.
            super(2);
        }

        /**
         * Records the time only and does not advance its children.
         */
        public void update(int time, int deltaTime)
        {
            times.addElement(Integer.valueOf(time));
        }

        public void dispatch(Entity target, int code, int payload)
        {
            events.addElement(code + ":" + payload);
        }

        public int lastTime()
        {
            return ((Integer)times.lastElement()).intValue();
        }
    }
}
