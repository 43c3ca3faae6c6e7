/*
 * Keeps a fixed-size ring of Orientation samples, with last at the newest slot and first at the
 * oldest; once the ring is full, each new entry overwrites the oldest. Entries are stored with
 * add, or by reusing slot objects through getFree and nextFree. They are read back by distance
 * from the newest with getLast, or by nearest timestamp with findMS, which uses findIndexMS.
 */
package com.talnefen.daulet.s_camera.track;

import android.util.Log;

import com.talnefen.daulet.s_camera.orientation.Orientation;

public class LoopBuffer
{
    private Orientation[] buffer=null;
    private int size=0;
    private int first=0;
    private int last=0;

    LoopBuffer(int sz)
    {
        buffer=new Orientation[sz];
        size=buffer.length;
    }

    LoopBuffer(Orientation[] b)
    {
        buffer=b;
        size=buffer.length;
    }

    public int size()
    {
        return size;
    }

    private int next(int i)
    {
        return i+1==size?0:i+1;
    }

    private int nextLast()
    {
        return next(last);
    }

    private int nextFirst()
    {
        return next(first);
    }

    /**
     * An empty slot at last is filled in place, which only happens on the first add because slots
     * are never cleared. Otherwise last moves one step, and if it would land on first, first moves
     * too so the oldest entry is dropped.
     */
    public Orientation add(Orientation t)
    {
        if (buffer[last]==null)
        {
            buffer[last] = t;
        }
        else
        {
            if (nextLast()==first)
            {
                first=nextFirst();
            }
            last=nextLast();

            buffer[last]=t;
        }
        return t;
    }

    //if null then it's free
    public Orientation nextFree()
    {
        Orientation ort=null;
        if (buffer[last]==null)
        {
            ort = null;
        }
        else
        {
            if (nextLast()==first)
            {
                first=nextFirst();
            }
            last=nextLast();
            ort=buffer[last];
        }
        return ort;
    }

    //returns number of elements between last and first > 0
    public int count()
    {
        // With one stored sample, first equals last and the count is 0. For example, size 5, first
        // 3 and last 1 give 1-3+5 = 3.
        int cnt=last-first;
        if (cnt<0) cnt+=size;
        return cnt;
    }

    /**
     * Here i counts back from the newest entry, which is index 0, and must be below count(). For
     * example, last 1, size 5 and i 2 give slot 4.
     */
    public Orientation getLast(int i)
    {
        Orientation ort=null;
        if (i>=count())
        {
            ort=null;
        }
        else
        {
            //last is always valid (not null)
            int i2=last-i;
            if (i2<0) i2+=size;
            ort=buffer[i2];
        }
        return ort;
    }

    public Orientation get(int i)
    {
        Orientation ort=null;
        if (i>=count())
        {
            ort=null;
        }
        else
        {
            //last is always valid (not null)
            int i2=last-i;
            if (i2<0) i2+=size;
            ort=buffer[i2];
        }
        return ort;
    }

    public Orientation getLast()
    {
        return buffer[last];
    }

    public int findIndexMS(long timestamp)
    {
        int do_idx=-1;
        long pd=1000000;
        // Samples newer than timestamp give d<0 and are skipped, with pd keeping the most recent
        // such gap. The first sample at or before timestamp is chosen unless its newer neighbour
        // is at least as close. For example, timestamp 100 with samples 130, 103, 95 gives pd -3
        // then d 5, so index 1 is returned; if every sample is newer, -1 is returned.
        for(int i=0; i<count() ; i++)
        {
            Orientation o=getLast(i);
            if (o==null)
            {
                return -1;
            }
            long d=timestamp-o.timestamp;
            Log.d("OrientationBuff", "o["+i+"]= "+o.timestamp+" ts="+timestamp+" d="+d);
            if (d<0)
            {
                pd=d;
                continue;
            }
            do_idx=i;
            if (do_idx!=0 && (-pd)<=d)
            {
                do_idx--;
            }
            return do_idx;
        }
        try {
            getLast();
            getFirst();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return do_idx;
    }

    public Orientation findMS(long timestamp)
    {
        int indx=findIndexMS(timestamp);
        if (indx<0) return null;
        return getLast(indx);
    }

    public Orientation getFirst()
    {
        return buffer[first];
    }

    public Orientation getFree()
    {
        Orientation ort=nextFree();
        if (ort==null)
        {
            ort = add(new Orientation());
        }
        return ort;
    }
}
