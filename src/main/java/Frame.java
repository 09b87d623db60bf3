/**
 * Holds one drawing record read from a StateStream in compact form, with byte-sized coordinates,
 * or full form, with shorts: a size, a list of Rects tagged with ids, and a list of drawing
 * commands kept as int arrays whose element 0 is the type. Images and sprites are registered with
 * ResourceText while loading, and the slots it returns are stored in the commands for paint to
 * look up. paint replays the commands in order through Display's Renderer, and getBounds gives a
 * Picture sized from the tile set, kept until clearBounds. Unless built with empty set, load must
 * run before paint, findFrame or hasLinkCommand, since the arrays are null until then.
 */
public final class Frame {
    private int size;
    private Rect[] frames;
    private int[][] commands;
    private Picture bounds;
    private FrameSet tileSet;

    /**
     * Shared zero-length arrays used for empty lists, so records with no frames or no commands
     * allocate nothing.
     */
    private static final Rect[] EMPTY_FRAMES = new Rect[0];
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    /**
     * Output buffer for enqueueImage, shared by every Frame; load copies both values out right
     * after each call.
     */
    private static int[] scratch = new int[2];

    public Frame(boolean empty, FrameSet tileSet) {
        if (empty) {
            this.frames = EMPTY_FRAMES;
            this.commands = EMPTY_COMMANDS;
        }
        this.tileSet = tileSet;
    }

    public final int getSize() {
        return size;
    }

