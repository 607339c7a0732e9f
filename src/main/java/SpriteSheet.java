/*
 * Turns sprite data into MIDP lcdui Images, either by loading a plain PNG resource or by unpacking
 * a packed sheet file into one in-memory PNG per frame (signature, IHDR, PLTE, optional tRNS, IDAT
 * made of stored deflate blocks, IEND) that Image.createImage decodes. load reads the whole file,
 * picks the stored or a converted palette, then for each frame writes headers and CRCs, can mirror
 * the pixel rows, and copies the matching stored checksum trailer. Each decoded frame then goes
 * through fadeDotGrid or scaleUp2x, or is kept as is. The frames and offset arrays filled by load
 * are what drawFrame and the getters read. loadCached checks Platform's parallel cache arrays by
 * lowercased name and flags before it builds and records a new instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * True keeps frames at their decoded size, and drawFrame uses the given coordinates as they
     * are. False means load doubled each frame with scaleUp2x, so drawFrame doubles the
     * coordinates to match.
     */
    public boolean halfSize = false;

    /**
     * Sets halfSize before load runs, so these sheets are never doubled. Numbers below 10 are
     * zero-padded, so sheet 5 becomes spritePath + "05.hex".
     */
    public SpriteSheet (int flags, int nSheet)
    {
        halfSize = true;
        load (flags, Platform.spritePath+(nSheet<10?"0":"")+nSheet+".hex");
    }

    /**
     * Leaves halfSize false unless load sets it through flag bit 1 or one of the two special sheet
     * sizes.
     */
    public SpriteSheet (int flags, String filename)
    {
        load (flags, filename);
    }


    /**
     * Any exception ends the load silently, which can leave frames null or only partly filled;
     * getFrameCount treats null as zero frames.
     */
    public final void load (int flags, String filename)
    {
        try
        {
            byte[] newPalette = null;
            // 0x80: plain PNG resource
            if ((flags & 0x80) > 0)
            {
                try
                {
                    // If decoding fails, the exception is swallowed here and frames keeps its
                    // earlier value.
                    Image image = Image.createImage (filename);
                    if (image != null)
                    {
                        frames = new Image[1];
                        frames[0] = image;
                        sheetWidth = frames[0].getWidth();
                        sheetHeight = frames[0].getHeight();

                        frameOffsetX = new byte[1];
                        frameOffsetY = new byte[1];
                        frameOffsetX[0] = 0;
                        frameOffsetY[0] = 0;
                    }
                }
                catch (Exception e)
                {
                }

                if ((flags & 1) > 0) halfSize = true;

                // Returning here skips the System.gc call at the end of load.
                return;
            }

            // A missing stream leaves the object with no frames.
            InputStream in = Platform.openStream (filename); if (in == null) return;
            // Size is little-endian. When its high bit is set, a third byte supplies bits 15 and
            // up: bytes 0x10, 0x80, 0x02 give (0x8010 & 32767) | (2<<15) = 65552.
            int size = in.read () & 255;
            size |= in.read() << 8;
            if (size > 32767) size = (size&32767) | (in.read()<<15);
            // The size prefix is not part of data, so data[0] is the sheet flag byte.
            byte[] data = new byte[size];
            readFully (in, data);
            in.close ();

            byte flag = data[0];
            boolean hasHorizontalFlip = (flag & 0x20) == 0x20;
            // Width and height are single bytes, so sheet sizes above 255 come only from the two
            // special pairs below.
            sheetWidth = data[1] & 255;
            sheetHeight = data[2] & 255;

            if ((flags & 1) > 0) halfSize = true;

            // This stored pair stands for a 320x480 sheet. Frames with the same stored size are
            // widened the same way further down.
            if (sheetWidth == 64 && sheetHeight == 224)
            {
                halfSize = true;
                sheetWidth = 320;
                sheetHeight = 480;
            }

            if (sheetWidth == 104 && sheetHeight == 224)
            {
                halfSize = true;
                sheetWidth = 360;
                sheetHeight = 480;
            }

            boolean hasVerticalFlip = (flag & 0x40) == 0x40;
            // Bit 0x04 clear means the file carries its own palette block. That block sits before
            // the frame count and must be skipped even if a converted palette replaces it.
            boolean usePalette = (flag & 0x04) == 0;
            // These checks run in order and each one overwrites the last, so 0x200 wins over all
            // the others, and 0x1000 wins over the three conversions before it.
            if ((flags & 0x100) > 0) newPalette = convertPalette (256, data);
            if ((flags & 0x10) > 0) newPalette = convertPalette (16, data);
            if ((flags & 0x800) > 0) newPalette = convertPalette (2048, data);
            if ((flags & 0x1000) > 0) newPalette = convertPalette (4096, data);
            if ((flags & 0x200) > 0) newPalette = Platform.loadFile ("/k42.hex");
            if (newPalette == null)
            {
                // A count of 0 means 256 entries. The copy takes palLength + 4 bytes, the palette
                // followed by the CRC stored after it, which fills the chunk exactly.
                int palLength = (data[3]&255) * 3;
                if (palLength == 0) palLength = 256*3;
                newPalette = new byte [8+4+palLength];
                System.arraycopy (pngTemplate, 61, newPalette, 0, 8);
                // Length bytes 0 and 1 stay zero from the template; the length is at most 768, so
                // it fits in the last two bytes.
                newPalette[2] = (byte) ((palLength >> 8) & 255);
                newPalette[3] = (byte) (palLength & 255);
                // palette data followed by its stored CRC
                System.arraycopy (data, 4, newPalette, 8, newPalette.length-8);
            }
            else
            {
                byte[] palette = newPalette;
                newPalette = new byte [8+4 + palette.length];
                System.arraycopy (pngTemplate, 61, newPalette, 0, 8);
                newPalette[2] = (byte) ((palette.length >> 8) & 255);
                newPalette[3] = (byte) (palette.length & 255);
                System.arraycopy (palette, 0, newPalette, 8, palette.length);
                // Changed palette bytes no longer match any stored CRC, so one is computed over
                // the chunk type and data, indices 4 up to 8 + length.
                writeInt (newPalette, 8+palette.length, crc32 (4, 8+palette.length, newPalette));
            }
            // The skip assumes a stored block of palette plus 4 CRC bytes. For 16 stored colours,
            // readPos = 4 + 48 + 4 = 56.
            int readPos = 4 + (usePalette ? newPalette.length-8 : 0);

            int count = data[readPos++] & 255;
            frames = new Image[count];
            frameOffsetX = new byte[frames.length];
            frameOffsetY = new byte[frames.length];

            for (int n=0; n<frames.length; n++)
            {
                // Offsets are signed bytes, so frames can sit left of or above the sheet origin.
                frameOffsetX[n] = data[readPos++];
                int w = data[readPos++] & 255;                

                // A zero width marks an empty frame. Its entry in frames stays null, only the Y
                // offset and height bytes are skipped, and no pixel data follows.
                if (w == 0)
                    readPos += 2;
                else
                {
                    frameOffsetY[n] = data[readPos++];
                    int h = data[readPos++] & 255;

                    if (w == 64 && h == 224)
                    {
                        w = 160*2;
                        h = 240*2;
                    }
        
                    if (w == 104 && h == 224)
                    {
                        w = 180*2;
                        h = 240*2;
                    }

                    // Each PNG row starts with a filter byte, hence w + 1. A 16x16 frame needs 17
                    // * 16 = 272 bytes.
                    int pixelDataSize = (w + 1) * h;
                    if (h == 0) continue;

                    // two extra stored-block headers when the data exceeds one block
                    int extraHeaders = pixelDataSize > 65535 ? 10 : 0;
                    // The fixed 68 bytes are the 8-byte signature, the 25-byte IHDR chunk, 23
                    // bytes of IDAT framing and the 12-byte IEND. The optional 13 bytes are the
                    // tRNS chunk.
                    byte[] png = new byte[68 + newPalette.length
                                          + pixelDataSize + extraHeaders
                                          + ((flags & 0x40) == 0 ? 13 : 0)
                                          ];
                    // The palette chunk starts right after the signature and the IHDR chunk (8 +
                    // 25 = 33).
                    int writePos = 33 + newPalette.length;
                    System.arraycopy (pngTemplate, 0, png, 0, 29);
                    // PNG stores width and height big-endian; the upper two bytes of each stay
                    // zero from the template.
                    png[18] = (byte) ((w>>8) & 255);
                    png[19] = (byte) (w & 255);
                    png[22] = (byte) ((h>>8) & 255);
                    png[23] = (byte) (h & 255);
                    // crc32 takes an end index, so 12 to 29 covers the "IHDR" type and its 13 data
                    // bytes.
                    writeInt (png, 29, crc32 (12, 29, png));
                    System.arraycopy (newPalette, 0, png, 33, newPalette.length);
                    // Flag 0x40 leaves out the tRNS chunk, which the buffer size above already
                    // allows for.
                    if ((flags & 0x40) == 0)
                    {
                        System.arraycopy (pngTemplate, 29, png, writePos, 13);// alpha
                        writePos += 13;
                    }

                    // image data
                    writeInt (png, writePos, 11 + pixelDataSize + extraHeaders);
                    // The IDAT length written above counts 2 zlib header bytes, 5 stored-block
                    // header bytes and the 4-byte Adler-32, hence 11 plus the pixel data.
                    writePos += 4;
                    System.arraycopy (pngTemplate, 42, png, writePos, 6);
                    writePos += 6;
                    // A large frame starts with a non-final 65535-byte block. The pixel data is
                    // shifted and the other headers are inserted after the flips are done.
                    if (extraHeaders > 0)
                        writePos = writeStoredBlock (png, writePos, 65535, false);
                    else
                        writePos = writeStoredBlock (png, writePos, pixelDataSize, true);

                    int dataStart = writePos;
                    System.arraycopy (data, readPos, png, writePos, pixelDataSize);
                    int frameEnd = readPos + pixelDataSize;

                    // each stored orientation carries its own 8 trailer bytes (zlib checksum and chunk CRC)
                    int copyOffset = 0;
                    int copyLen = 8;
                    // Trailers are stored in the order normal, horizontal, vertical, both. With
                    // both flips stored and requested, copyOffset steps to 8, then 16, then 24,
                    // and copyLen ends at 32.
                    if (hasHorizontalFlip)
                    {
                        if ((flags & 0x20) != 0)
                        {
                            flipHorizontal (png, writePos, w, h);
                            copyOffset = copyLen;
                            // Mirrors the offset inside the sheet: with sheet width 100, offset 10
                            // and width 20, the new offset is 70.
                            frameOffsetX[n] = (byte) (sheetWidth - frameOffsetX[n] - w);
                        }
                        copyLen += 8;
                    }
                    if (hasVerticalFlip)
                    {
                        if ((flags & 0x400) != 0)
                        {
                            flipVertical (png, writePos, w, h);
                            copyOffset = copyLen;
                            frameOffsetY[n] = (byte) (sheetHeight - frameOffsetY[n] - h);
                        }
                        copyLen += 8;
                        if (hasHorizontalFlip)
                        {
                            if ((flags & 0x20) != 0 && (flags & 0x400) != 0)
                                copyOffset = copyLen;
                            copyLen += 8;
                        }
                    }

                    writePos += pixelDataSize;

                    // A 320x480 frame has 321 * 480 = 154080 bytes, split into blocks of 65535,
                    // 65535 and 23010. System.arraycopy copies overlapping ranges correctly, so
                    // shifting the tail by 5 bytes makes room for each header.
                    if (extraHeaders > 0)
                    {
                        System.arraycopy (png, dataStart+65535,    png, dataStart+65535+5,        pixelDataSize-65535);
                        writeStoredBlock (png, dataStart+65535,    65535, false);
                        System.arraycopy (png, dataStart+65535+5+65535,    png, dataStart+65535+5+65535+5,    pixelDataSize-65535-65535);
                        writeStoredBlock (png, dataStart+65535+5+65535,    pixelDataSize-65535-65535, true);
                        writePos += extraHeaders;
                    }

                    // Copies the Adler-32 and IDAT CRC precomputed for the chosen orientation,
                    // since flipping changes both checksums.
                    System.arraycopy (data, frameEnd + copyOffset, png, writePos, 8);
                    // Skips every stored trailer, not only the one used, so the next frame's
                    // header is read at the right place.
                    readPos = frameEnd + copyLen;
                    writePos += 8;

                    // Appends the fixed IEND chunk from template offset 49.
                    System.arraycopy (pngTemplate, 49, png, writePos, 12);
                    writePos += 12;

                    Image image = Image.createImage (png, 0, png.length);
                    // When halfSize is false the frame is doubled, which matches the coordinate
                    // doubling in drawFrame.
                    if (halfSize)
                    {
                        // The unscaled image is kept only when flags is exactly 0x40 or bit 1 is
                        // set. Otherwise fadeDotGrid is applied.
                        if (flags == 0x40 || (flags & 1) > 0)
                            frames[n] = image;
                        else
                            frames[n] = fadeDotGrid (image);
                    }
                    else
                        frames[n] = scaleUp2x (image);
                }
            }
        }
        catch (Exception e) 
        {
        }

        System.gc();
    }

    /**
     * Changes only pixels at even x and even y, which gives a dot grid, and leaves all other
     * pixels as they are. The changed pixels are made fully opaque.
     */
    public static final Image fadeDotGrid (Image inImage)
    {
        int inW = inImage.getWidth ();
        int inH = inImage.getHeight ();
        int index = 0;
        int[] srcBuffer = new int [inW * inH];
        inImage.getRGB (srcBuffer, 0, inW, 0, 0, inW, inH);

        for (int y=0; y<inH; y+=2)
        {
            for (int x=0; x<inW; x+=2)
            {
                int pixel = srcBuffer[index];

                int r = ((pixel >> 16) & 255);
                int g = ((pixel >> 8) & 255);
                int b = (pixel & 255);

                // Maps 0..255 onto 76..254: 0 becomes 19584>>8 = 76, and 255 becomes 65229>>8 =
                // 254.
                r = ((r * 179) + 19584)>>8;
                g = ((g * 179) + 19584)>>8;
                b = ((b * 179) + 19584)>>8;

                srcBuffer[index] = (255<<24) | (r<<16) | (g<<8) | b;
                index += 2;
            }
            // Jumps to the start of the next even row, whatever index reached in the row just
            // done.
            index = (y + 2) * inW;
        }

        return Image.createRGBImage (srcBuffer, inW, inH, true);
    }

    public static final void readFully (InputStream in, byte[] data, int offset, int length)
    {
        // Loops until length bytes have been read or the stream ends. Errors are swallowed, so
        // bytes that were never read stay zero.
        try { int read = 0; while ((read=in.read (data, offset, length))!=-1 && (length-=read)>0) offset+=read; } catch (Exception e) {}
    }

    public static final void readFully (InputStream in, byte[] data)
    {
        readFully (in, data, 0, data.length);
    }

    /**
     * o points at the first row's filter byte. Each row's w pixel bytes are reversed in place,
     * filter bytes stay where they are, and an odd middle pixel does not move.
     */
    public final void flipHorizontal (byte[] data, int o, int w, int h)
    {
        int x1, x2;
        o++;
        for (int y=h-1; y>=0; y--)
        {
            x1 = o; x2 = (o-1)+w;
            for (int x=(w/2)-1; x>=0; x--)
            {
                byte back = data[x1];
                data[x1++] = data[x2];
                data[x2--] = back;
            }
            // Moves past this row's pixels and the next row's filter byte.
            o += 1+w;
        }
    }

    public final void flipVertical (byte[] data, int o, int w, int h)
    {
        // o2 is the first pixel byte of the last row. Rows are swapped in pairs from the outside
        // in, h/2 times, so an odd middle row stays put.
        int o2 = o+1 + (w+1)*(h-1);
        o++;
        for (int y=(h/2)-1; y>=0; y--)
        {
            int x1 = o, x2 = o2;
            for (int x=w-1; x>=0; x--)
            {
                byte back = data[x1];
                data[x1++] = data[x2];
                data[x2++] = back;
            }
            o += w+1;
            o2 -= w+1;
        }
    }

    /**
     * Each pixel is doubled horizontally, and the first copy of a fully opaque pixel gets the same
     * channel remap as fadeDotGrid. The second output row repeats the source row unchanged.
     */
    public static final Image scaleUp2x (Image inImage)
    {
        int inW = inImage.getWidth ();
        int inH = inImage.getHeight ();
        // The output has twice the source width and twice the source height. scaledBuffer holds
        // the unscaled source pixels.
        int outW = inW << 1;
        int outH = inH << 1;
        int[] scaledBuffer = new int [inW * inH];
        int[] outBuffer = new int [outW * outH];

        inImage.getRGB (scaledBuffer, 0, inImage.getWidth(), 0, 0, inImage.getWidth(), inImage.getHeight());
        int destIndex = 0;
        int srcIndex  = 0;
        
        for (int y = 0; y < inH; y++) 
        {
            int pixel;
            for (int x = 0; x < inW; x++) 
            {
                pixel = scaledBuffer[srcIndex];
                // Only pixels whose alpha is 255 are remapped, so transparent and partly
                // transparent pixels keep their values.
                if ((pixel & 255<<24) == 255<<24)
                {
                    int r = ((pixel >> 16) & 255);
                    int g = ((pixel >> 8) & 255);
                    int b = (pixel & 255);

                    r = ((r * 179) + 19584)>>8;
                    g = ((g * 179) + 19584)>>8;
                    b = ((b * 179) + 19584)>>8;

                    pixel = (255<<24) | (r<<16) | (g<<8) | b;
                }

                outBuffer[destIndex++] = pixel;
                outBuffer[destIndex++] = scaledBuffer[srcIndex++];
            }
            // Rewinds to the start of the source row so the second output row repeats it.
            srcIndex -= inW;
            for (int x = 0; x < inW; x++) 
            {
                outBuffer[destIndex++] = scaledBuffer[srcIndex];
                outBuffer[destIndex++] = scaledBuffer[srcIndex++];
            }
        }

        return Image.createRGBImage (outBuffer, outW, outH, true);
    }

    /**
     * Writes a 5-byte deflate stored-block header: the BFINAL bit with block type 00, LEN
     * little-endian, then NLEN. It returns the position after the header; dataSize must be
     * 0..65535.
     */
    public final int writeStoredBlock (byte[] data, int writePos, int dataSize, boolean lastBlock)
    {
        data[writePos++] = (byte) (lastBlock?1:0);
        data[writePos++] = (byte) (dataSize & 255);
        data[writePos++] = (byte) ((dataSize >> 8) & 255);
        // NLEN is the one's complement of LEN, which inflaters check.
        int complement = 65535-dataSize;
        data[writePos++] = (byte) (complement & 255);
        data[writePos++] = (byte) ((complement >> 8) & 255);
        return writePos;
    }

    /**
     * Big-endian, as PNG uses for chunk lengths and CRCs.
     */
    private void writeInt (byte[] data, int writePos, int value)
    {
        data[writePos++] = (byte) (value >> 24);
        data[writePos++] = (byte) (value >> 16);
        data[writePos++] = (byte) (value >> 8);
        data[writePos] = (byte) value;
    }

    /**
     * Reads the palette stored in the sheet (data[3] entries, 0 meaning 256) and returns a changed
     * copy. Each channel is first shifted left 8 for fixed-point work.
     */
    public final byte[] convertPalette (int mode, byte[] data)
    {
        int palSize = data[3] & 255;
        if (palSize == 0) palSize = 256;
        byte[] palette = new byte [palSize*3];
        System.arraycopy (data, 4, palette, 0, palette.length);
        for (int n=0; n<palette.length/3; n++)
        {
            int r = (0xFF & palette[n*3+0]) << 8;
            int g = (0xFF & palette[n*3+1]) << 8;
            int b = (0xFF & palette[n*3+2]) << 8;

            if (mode == 16)
            {
                // This works out to (c*f + (256-f)*o) >> 8, a blend of the colour toward o by
                // weight f/256. With f = 128, o = 0 and c = 200 the result is 100.
                r = r * rFactor + rOffset;
                g = g * gFactor + gOffset;
                b = b * bFactor + bOffset;
                palette[n*3+0] = (byte) (r>>16);
                palette[n*3+1] = (byte) (g>>16);
                palette[n*3+2] = (byte) (b>>16);
            }

            if (mode == 256)
            {
                // The weights add up to 127, so white (255) maps to 126 and black to 0.
                int gray = ((r * 38) + (g * 75) + (b * 14))>>8;
                palette[n*3+0] = (byte) (gray>>8);
                palette[n*3+1] = (byte) (gray>>8);
                palette[n*3+2] = (byte) (gray>>8);
            }

            if (mode == 2048)
            {
                // The ramp runs from (28, 76, 28) for black to (117, 164, 117) for white.
                int gray = ((r * 38) + (g * 75) + (b * 14))*179>>8;
                r = gray + 1887436;
                g = gray + 5013504;
                b = gray + 1887436;
                palette[n*3+0] = (byte) (r>>16);
                palette[n*3+1] = (byte) (g>>16);
                palette[n*3+2] = (byte) (b>>16);
            }
            
            if (mode == 4096)
            {
                // Gives about three quarters of each channel: 200 becomes 50 + 100 = 150, and 255
                // becomes 190.
                r = (r>>10)+(r>>9);
                g = (g>>10)+(g>>9);
                b = (b>>10)+(b>>9);
                palette[n*3+0] = (byte) (r);
                palette[n*3+1] = (byte) (g);
                palette[n*3+2] = (byte) (b);
            }
        }

        return palette;
    }

    /**
     * These are computed once at class initialization from bytes 22 to 27 read through
     * GameCanvas.readByte; mode 16 of convertPalette uses them.
     */
    public static final int rFactor = (GameCanvas.readByte(22)&255);
    public static final int gFactor = (GameCanvas.readByte(23)&255);
    public static final int bFactor = (GameCanvas.readByte(24)&255);
    public static final int rOffset = (256-rFactor) * (GameCanvas.readByte(25)&255) * 256;
    public static final int gOffset = (256-gFactor) * (GameCanvas.readByte(26)&255) * 256;
    public static final int bOffset = (256-bFactor) * (GameCanvas.readByte(27)&255) * 256;

    /**
     * Built on the first crc32 call and shared by all later calls.
     */
    public static long crcTable[] = null;

    /**
     * Standard CRC-32 with the reflected polynomial, as PNG chunks use. from is inclusive and
     * total is an exclusive end index, not a count.
     */
    public static final int crc32 (int from, int total, byte[] data)
    {
        long crc = 4294967295L;     // initial contents of LFSR
        long poly = 0xEDB88320L;    // reverse polynomial
   
        if (crcTable == null)
        {
            // initialize table on first use
            crcTable = new long[256];
            long b;
            for (int i = 0; i < 256; i++)
            {
                b = i;
                for (int j = 7; j >= 0; j--)
                {
                    b = (b & 1) == 1 ? (b >> 1) ^ poly : b >> 1;
                }
                crcTable[i] = b;
            }
        }      
 
        for (int n=from; n<total; n++)
        {
            crc = (crc >> 8) ^ crcTable[(int) ((crc ^ data[n]) & 255)];
        }

        crc ^= 4294967295L;
        // The low 32 bits are returned as a signed int, which is ready for writeInt.
        return (int) crc; 
    }


    /**
     * Taken from the sheet header or the plain PNG size. Load does not use them as a clip, only to
     * mirror offsets when frames are flipped.
     */
    private int sheetWidth;
    private int sheetHeight;
    /**
     * Entries stay null for empty frames; drawFrame skips them.
     */
    public Image[] frames;
    public byte[] frameOffsetX;
    public byte[] frameOffsetY;

    public final int getSheetWidth()             { return sheetWidth; }
    public final int getSheetHeight()            { return sheetHeight; }
    public final int getFrameCount()             { return frames == null ? 0 : frames.length; }
    public final Image getFrame (int n)          { return frames[n]; }
    /**
     * Half the decoded image height, or 0 for an empty frame. The same halving applies to halfSize
     * sheets.
     */
    public final int getFrameHeight (int n)      { return frames[n]==null?0:(frames[n].getHeight()>>1); }
    public final int getFrameWidth (int n)       { return frames[n]==null?0:(frames[n].getWidth()>>1); }

    public final void drawFrame (Graphics g, int n, int x1, int y1)
    {
        // Indices past the end are ignored, but a negative n throws.
        if (n >= frames.length || frames[n] == null) return;
        x1 += frameOffsetX[n];
        y1 += frameOffsetY[n];
        if (!halfSize) // real size
        {
            x1 <<= 1;
            y1 <<= 1;
        }
        g.drawImage (frames[n], x1, y1, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Goes through the cache by filename and so, unlike the sheet-number constructor, does not
     * force halfSize.
     */
    public final static SpriteSheet loadForLevel (int sheetNum, int colorFlags)
    {
        return loadCached (Platform.spritePath+(sheetNum < 10?"0":"")+sheetNum+".hex", colorFlags);
    }

    public final static SpriteSheet loadCached (String filename)
    {
        return loadCached (filename, 0);
    }

    /**
     * The lookup key is the lowercased name together with colorFlags, so one file loaded with
     * different flags gets separate entries.
     */
    public final static SpriteSheet loadCached (String filename, int colorFlags)
    {
        SpriteSheet sprite = null;
        try
        {
            // get image from cache
            filename = filename.toLowerCase ();
            sprite = Platform.findSprite (filename, colorFlags);
            
            if (sprite == null)
            {
                // not in cache
                
                // load sprite
                int slot = Platform.spriteNames.length;
                Platform.growSpriteCache (slot);
                Platform.spriteNames[slot] = filename;

                sprite = new SpriteSheet (colorFlags, filename);
                Platform.spriteCache[slot] = sprite;
                Platform.spriteFlags[slot] = colorFlags;
            }
        }
        catch (Exception e)
        {
        }

        return sprite;
    }


    /**
     * Offsets into this table are hard-coded in load, so any change to it must keep each chunk at
     * the index marked in its comment.
     */
    public static final byte[] pngTemplate =
    {
/*0*/     -119, 80, 78, 71, 13, 10, 26, 10,                   // PNG signature
/*8*/     0, 0, 0, 13, 73, 72, 68, 82,                        // IHDR
/*16*/    0, 0, 0, 0,   0, 0, 0, 0,   8, 3, 0, 0, 0,           // size, depth, indexed colour
/*29*/    0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102,  // tRNS
/*42*/    73, 68, 65, 84, 120, -38,                           // IDAT, zlib header
/*48*/    1,
/*49*/    0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126,      // IEND
/*61*/    0, 0, 0, 0, 80, 76, 84, 69,                         // PLTE
    };
}
