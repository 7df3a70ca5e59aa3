/**
 * Samples a keyed curve at a given time and pushes the resulting components to the target through
 * syncState. The curve header is read as [0] key count, [1] components, [2] value width, [4]
 * interpolation flag and [5] loop length, followed by key times from index 7. findIndex and
 * readRow locate and decode keys, and the sample is either held at the key value or blended with
 * the next key.
 */
public final class Interpolator
extends Channel
{

    public Interpolator()
    {
    }

    public final void update(int time, int deltaTime)
    {
        if(target == null)
            return;
            
        short mCurve[]  = curve;
        int mVal[]      = values;
        int time1;
        time1   = time;
        
        short count = mCurve[1];
        short length = mCurve[5];
        int result[]  = GameUtil.intSlots;
        // A non-zero loop length wraps time into [0, length). For example, with length 1000, a
        // time of -250 becomes 750.
        if(length != 0)
        {
            time = time % length;
            if(time < 0)
                time = time + length;
            time1    = time;
        }
        
        int key = Util.findIndex(time1, mCurve);
        Util.readRow(key, result, 0, mCurve);

        interpolate:
        {
            if(mCurve[4] == 1)
            {
                Util.readRow(key + 1, result, 4, mCurve);
                // Widths of 2 or less blend with rounded integer division. The result is written
                // into result and copied to values by the loop after the block. Width 4 uses the
                // fixed-point branch, writes values directly, and then skips that copy.
                if(mCurve[2] <= 2)
                {
                    int from    = MiscUtil.clampIndex(key, mCurve);
                    int range   = MiscUtil.clampIndex(key + 1, mCurve);

                    int scale = mCurve[7 + from];
                    int tscale = mCurve[7 + range];
                    // When the current key comes after the next one, the span wraps past the loop
                    // end, so the next key's time is moved one loop later. For example, with keys
                    // at 0 and 800, length 1000 and time 900, the span is 800 to 1000 and the
                    // fraction is 100/200.
                    if(from > range)
                    {
                        if(time1 < tscale)
                            time1 += length;
                        tscale  += length;
                    }
                    tscale  = tscale - scale;
                    if(tscale != 0)
                    {
                        // Half the span, used to round the division.
                        int div_acc = tscale >> 1;
                        if(div_acc < 0)
                            div_acc = -div_acc;
                        for(int v = 0; v < count; v++)
                        {
                            int scratchV;
                            scratchV    = 
                                result[4 + v] * (time1 - scale) + result[v] * (tscale - (time1 - scale));
                            if(scratchV < 0)
                                scratchV -= div_acc;
                            else
                                scratchV += div_acc;
                            // Adding half the span before dividing rounds to the nearest integer.
                            // For example, blending 0 to 10 over span 3 at offset 1 gives (10+1)/3
                            // = 3, and at offset 2 gives (20+1)/3 = 7.
                            result[v] = scratchV / tscale;
                        }

                    }
                } else
                {
                    // 16.16 fixed-point blend between the two keys.
                    int next = key + 1;
                    int t = time1;
                    int start = mCurve[7 + key];
                    int span = 0;
                    if(next >= mCurve[0])
                    {
                        if(mCurve[5] != 0)
                        {
                            span = mCurve[5] - start + mCurve[7];
                            if(time1 < start)
                                t = time1 + mCurve[5];
                        }
                    } else
                        span = mCurve[7 + next] - start;
                    int weight;
                    if(span == 0)
                        weight = 65536;
                    else
                        weight = (t - start << 16) / span;
                    for(int c = 0; c < count; c++)
                    {
                        long l2  = (long)result[c] * (65536 - weight) >> 16;
                        long l1 = (long)result[4 + c] * weight >> 16;
                        mVal[c] = (int)l2 + (int)l1;
                    }
                    break interpolate;
                }
            }
            for(int c = 0; c < count; c++)
                mVal[c] = result[c];
        }

        if(target == null)
            return;
        // The first sample after attach or enable calls syncState with false. After that, pushes
        // use true.
        if(phase == 0)
        {
            target.syncState(property, false, this);
            phase = 1;
        }
        boolean flag = true;
        // Once dirty is set, a push happens only when one of the first four values differs from
        // its copy kept in values[8..11].
        if(dirty != 0)
        {
            flag = false;
            for(int t = 0; t < 4; t++)
            {
                if(values[8 + t] == values[t])
                    continue;

                flag = true;
                break;
            }

        }
        if(flag)
        {
            target.syncState(property, true, this);
            for(int t = 0; t < 4; t++)
                values[8 + t] = values[0 + t];

            dirty = 1;
        }
    }

    public final void load(Entity entity)
    {
        super.load(entity);
        curve   = (short[])entity.readObject((byte)6, false, false);
    }

    public short curve[];
}
