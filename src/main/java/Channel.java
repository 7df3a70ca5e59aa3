public abstract class Channel
extends Entity
{

    public Channel()
    {
        super(2);
        values  = new int[12];
    }

    public abstract void update(int time, int deltaTime);

    public final void attach(Entity target, int branch)
    {
        this.target = target;
        delay = branch;
        phase = 0;
        dirty = 0;
    }

    public void load(Entity entity)
    {
        target  = (Entity)entity.readObject((byte)-1, true, false);
        delay   = entity.readInt();
        setEnabled(entity.readBoolean());
    }

    public final void setEnabled(boolean flag)
    {
        if(flag != (channelFlag == 0))
        {
            channelFlag = (byte)(flag ? 0 : 1);
            phase   = 0;
        }
    }

    public Entity target;
    public int values[];
    public byte channelFlag;
    public int delay;
    public byte dirty;
    public byte phase;
}
