/*
 * Presents a fixed 240x320 game screen through an off-screen back buffer. Key presses, key
 * releases and size changes are queued on the shared game instance as event kinds 0, 1 and 8.
 * paint runs under GameUtil.lock: it merges the current screen's dirty rectangles, draws the stage
 * once per rectangle clipped to it, and empties the list. It then copies the buffer to the
 * display, turned 270 degrees when the real canvas size differs from 240x320 and keepUpright is
 * off. keyToAction turns raw key codes into the action numbers declared at the end.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends FullCanvas
{
  public GameCanvas()
  {
    // The back buffer is static and created only once, so every canvas shares it.
    if (GameUtil.backBuffer == null)
      GameUtil.backBuffer = Image.createImage(240, 320);
    // Captured at construction, so paint applies the viewport and Graphics to this object even if
    // currentScreen changes later.
    this.layer = GameUtil.currentScreen;
  } 

  public final void hideNotify()
  {
    GameUtil.gameInstance.pauseApp();
	GameUtil.gameInstance.startFlag = true;
  } 

  public final void showNotify()
  {
    GameUtil.gameInstance.startApp();
    ((Entity)GameUtil.cacheRoot.slots[1]).invalidate();
  } 

  /**
   * Reports the logical size, not the device's; fullWidth and fullHeight get the real size from
   * the superclass, and isFullSize compares the two.
   */
  public final int getWidth()
  {
    return 240;
  }

  public final int getHeight()
  {
    return 320;
  }

  private int fullWidth()
  {
    return super.getWidth();
  }

  private int fullHeight()
  {
    return super.getHeight();
  }

  public final void sizeChanged(int w, int h)
  {
    // Packs both sizes into one int, width in the high 16 bits and height in the low, so 240x320
    // gives (240 << 16) | 320.
    GameUtil.gameInstance.enqueue((short)w << 16 | (short)h, 8);
  }

  private boolean isFullSize()
  {
    return (getWidth() == fullWidth() && getHeight() == fullHeight());
  }

  // the image is drawn turned on other screen sizes, so the direction keys are turned with it
  private int translateKey(int k)
  {
    // When rotated, a key whose game action is UP is replaced by the code for RIGHT, and so on
    // around; keys without a direction pass through unchanged.
    if (!isFullSize() && !GameUtil.keepUpright)
      switch (getGameAction(k))
      {
      case Canvas.UP:
        k = getKeyCode(Canvas.RIGHT);
        break;
      case Canvas.LEFT:
        k = getKeyCode(Canvas.UP);
        break;
      case Canvas.RIGHT:
        k = getKeyCode(Canvas.DOWN);
        break;
      case Canvas.DOWN:
        k = getKeyCode(Canvas.LEFT);
        break; 
      }
    return k;
  }

  public final void keyPressed(int keyCode)
  {
    keyCode = translateKey(keyCode);
    GameUtil.gameInstance.enqueue(keyCode, 0);
  } 

  public final void keyReleased(int keyCode)
  {
    keyCode = translateKey(keyCode);
    GameUtil.gameInstance.enqueue(keyCode, 1);
  }
  
  public final void paint(Graphics g)
  {
    Graphics g2 = GameUtil.backBuffer.getGraphics();
 
    synchronized(GameUtil.lock)
    {
      // The viewport is read from the current screen on the first paint only and reapplied on
      // every later one.
      if (!regionLoaded)
      {
        short r[] = GameUtil.currentScreen.getViewport(); 
        this.regionX = r[0]; 
        this.regionY = r[1];
        this.regionWidth = r[2]; 
        this.regionHeight = r[3];
        this.regionLoaded = true;
      } 

      layer.setViewport(regionX, regionY, regionWidth, regionHeight);

      // The layer draws into the back buffer through this Graphics in slots[7].
      layer.slots[7] = g2;
      Entity layer = GameUtil.currentScreen;
      // A height of zero drops any queued regions and marks the whole screen area dirty.
      if (layer.height == 0)
      {
        layer.counters[2] = 0;
        layer.addDirtyRegion((short)0, (short)0, (short)layer.getDimensions()[0], (short)layer.getDimensions()[1]);
      }
 
      // Dirty rectangles are parallel arrays: slots[3] left, slots[4] top, slots[5] width,
      // slots[2] height, slots[0] their areas, and counters[2] the count.
      int[] dirtyArea = (int[]) layer.slots[0];
      for (int i = 0; i < layer.counters[2] - 1; i++)//merge regions
      {
        short m1 = ((short[]) layer.slots[3])[i];
        short r1 = ((short[]) layer.slots[4])[i];
        short x1 = ((short[]) layer.slots[5])[i];
        short y1 = ((short[]) layer.slots[2])[i];

        for (int j = i + 1; j < layer.counters[2]; j++)
        {
          short m0 = ((short[]) layer.slots[3])[j];
          short r0 = ((short[]) layer.slots[4])[j];
          short x0 = ((short[]) layer.slots[5])[j];
          short y0 = ((short[]) layer.slots[2])[j];

          short m = m1 < m0 ? m1 : m0;
          short r = r1 < r0 ? r1 : r0;
          short right1 = (short)(m1 + x1);
          short right0 = (short)(m0 + x0);
          short x = (short)((right1 > right0 ? right1 : right0) - m);
          short bottom1 = (short)(r1 + y1);
          short bottom0 = (short)(r0 + y0);
          short y = (short)((bottom1 > bottom0 ? bottom1 : bottom0) - r);
          int m22 = x * y;

          // Two rectangles merge when their bounding box wastes no more than counters[1] pixels
          // beyond their stored areas; e.g. 10x10 boxes at (0,0) and (10,0) form a 20x10 box of
          // 200, so the waste is 0. Entry i then takes the bounding box.
          if (m22 - (dirtyArea[j] + dirtyArea[i]) <= layer.counters[1])
          {
            ((short[]) layer.slots[3])[i] = m;
            ((short[]) layer.slots[4])[i] = r;
            ((short[]) layer.slots[5])[i] = x;
            ((short[]) layer.slots[2])[i] = y;
            dirtyArea[i] = m22;
            // Entries after j shift down one place to close the gap.
            for (int k = j + 1; k < layer.counters[2]; k++)
            {
              ((short[]) layer.slots[3])[k - 1] = ((short[]) layer.slots[3])[k];
              ((short[]) layer.slots[4])[k - 1] = ((short[]) layer.slots[4])[k];
              ((short[]) layer.slots[5])[k - 1] = ((short[]) layer.slots[5])[k];
              ((short[]) layer.slots[2])[k - 1] = ((short[]) layer.slots[2])[k];
              dirtyArea[k - 1] = dirtyArea[k];
            }
            // Reloading lets entry i keep merging against its grown box.
            m1 = ((short[]) layer.slots[3])[i];
            r1 = ((short[]) layer.slots[4])[i];
            x1 = ((short[]) layer.slots[5])[i];
            y1 = ((short[]) layer.slots[2])[i];

            layer.counters[2]--;
            // j steps back because the next rectangle now sits at index j.
            j--;
          }
        } 
      }

      layer.counters[0] = 0;

      // The clip held in y, width, clipWidth and x is saved, since each pass overwrites these
      // fields with an intersection; the saved values go back to setClip after each region.
      short orgX = layer.y;
      short orgY = layer.width;
      short orgWidth = layer.clipWidth;
      short orgHeight = layer.x;

      do
      {
        boolean hasRegion = false;

        if (layer.counters[0] < layer.counters[2])
        {
          int i = layer.counters[0];
          hasRegion = true;

          short m = ((short[]) layer.slots[3])[i];
          short r = ((short[]) layer.slots[4])[i];
          int x = m + ((short[]) layer.slots[5])[i];
          int y = r + ((short[]) layer.slots[2])[i];

          int x1 = layer.y + layer.clipWidth;
          int y1 = layer.width + layer.x;

          // Intersects the region with the clip; for a region from 0 of width 50 and a clip from
          // 20 of width 100, left becomes 20 and width min(50, 120) - 20 = 30.
          layer.y = (short)((m > layer.y) ? m : layer.y);
          layer.width = (short)((r > layer.width) ? r : layer.width);
          layer.clipWidth = (short)(((x < x1) ? x : x1) - layer.y);
          layer.x = (short)(((y < y1) ? y : y1) - layer.width);

          layer.counters[0] = layer.counters[0] + 1;
        }

        if (!hasRegion)
        {
          // Once every region is used, the index becomes -1 and the count 0, leaving the list
          // empty for the next frame.
          layer.counters[0] = -1;
          layer.counters[2] = 0;
          break;
        } 
        // An empty intersection skips drawing.
        if (layer.clipWidth > 0 && layer.x > 0)
        {
          MiscUtil.getStage().draw(layer);
        } 
        layer.setClip(orgX, orgY, orgWidth, orgHeight);

      } while (true);
    }

    GameUtil.frameReady = false;
    // frameReady is true only on a paint that follows a newRedraw request, which is consumed here.
    if (GameUtil.gameInstance.newRedraw)
    {
      GameUtil.frameReady = true;
      ((Entity) GameUtil.cacheRoot.slots[1]).invalidate();
      GameUtil.gameInstance.newRedraw = false;
    } 

    // The turned copy matches the direction keys rotated in translateKey.
    if (isFullSize() || GameUtil.keepUpright)
      g.drawImage(GameUtil.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    else
      g.drawRegion(GameUtil.backBuffer, 0, 0, 240, 320, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public final int keyToAction(int keyCode)
  {
    // Explicit codes are tested before the getGameAction fallback, so they take priority; e.g. -5,
    // -6 and -9996 all yield Fire.
    if (keyCode == Canvas.UP)
      return UP;
    if (keyCode == Canvas.DOWN)
      return DOWN;
    if (keyCode == Canvas.LEFT)
      return LEFT;
    if (keyCode == Canvas.RIGHT)
      return RIGHT;
    if (keyCode == -8)
      return 22;
    if (keyCode == 99999)
      return 23;
    if (keyCode == KEY_STAR)
      return 17;
    if (keyCode == KEY_POUND)
      return 18;
    if (keyCode == -5)
      return Fire;
    if (keyCode == -6)
      return Fire;
    if (keyCode == -9996)
      return Fire;
    if (keyCode == -7)
      return 6;
    if (keyCode == -9997)
      return 6;
    if (keyCode == KEY_NUM0)
      return 7;
    if (keyCode == KEY_NUM1)
      return 8;
    if (keyCode == KEY_NUM2)
      return 9;
    if (keyCode == KEY_NUM3)
      return 10;
    if (keyCode == KEY_NUM4)
      return 11;
    if (keyCode == KEY_NUM5)
      return 12;
    if (keyCode == KEY_NUM6)
      return 13;
    if (keyCode == KEY_NUM7)
      return 14;
    if (keyCode == KEY_NUM8)
      return 15;
    if (keyCode == KEY_NUM9)
      return 16;
    if (keyCode == 0)
      return NoAction;
    // getGameAction can throw for a code the device does not know; that case yields NoAction like
    // any unmapped key.
    try
    {
      switch (getGameAction(keyCode))
      {
      case Canvas.UP:
        return UP;
      case Canvas.DOWN:
        return DOWN;
      case Canvas.LEFT:
	    return LEFT;
      case Canvas.RIGHT:
	    return RIGHT;
      case Canvas.FIRE:
	    return Fire;
      default:
        return NoAction;
      }
    }
    catch (Exception ign)
    {
    }
    return NoAction;
  }
 
  public Entity layer;
  public short regionX;
  public short regionY;
  public short regionWidth;
  public short regionHeight;

  public int lastFrameTime;
  public boolean regionLoaded;
  
  /**
   * Action numbers returned by keyToAction; numeric and soft keys use the plain values 6 to 23.
   */
  private static final int UP = 1;
  private static final int DOWN = 2;
  private static final int LEFT = 3;
  private static final int RIGHT = 4;
  private static final int Fire = 5;
  private static final int NoAction = 0;
}
