/*
 * Loads and caches game graphics: colour palettes, sprite frame sets, pictures and animated sprite
 * slots. Pictures are decoded from raw pixel resources by building a whole PNG file in memory and
 * passing it to Image.createImage. That file holds stored, uncompressed deflate data with its own
 * CRC-32 and Adler-32, and the decode supports optional scaling and mirroring and either
 * palette-indexed or RGBA output. Pictures are decoded at once, or queued by enqueueImage in
 * resource-id order and drained by loadNextPending one entry per call. Callers keep the slot index
 * from outResult and read the picture back with getPictureAt.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceText {
  /**
   * CRC-32 lookup table, built on first use by crc32.
   */
  private static int[] crcTable;
  /**
   * pictureCache is keyed by a string built from palette mode and resource id; spriteCache is
   * keyed by the resource id as an Integer.
   */
  private static Hashtable pictureCache;
  private static Hashtable spriteCache;
  /**
   * Flat array of 5-int entries: slot index, resource id, palette mode, palette offset and scale.
   * pendingCount is the number of entries, and pendingIndex is the next entry loadNextPending
   * decodes.
   */
  private static int[] pendingQueue;
  private static int pendingCount;
  private static int pendingIndex;

  /**
   * Picture slots. The four arrays below run parallel to it, are indexed by slot, and double
   * together when full. A slot holds null until its picture is decoded.
   */
  private static Vector pictures = new Vector(609, 609);
  private static short[] pictureFlags = new short[609];
  private static int[] pictureIds = new int[609];
  private static byte[] pictureModes = new byte[609];
  private static short[] pictureOffsets = new short[609];
  /**
   * One ARGB colour array per palette, indexed by palette mode in encodePng.
   */
  private static int[][] palettes;
  /**
   * Sprite slots, parallel to spriteSlotIds and spriteSlotFlags; slotPlaceholder marks a slot as
   * taken while its sprite loads.
   */
  private static Vector spriteSlots;
  private static short[] spriteSlotFlags;
  private static int[] spriteSlotIds;
  private static Object slotPlaceholder;

  /**
   * The index stream holds one 4-byte palette resource id per palette, so its size / 4 gives the
   * count. Each palette stream holds 3 bytes (red, green, blue) per colour.
   */
  public static void loadPalettes() {
    StateStream stream = Display.openStream(1114121);
    palettes = new int[stream.size() >> 2][];

    for (int i = 0; i < palettes.length; i++) {
      try {
        int paletteResourceId = stream.readInt();
        StateStream paletteStream = Display.openStream(paletteResourceId);

        int colorCount = paletteStream.size() / 3;
        palettes[i] = new int[colorCount];

        for (int j = 0; j < colorCount; j++) {
          int r = paletteStream.readUnsignedByte();
          int g = paletteStream.readUnsignedByte();
          int b = paletteStream.readUnsignedByte();
          // Packed as opaque ARGB: bytes 0x12, 0x34 and 0x56 give 0xFF123456.
          palettes[i][j] = 0xFF000000 | r << 16 | g << 8 | b;
        }

        // Colour 0 is transparent
        palettes[i][0] = 0;
      } catch (Exception ioEx) {}
    }
  }

  public static void resetPendingIndex() {
    pendingIndex = 0;
  }

  /**
   * Frame sets are cached by resource id and built only on a cache miss. A non-immediate request
   * also rewinds the picture queue's pendingIndex to 0.
   */
  public static FrameSet getSprite(int resourceId, boolean immediate) {
    if (!immediate) pendingIndex = 0;

    if (spriteCache == null) {
      // The first call only creates the table, since it cannot hold anything yet.
      spriteCache = new Hashtable();
    } else {
      FrameSet cached = (FrameSet)spriteCache.get(new Integer(resourceId));
      if (cached != null) return cached;
    }

    FrameSet set = null;
    try {
      set = new FrameSet(resourceId, immediate);
    } catch (Exception ioEx) {}
    // A failed load returns null and is not cached, so the next request tries again.
    if (set != null) spriteCache.put(new Integer(resourceId), set);
    return set;
  }

  public static FrameSet getSprite(int resourceId) {
    return getSprite(resourceId, false);
  }

  public static FrameSet[] getSprites(int[] resourceIds) {
    FrameSet[] sets = new FrameSet[resourceIds.length];
    // Every set is requested non-immediately; a set that fails to load is null in the result.
    for (int i = 0; i < resourceIds.length; i++) sets[i] = getSprite(resourceIds[i], false);
    return sets;
  }

  public static Image getImage(int resourceId) {
    return getPicture(resourceId).image;
  }

  public static Picture getPicture(int resourceId) {
    // Pictures fetched this way are stored in the cache under palette mode 0.
    return loadCachedPicture(resourceId, 0, 1024);
  }

  private static Picture loadCachedPicture(int resourceId, int paletteMode, int scale) {
    Picture picture = null;

    if (resourceId != -1) {
      if (pictureCache == null) {
        picture = null;
      } else {
        String cacheKey = "" + paletteMode + "." + 1024 + "." + 1024  + "." + resourceId;
        picture = (Picture)pictureCache.get(cacheKey);
      }

      if (picture != null) return picture;

      // On a cache miss the resource header supplies the decode parameters: a first byte whose
      // high nibble plus one is the scale factor, then the id of the pixel data and its palette
      // mode. A first byte of 0x10 gives factor 2, passed to encodePng as 2048, which doubles each
      // side.
      StateStream stream = Display.openStream(resourceId);
      try {
        int packedSize = stream.readUnsignedByte();
        int scaleBits = packedSize >> 4;
        int frameCount = scaleBits + 1;
        int unscaledSize = stream.readInt();
        picture = encodePng(unscaledSize, stream.readUnsignedByte(), 0, frameCount << 10);
      } catch (Exception ioEx) {}

      if (pictureCache == null) pictureCache = new Hashtable();
      String putKey = "" + paletteMode + "." + 1024 + "." + 1024 + "." + resourceId;
      // A read or decode failure leaves picture null, which is returned but not cached.
      if (picture != null) pictureCache.put(putKey, picture);
    }

    return picture;
  }

  /**
   * Finds or reserves a picture slot for one resource at one palette mode, scale and offset, and
   * writes the slot index to outResult[0]. outResult[1] gets paletteIndex, except in mode 255,
   * where the index instead becomes the offset passed to encodePng and outResult[1] stays 0. The
   * picture is decoded now when immediate is set; otherwise it is queued for loadNextPending.
   */
  public static void enqueueImage(int resourceId, int paletteMode, int paletteIndex, int scale, boolean immediate, int[] outResult) {
    boolean hasPaletteOffset = true;
    int paletteOffset = 0;
    outResult[1] = 0;

    if (paletteMode != 253) {
      if (paletteMode == 255) {
        paletteOffset = paletteIndex;
        hasPaletteOffset = false;
      }
    }

    // Scale and offset share one short: scale 2 with offset 3 packs to (1 << 8) | 3 = 259.
    int packedScale = (scale - 1) << 8;
    int packedScaleOffset = packedScale | paletteOffset;

    int index;
    // Searched from the newest slot down. A matching id with the same mode and packed value reuses
    // that slot, and id -1 matches any earlier -1 slot whatever its mode.
    for (index = pictures.size(); --index >= 0; ) {
      if (pictureIds[index] == resourceId) {
        if (resourceId == -1
            || (paletteMode == (0xFF & pictureModes[index]) && packedScaleOffset == pictureOffsets[index])) {
          outResult[0] = index;
          if (hasPaletteOffset) outResult[1] = paletteIndex;
          return;
        }
      }
    }

    index = pictures.size();

    // All four parallel arrays double together once every slot is in use; the Vector grows by
    // itself.
    if (index == pictureIds.length) {
      int[] newPictureIds = new int[index << 1];
      byte[] newPictureModes = new byte[index << 1];
      short[] newPictureFlags = new short[index << 1];
      short[] newPictureOffsets = new short[index << 1];

      System.arraycopy(pictureIds, 0, newPictureIds, 0, index);
      System.arraycopy(pictureModes, 0, newPictureModes, 0, index);
      System.arraycopy(pictureFlags, 0, newPictureFlags, 0, index);
      System.arraycopy(pictureOffsets, 0, newPictureOffsets, 0, index);

      pictureIds = newPictureIds;
      pictureModes = newPictureModes;
      pictureFlags = newPictureFlags;
      pictureOffsets = newPictureOffsets;
    }

    pictureFlags[index] = 0;
    pictureIds[index] = resourceId;
    pictureModes[index] = (byte)paletteMode;
    pictureOffsets[index] = (short)packedScaleOffset;

    // Appends a null element, so the slot reads null until its picture is decoded.
    if (index == pictures.size()) pictures.addElement(null);

    if (immediate) {
      Picture picture = encodePng(resourceId, paletteMode, paletteOffset, scale << 10);
      pictures.setElementAt(picture, index);
    } else {
      // Starts with room for 609 entries of 5 ints each, and doubles when full.
      if (pendingQueue == null) pendingQueue = new int[3045];

      int pendingBase = pendingCount * 5;
      if (pendingBase == pendingQueue.length) {
        int[] newPendingQueue = new int[pendingQueue.length << 1];
        System.arraycopy(pendingQueue, 0, newPendingQueue, 0, pendingBase);
        pendingQueue = newPendingQueue;
      }

      pendingQueue[pendingBase++] = index;
      pendingQueue[pendingBase++] = resourceId;
      pendingQueue[pendingBase++] = paletteMode;
      pendingQueue[pendingBase++] = paletteOffset;
      pendingQueue[pendingBase++] = scale;
      pendingCount++;
      // Points pendingBase back at the start of the new entry for the sort below.
      pendingBase -= 5;

      // Keep the pending queue sorted by resource id
      for (; pendingBase > 0; pendingBase -= 5) {
        // One insertion-sort pass: the new entry swaps backward past each entry with a larger id,
        // so ids 5 and 9 plus a new 7 become 5, 7, 9. An equal id stops the walk, so entries with
        // the same id keep their queue order.
        if (pendingQueue[pendingBase + 1] >= pendingQueue[pendingBase + 1 - 5]) break;

        for (int entryIndex = 0; entryIndex < 5; entryIndex++) {
          int entryTemp = pendingQueue[pendingBase + entryIndex];
          pendingQueue[pendingBase + entryIndex] = pendingQueue[pendingBase - 5 + entryIndex];
          pendingQueue[pendingBase - 5 + entryIndex] = entryTemp;
        }
      }
    }
    outResult[0] = index;
    if (hasPaletteOffset) outResult[1] = paletteIndex;
  }

  public static int getPendingCount() {
    return pendingCount;
  }

  /**
   * Decodes the entry at pendingIndex into its reserved slot. pendingIndex can be rewound to 0 by
   * resetPendingIndex or by a non-immediate getSprite, so the null check skips slots already
   * decoded. Call only while pendingIndex < pendingCount. After the last entry the queue is
   * dropped and both counters reset.
   */
  public static void loadNextPending() {
    int i = pendingIndex * 5;
    int index = pendingQueue[i++];
    if (getPictureAt(index) == null) {
      // Entry fields are read in order: resource id, palette mode, palette offset, then scale,
      // which becomes a 1/1024 fixed-point factor.
      Picture picture = encodePng(pendingQueue[i++], pendingQueue[i++], pendingQueue[i++], pendingQueue[i] << 10);
      pictures.setElementAt(picture, index);
    }

    if (++pendingIndex == pendingCount) {
      pendingQueue = null;
      pendingIndex = 0;
      pendingCount = 0;
    }
  }

  /**
   * scale is fixed point, with 1024 meaning 1:1, and bits 0 and 1 of scaleFlags mirror the image
   * horizontally and vertically. Mode 253 skips decoding and wraps the id in a Picture. Modes 254
   * and 255 read 3-byte RGB and 4-byte RGBA pixels after a 2-byte width. Any other mode is a
   * palette number, with 1-byte indices after a 10-byte header.
   */
  private static Picture encodePng(int resourceId, int paletteMode, int scaleFlags, int scale) {
    if (paletteMode == 253) return new Picture(resourceId);

    byte[] rawData = Display.openBytes(resourceId);
    // The first two bytes give the width, big-endian; the height follows from the data length.
    int width = rawData[0] << 8 | rawData[1] & 255;
    int height = 0;
    int[] palette = null;
    int pixelStart;

    if (paletteMode != 254 && paletteMode != 255) {
      // For indexed data the header is the 2 width bytes plus 8 bytes of stored checksums.
      // paletteMode becomes -1 to mark indexed output from here on.
      pixelStart = 10;
      height = (rawData.length - 10) / width;
      palette = palettes[paletteMode];
      paletteMode = -1;
    } else {
      pixelStart = 2;
      int rowSize = (rawData.length - 2) / width;
      // Example: a width of 10 with 402 bytes of RGBA gives a rowSize of 40 and a height of 10.
      height = (paletteMode == 254) ? (rowSize / 3) : rowSize >> 2;
    }

    boolean flipX = (scaleFlags & 0x1) != 0;
    boolean flipY = (scaleFlags & 0x2) != 0;
    // True for every indexed image, since indexed data always starts at byte 10.
    boolean singleChannelPalette = (paletteMode == -1 && pixelStart != 0);
    // Output is 1 byte per pixel for indexed images and 4 (RGBA) otherwise. bytesPerRawRow holds
    // the source bytes per pixel: 1, 3 or 4.
    int bytesPerPixel = 4;
    int bytesPerRawRow = 4;
    int headerExtras = 0;

    if (paletteMode == -1) {
      bytesPerRawRow = 1;
      bytesPerPixel = 1;
      // Room for PLTE (3 bytes per colour, plus length, type and CRC) and for a 1-byte tRNS chunk
      // with its length, type and CRC.
      headerExtras = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
    } else if (paletteMode == 254) {
      bytesPerRawRow = 3;
    }

    // Example: width 20 at scale 512 gives 20 × 512 >> 10 = 10. Each side is at least 1 pixel.
    int outWidth = width * scale >> 10;
    if (outWidth <= 0) outWidth = 1;
    int outHeight = height * scale >> 10;
    if (outHeight <= 0) outHeight = 1;

    // Image data is stored in uncompressed deflate blocks holding whole rows
    int maxBlockSize = 65531;
    int fullRowBytes = bytesPerPixel * outWidth + 1;
    // Stored blocks may hold at most 65535 bytes. The size is cut to a whole number of rows, each
    // with its filter byte, so no row straddles two blocks. For a 16-pixel RGBA row of 65 bytes:
    // 65531 − 11 = 65520.
    int blockSize = maxBlockSize - maxBlockSize % fullRowBytes;
    int rawDataLength = outWidth * outHeight * bytesPerPixel + outHeight;
    // Ceiling division. A 16 × 16 RGBA image has 16 × 16 × 4 + 16 = 1040 bytes in one block, so
    // the IDAT data is 2 (zlib header) + 1040 + 4 (Adler-32) + 5 (block header) = 1051 bytes.
    int blockCount = (rawDataLength - 1) / blockSize + 1;
    int compressedSize = 2 + rawDataLength + 4 + blockCount * 5;

    // Sized for the signature, the IHDR chunk, the optional PLTE and tRNS chunks, the IDAT length,
    // type and CRC, the IDAT data, and the 12-byte IEND chunk.
    byte[] pngData = new byte[8 + 25 + headerExtras + 12 + compressedSize + 12];
    int o = 0;

    // PNG signature
    pngData[o++] = (byte)-119;
    pngData[o++] = 80;
    pngData[o++] = 78;
    pngData[o++] = 71;
    pngData[o++] = 13;
    pngData[o++] = 10;
    pngData[o++] = 26;
    pngData[o++] = 10;
    // IHDR chunk
    pngData[o++] = 0;
    pngData[o++] = 0;
    pngData[o++] = 0;
    pngData[o++] = 13;
    pngData[o++] = 73;
    pngData[o++] = 72;
    pngData[o++] = 68;
    pngData[o++] = 82;
    pngData[o++] = 0;
    pngData[o++] = 0;
    pngData[o++] = (byte)(outWidth >> 8);
    pngData[o++] = (byte)outWidth;
    pngData[o++] = 0;
    pngData[o++] = 0;
    pngData[o++] = (byte)(outHeight >> 8);
    pngData[o++] = (byte)outHeight;
    // Bit depth 8; colour type 3 (indexed) or 6 (RGBA); compression, filter and interlace methods
    // all 0.
    pngData[o++] = 8;
    pngData[o++] = (byte)((paletteMode == -1) ? 3 : 6);
    pngData[o++] = 0;
    pngData[o++] = 0;
    pngData[o++] = 0;

    // The CRC covers the chunk type and data (17 bytes for IHDR), not the length.
    int crcStart = o - 17;
    int crc = crc32(pngData, crcStart, 17);
    pngData[o++] = (byte)(crc >> 24);
    pngData[o++] = (byte)(crc >> 16);
    pngData[o++] = (byte)(crc >> 8);
    pngData[o++] = (byte)crc;

    // PLTE and tRNS chunks for indexed images
    if (paletteMode == -1) {
      int paletteLength = 3 * palette.length;
      int paletteCrcStart;
      
      pngData[o++] = 0;
      pngData[o++] = 0;
      pngData[o++] = (byte)(paletteLength >> 8);
      pngData[o++] = (byte)paletteLength;
      pngData[o++] = 80;
      pngData[o++] = 76;
      pngData[o++] = 84;
      pngData[o++] = 69;
      for (int i = 0; i < palette.length; i++) {
        pngData[o++] = (byte)(palette[i] >> 16);
        pngData[o++] = (byte)(palette[i] >> 8);
        pngData[o++] = (byte)palette[i];
      }

      paletteCrcStart = o - paletteLength - 4;
      crc = crc32(pngData, paletteCrcStart, paletteLength + 4);
      pngData[o++] = (byte)(crc >> 24);
      pngData[o++] = (byte)(crc >>> 16);
      pngData[o++] = (byte)(crc >>> 8);
      pngData[o++] = (byte)crc;
      // Skips the zero upper length bytes and writes a length of 1. After the type, the single
      // data byte stays 0, which makes palette entry 0 fully transparent.
      o += 3;
      pngData[o++] = 1;
      pngData[o++] = 116;
      pngData[o++] = 82;
      pngData[o++] = 78;
      pngData[o++] = 83;
      o += 1;

      int transparentCrcStart = o - 5;
      crc = crc32(pngData, transparentCrcStart, 5);
      pngData[o++] = (byte)(crc >> 24);
      pngData[o++] = (byte)(crc >>> 16);
      pngData[o++] = (byte)(crc >>> 8);
      pngData[o++] = (byte)crc;
    }
    // IDAT chunk with zlib header
    pngData[o++] = (byte)(compressedSize >> 24);
    pngData[o++] = (byte)(compressedSize >> 16);
    pngData[o++] = (byte)(compressedSize >> 8);
    pngData[o++] = (byte)compressedSize;

    int idatCrcStart = o;
    pngData[o++] = 73;
    pngData[o++] = 68;
    pngData[o++] = 65;
    pngData[o++] = 84;
    // zlib header for deflate with no preset dictionary; its check bits make the two bytes a
    // multiple of 31.
    pngData[o++] = 120;
    pngData[o++] = 1;

    // Adler-32 starts at 1 and covers the uncompressed bytes of every block, filter bytes
    // included.
    int adler32 = 1;
    byte[] source = rawData;
    int remainingDeflatedBytes = blockSize;
    int sourceRowIndex = 0;
    // Unscaled, unmirrored indexed pixels are copied straight from the resource, so the stored
    // checksums apply and none are computed.
    boolean useRawSourcePixels = (scale == 1024 && scaleFlags == 0 && singleChannelPalette);
    int sourceRowWidth = width * bytesPerRawRow;

    for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
      if (blockIndex == blockCount - 1) {
        // Each stored block starts with a header byte: 1 marks the last block, and other blocks
        // keep the byte at 0. Then come LEN and its one's complement NLEN, both little-endian. The
        // last block holds the remainder: 1040 bytes with a blockSize of 65520 gives (1039 %
        // 65520) + 1 = 1040.
        pngData[o] = 1;
        remainingDeflatedBytes = (rawDataLength - 1) % blockSize + 1;
      }

      o++;
      pngData[o++] = (byte)remainingDeflatedBytes;
      pngData[o++] = (byte)(remainingDeflatedBytes >> 8);
      pngData[o++] = (byte)(remainingDeflatedBytes ^ 0xFFFF);
      pngData[o++] = (byte)((remainingDeflatedBytes ^ 0xFFFF) >> 8);

      // Rows are written until the block's byte count is reached, and blockSize is a multiple of
      // the row size, so blocks end on row boundaries. sourceRowIndex carries on across blocks.
      for (int filledBytes = 0; sourceRowIndex < outHeight && filledBytes < remainingDeflatedBytes; sourceRowIndex++) {
        filledBytes += bytesPerPixel * outWidth + 1;

        int sourceColumn = 0;
        int sourceYOffset = flipY ? (outHeight - sourceRowIndex - 1) : sourceRowIndex;
        // Nearest-neighbour scaling: at scale 2048, output row 7 reads source row (7 << 10) / 2048
        // = 3.
        int sourceY = (scale != 1024) ? ((sourceYOffset << 10) / scale) : sourceYOffset;
        int sourceBase = pixelStart + sourceY * sourceRowWidth;

        // Filter type 0 (None) before each row.
        pngData[o++] = 0;
        // Indexed at 1:1: copies the index bytes directly, walking backwards when mirrored.
        if (singleChannelPalette && scale == 1024) {
          if (flipX) {
            sourceColumn = sourceBase + outWidth - 1;
            for (int pixelIndex = outWidth; --pixelIndex >= 0;) {
              pngData[o++] = source[sourceColumn--];
            }
          } else {
            sourceColumn = sourceBase;
            for (int pixelIndex = outWidth; --pixelIndex >= 0;) {
              pngData[o++] = source[sourceColumn++];
            }
          }
        } else {
          // General path: each output pixel picks its source pixel, mirrored first and then
          // scaled.
          for (int outX = 0; outX < outWidth; outX++) {
            int sourceX = flipX ? (outWidth - outX - 1) : outX;
            if (scale != 1024) sourceX = (sourceX << 10) / scale;

            sourceColumn = sourceBase + sourceX * bytesPerRawRow;
            pngData[o++] = source[sourceColumn];
            if (paletteMode != -1) {
              pngData[o++] = source[++sourceColumn];
              pngData[o++] = source[++sourceColumn];
              // RGB sources get an opaque alpha of 0xFF; RGBA sources copy their fourth byte.
              pngData[o++] = (paletteMode == 255) ? source[++sourceColumn] : -1;
            }
          }
        }
      }

      if (!useRawSourcePixels) {
        // Updates the Adler-32 over the bytes this block just wrote, modulo 65521 as zlib
        // requires.
        int adlerLow = adler32 & 0xFFFF;
        int adlerHigh = adler32 >>> 16;

        for (int checksumIndex = o - remainingDeflatedBytes; checksumIndex < o; checksumIndex++) {
          adlerLow = (adlerLow + (pngData[checksumIndex] & 255)) % 65521;
          adlerHigh = (adlerHigh + adlerLow) % 65521;
        }

        adler32 = (adlerHigh << 16) + adlerLow;
      }
    }

    // Unscaled, unflipped indexed images reuse the stored Adler-32 and CRC
    if (useRawSourcePixels) {
      // Bytes 2 to 5 of the resource hold the Adler-32, and bytes 6 to 9 the IDAT CRC.
      pngData[o++] = rawData[2];
      pngData[o++] = rawData[3];
      pngData[o++] = rawData[4];
      pngData[o++] = rawData[5];
      pngData[o++] = rawData[6];
      pngData[o++] = rawData[7];
      pngData[o++] = rawData[8];
      pngData[o] = rawData[9];
    } else {
      pngData[o++] = (byte)(adler32 >> 24);
      pngData[o++] = (byte)(adler32 >>> 16);
      pngData[o++] = (byte)(adler32 >>> 8);
      pngData[o++] = (byte)adler32;

      // The CRC covers the IDAT type, the zlib header, the blocks and the Adler-32.
      int idatCrc = crc32(pngData, idatCrcStart, o - idatCrcStart);
      pngData[o++] = (byte)(idatCrc >> 24);
      pngData[o++] = (byte)(idatCrc >>> 16);
      pngData[o++] = (byte)(idatCrc >>> 8);
      pngData[o] = (byte)idatCrc;
    }
    // IEND chunk
    o += 5;
    pngData[o++] = 73;
    pngData[o++] = 69;
    pngData[o++] = 78;
    pngData[o++] = 68;
    // The empty IEND chunk's CRC is constant, so it is written directly.
    pngData[o++] = -82;
    pngData[o++] = 66;
    pngData[o++] = 96;
    pngData[o] = -126;

    return new Picture(Image.createImage(pngData, 0, pngData.length));
  }

  /**
   * Standard CRC-32 as used by PNG, with the reflected polynomial 0xEDB88320 and a 256-entry table
   * built on the first call. The register starts at all ones and is inverted at the end.
   */
  private static int crc32(byte[] data, int offset, int length) {
    if (crcTable == null) {
      crcTable = new int[256];

      for (int n = 0; n < 256; n++) {
        int c = n;

        for (int k = 0; k < 8; k++) {
          if ((c & 1) != 0) {
            c = 0xEDB88320 ^ c >>> 1;
          } else {
            c = c >>> 1;
          }
          crcTable[n] = c;
        }
      }
    }

    int crc = -1;
    int end = offset + length;

    for (; offset < end; offset++) {
      crc = crc >>> 8 ^ crcTable[(crc ^ data[offset]) & 255];
    }

    return crc ^ 0xFFFFFFFF;
  }

  /**
   * Returns the slot already holding this resource id if one is occupied. Otherwise it takes the
   * first empty slot, or appends one, and fills it with a new AnimationPlayer for the sprite. The
   * id and flag arrays start at 609 entries and double when the chosen index reaches their length.
   */
  public static int registerSpriteSlot(int resourceId, boolean immediate) {
    if (spriteSlotIds == null) {
      spriteSlotIds = new int[609];
      spriteSlotFlags = new short[609];
      spriteSlots = new Vector(609);
    }

    for (int count = spriteSlots.size(), i = 0; i < count; i++) {
      if (resourceId == spriteSlotIds[i]) {
        if (spriteSlots.elementAt(i) != null) return i;
      }
    }

    int slotIndex = 0;
    while (slotIndex < spriteSlots.size() && spriteSlots.elementAt(slotIndex) != null) slotIndex++;

    if (slotIndex >= spriteSlotIds.length) {
      int newSlotCount = spriteSlotIds.length << 1;
      short[] newSpriteSlotFlags = new short[newSlotCount];
      int[] newSpriteSlotIds = new int[newSlotCount];
      System.arraycopy(spriteSlotFlags, 0, newSpriteSlotFlags, 0, spriteSlotIds.length);
      System.arraycopy(spriteSlotIds, 0, newSpriteSlotIds, 0, spriteSlotIds.length);
      spriteSlotFlags = newSpriteSlotFlags;
      spriteSlotIds = newSpriteSlotIds;
    }

    if (slotIndex == spriteSlots.size()) spriteSlots.addElement(null);

    // Reserve the slot while the sprite is being loaded
    if (slotPlaceholder == null) slotPlaceholder = new Object();
    spriteSlots.setElementAt(slotPlaceholder, slotIndex);
    spriteSlotIds[slotIndex] = resourceId;

    // A non-immediate request also rewinds the picture queue's pendingIndex through getSprite.
    FrameSet sprite = getSprite(resourceId, immediate);
    AnimationPlayer slot = new AnimationPlayer(sprite);
    slot.setSet(0, -2, false);
    spriteSlots.setElementAt(slot, slotIndex);
    return slotIndex;
  }

  /**
   * Returns null for a queued slot whose picture is not yet decoded; indexes come from
   * enqueueImage's outResult[0].
   */
  public static Picture getPictureAt(int index) {
    return (Picture)pictures.elementAt(index);
  }

  public static AnimationPlayer getSpriteSlotAt(int index) {
    return (AnimationPlayer)spriteSlots.elementAt(index);
  }
}