    public final void load(StateStream in, boolean compact, boolean immediate) {
        // Size header
        if (compact) {
            // The first header value is read and discarded; only the second becomes size.
            in.readUnsignedByte();
            size = in.readUnsignedByte();
        } else {
            in.readShort();
            size = in.readShort();
        }

        // Frames
        int count = in.readUnsignedByte();
        // The frame count is one unsigned byte, so a record holds at most 255 Rects.
        if (count == 0) {
            this.frames = EMPTY_FRAMES;
        } else {
            this.frames = new Rect[count];
        }

        for (int i = 0; i < count; i++) {
            // The id stored in each Rect is the value findFrame matches.
            int id = in.readUnsignedByte();
            int left, top, width, height;
            if (compact) {
                // Compact positions are signed bytes, -128 to 127, while sizes are unsigned, 0 to
                // 255.
                left = in.readByte();
                top = in.readByte();
                width = in.readUnsignedByte();
                height = in.readUnsignedByte();
            } else {
                left = in.readShort();
                top = in.readShort();
                width = in.readShort();
                height = in.readShort();
            }
            this.frames[i] = new Rect(left, top, width, height, id);
        }

        // Commands
        count = in.readShort();
        // The command count is a short in both forms.
        if (count == 0) {
            this.commands = EMPTY_COMMANDS;
        } else {
            this.commands = new int[count][];
        }

        for (int i = 0; i < count; i++) {
            int[] cmd = null;
            // Layouts by type: 1 is an image with x, y and two ResourceText values at 3 and 4; 9 a
            // sprite with x, y and a slot at 4; 7 a clip with x, y, width and height; anything
            // else a colour at 1 followed by four values or by a polygon.
            int type = in.readUnsignedByte();

            if (type == 1) {
                cmd = new int[5];
                if (compact) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                }
                // The high nibble holds the scale minus one and the low nibble a palette index,
                // so 0x35 gives scale 4 and palette index 5.
                int packed = in.readUnsignedByte();
                int scale = (packed >> 4) + 1;
                int paletteIndex = packed & 0xF;
                int resId = in.readInt();
                int paletteMode = in.readUnsignedByte();
                // Fills scratch[0], which paint passes to getPictureAt, and scratch[1], whose 1
                // and 2 bits paint turns into the draw mode.
                ResourceText.enqueueImage(resId, paletteMode, paletteIndex, scale, immediate, scratch);
                cmd[3] = scratch[0];
                cmd[4] = scratch[1];

            } else if (type == 9) {
                cmd = new int[5];
                if (compact) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                }
                // The skipped byte sits where type 1 keeps its packed scale and palette byte.
                in.readUnsignedByte();
                int resId = in.readInt();
                // paint later hands this slot to getSpriteSlotAt; element 3 stays 0.
                cmd[4] = ResourceText.registerSpriteSlot(resId, immediate);

            } else if (type == 7) {
                cmd = new int[5];
                if (compact) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                    cmd[3] = in.readUnsignedByte();
                    cmd[4] = in.readUnsignedByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                    cmd[3] = in.readShort();
                    cmd[4] = in.readShort();
                }

            } else {
                int color = in.readInt();
                boolean isPolygon = false;
                int stride = 2;

                // Types 6 and 8 carry a vertex count; type 8 takes six values per vertex, the
                // others two. A type 6 record with 3 vertices gives a 9-int array: type, colour,
                // 3, then six coordinates.
                if (type == 8 || type == 6) {
                    if (type == 8) {
                        stride = 6;
                    }
                    isPolygon = true;
                } else {
                    cmd = new int[6];
                }

                if (compact) {
                    int vertexCount;
                    if (isPolygon) {
                        vertexCount = in.readUnsignedByte();
                        cmd = new int[3 + vertexCount * stride];
                        cmd[2] = vertexCount;
                        int totalCoords = vertexCount * stride;
                        for (int j = 0; j < totalCoords; j++) {
                            cmd[j + 3] = in.readByte();
                        }
                    } else {
                        cmd[2] = in.readByte();
                        cmd[3] = in.readByte();
                        // In compact form only type 2 reads its last two values, a line's end
                        // point, as signed; the rest read them, a size, as unsigned.
                        if (type == 2) {
                            cmd[4] = in.readByte();
                            cmd[5] = in.readByte();
                        } else {
                            cmd[4] = in.readUnsignedByte();
                            cmd[5] = in.readUnsignedByte();
                        }
                    }
                } else {
                    // Full form reads four shorts into elements 2 to 5, or for polygons
                    // vertexCount * stride shorts from element 3.
                    int baseIdx = 2;
                    int coordCount = 4;
                    if (isPolygon) {
                        int vertexCount = in.readUnsignedByte();
                        cmd = new int[3 + vertexCount * stride];
                        cmd[2] = vertexCount;
                        baseIdx = 3;
                        coordCount = vertexCount * stride;
                    }
                    for (int j = 0; j < coordCount; j++) {
                        cmd[baseIdx + j] = in.readShort();
                    }
                }
                // Set only now because a polygon's array is created after its vertex count is
                // read.
                cmd[1] = color;
            }

            cmd[0] = type;
            this.commands[i] = cmd;
        }
    }

    /**
     * Commands are drawn in stream order with the origin moved to the offset. The translation, and
     * any clip changed by a type 7 command, are restored before returning. time is the position
     * that visible sprites are seeked to.
     */
    public final void paint(int offsetX, int offsetY, int time) {
        boolean clipSaved = false;
        int savedX = 0, savedY = 0, savedW = 0, savedH = 0;

        Renderer painter = Display.getRenderer();
        // Kept so the translation in force before the call is put back at the end.
        int origTx = painter.getTranslateX();
        int origTy = painter.getTranslateY();

        painter.setTranslate(offsetX, offsetY);

        int[][] cmds = this.commands;
        int count = cmds.length;

        for (int i = 0; i < count; i++) {
            int[] cmd = cmds[i];
            int type = cmd[0];

            if (type == 1) {
                // Draw image
                int x = cmd[1];
                int y = cmd[2];
                int resId = cmd[3];
                int frame = 0;
                Picture pic = ResourceText.getPictureAt(resId);

                int info = cmd[4];
                int mode = 0;
                // The 1 bit of the stored flags gives mode 1 and the 2 bit adds 2, so flags 3 give
                // mode 3; other bits are ignored.
                if ((info & 1) != 0) mode = 1;
                if ((info & 2) != 0) mode = mode | 2;

                painter.drawPicture(pic, x, y, mode, 20);

            } else if (type == 7) {
                // Set clip
                if (!clipSaved) {
                    // The first clip command saves the incoming clip; each later one restores it
                    // before clipping, so every clip is cut from the original rather than from the
                    // previous one.
                    clipSaved = true;
                    savedX = painter.getClipX();
                    savedY = painter.getClipY();
                    savedW = painter.getClipWidth();
                    savedH = painter.getClipHeight();
                } else {
                    painter.setClip(savedX, savedY, savedW, savedH);
                }
                // Apply new clip
                painter.clipRect(cmd[1] + offsetX, cmd[2] + offsetY, cmd[3], cmd[4]);

            } else if (type == 9) {
                // Draw sprite (animation)
                int x = cmd[1] + offsetX;
                int y = cmd[2] + offsetY;
                int resId = cmd[4];

                AnimationPlayer anim = ResourceText.getSpriteSlotAt(resId);
                // The sprite's box runs from x - anchorX to x - anchorX + width; with x 100,
                // anchor 10 and width 20 it spans 90 to 110 and is drawn only if that overlaps the
                // clip horizontally, and likewise vertically.
                FrameSet fs = anim.getCurrentSet();

                // Only draw if within clip bounds
                if (x - fs.getAnchorX() + fs.getWidth() > painter.getClipX()
                    && y - fs.getAnchorY() + fs.getHeight() > painter.getClipY()
                    && x - fs.getAnchorX() < painter.getClipX() + painter.getClipWidth()
                    && y - fs.getAnchorY() < painter.getClipY() + painter.getClipHeight()) {
                    // Only visible sprites are seeked, so hidden ones keep their previous
                    // position.
                    anim.seekTo(time);
                    anim.paint(x, y);
                }

            } else {
                // Vector drawing commands (lines, rects, polygons, etc.)
                painter.setColor(cmd[1]);

                if (type == 4) { // drawRect
                    painter.drawRect(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 3) { // fillRect
                    painter.fillRect(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 2) { // drawLine
                    painter.drawLine(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 5) { // drawArc
                    painter.drawArc(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 6) { // fillPolygon
                    painter.fillPolygon(cmd, 3, cmd[2]);
                } else { // drawPolygon
                    // Every remaining type, 8 included, reaches drawPolygon with the count from
                    // element 2 and the values from element 3.
                    painter.drawPolygon(cmd, 3, cmd[2]);
                }
            }
        }

        if (clipSaved) {
            painter.setClip(savedX, savedY, savedW, savedH);
        }
        painter.setTranslate(origTx, origTy);
    }

    public final Rect[] getFrames() {
        return this.frames;
    }

    /**
     * Searches from the end, so with duplicate ids the last Rect wins; returns null when no id
     * matches.
     */
    public final Rect findFrame(int id) {
        int i = this.frames.length;
        while (--i >= 0) {
            if (this.frames[i].id == id) {
                return this.frames[i];
            }
        }
        return null;
    }

    public final int[][] getCommands() {
        return this.commands;
    }

    /**
     * Built lazily, with the tile set's box size, and cached until
     * clearBounds drops it.
     */
    public final Picture getBounds() {
        // Sized from the tile set passed to the constructor, at the first call after construction
        // or after clearBounds.
        if (bounds == null) {
            int w = tileSet.getWidth();
            int h = tileSet.getHeight();
            bounds = new Picture(w, h);
        }
        return bounds;
    }

    /**
     * True as soon as any command has type 9, the sprite type; false for an empty list.
     */
    public final boolean hasLinkCommand() {
        int i = commands.length;
        while (--i >= 0) {
            if (commands[i][0] == 9) {
                return true;
            }
        }
        return false;
    }

    public final void clearBounds() {
        // The next getBounds call creates a new Picture.
        if (bounds != null) {
            bounds = null;
        }
    }
}
