/*
 * Holds an RGB colour as three values in 0..255 and fills the entity's rectangle with it. load
 * reads the colour as three bytes after the base fields. draw offsets the rectangle by the layer's
 * translation and paints through the Graphics in the layer's slots[7]. syncState handles channel 8
 * and passes every other channel to the base class.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorTile extends Entity
{
  public ColorTile()
  {
    super(11);
    color = new short[3];
  }

  public final void syncState(int arg, boolean read, Channel c)
  {
    if (arg != 8)
    {
      super.syncState(arg, read, c);
      return;
    }

    if (read)
    {
      int d[] = c.values;
      short color2[] = new short[3];
      if (c.relative != 0)
      {
        // Relative mode adds the offsets in values[4..6], and the byte cast with the 0xFF mask
        // wraps the sum into 0..255, e.g. 200 + 100 = 300 becomes 44.
        color2[0] = (short)((byte)(d[0] + d[4]) & 0xFF);
        color2[1] = (short)((byte)(d[1] + d[5]) & 0xFF);
        color2[2] = (short)((byte)(d[2] + d[6]) & 0xFF);
      }
      else
      {
        color2[0] = (short)((byte)d[0] & 0xFF);
        color2[1] = (short)((byte)d[1] & 0xFF);
        color2[2] = (short)((byte)d[2] & 0xFF);
      }

      boolean equal = color[0] == color2[0] &&
                      color[1] == color2[1] &&
                      color[2] == color2[2];

      // Invalidates only on a real change, so repeated identical values cause no redraw.
      if (!equal)
      {
        color[0] = color2[0];
        color[1] = color2[1];
        color[2] = color2[2];
        invalidate();
      }
    }
    else
    {
      int d[] = c.values;
      // Write mode puts the colour into values[4..6], the same slots that read mode adds as
      // offsets.
      d[4] = color[0];
      d[5] = color[1];
      d[6] = color[2];
    }
  }

  public final void draw(Entity layer)
  {
    Graphics g = (Graphics)layer.slots[7];
    short x = (short)(this.x + layer.translateX);
    short y = (short)(this.y + layer.translateY);
    short width = this.width;
    short height = this.height;
    g.setColor(color[0], color[1], color[2]);
    layer.fillRect(x, y, width, height);
  }

 
  public final void load(Entity file)
  {
    super.load(file);

    color[0] = (short)(file.readByte()&0xFF);
    color[1] = (short)(file.readByte()&0xFF);
    color[2] = (short)(file.readByte()&0xFF);
  }
  
  public short[] color;
}
