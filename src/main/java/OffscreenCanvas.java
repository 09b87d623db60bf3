import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Offscreen canvas graphics
 */
public final class OffscreenCanvas
{
    /**
     * Create empty canvas
     */
    public OffscreenCanvas()
    {
        int[] tempColor;
        Image tempImage;
        Graphics tempGraph;

        // Set paint color if none set
        if (transparentColor == -1) {
            // Set transparent color
            tempImage = Image.createImage(1, 1);
            tempGraph = tempImage.getGraphics();
            tempGraph.setColor(0xFFFF00FF);
            tempGraph.fillRect(0, 0, 1, 1);
            tempColor = new int[1];
            tempImage.getRGB(tempColor, 0, 1, 0, 0, 1, 1);
            transparentColor = tempColor[0];
        } // end if
    }

    /**
     * Resize underlying canvas and clear it
     *
     * @param width        width of canvas
     * @param height       height of canvas
     * @param posX         unused
     * @param posY         unused
     * @param ignoreCache  unused
     *
     * @return true if the back buffer image was recreated
     */
    public final boolean resize(int width, int height, int posX, int posY,
                                boolean ignoreCache)
    {
        boolean refreshed = false;
        int oWidth, oHeight;
        boolean resizeW, resizeH;

        // Reset offset
        m_offs_x = m_offs_y = 0;

        // Get dimensions
        m_width = width;
        m_height = height;
        oWidth = oHeight = 0;

        // If old image, get dimensions
        if (m_back_buf != null) {
            oWidth = m_back_buf.getWidth();
            oHeight = m_back_buf.getHeight();
        } // end if

        // Check for resize
        resizeW = m_width > oWidth; resizeH = m_height > oHeight;
        refreshed = resizeW || resizeH;

        // If resize, recreate
        if (refreshed) {
            // Set dimensions
            oWidth = resizeW ? ((m_width * 120) / 100) : oWidth;
            oHeight = resizeH ? ((m_height * 120) / 100) : oHeight;

            // Create image
            m_back_buf = Image.createImage(oWidth, oHeight);
            m_back_buf_graph = m_back_buf.getGraphics();
            m_back_buf_graph.setClip(0, 0, oWidth, oHeight);

            // Create buffer
            m_buffers[BUFFER_NORMAL] = new int[oWidth * oHeight];
        } // end if

        // Fill with clear
        m_back_buf_graph.setColor(transparentColor);
        m_back_buf_graph.fillRect(0, 0, m_width, m_height);
        m_back_buf_dirty = true;

        // Add image
        m_back_buf_image = m_back_buf;

        // Return state
        return refreshed;
    }


    /**
     * Read the image into the pixel buffer and apply a tint; 0xFF808080 leaves colors unchanged
     *
     * @param tint  tint color to apply
     */
    public final void applyTint(int tint)
    {
        int i, len, col, bC, part;
        int aOff;

        // Save tint
        m_tint = tint;

        // Get back buffer
        int[] buf = m_buffers[BUFFER_NORMAL];
        boolean backBuf = m_back_buf == m_back_buf_image;

        // Convert to RGB
        m_back_buf_image.getRGB(buf, 0, m_width, 0, 0, m_width, m_height);

        // If neutral tint
        if (tint == 0xFF808080)
        {
            // If target is the back buffer
            if (backBuf)
            {
                // Set length
                i = m_width * m_height;
                while (--i >= 0)
                {
                    col = buf[i];
                    // Clear colors match
                    if (col == transparentColor)
                        buf[i] = 0x00000000;
                }
            }
        }
        else
        {
            int rA, gA, bA;

            // Get colors
            rA = (tint & 0x00FF0000) - 0x00800000;
            gA = (tint & 0x0000FF00) - 0x00008000;
            bA = (tint & 0x000000FF) - 0x00000080;

            // Increment
            rA <<= 1; gA <<= 1; bA <<= 1;

            // Cap
            rA = (rA == 0x00FE0000) ? 0x00FF0000 : rA;
            gA = (gA == 0x0000FE00) ? 0x0000FF00 : gA;
            bA = (bA == 0x000000FE) ? 0x000000FF : bA;

            // If modifying buf, make clear
            if (backBuf)
            {
                // Set length
                len = m_width * m_height;

                i = len;
                while (--i >= 0)
                {
                    col = buf[i];

                    // If transparent color
                    if (col == transparentColor)
                    {
                        // Make clear
                        buf[i] = 0x00000000;
                    }
                    else
                    {
                        // Our color
                        aOff = (col & 0x00FF0000) + rA; // Red
                        aOff = aOff > 0x00FF0000 ? 0x00FF0000 : aOff < 0 ? 0 : aOff;
                        bC = aOff;

                        aOff = (col & 0x0000FF00) + gA; // Green
                        aOff = aOff > 0x0000FF00 ? 0x0000FF00 : aOff < 0 ? 0 : aOff;
                        bC |= aOff;

                        aOff = (col & 0x000000FF) + bA; // Blue
                        aOff = aOff > 0x000000FF ? 0x000000FF : aOff < 0 ? 0 : aOff;
                        bC |= aOff;

                        // Apply back color
                        buf[i] = tint & 0xFF000000 | bC;
                    }
                }
            }
            else
            {
                // Only find offset
                if ((aOff = (tint & 0xFF000000) >>> 24) == 255)
                    aOff = 256;

                // Adjust
                aOff <<= 16;

                // Set length
                len = m_width * m_height;
                i = len;
                while (--i >= 0)
                {
                    col = buf[i];

                    // Our color
                    part = (col & 0x00FF0000) + rA; // Red
                    part = part > 0x00FF0000 ? 0x00FF0000 : part < 0 ? 0 : part;
                    bC = part;

                    part = (col & 0x0000FF00) + gA; // Green
                    part = part > 0x0000FF00 ? 0x0000FF00 : part < 0 ? 0 : part;
                    bC |= part;

                    part = (col & 0x000000FF) + bA; // Blue
                    part = part > 0x000000FF ? 0x000000FF : part < 0 ? 0 : part;
                    bC |= part;

                    // Scale current alpha by tint alpha
                    buf[i] = (col >>> 24) * aOff & 0xFF000000 | bC;
                }
            }
        }

        // Mark dirty
        m_back_buf_dirty = true;

        // Add image
        m_back_buf_image = m_back_buf;
    }

