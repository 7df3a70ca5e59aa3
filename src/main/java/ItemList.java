/*
 * Holds child entities in the Vector in slots[0], with data storing an offset and a length for
 * each child as a pair of shorts. advance forwards a frame only to children whose time window
 * overlaps it, converting to child-local time. With no window data it falls back to Entity's own
 * advance. Window ends of 0x7fff mean no end.
 */
import java.util.Vector;

public final class ItemList
extends Entity
{

    public ItemList()
    {
        super(0x2e);
    }

    public final void onTick()
    {
    }

    public final void advance(int time, int deltaTime)
    {
        if(data.length == 0)
        {
            super.advance(time, deltaTime);
            return;
        }
        for(int v = 0; v < ((Vector)slots[0]).size(); v++)
        {
            Entity entity = (Entity)((Vector)slots[0]).elementAt(v);
            if(entity != null)
            {
                short offset = data[v * 2];
                short length = data[v * 2 + 1];

                // 0x7fff marks an open-ended entry.
                int end;
                if(length != 0x7fff)
                    end = offset + length;
                else
                    end = 0x7fff;
                short last = (short)end;

                int from = time - deltaTime;
                int to = time;
                // A child runs when the frame from time-deltaTime to time overlaps its window, and
                // the frame is clipped to the window. For example, offset 100, length 50 and a
                // frame from 140 to 170 give update(50, 10).
                if(time >= offset && (from <= last || last == 0x7fff) 
                        || from >= offset && (time <= last || last == 0x7fff))
                {
                    if(offset > from)
                        from = offset;

                    if(last != 0x7fff && last < time)
                        to = last;

                    entity.update(to - offset, to - from);
                }
            }
        }

    }

    /**
     * Reuses the first empty slot so that child indices stay aligned with the data pairs.
     * removeEntry only clears a slot, leaving it free for the next addEntry.
     */
    public final void addEntry(Entity entity, int offset, int count)
    {
        Vector vec = (Vector)slots[0];
        int index   = 0;
        for(index = 0; index < vec.size(); index++)
            if(vec.elementAt(index) == null)
                break;

        vec.setElementAt(entity, index);
        data[index * 2] = (short)offset;
        data[index * 2 + 1] = (short)count;
    }

    public final void onEntryAdded(Entity entity)
    {
    }

    public final void removeEntry(Entity entity)
    {
        Vector vec = (Vector)slots[0];
        for(int i = 0; i < vec.size(); i++)
        {
            Entity entity1 = (Entity)vec.elementAt(i);
            if(entity1 == entity)
            {
                vec.setElementAt(null, i);
            }
        }

    }

    public ItemList(int capacity)
    {
        super(0x2e);
        data = new short[capacity * 2];
        ((Vector)slots[0]).setSize(capacity);
    }
    
    public final void load(Entity entity)
    {
        super.load(entity);
        // ar counts shorts, so the list holds ar/2 entries.
        short ar = entity.readShort();
        data = entity.readShorts(ar);
        ((Vector)slots[0]).setSize(ar / 2);
    }   

    public short data[]  = null;
}
