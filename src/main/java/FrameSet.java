/**
 * Set of frames loaded from a resource stream, with timing and drawing utilities.
 */
public final class FrameSet
{
    /********************************* INITIALIZERS ******************************/
    /**
     * Load frame set
     *
     * @param id         resource id, -1 for a single empty frame
     * @param immediate  whether frame pictures load at once; if false they are queued and the
     *                   pending read position is reset
     */
    public FrameSet(int id, boolean immediate)
    {
        // Single frame placeholder
        if (id == -1)
        {
            // Create, if not created
            if (m_single_frame == null)
            {
                // Create single frame
                m_single_frame = new Frame[] { new Frame(true, this) };
            } // end if

            // Set frame
            m_frames = m_single_frame;
            m_durations = SINGLE_MAX;
            m_frame_map = SINGLE_ZERO;
            m_starts = SINGLE_ZERO;

            // Return
            return;
        } // end if

        if (!immediate)
            ResourceText.resetPendingIndex();

        // Create stream
        StateStream stream = null;
        int i, amount;

        // Create stream
        stream = Display.openStream(id);

        int flags = stream.readUnsignedByte();
        // A clear bit 0 means a signed short hot spot with byte sizes. A set bit means unsigned
        // shorts for both.
        boolean cutDown = (flags & 1) == 0;
        // A clear bit 1 means byte durations, otherwise unsigned shorts.
        boolean byteDurations = (flags & 2) == 0;

        // Read amount
        amount = stream.readUnsignedByte();

        // Create info
        m_durations = new int[amount];
        m_starts = new int[amount];
        // If multiple frames, get map
        if (amount > 1)
            m_frame_map = new int[amount];
        // Create frames
        m_frames = new Frame[amount];

        // Get if loop
        m_loop = stream.readBoolean();

        m_absolute_time = stream.readBoolean();

        // Read hot spot
        if (cutDown) {
            m_anchor_x = stream.readShort();
            m_anchor_y = stream.readShort();
            // Get size
            m_width = stream.readUnsignedByte();
            m_height = stream.readUnsignedByte();
        }
        else
        {
            m_anchor_x = stream.readUnsignedShort();
            m_anchor_y = stream.readUnsignedShort();
            // Get size
            m_width = stream.readUnsignedShort();
            m_height = stream.readUnsignedShort();
        }

        // Skip byte
        stream.readUnsignedByte();

        // Read map information
        for (i = 0; i < amount; i++)
        {
            // Read map if need be
            int map_to = stream.readUnsignedByte();
            if (m_frames.length > 1)
                m_frame_map[i] = map_to;

            // If not mapped, create instance
            if (!isFrameShared(i))
            {
                // Create
                m_frames[i] = new Frame(false, this);
            }
        } // end for

        // Loop through durations
        int appTime = 0;
        boolean infinite = false;

        for (i = 0; i < amount; i++)
        {
            // Get time
            int time;

            if (byteDurations)
            {
                time = stream.readUnsignedByte();
            }
            else
            {
                time = stream.readUnsignedShort() & 65535;
            }

            // 0 means infinite
            if (time == 0)
            {
                // Set infinite time
                time = Integer.MAX_VALUE;
                // Mark as infinite
                infinite = true;
            } // end if

            // Save duration
            m_durations[i] = time;
            // Starts are cumulative. For example, durations 5, 5, 10 give starts 0, 5, 10 and a
            // total of 20.
            m_starts[i] = appTime;
            appTime += time;
        } // end for

        // If not infinite, set duration to last
        if (!infinite)
            m_duration = m_starts[amount - 1] + m_durations[amount - 1];

        // Skip flag
        stream.readBoolean();

        // Create frames
        for (i = 0; i < amount; i++)
        {
            // Only if not mapped
            if (isFrameShared(i))
                continue;

            // Read frame
            m_frames[i].load(stream, cutDown, immediate);
        } // end for

        // If multiple frames
        if (amount > 1)
        {
            int mapIndex = -1;
            // Loop
            for (i = 0; i < amount; i++)
            {
                // Get map
                mapIndex = m_frame_map[i];
                // If mapped, share the target frame
                if (isFrameShared(i))
                {
                    m_frames[i] = m_frames[mapIndex];
                } // end if
            } // end for
        } // end if
    }

    /****************************** GET/SET ************************************/
    public final int getAnchorX() { return m_anchor_x; }
    public final int getAnchorY() { return m_anchor_y; }
    public final int getWidth() { return m_width; }
    public final int getHeight() { return m_height; }

    public final int getFrameCount() { return m_frames.length; }
    public final boolean isLoopable() { return m_loop; }

    public final int getTotalDuration() { return m_duration; }
    public final int getFrameStart(int frame) { return m_starts[frame]; }
    public final int getFrameDuration(int frame) { return m_durations[frame]; }

    /****************************** RENDER *************************************/
    public final void render(int x, int y, int currentTime)
    {
        // Get modded time
        int modTime = currentTime;
        int rem = 0;

        // Wrap time into the animation length
        if (currentTime >= m_duration)
            modTime = modTime % m_duration;

        // Find last frame starting at or before the time
        int foundFrame = -1;
        for (int i = m_durations.length; --i >= 0;)
        {
            // If time after frame, found!
            if (modTime >= m_starts[i])
            {
                foundFrame = i;
                break;
            } // end if
        } // end for

        // Get proper time for frame
        if (!m_absolute_time)
        {
            // Get relative modded time
            rem = modTime;
            rem -= m_starts[foundFrame];

            // Use relative time
            currentTime = rem;
        } // end if

        // Paint frame
        m_frames[foundFrame].paint(x, y, currentTime);
    }

    /****************************** UTILITY ************************************/
    public final Frame getFrame(int frameIndex)
    {
        return m_frames[frameIndex];
    }

    private boolean isFrameShared(int index)
    {
        return ((m_frames.length > 1) && (m_frame_map[index] != 255));
    }

    /****************************** MEM MANAGEMENT *****************************/
    public final void releaseAll()
    {
        // Release all frames
        for (int i = m_frames.length; --i >= 0;)
        {
            m_frames[i].clearBounds();
        } // end for
    }

    /****************************** ASYNC **************************************/

    public final boolean isReady()
    {
        return m_ready;
    }

    /****************************** MEMBERS *************************************/
    private int m_anchor_x, m_anchor_y;                 // Hot spot
    private int m_width, m_height;                      // Box size

    private Frame[] m_frames;                           // Frames
    private int[] m_durations;                          // Durations
    private int[] m_starts;                             // Time offsets
    private int[] m_frame_map;                          // Frame mappings
    private int m_duration = Integer.MAX_VALUE;         // Animation duration

    private boolean m_loop, m_absolute_time;            // Animation attributes
    private boolean m_ready = true;                     // If has been loaded

    // Pre-set arrays
    private static final int[] SINGLE_ZERO = new int[1];
    private static final int[] SINGLE_MAX = { Integer.MAX_VALUE };
    private static Frame[] m_single_frame;
}
