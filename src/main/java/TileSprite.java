/**
 * Shows one frame of a tile set, sized to that frame unless fixed width or height is set. The tile
 * set's slots[1] holds eight shorts per frame, the last two being its size. load reads the tile
 * set and starting frame; syncState channel 7 reads a frame, optionally offset, or writes the
 * current one into values[4].
 */
public final class TileSprite extends Entity
{
  public TileSprite()
  {
    super(55);
    frameValues = new int[1];
  }

  public final void syncState(int arg, boolean read, Channel c)
  {
    if (arg != 7)
    {
      super.syncState(arg, read, c);
      return;
    }

    if (read)
    {
      int[] vals = frameValues;
      for (int i = 0; i < 1 ; i++)
      {
        vals[i] = c.values[i];
        if (c.relative != 0)
          vals[i] += c.values[4 + i];
      }
      setFrame(vals[0]);
    }
    else
    {
      int[] vals = new int[1];
      vals[0] = frame;
      for (int i = 0; i < 1; i++)
        c.values[4 + i] = vals[i];
    }
  }

  public final void draw(Entity e)
  {
    if (tileSet == null)
      return;
    tileSet.drawFrame(frame, e, x, y, width, height, fixedWidth != 0, fixedHeight != 0);
  }

  public final void setFrame(int v)
  {
    if (tileSet == null)
      return;

    // Wraps by the frame count; a 32-short table holds 4 frames, so 6 becomes 2.
    v = v % (((short[])tileSet.slots[1]).length >> 3);
    frame = v;

    short tx = ((short[])tileSet.slots[1])[(v << 3) + 6];
    short ty = ((short[])tileSet.slots[1])[(v << 3) + 7];
    
    if (fixedWidth != 0)
      tx = width;
    if (fixedHeight != 0)
      ty = height;

    setSize(tx, ty);
  }
 
  public final void load(Entity file)
  {
	slots[2] = null;
    super.load(file);
    tileSet = (Entity)file.readObject((byte)-59, true, false);
    frame = file.readInt();
    setFrame(frame);
  }

  public int[] frameValues;
  public Entity tileSet;
  public int frame;
}