    /**
     * Draw canvas onto target
     *
     * @param target  target to draw onto
     * @param mask    unused
     * @param line    unused
     * @param x       x coordinate to draw at
     * @param y       y coordinate to draw at
     */
    public final void drawTo(Graphics target, Image mask, int line, int x, int y)
    {
        int[] buf;
        int width, height;
        int scaleX, scaleY;

        // Get vars
        width = m_width;
        height = m_height;

        // Set default buffer
        buf = m_buffers[BUFFER_NORMAL];

        // Get scale
        scaleX = m_scale_x; scaleY = m_scale_y;

        // If scale, calculate
        if ((scaleX != 1024) ||
                (scaleY != 1024))
        {
            // Scale width and height
            width = (width * scaleX) >> 10;
            height = (height * scaleY) >> 10;

            // If invalid, abort
            if ((width <= 0) || (height <= 0))
                return;

            // Get scale of previous and current
            int lSx = (m_width * m_last_scale_x) >> 10,
                    lSy = (m_height * m_last_scale_y) >> 10;
            // Mark dirty if different lengths
            m_back_buf_dirty |= (lSx != width) || (lSy != height);
            // Save for comparison
            m_last_scale_x = scaleX;
            m_last_scale_y = scaleY;

            // Get length
            int len = width * height;

            // Check need for create
            boolean create = (m_buffers[BUFFER_ALT] == null) || (len > m_buffers[BUFFER_ALT].length);

            // If missing or too small, create
            if (create)
            {
                // Create buffer, and increase with extra
                m_buffers[BUFFER_ALT] = new int[((len * 120) / 100)];
                Engine.memory.onAllocate();

                // Mark that we want to be dirty
                m_back_buf_dirty = true;
            } // end if

            // Get scaled buffer
            int[] scaledBuf = m_buffers[BUFFER_ALT];

            if (m_back_buf_dirty)
            {
                // Fixed-point source steps per target pixel
                int xLn = (m_width << 10) / width,
                        yLn = (m_height << 10) / height,
                        xP = 0, yP = 0;
                // Set i
                int i = 0;

                // Without blending
                for (int ny = height; --ny >= 0; )
                {
                    // Get x start
                    xP = ((yP >> 10) * m_width) << 10;

                    int nx = width;
                    while (--nx >= 0)
                    {
                        scaledBuf[i++] = buf[xP >> 10];
                        xP += xLn;

                        // 8 more at a time
                        if (nx > 8)
                        {
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            scaledBuf[i++] = buf[xP >> 10];
                            xP += xLn;
                            nx -= 8;
                        } // end if
                    } // end while

                    // New Y position
                    yP += yLn;
                } // end for
            }

            // Set new buffer
            buf = scaledBuf;
        } // end if

        // Draw buffer, through an image: MicroEmulator's drawRGB neither clips nor blends alpha
        target.drawImage(Image.createRGBImage(buf, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);

        // Mark not dirty
        m_back_buf_dirty = false;
    }

    /****************************** GET/SET *******************************/
    public final Graphics getGraphics() { return m_back_buf_graph; }

    /****************************** MEMBERS *******************************/
    // Image
    private Image m_back_buf, m_back_buf_image;
    private Graphics m_back_buf_graph = null;
    // Temporary buffers
    private static final int BUFFER_NORMAL = 0;
    private static final int BUFFER_ALT = 1;
    // Buffers
    private int[][] m_buffers = new int[4][];

    // Whether buffer is dirty
    private boolean m_back_buf_dirty;

    // Size
    private int m_width, m_height;
    private int m_offs_x, m_offs_y;
    // Render property
    private int m_tint;

    // Scaling (1024 = 1.0)
    private int m_scale_x = 1024;
    private int m_scale_y = 1024;
    private int m_last_scale_x = 1024;
    private int m_last_scale_y = 1024;

    private static int transparentColor = -1;
}
