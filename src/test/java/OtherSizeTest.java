/*
 * Runs the game on a 320x240 device and checks that input and drawing are rotated rather than
 * fitted. Each direction key arrives as a different direction, and a tile drawn at the stage
 * origin lands in the screen's lower-left corner.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

// On a device screen that is not 240x320 the image is shown turned, and the direction keys with it.
public class OtherSizeTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void start()
    {
        Host.start("--resizableDevice", "320", "240");
        canvas = GameUtil.canvas;
    }

    @Test
    public void directionKeysAreTurned()
    {
        Host.Recorder focus = Host.addToStage(new Host.Recorder());
        int[] pressed = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN};
        // Expected first event for each key: UP arrives as 4, LEFT as 1, RIGHT as 2 and DOWN as 3.
        String[] heard = {"-119:4", "-119:1", "-119:2", "-119:3"};
        for (int i = 0; i < pressed.length; i++)
        {
            canvas.keyPressed(canvas.getKeyCode(pressed[i]));
            Host.waitFor(() -> focus.events.size() > 0);
            assertEquals(heard[i], focus.events.firstElement());
            canvas.keyReleased(canvas.getKeyCode(pressed[i]));
            // Waiting for the release to clear before the next press keeps each key's first event
            // separate.
            Host.waitFor(() -> MiscUtil.getStage().counters[1] == 0);
            focus.events.clear();
        }
    }

    @Test
    public void imageIsShownTurned()
    {
        ColorTile tile = new ColorTile();
        tile.color[0] = 255;
        tile.width = 20;
        tile.height = 20;
        Host.paint(() -> MiscUtil.getStage().onEntryAdded(tile));
        Image screen = Image.createImage(320, 240);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[2];
        // Samples the lower-left pixel (5,235) and the upper-left one (5,5); only the first should
        // be the tile's red.
        screen.getRGB(rgb, 0, 1, 5, 235, 1, 1);
        screen.getRGB(rgb, 1, 1, 5, 5, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
        assertNotEquals(0xff0000, rgb[1] & 0xffffff);
    }
}
