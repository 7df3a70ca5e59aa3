/**
 * Base for entities that drive one property of a target entity from up to 12 ints in values.
 * attach or load set the target and property. relative 0 means enabled, and both reattaching and
 * changing the enabled state reset phase, so the subclass pushes its first value to the target
 * again.
 */
public abstract class Channel
extends Entity
{

    public Channel()
    {
        super(2);
        values  = new int[12];
    }

    public abstract void update(int time, int deltaTime);

    public final void attach(Entity target, int property)
    {
        this.target = target;
        this.property = property;
        phase = 0;
        dirty = 0;
    }

    public void load(Entity entity)
    {
        target  = (Entity)entity.readObject((byte)-1, true, false);
        property = entity.readInt();
        setEnabled(entity.readBoolean());
    }

    public final void setEnabled(boolean flag)
    {
        if(flag != (relative == 0))
        {
            relative = (byte)(flag ? 0 : 1);
            phase   = 0;
        }
    }

    public Entity target;
    public int values[];
    public byte relative;
    public int property;
    public byte dirty;
    public byte phase;
}
