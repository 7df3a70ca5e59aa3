/*
 * Starts the game and checks that its canvas is the displayed screen, that the stage refers to
 * itself in slots 4 and 6, and that a child added to the stage keeps receiving frames whose times
 * advance by more than 50.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    @Test
    public void startShowsTheCanvasAndRunsTheLoopOnTheStage()
    {
        Bejeweled midlet = Host.start();
        assertSame(GameUtil.canvas, Display.getDisplay(midlet).getCurrent());
        Entity stage = MiscUtil.getStage();
        assertSame(GameUtil.stage, stage);
        assertSame(stage, stage.slots[4]);
        assertSame(stage, stage.slots[6]);

        Host.Recorder child = Host.addToStage(new Host.Recorder());
        Host.waitFor(() -> child.times.size() >= 3);
        int first = ((Integer)child.times.firstElement()).intValue();
        Host.waitFor(() -> child.lastTime() > first + 50);
    }
}
