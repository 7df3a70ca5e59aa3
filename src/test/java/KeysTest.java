/*
 * These tests send key codes to the live canvas and watch the focus recorder and the stage's
 * held-key counters. They check key repeat and release, the limits of the event queue, and that a
 * release left over from before a pause is dropped.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeysTest
{
    static Bejeweled midlet;
    static GameCanvas canvas;
    static Entity stage;
    static Host.Recorder focus;

    @BeforeClass
    public static void start()
    {
        midlet = Host.start();
        canvas = GameUtil.canvas;
        stage = MiscUtil.getStage();
        focus = Host.addToStage(new Host.Recorder());
    }

    @Before
    public void clear()
    {
        // Each test starts with no key held and an empty event queue, so events cannot carry over
        // between tests.
        Host.waitFor(() -> stage.counters[1] == 0 && midlet.eventCount == 0);
        focus.events.clear();
    }

    @Test
    public void heldKeyRepeatsItsActionUntilReleased()
    {
        // The test expects key code -5 as action 5. Pressing it again while held adds no event for
        // 300 ms; later repeats add more, and the release stops them.
        canvas.keyPressed(-5);
        Host.waitFor(() -> focus.events.size() == 1);
        assertEquals("-119:5", focus.events.firstElement());
        assertEquals(5, stage.counters[1]);
        canvas.keyPressed(-5);
        Host.sleep(300);
        assertEquals(1, focus.events.size());

        Host.waitFor(() -> focus.events.size() >= 3);
        canvas.keyReleased(-5);
        Host.waitFor(() -> stage.counters[1] == 0);
        int heard = focus.events.size();
        Host.sleep(400);
        assertEquals(heard, focus.events.size());
        assertEquals("-119:5", focus.events.lastElement());
    }

    @Test
    public void queueDropsPressesFromFiveEventsAndReleasesFromSix()
    {
        synchronized (GameUtil.lock)
        {
            // Holding the lock stops the loop from draining the queue. The test expects presses to
            // stop queueing at 5 events and releases at 6, and only one -119:8 to reach the focus.
            for (int i = 0; i < 7; i++)
                canvas.keyPressed(GameCanvas.KEY_NUM1);
            assertEquals(5, midlet.eventCount);
            for (int i = 0; i < 3; i++)
                canvas.keyReleased(GameCanvas.KEY_NUM1);
            assertEquals(6, midlet.eventCount);
        }
        Host.waitFor(() -> midlet.eventCount == 0);
        assertEquals("[-119:8]", focus.events.toString());
    }

    @Test
    public void releaseOfAPressFromBeforeThePauseIsDropped()
    {
        // KEY_NUM2 is held as action 9. After the pause, the first release is expected to be
        // dropped and the second to be queued.
        canvas.keyPressed(GameCanvas.KEY_NUM2);
        Host.waitFor(() -> stage.counters[1] == 9);
        midlet.pauseApp();
        Host.waitFor(() -> midlet.paused);
        midlet.startApp();
        Host.waitFor(() -> !midlet.paused);
        synchronized (GameUtil.lock)
        {
            canvas.keyReleased(GameCanvas.KEY_NUM2);
            assertEquals(0, midlet.eventCount);
            canvas.keyReleased(GameCanvas.KEY_NUM2);
            assertEquals(1, midlet.eventCount);
        }
        Host.waitFor(() -> stage.counters[1] == 0);
    }
}
