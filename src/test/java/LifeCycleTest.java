/*
 * These tests start the MIDlet with a descriptor that sets MoreGames_Impl. They check that pausing
 * freezes updates and sound and that resuming does not jump the game clock, and that a resize
 * builds a new screen. They also change descriptor properties at run time to check the mode that
 * moreGamesMode returns.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LifeCycleTest
{
    static Bejeweled midlet;

    @BeforeClass
    public static void start() throws Exception
    {
        // The temporary descriptor holds only MoreGames_Impl: static and is passed with
        // --propertiesjad.
        File jad = File.createTempFile("bejeweled", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MoreGames_Impl: static\n");
        out.close();
        midlet = Host.start("--propertiesjad", jad.getPath());
    }

    @Test
    public void pauseFreezesTheGameAndResumeGoesOnWithoutAJump()
    {
        Host.Recorder child = Host.addToStage(new Host.Recorder());
        Entity stage = MiscUtil.getStage();
        Host.waitFor(() -> child.times.size() > 0);

        midlet.pauseApp();
        Host.waitFor(() -> midlet.paused);
        // Pausing suspends the stage through flags[1] and pauses the sound; no child updates
        // happen during the 600 ms wait.
        assertEquals(1, stage.flags[1]);
        assertTrue(GameUtil.getSoundState().isPaused());
        int updates = child.times.size();
        int lastTime = child.lastTime();
        Host.sleep(600);
        assertEquals(updates, child.times.size());

        midlet.startApp();
        Host.waitFor(() -> !midlet.paused && child.times.size() > updates);
        assertEquals(0, stage.flags[1]);
        assertFalse(GameUtil.getSoundState().isPaused());
        // The resumed time is expected within 300 ms of the last update before the pause, so the
        // paused span is not counted.
        assertTrue(child.lastTime() - lastTime < 300);
        Host.waitFor(() -> !midlet.newRedraw);

        // hidden, then shown again: the loop starts the game by itself
        GameUtil.canvas.hideNotify();
        assertTrue(midlet.startFlag);
        int shown = child.times.size();
        Host.waitFor(() -> !midlet.startFlag && !midlet.paused && child.times.size() > shown);
    }

    @Test
    public void resizeMakesANewScreenForTheStage()
    {
        GameUtil.canvas.sizeChanged(320, 240);
        Host.waitFor(() -> GameUtil.currentScreen.getDimensions()[0] == 320);
        // The new screen is expected to be 320x240 with third value 24, with the stage resized to
        // match and set as the canvas layer.
        assertArrayEquals(new int[] {320, 240, 24}, GameUtil.currentScreen.getDimensions());
        Entity stage = MiscUtil.getStage();
        assertEquals(320, stage.width);
        assertEquals(240, stage.height);
        assertSame(GameUtil.currentScreen, GameUtil.canvas.layer);
    }

    @Test
    public void moreGamesModeFollowsTheSuiteProperties() throws Exception
    {
        // Expected modes: static gives 1. wap gives 0 without a URI and 2 with one, and WapStatic
        // also gives 2. A blank URI gives 1, and none or a missing property gives 0.
        assertEquals(1, midlet.moreGamesMode());
        property("MoreGames_Impl", "wap");
        assertEquals(0, midlet.moreGamesMode());
        property("MoreGames_WAP_URI", "http://localhost/more");
        assertEquals(2, midlet.moreGamesMode());
        property("MoreGames_Impl", "WapStatic");
        assertEquals(2, midlet.moreGamesMode());
        property("MoreGames_WAP_URI", " ");
        assertEquals(1, midlet.moreGamesMode());
        property("MoreGames_Impl", "none");
        assertEquals(0, midlet.moreGamesMode());
        property("MoreGames_Impl", null);
        assertEquals(0, midlet.moreGamesMode());
    }

    // Sets a property of the suite's descriptor that the host holds.
    private static void property(String name, String value) throws Exception
    {
        // Reaches the host's private jad field by reflection, so the properties can change while
        // the MIDlet runs.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Attributes attributes = ((Manifest)jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        if (value == null)
            attributes.remove(new Attributes.Name(name));
        else
            attributes.putValue(name, value);
    }
}
