/**
 * Pairs a TileSprite with two Interpolators and registers them with an owner list according to the
 * current type. type -1 means idle. While idle, accumulate sums offsets and keeps the lowest
 * priority it sees. tryStart switches to a strictly higher type and loads new curves. attachTo
 * registers the interpolators with the owner, and release unregisters them and returns the slot to
 * idle.
 */
public final class Slot
{

    public Slot(int kind, int triggerKey)
    {
        this.kind   = kind;
        index   = triggerKey;
        type    = -1;
        priority    = 32767;
    }

    public final void attachTo(Entity owner)
    {
        this.owner = owner;
        // The type decides whether the primary interpolator, the secondary one or both are added,
        // and at what start offset. Type 8 uses the lowest accumulated priority. Types 1, 2, 11
        // and 12 call onEntryAdded instead, which ItemList leaves empty.
        switch(type)
        {

        case 1:
        case 2:
            owner.onEntryAdded(primary);
            break;

        case 3:
        case 5:
            ((ItemList)owner).addEntry(primary, priority, 0x7fff);
            ((ItemList)owner).addEntry(secondary, priority, 0x7fff);
            break;

        case 4:
        case 7:
        case 9:
            ((ItemList)owner).addEntry(secondary, priority, 0x7fff);
            break;

        case 0:
        case 6:
        case 10:
            ((ItemList)owner).addEntry(primary, priority, 0x7fff);
            break;

        case 8:
            ((ItemList)owner).addEntry(secondary, minPriority, 0x7fff);
            minPriority = 0x7fff;
            break;

        case 11:
        case 12:
            owner.onEntryAdded(secondary);
            break;
        }
        ax = 0;
        ay = 0;
        priority    = 0x7fff;
    }

    public final boolean tryStart(int type, short values1[], short curve[])
    {
        // A start is accepted only for a strictly higher type and only while the sprite is
        // visible. Calling setEnabled(true) then setEnabled(false) always leaves an interpolator
        // disabled with phase reset, and update(0, 0) then applies the new curve's value at time
        // 0.
        if(type > this.type && sprite.isVisible())
        {
            if(this.type != -1)
                release();
            this.type   = type;
            if(values1 != null)
            {
                secondary.curve = values1;
                secondary.setEnabled(true);
                secondary.setEnabled(false);
                secondary.update(0, 0);
            }
            if(curve != null)
            {
                primary.curve   = curve;
                primary.setEnabled(true);
                primary.setEnabled(false);
                primary.update(0, 0);
            }
            return true;
        }
        return false;
    }

    public final void release()
    {
        if(owner != null)
        {
            int timeEvent = 0;
            // These types sample the secondary curve at 0x7fff before removal, so the target keeps
            // the curve's final state. Other types sample it at time 0.
            if(type == 11 || type == 12 || type == 9 || type == 0 || type == 5)
                timeEvent = 0x7fff;
            if(secondary != null && owner.contains(secondary))
            {
                secondary.update(timeEvent, 0);
                owner.removeEntry(secondary);
            }
            if(primary != null && owner.contains(primary))
            {
                sprite.setFrame(0);
                owner.removeEntry(primary);
            }
        }
        ax  = 0;
        ay  = 0;
        minPriority = 0x7fff;
        priority    = 0x7fff;
        owner   = null;
        type    = -1;
    }

    public final void accumulate(int x, int y, int priority)
    {
        // Offsets are gathered only while idle. An active slot ignores them.
        if(type == -1)
        {
            ax  += x;
            ay  += y;
            if(priority < minPriority)
                minPriority = priority;
        }
    }

    public Interpolator    primary;
    public int             minPriority = 32767;
    public int             priority;
    public int             kind;
    public int             type;
    public int             ay;
    public TileSprite      sprite;
    public Entity          owner;
    public int             index;
    public int             ax;
    public Interpolator    secondary;
}
