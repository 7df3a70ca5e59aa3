/*
 * destroyApp is called twice: the first call empties the stage, and the second, made after the
 * game thread has ended, leaves a newly added child alone. quit then empties the stage, pauses and
 * clears the sound state, and opens the URL through a host message, which the test sees with a
 * listener.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ExitTest
{
    @Test
    public void destroyClosesTheStageOnceAndQuitLeavesTheHost()
    {
        Bejeweled midlet = Host.start();
        Entity stage = MiscUtil.getStage();
        Host.addToStage(new Host.Recorder());
        GameUtil.getSoundState().slots[0] = "music";

        midlet.destroyApp(true);
        assertEquals(0, ((Vector)stage.slots[0]).size());
        Host.waitFor(() -> !midlet.gameThread.isAlive());
        Host.addToStage(new Host.Recorder());
        midlet.destroyApp(true);
        assertEquals(1, ((Vector)stage.slots[0]).size());

        Vector messages = new Vector();
        // The listener collects host messages so the URL request can be seen without a real
        // browser.
        Message.addListener((level, title, text, error) -> messages.addElement(title + text));
        midlet.openUrl = true;
        midlet.url = "http://localhost/more";
        midlet.quit();
        assertEquals(0, ((Vector)stage.slots[0]).size());
        assertTrue(GameUtil.getSoundState().isPaused());
        assertEquals(null, GameUtil.getSoundState().slots[0]);
        Host.waitFor(() -> messages.toString().contains("http://localhost/more"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
