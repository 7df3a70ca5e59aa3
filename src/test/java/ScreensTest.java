/*
 * Exercises the screen stack kept on the stage: showScreen pushes screens, popScreen pops them,
 * and copyRows walks a linked chain of recorders. Each screen is a plain node with one recording
 * child, so the tests read what each screen received from the events logged there.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ScreensTest
{
    static Entity stage;

    @BeforeClass
    public static void start()
    {
        Host.start();
        stage = MiscUtil.getStage();
    }

    @Before
    public void emptyStack()
    {
        // The stack top lives in slot 5; clearing it gives every test an empty stack.
        stage.slots[5] = null;
    }

    // A game screen: a node whose child records what reaches it.
    static Entity screen(Host.Recorder child)
    {
        Entity screen = new Entity(2);
        screen.onEntryAdded(child);
        return screen;
    }

    @Test
    public void popReturnsToTheScreenBelowWithThePayload()
    {
        Host.Recorder below = new Host.Recorder();
        Host.Recorder top = new Host.Recorder();
        Entity first = screen(below);
        Entity second = screen(top);
        synchronized (GameUtil.lock)
        {
            MiscUtil.showScreen((byte)3, first, -2);
            MiscUtil.showScreen((byte)4, second, -2);
            assertSame(second, stage.slots[5]);
            // The new top links down to the screen it covers.
            assertSame(first, second.getNext());
            assertEquals(4, stage.flags[4]);
            assertTrue(stage.contains(first) && stage.contains(second));

            // Both children logged -2 when their screens were shown, and only the lower screen's
            // child receives the payload 7.
            Util.popScreen(7);
        }
        assertEquals("[-117:-2, -117:7]", below.events.toString());
        assertEquals("[-117:-2]", top.events.toString());
        assertEquals(1, stage.flags[4]);
        assertSame(second, stage.slots[5]);
    }

    @Test
    public void popOfTheLastScreenEmptiesTheStack()
    {
        Host.Recorder child = new Host.Recorder();
        Entity only = screen(child);
        synchronized (GameUtil.lock)
        {
            MiscUtil.showScreen((byte)0, only, -2);
            Util.popScreen(5);
        }
        assertNull(stage.slots[5]);
        assertNull(only.getNext());
        assertFalse(stage.contains(only));
        assertEquals("[-117:-2]", child.events.toString());
    }

    @Test
    public void copyRowsNotifiesTheEntriesPassedFromEachEnd()
    {
        Host.Recorder[] chain = new Host.Recorder[5];
        // Built from the end so that each recorder can link to the next one, which already exists;
        // the last one links to null.
        for (int i = chain.length - 1; i >= 0; i--)
        {
            chain[i] = new Host.Recorder();
            chain[i].link(i + 1 < chain.length ? chain[i + 1] : null);
        }
        GameUtil.copyRows(chain[0], chain[2], -2);
        GameUtil.copyRows(chain[4], chain[1], 3);
        // Together the two calls reach recorders 0 and 1 with 0 and recorders 1 to 3 with 1, and
        // recorder 4 gets nothing.
        assertEquals("[-128:0]", chain[0].events.toString());
        assertEquals("[-128:0, -128:1]", chain[1].events.toString());
        assertEquals("[-128:1]", chain[2].events.toString());
        assertEquals("[-128:1]", chain[3].events.toString());
        assertEquals("[]", chain[4].events.toString());
    }
}
