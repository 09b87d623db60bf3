import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
    /******************************** INITIALIZERS ********************************/

    public AnimationPlayer(int id)
    {
        // Get sets
        this(ResourceText.getSprite(id));
    }

    public AnimationPlayer(int[] ids)
    {
        // Get sets
        this(ResourceText.getSprites(ids));
    }

    public AnimationPlayer(FrameSet[] sets)
    {
        if (sets.length == 1)
        {
            // Mode -2 takes the loop count from the set's loop flag in restart.
            setFrames(null, sets[0], -2);
        }
        else
        {
            setFrames(sets, null, -2);
        }
    }

    public AnimationPlayer(FrameSet set)
    {
        setFrames(null, set, -2);
    }

    private AnimationPlayer(FrameSet[] sets, boolean looping)
    {
        if (sets.length == 1)
        {
            // Mode becomes m_loops in restart: -1 loops forever, and 1 plays once.
            setFrames(null, sets[0], looping ? -1 : 1);
        }
        else
        {
            setFrames(sets, null, looping ? -1 : 1);
        }
    }

    public AnimationPlayer(FrameSet set, boolean looping)
    {
        setFrames(null, set, looping ? -1 : 1);
    }

    public AnimationPlayer()
    {
    }

    public final AnimationPlayer copy()
    {
        // Mode taken from the frame set
        if (m_mode == -2)
        {
            if (m_sets == null)
                return new AnimationPlayer(m_set);
            else
                return new AnimationPlayer(m_sets);
        }

        if (m_sets == null)
            return new AnimationPlayer(m_set, m_mode == -1);
        else
            return new AnimationPlayer(m_sets, m_mode == -1);
    }

    private void setFrames(FrameSet[] sets, FrameSet singular, int mode)
    {
        // Release arrays if need be
        if (m_sets != null)
        {
            this.dispose();
        }
        else if (m_set != null)
        {
            // Clear previous frames
            m_set.releaseAll();
        }

        m_sets = sets;

        if (sets == null)
        {
            m_set = singular;
        }

        // Selects set 0 and resets the playback state, so any old index or delay is discarded.
        setSet(0, mode, true);
    }

    /********************** GET/SET **********************/

    public final void copyTo(AnimationPlayer to)
    {
        // Set frame
        to.setFrames(m_sets, m_set, m_mode);
    }

    public final int getFrameCount()
    {
        return m_set.getFrameCount();
    }

    public final int getDuration()
    {
        return m_set.getTotalDuration();
    }

    private int currentTime()
    {
        // Return relative time
        return m_set.getFrameStart(m_index) + (m_delay >> m_shift);
    }

    public final FrameSet getCurrentSet()
    {
        return m_set;
    }

    public final Rect[] getCurrentFrames()
    {
        return m_set.getFrame(m_index).getFrames();
    }

    public final Rect getFrame(int index)
    {
        return m_set.getFrame(m_index).findFrame(index);
    }

    /********************** CONTROLS **********************/
    // Seeking
    public final void seekTo(int val)
    {
        int dur = m_set.getTotalDuration(), dest = 0;
        boolean loop;

        // Get if animation looping
        loop = (m_loops == -1) || (m_loops > 1);

        // If looping, get dest
        if (loop)
            dest = val % dur;
        // If non-loop, get closest
        else
            dest = val <= dur ? val : dur;

        this.restart(0);

        // Advance at normal speed, keeping remainders
        boolean oldDriven = m_driven;
        int oldSpeed = m_speed;
        m_driven = false;
        m_speed = ONE;

        // Advance to dest
        this.advance(dest);

        m_speed = oldSpeed;
        // Restore old
        m_driven = oldDriven;

        // Apply cycle count
        if (loop)
            m_cycles = val / dur;
    }

    public final void advance(int delta)
    {
        if (delta > 0)
        {
            // Scale by fixed-point speed
            delta *= m_speed;

            // If was a positive delta, and positive speed, make at least 1
            if ((delta == 0) && (m_speed > 0))
                delta = 1;
        }
        int frameDur = m_set.getFrameDuration(m_index);
        int jump = frameDur << m_shift;
        // Add delay and get next frame
        m_delay += delta;
        // Durations are never 0, since a stored 0 becomes Integer.MAX_VALUE, so this loop always
        // ends.
        while ((m_delay >> m_shift) >= frameDur)
        {
            m_delay -= jump;
            // Drop remainder if driven
            if (m_driven)
                m_delay = 0;

            // Increment frame by 1
            int fCount = m_set.getFrameCount();
            m_index++;
            // Back to 0 if past end, and not locked
            if (m_index >= fCount)
            {
                // Decrement only for a finite loop count
                if (m_loops > 0)
                    m_loops--;

                // If no more loops, stay at last frame
                if (m_loops == 0)
                {
                    m_index = fCount - 1;
                    // Stay at last
                    m_delay = jump - 1;
                    return;
                }
                else
                    m_index = 0;

                // Increment the cycle count
                m_cycles++;
            } // end if

            // Post add time
            frameDur = m_set.getFrameDuration(m_index);
            jump = frameDur << m_shift;
        } // end while
    }

    public final void paint(int x, int y)
    {
        FrameSet set = m_set;

        // Get frame
        Frame frame = set.getFrame(m_index);

        // Get frame commands
        int[][] cmds = frame.getCommands();

        // Get command count
        int commandCount = cmds.length;
        if (commandCount == 0)
            return;

        // Get renderer reference to edit
        Renderer rend = Display.getRenderer();

        // Get color
        int argb = rend.getColor();
        int time = currentTime();

        // If fully transparent color, return
        if ((argb & 0xFF000000) == 0)
            return;

        // Offsets used for rendering into the bitmap
        int offX = set.getAnchorX();
        int offY = set.getAnchorY();

        // Whether the frame is a single bitmap command
        boolean single = false;
        int flip = 0;

        // Force draw through a bitmap
        boolean forceDraw = false;

        // Bitmap to draw
        Picture bitmap = null;

        // If single bitmap command, draw it directly
        if ((commandCount == 1) && (cmds[0][0] == 1))
        {
            int[] vals = cmds[0];
            forceDraw = single = true;
            offX = -vals[1];
            offY = -vals[2];
            bitmap = ResourceText.getPictureAt(vals[3]);
            int flags = vals[4];
            if ((flags & 1) != 0)
                flip = 1;
            if ((flags & 2) != 0)
                flip |= 2;
        } // end if

        if (!forceDraw)
        {
            // Only the neutral color can skip the bitmap path. Tiling, flipping, scaling or
            // tinting need the frame drawn into a bitmap first.
            if (argb == 0xFF808080)
            {
                if (rend.getTileX() > 1 ||
                        rend.getTileY() > 1 ||
                        rend.getFlip() != 0)
                    forceDraw = true;
                else if (rend.getScaleX() != 1024 ||
                        rend.getScaleY() != 1024 ||
                        rend.getTint() != 0)
                {
                    // Check whether any command needs the bitmap
                    for (int i = 0; i < commandCount; i++)
                    {
                        // Get value list
                        int[] vals = cmds[i];
                        switch (vals[0])
                        {
                            case 1:
                            case 7:
                            case 9:
                                break;
                            // Type 5 needs the bitmap only when its values 4 and 5 differ under a
                            // tint.
                            case 5:
                                if ((vals[4] != vals[5]) &&
                                        (rend.getTint() != 0))
                                    break;
                                continue;
                            default: continue;
                        }
                        forceDraw = true;
                        // Ends the scan once a command needs the bitmap.
                        i = commandCount;
                    } // end for
                } // end else
            } // end if
            else
                forceDraw = true;
        } // end if

        // Add full cycles to time
        time += m_cycles * (m_set.getTotalDuration());

        // Draw directly if nothing special needed
        if (!forceDraw)
        {
            set.render(x, y, time);
            return;
        } // end if

        // Whether the frame's own bitmap is used
        boolean frameBitmap = cacheEnabled && set.isReady();

        if (!single)
        {
            int boxX = set.getWidth(), boxY = set.getHeight();
            boolean drawn = false;

            if (!frameBitmap)
            {
                boolean found = false;

                if (cacheInUse == null)
                {
                    cacheInUse = new Vector();
                    cachePool = new Vector();
                } // end if

                int i = cachePool.size();
                while (--i >= 0)
                {
                    bitmap = (Picture) cachePool.elementAt(i);

                    // reset width and height
                    bitmap.reset(0, 0, 0);

                    // If big enough, found
                    if ((boxX <= bitmap.getWidth()) &&
                            (boxY <= bitmap.getHeight()))
                    {
                        cachePool.removeElementAt(i);
                        found = true;
                        break;
                    } // end if
                } // end while

                // If not found
                if (!found)
                {
                    // Create new image
                    int resX = (boxX * 12) / 10;
                    int resY = (boxY * 12) / 10;
                    bitmap = new Picture(resX, resY);
                } // end if

                // Reset dimensions
                if ((boxX != bitmap.getWidth()) ||
                        (boxY != bitmap.getHeight()))
                    bitmap.reset(0, boxX, boxY);

                // Mark as in use
                cacheInUse.addElement(bitmap);
            } // end if
            else
            {
                bitmap = frame.getBounds();

                // If generated, try binding
                if (!frame.hasLinkCommand())
                    drawn = rend.bindBitmap(bitmap);
            } // end else

            // Render frame into bitmap
            if (!drawn)
            {
                rend.beginFrame();
                // clear is bracketed by getState/setState so that clearing does not lose the
                // renderer state.
                int prevState = rend.getState();
                rend.clear();
                rend.setState(prevState);
                rend.setBuffer(bitmap, boxX, boxY);
                rend.setTranslate(0, 0);
                rend.setTarget(bitmap);
                set.render(offX, offY, time);
                // End frame
                rend.endFrame();
            } // end if
        } // end if

        // Draw bitmap at position, then restore offset
        int lPosX = rend.getTranslateX(), lPosY = rend.getTranslateY();
        rend.setTranslate(x, y);
        rend.drawPicture(bitmap, -offX, -offY, flip, Graphics.TOP | Graphics.LEFT);
        rend.setTranslate(lPosX, lPosY);

        // Return pooled bitmap
        if (!frameBitmap && !single)
        {
            cacheInUse.removeElement(bitmap);
            cachePool.addElement(bitmap);
        } // end if
    }

    public final void paintAt(Graphics graphics, int x, int y)
    {
        Display.getRenderer().attach(graphics);
        paint(x, y);
    }

    public final void setSet(int index, int mode, boolean driven)
    {
        // Set values
        if (m_sets != null)
            m_set = m_sets[index];
        m_mode = mode;
        m_driven = driven;

        this.restart(0);
    }

    public final int getSetIndex()
    {
        if (m_sets == null) return 0;

        int index = 0;
        while (m_set != m_sets[index]) index++;

        return index;
    }

    public final int getSetCount()
    {
        if (m_sets == null)
        {
            if (m_set != null)
                return 1;
            else
                return 0;
        }
        else
            return m_sets.length;
    }

    public final void restart(int index)
    {
        // Reset attribs
        m_index = index;
        // Reset cycle count
        m_cycles = 0;

        // Reset loop count
        if (m_mode == -2)
        {
            if (m_set.isLoopable())
                m_loops = -1;
            else
                m_loops = 1;
        }
        else
            m_loops = m_mode;

        // Reset delay
        m_delay = 0;
    }

    public final int getFrameIndex()
    {
        return m_index;
    }

    public final boolean isFinished()
    {
        return (m_loops == 0);
    }

    public final int getAnchorX()
    {
        return m_set.getAnchorX();
    }

    public final int getAnchorY()
    {
        return m_set.getAnchorY();
    }

    public final int getWidth()
    {
        return m_set.getWidth();
    }

    public final int getHeight()
    {
        return m_set.getHeight();
    }

    /** The tallest box of all the sets. */
    public final int getMaxHeight()
    {
        if (m_sets == null)
            return getHeight();

        int max = 0;
        for (int i = 0; i < m_sets.length; i++)
            max = Math.max(max, m_sets[i].getHeight());
        return max;
    }

    public final int getFrameSize(int index)
    {
        return m_set.getFrame(index).getSize();
    }

    /********************** Memory Managment **********************/
    public final void dispose()
    {
        // Release arrays if need be
        if (m_sets != null)
        {
            int len = m_sets.length;
            while (--len >= 0)
            {
                m_sets[len].releaseAll();
            }

            m_sets = null;
        }
        else if (m_set != null)
        {
            // Clear previous frames
            m_set.releaseAll();
        }

        m_set = null;
    }

    /********************** Utility **********************/
    public final void setLoops(int loops)
    {
        // Get time before
        int time = currentTime();
        setSet(getSetIndex(), loops, m_driven);
        // Seek back
        seekTo(time);
    }

    /******************************** MEMBERS ********************************/
    // Sets
    private FrameSet m_set;
    private FrameSet[] m_sets;

    // Frame
    private int m_index, m_delay;
    private int m_speed = ONE;

    // Mode
    private boolean m_driven;
    private int m_mode, m_loops, m_cycles;

    // Timing
    private static int m_shift = 10, ONE = 1 << m_shift;
    // Whether frame bitmaps are used
    private static boolean cacheEnabled = true;

    // Pools of objects
    private static Vector cacheInUse, cachePool;

}
