/*
 * Starts the emulator with the game and waits until its canvas is shown. It then draws three gem
 * sprites into one image and adds a background, a title, a gem and a four-channel animation to the
 * live stage. channel() packs key times and values into a curve and binds it to a target entity
 * and property.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.microemu.app.Main;

// A scene as a game builds it on the stage: a background, a title, a gem and their animation.
public class SceneExample
{
    public static void main(String[] args) throws Exception
    {
        Main.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Bejeweled"});
        // The stage is touched only after the canvas has been shown.
        while (GameUtil.canvas == null || !GameUtil.canvas.isShown())
            Thread.sleep(50);

        int[] colours = {0xff4040, 0x40ff40, 0x4080ff};
        int[] pixels = new int[96 * 32];
        for (int i = 0; i < pixels.length; i++)
        {
            // dx is measured within each 32-pixel band and dy from the row; a pixel is inside when
            // its squared distance is below 196, a radius of 14 around (16,16).
            int dx = i % 32 - 16;
            int dy = i / 96 - 16;
            if (dx * dx + dy * dy < 196)
                pixels[i] = 0xff000000 | colours[i % 96 / 32];
        }
        Image art = Image.createRGBImage(pixels, 96, 32, true);
        Entity gems = new Entity(59);
        gems.slots[0] = art;
        // Three frames of eight shorts each; their first values 0, 32 and 64 match the band
        // starts, and each frame ends with a 32x32 size.
        gems.slots[1] = new short[] {0, 0, 0, 0, 0, 0, 32, 32, 32, 0, 0, 0, 0, 0, 32, 32, 64, 0, 0, 0, 0, 0, 32, 32};

        ColorTile background = new ColorTile();
        background.setSize((short)240, (short)320);
        TextWidget title = new TextWidget();
        title.setSize((short)240, (short)30);
        title.align = 1;
        Entity font = new Entity(7);
        font.slots[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        font.counters[0] = 0xffffff;
        title.setFont(font);
        title.setText(MiscUtil.fromString("Bejeweled"));
        TileSprite gem = new TileSprite();
        gem.tileSet = gems;
        gem.setFrame(0);

        ItemList animation = new ItemList(4);
        animation.addEntry(channel(background, 8, 1, new int[][] {{0, 0, 0, 60}, {1500, 60, 0, 90}}), 0, 0x7fff);
        animation.addEntry(channel(title, 0, 2, new int[][] {{0, 0, 40}, {750, 0, 60}}), 0, 0x7fff);
        animation.addEntry(channel(gem, 0, 2, new int[][] {{0, 20, 150}, {1000, 188, 150}, {2000, 104, 260}}), 0, 0x7fff);
        animation.addEntry(channel(gem, 7, 2, new int[][] {{0, 0}, {400, 1}, {800, 2}}), 0, 0x7fff);
        synchronized (GameUtil.lock)
        {
            // Each entry's first short, given as 0 to addEntry, is set to the current frame time
            // so that all four channels start together.
            for (int i = 0; i < 4; i++)
                animation.data[2 * i] = (short)GameUtil.canvas.lastFrameTime;
            Entity stage = MiscUtil.getStage();
            stage.onEntryAdded(background);
            stage.onEntryAdded(title);
            stage.onEntryAdded(gem);
            stage.onEntryAdded(animation);
        }
    }

    // A looping channel on a property of target; each key is {time, values...}.
    static Interpolator channel(Entity target, int property, int bytes, int[][] keys)
    {
        // Values per key is the row length minus the leading time.
        short[] curve = Util.newShortArray((short)keys.length, (byte)bytes, (byte)0, (byte)(keys[0].length - 1));
        for (int i = 0; i < keys.length; i++)
        {
            int[] row = new int[keys[i].length - 1];
            System.arraycopy(keys[i], 1, row, 0, row.length);
            MiscUtil.packRow(i, (short)keys[i][0], row, curve);
        }
        // Set to twice the last key time, for example 3000 for the background's last key at 1500.
        curve[5] = (short)(2 * keys[keys.length - 1][0]);
        Interpolator channel = new Interpolator();
        channel.attach(target, property);
        channel.curve = curve;
        return channel;
    }
}
