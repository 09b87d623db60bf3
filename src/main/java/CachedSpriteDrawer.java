import javax.microedition.lcdui.Graphics;

/**
 * Draws animation frames, caching tinted copies in offscreen canvases.
 */
public final class CachedSpriteDrawer
{
    private static int createdCount = 0;

    /**
     * Clear all cached objects
     */
    public final void clearCache()
    {
        m_cache = null;
    }

    /**
     * Draw given object at given coordinates
     *
     * @param g        graphics to draw to
     * @param disp_x   x coordinate for draw
     * @param disp_y   y coordinate for draw
     * @param id       animation to draw
     * @param tint     tint level to use on sprite, 128 for none
     */
    final void draw(Graphics g, int disp_x, int disp_y,
                    int id, int tint)
    {
        // Tint 128 becomes 0xFF808080 below, which applyTint treats as no change, so the cache is
        // skipped.
        boolean direct_draw = tint == 128;

        // Get player
        AnimationPlayer spritePlay = Resources.getInstance().getAnimation(id);

        // If defaults, draw and return
        if (direct_draw)
        {
            spritePlay.paintAt(g, disp_x, disp_y);
            return;
        } // end if

        // If cache empty, create
        if (m_cache == null)
            m_cache = new IntKeyMap(573);

        // Get info
        int frameIndex = spritePlay.getFrameIndex(),
                anchorX = spritePlay.getAnchorX(), anchorY = spritePlay.getAnchorY(),
                width = spritePlay.getWidth(), height = spritePlay.getHeight();

        // Drop the two low bits of the tint
        tint &= ~3;

        // Get key
        int key = (tint << 24) ^ frameIndex << 8 ^ id;

        // Get cached canvas
        m_canvas = (OffscreenCanvas) m_cache.get(key);

        // If null, create
        if (m_canvas == null)
        {
            // Create drawer
            m_canvas = new OffscreenCanvas();

            // Set size
            m_canvas.resize(width, height, 0, 0, true);

            // Draw image with offset
            spritePlay.paintAt(m_canvas.getGraphics(), anchorX, anchorY);

            // Create color
            int color = 0xFF000000 | (tint << 16) | (tint << 8) | (tint);

            // Apply tint
            m_canvas.applyTint(color);

            // Add to cache
            m_cache.put(key, m_canvas);

            // Increment amount created
            createdCount++;
        }

        // Draw current
        m_canvas.drawTo(g, null, 0, disp_x - anchorX, disp_y - anchorY);
    }

    /******************************** MEMBERS *****************************/
    // Cache for created objects
    private IntKeyMap m_cache = null;
    // Drawable canvas if needed to create
    private OffscreenCanvas m_canvas = null;
}
