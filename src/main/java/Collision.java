/*
 * Holds one graphics sheet read from a data stream by readSheet, in one of three forms chosen by
 * its kind code. Kind 195 loads a run-length pixel sheet with shared palettes and decodes frames
 * into a static pixel buffer, remapping colors through colorMap before drawing with drawRGB; kind
 * 194 delegates to GameCanvas.gtWidget; every other kind cuts rectangles from a cached Image and
 * draws them with drawRegion. Pixel-sheet settings (bitDepth, pixelMask, palettes) and the decode
 * buffer are static, so the most recently loaded pixel sheet governs every instance. readSheet
 * must run before any drawing call, and drawRegions is the single entry point that dispatches on
 * kind.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Collision implements GameText {
    static Collision[] sheets;
    /**
     * Selects the color remapping in drawFrame: 1 uses colorMap row 1, 0 uses a row picked from
     * GameCanvas state, other values keep the palette color.
     */
    int paletteMode;
    /**
     * Per-frame byte position in extraPixels of a 5 by 5 overlay, or -1 for none; loaded only for
     * the messages[181] sheet.
     */
    short[] extraOffsets;
    byte[] extraPixels;
    /**
     * Packed two-byte entries grouped per sequence; frameRunStart gives each group's first index
     * and frameRunCount its length.
     */
    short[] runData;
    short[] frameRunStart;
    byte[] frameRunCount;
    /**
     * Number of low bits in each run-length byte that index the palette; the rest of the byte is
     * the run length.
     */
    static int bitDepth;
    static int pixelMask;
    /**
     * Up to three palettes of 32 ARGB colors; drawFrame only reads the first.
     */
    static int[][] palettes;
    /**
     * 195 selects the pixel sheet, 194 the GameCanvas sprite path, anything else region drawing
     * from images[kind - 193].
     */
    int kind;
    int imageIndex;
    /**
     * Four shorts per region: source x, source y, width, height, all read unsigned.
     */
    short[] regions;
    /**
     * One list per frame with four shorts per part: region index, flip flags, x offset, y offset;
     * offsets are reinterpreted as signed when drawn.
     */
    short[][] regionLists;
    /**
     * Four bytes per frame: width and height unsigned, then signed x and y offsets.
     */
    byte[] frameBounds;
    byte[] pixelData;
    /**
     * Start of each frame's run-length data in pixelData.
     */
    int[] frameDataOffsets;
    /**
     * Images shared by kind - 193, loaded once and reused by later sheets of the same kind.
     */
    static Image[] images;
    /**
     * Shared decode buffer for drawFrame; a frame's width times height must fit its 2048 entries.
     */
    static int[] pixelBuffer;
    /**
     * Row 0 lists the colors to be replaced; each other row gives their replacements at the same
     * positions, ten colors per row.
     */
    static int[][] colorMap;
    static {
        Collision.images = new Image[10];
        Collision.pixelBuffer = new int[2048];
        Collision.colorMap = new int[][]{
                {-16750951, -16759706, -8921601, -7829368, -6750208, -30584, -5592406, -1118482, -1179648, -14500865},
                {-13027015, -10658467, -7171438, -14013910, -13092808, -8224126, -12632257, -9474193, -10855846, -9079435},
                {-6195710, -9090042, -1187012, -7497832, -15108848, -10233792, -3551021, -1248269, -15029995, -3758838},
                {-15108848, -16227807, -10233792, -15108848, -6195710, -1187012, -15029995, -10233792, -3758838, -15029995},
                {-15569655, -16231395, -12075486, -10944478, -4473925, -527373, -8386279, -5895392, -2893348, -15357680},
                {-3551021, -5000269, -1248266, -7497832, -15108848, -10233792, -3551021, -1381396, -15029995, -2761761},
                {-16099438, -16368538, -11884837, -15198180, -11907490, -8486514, -13486782, -11052177, -10591630, -13993787},
                {-15589250, -16705191, -13475367, -15589250, -5000269, -527373, -15581029, -13475367, -2893348, -15581029},
                {-16099438, -16368538, -11884837, -10944478, -4473925, -527373, -8386279, -1553075, -2893348, -13993787},
                {-4913638, -8253927, -891526, -7497832, -13087527, -7758597, -3551021, -1380367, -11698460, -1956571},
                {-12209434, -14181680, -4921601, -7497832, -12039075, -7170653, -3551021, -1381396, -10591630, -9122828},
                {-15589250, -16705191, -13475367, -11447724, -5000269, -527373, -9407620, -4604991, -2893348, -15581029},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15569655, -16166370, -12075486, -13412572, -15108848, -10233792, -15029995, -10233792, -15029995, -15357680},
                {-7142381, -9826794, -1553572, -10944478, -4473925, -527373, -8386279, -5895392, -2893348, -3335397},
                {-5131855, -6842473, -1248266, -7497832, -7792119, -1490640, -3420207, -1248266, -3332340, -2761761},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15589250, -16705191, -13475367, -15589250, -15589250, -13475367, -15581029, -13475367, -15581029, -15581029},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-7142381, -9826794, -1553572, -10944478, -4473925, -527373, -8386279, -5895392, -2893348, -3335397},
                {-3551021, -5000269, -1248266, -7497832, -13092024, -8486514, -3551021, -2893348, -10591630, -2761761},
                {-10790053, -12171706, -5263441, -12171706, -11974327, -11579569, -10658467, -5658199, -9474193, -9145228},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15569655, -16166370, -12075486, -13412572, -15108848, -10233792, -15029995, -10233792, -15029995, -15357680},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15569655, -16166370, -12075486, -13412572, -15108848, -10233792, -15029995, -10233792, -15029995, -15357680},
                {-3551021, -5000269, -1248266, -7497832, -13092024, -8486514, -3551021, -10591630, -10131603, -2761761},
                {-4913638, -8253927, -891526, -891526, -4913638, -891526, -1956571, -891526, -1956571, -1956571},
                {-6195710, -9090042, -1187012, -6195710, -15108848, -10233792, -3758838, -1187012, -15029995, -3758838},
                {-10790053, -12171706, -5263441, -12171706, -11974327, -11579569, -10658467, -5658199, -9474193, -9145228},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-4913638, -8253927, -891526, -4913638, -13087527, -7758597, -1956571, -891526, -11698460, -1956571},
                {-3551021, -5000269, -1248266, -13092024, -13092024, -8486514, -10591630, -8486514, -10131603, -2761761},
                {-4913638, -8253927, -891526, -891526, -4913638, -891526, -1956571, -891526, -1956571, -1956571},
                {-5751808, -8180992, -24517, -15379838, -5000269, -527373, -13530435, -11423771, -2893348, -2205673},
                {-16099438, -16237209, -11884837, -7497832, -14075712, -9864456, -3551021, -1248269, -13016880, -13993787},
                {-7142381, -9826794, -1553572, -7497832, -4473925, -527373, -8386279, -5895392, -2893348, -3335397},
                {-5131855, -6842473, -1248266, -7497832, -7792119, -1490640, -3420207, -1248266, -3332340, -2761761},
                {-15589250, -16705191, -13475367, -15589250, -5000269, -527373, -15581029, -13475367, -2893348, -15581029},
                {-5131855, -8816263, -1248266, -7497832, -14075712, -9864456, -3551021, -1248269, -13016880, -2761761},
                {-15569655, -16231651, -12075486, -5936626, -7792119, -1490640, -1730038, -538033, -3332340, -15357680},
                {-6195710, -6855925, -1187012, -6195710, -15108848, -10233792, -3758838, -1187012, -15029995, -3758838},
                {-15589250, -16705191, -13475367, -15589250, -15589250, -13475367, -15581029, -13475367, -15581029, -15581029},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -14859604, -1381396, -2893348, -2761761},
                {-7142381, -9893358, -1553572, -15455880, -14075712, -9864456, -14859604, -13213481, -13016880, -3335397},
                {-15589250, -16705191, -13475367, -15589250, -5000269, -527373, -15581029, -13475367, -2893348, -15581029},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15569655, -16166370, -12075486, -13412572, -15108848, -10233792, -15029995, -10233792, -15029995, -15357680},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15589250, -16705191, -13475367, -15589250, -15589250, -13475367, -15581029, -13475367, -15581029, -15581029},
                {-6195710, -9090042, -1187012, -7497832, -14075712, -9864456, -4603197, -1248269, -13016880, -3758838},
                {-15589250, -16705191, -13475367, -15589250, -15589250, -527373, -5000269, -13475367, -2893348, -15581029},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-4913638, -8253927, -891526, -891526, -4913638, -891526, -1956571, -891526, -1956571, -1956571},
                {-6605056, -9493247, -29633, -13412572, -5617131, -25503, -12749262, -8402831, -757228, -2205673},
                {-3551021, -5000269, -1248266, -13412572, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-7142381, -9630442, -1553572, -13412572, -7792119, -1490640, -12749262, -8402831, -3332340, -3335397},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-4913638, -8253927, -891526, -14412096, -13087527, -7758597, -14927718, -14132789, -11698460, -1956571},
                {-6195710, -7709940, -1187012, -15455880, -14075712, -9864456, -14859604, -11834917, -13016880, -3758838},
                {-7142381, -9826794, -1553572, -10944478, -7792119, -1490640, -8386279, -5895392, -3332340, -3335397},
                {-3551021, -5000269, -1248266, -7497832, -7792119, -1490640, -3551021, -10591630, -3332340, -2761761},
                {-3551021, -5000269, -1248266, -7497832, -5000269, -1248266, -3551021, -1381396, -2893348, -2761761},
                {-15589250, -16705191, -13475367, -15589250, -15589250, -13475367, -15581029, -13475367, -15581029, -15581029},
                {-4913638, -8253927, -891526, -14412096, -13087527, -7758597, -14927718, -14132789, -11698460, -1956571},
                {-3551021, -5000269, -1248266, -7497832, -13092024, -8486514, -3551021, -1381396, -10131603, -2761761},
        };
    }

    /**
     * Draws frame at x, y by the sheet's kind; mirror carries the pixel-sheet mode and overlay bit
     * and is ignored for region sheets.
     */
    final void drawRegions(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int mode) {
        // Resets the clip to the full 320 by 240 area so clips left by earlier draws do not cut
        // off this sheet.
        graphics.setClip(0, 0, 320, 240);
        if (kind == 195) {
            drawFrame(graphics, x, y, flipX, frame, mode);
            return;
        }
        if (kind == 194) {
            if (frame > 1) {
                GameCanvas.gtWidget.drawPart(graphics, x - 54, y, frame);
            }
            else {
                GameCanvas.gtWidget.drawPart(graphics, x, y, frame);
            }
            graphics.setClip(0, 0, 320, 240);
            return;
        }
        drawRegions(graphics, x, y, flipX, flipY, frame);
    }

    /**
     * Draws each part of the frame's region list with drawRegion, combining the caller's flips
     * with each part's own flags and skipping parts that lie wholly outside the 320 by 240 area.
     */
    private void drawRegions(final Graphics graphics, final int x, final int y, final boolean flipX, final boolean flipY, final int frame) {
        final Image image = Collision.images[imageIndex];
        final short[] parts = regionLists[frame];
        for (int i = 0; i < parts.length; i += 4) {
            // Region records are four shorts, so the region index is shifted left by two to reach
            // its first field.
            final int regionBase = (parts[i] & 0xFFFF) << 2;
            final int partFlags = parts[i + 1] & 0xFFFF;
            final int srcX = regions[regionBase] & 0xFFFF;
            final int srcY = regions[regionBase + 1] & 0xFFFF;
            final int width = regions[regionBase + 2] & 0xFFFF;
            final int height = regions[regionBase + 3] & 0xFFFF;
            // A part mirrored in the data and a caller flip cancel: flipX true with flag bit 1 set
            // draws the part unmirrored.
            final boolean mirrorX = flipX ^ (partFlags & 0x1) != 0x0;
            final boolean mirrorY = flipY ^ (partFlags & 0x2) != 0x0;
            int drawX = x;
            int drawY = y;
            // The caller's flip reflects the part's position about the anchor, whereas the part's
            // own flags only affect its image.
            if (flipX) {
                drawX -= parts[i + 2];
            }
            else {
                drawX += parts[i + 2];
            }
            if (flipY) {
                drawY -= parts[i + 3];
            }
            else {
                drawY += parts[i + 3];
            }
            // A flipped part extends left of its reflected point: x 100, offset 10, width 20 with
            // flipX gives drawX 70.
            if (flipX) {
                drawX -= width;
            }
            if (flipY) {
                drawY -= height;
            }
            final int transform = transformFor(mirrorX, mirrorY);
            if (drawX + width < 0 || drawX >= 320 || drawY + height < 0 || drawY >= 240) {
                continue;
            }
            // Anchor 20 is TOP | LEFT, so drawX, drawY is the top-left corner after the transform.
            graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
        }
    }

    /**
     * Decodes a run-length frame into pixelBuffer, remaps its colors, optionally stamps the 5 by 5
     * overlay, mirrors rows for flipX and draws it with alpha through drawRGB.
     */
    private void drawFrame(final Graphics graphics, final int x, final int y, final boolean flipX, final int frame, int mode) {
        // Bit 0x80 of mode requests the overlay and is cleared so the remaining value selects the
        // color mapping.
        final boolean overlay = (mode & 0x80) != 0x0;
        mode &= 0xFFFFFF7F;
        final int width = frameBounds[frame * 4] & 0xFF;
        final int height = frameBounds[frame * 4 + 1] & 0xFF;
        final int offsetX = frameBounds[frame * 4 + 2];
        final int offsetY = frameBounds[frame * 4 + 3];
        // When flipped, the frame is reflected about x: width 30 and offset 4 at x 100 gives drawX
        // 66.
        final int drawX = x + (flipX ? (-width - offsetX) : offsetX);
        final int drawY = y + offsetY;
        if (drawX + width < 0 || drawX >= 320 || drawY + height < 0 || drawY >= 240) {
            return;
        }
        int pos = 0;
        final int total = width * height;
        int dataPos = frameDataOffsets[frame];
        final int[] palette = palettes[0];
        // Run-length decode: high bits hold the run length, low bits the palette index
        while (pos < total) {
            final int packed = pixelData[dataPos++] & 0xFF;
            // With bitDepth 5 the byte 0x47 gives run 2 and palette index 7, filling three pixels.
            final int run = packed >> Collision.bitDepth;
            int color = palette[packed & Collision.pixelMask];
            // Only the first matching color in colorMap row 0 is replaced; colors not listed keep
            // their palette value.
            if (paletteMode == 1 || mode == 3) {
                for (int i = 0; i < Collision.colorMap[0].length; ++i) {
                    if (color == Collision.colorMap[0][i]) {
                        color = Collision.colorMap[1][i];
                        break;
                    }
                }
            }
            else if (paletteMode == 0) {
                for (int j = 0; j < Collision.colorMap[0].length; ++j) {
                    if (color == Collision.colorMap[0][j]) {
                        // Mode 0 picks the row offset by GameCanvas.homeKit and any other mode by
                        // GameCanvas.awayKit, skipping the first two rows.
                        if (mode == 0) {
                            color = Collision.colorMap[2 + GameCanvas.homeKit][j];
                            break;
                        }
                        color = Collision.colorMap[2 + GameCanvas.awayKit][j];
                        break;
                    }
                }
            }
            // The bound is inclusive, so a run value of r writes r + 1 pixels.
            for (int k = pos; k <= pos + run; ++k) {
                Collision.pixelBuffer[k] = color;
            }
            pos += run + 1;
        }

        // The overlay starts at a buffer offset stored as a big-endian short before the 25 palette
        // indexes, written row by row.
        if (paletteMode == 1 && overlay && extraOffsets[frame] != -1) {
            int extraPos = extraOffsets[frame];
            pos = GameCanvas.readShort(extraPixels, extraPos);
            extraPos += 2;
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 5; ++col) {
                    Collision.pixelBuffer[pos++] = palette[extraPixels[extraPos++]];
                }
                // Skips the rest of the frame row so the next five pixels land directly below.
                pos += width - 5;
            }
        }
        // Mirroring reverses each row in place after decoding, so the overlay and color changes
        // are mirrored with it.
        if (flipX) {
            int rowEnd = -1;
            for (int row = 0; row < height; ++row) {
                final int rowStart = rowEnd + 1;
                rowEnd = rowStart + width - 1;
                for (int left = rowStart, right = rowEnd; left < right; ++left, --right) {
                    final int swap = Collision.pixelBuffer[left];
                    Collision.pixelBuffer[left] = Collision.pixelBuffer[right];
                    Collision.pixelBuffer[right] = swap;
                }
            }
        }
        // The frame is drawn only when its top-left corner lies strictly inside the 320 by 240
        // area.
        if (drawX > 0 && drawX < 320 && drawY > 0 && drawY < 240) {
            graphics.drawRGB(Collision.pixelBuffer, 0, width, drawX, drawY, width, height, true);
        }
    }

    /**
     * Returns the MIDP Sprite transform for a flip pair: 2 for horizontal, 1 for vertical, 3 (a
     * 180 degree rotation) for both.
     */
    static int transformFor(final boolean flipX, final boolean flipY) {
        if (flipX) {
            if (flipY) {
                return 3;
            }
            return 2;
        }
        if (flipY) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads a pixel sheet resource: a 4-byte header, bitDepth, the length of the run-length data,
     * palettes, the data itself, then per-frame bounds and data offsets, and for the messages[181]
     * sheet the overlay tables.
     */
    private void loadPixelSheet(final String path) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        dataInputStream.skipBytes(4);
        Collision.bitDepth = dataInputStream.readUnsignedByte();
        // The mask keeps the low bitDepth bits: bitDepth 5 gives 255 >> 3, which is 31.
        Collision.pixelMask = (255 >> 8 - Collision.bitDepth);
        final int dataLength = dataInputStream.readInt();
        final int paletteCount = dataInputStream.readUnsignedByte();
        dataInputStream.skip(1L);
        // The static palettes are replaced on every load, so any existing pixel sheet decodes with
        // the newest palettes.
        Collision.palettes = new int[3][32];
        // Expand 4-bit ARGB entries to 8 bits per channel
        for (int i = 0; i < paletteCount; ++i) {
            for (int j = 0; j < 32; ++j) {
                final int entry = dataInputStream.readUnsignedShort();
                // Multiplying a nibble by 17 spreads 0 to 15 over 0 to 255: entry 0xF80C becomes
                // alpha 255, red 136, green 0, blue 204.
                Collision.palettes[i][j] = (((entry & 0xF000) >>> 12) * 17 << 24 | ((entry & 0xF00) >>> 8) * 17 << 16 | ((entry & 0xF0) >>> 4) * 17 << 8 | (entry & 0xF) * 17);
            }
        }
        final byte[] data = new byte[dataLength];
        dataInputStream.readFully(data);
        pixelData = data;
        final int frameCount = dataInputStream.readUnsignedShort();
        dataInputStream.readFully(frameBounds = new byte[frameCount * 4]);
        frameDataOffsets = new int[frameCount];
        for (int k = 0; k < frameCount; ++k) {
            frameDataOffsets[k] = dataInputStream.readInt();
        }
        // The overlay tables are read only when path is the same String object as messages[181],
        // which is what readSheet passes.
        if (path == GameCanvas.messageTexts[181]) {
            extraOffsets = new short[frameCount];
            for (int l = 0; l < frameCount; ++l) {
                extraOffsets[l] = dataInputStream.readShort();
            }
            dataInputStream.readFully(extraPixels = new byte[dataInputStream.readShort()]);
        }
        dataInputStream.close();
    }

    /**
     * Reads the kind code, then either loads a pixel sheet or reads region and region-list tables,
     * and for every kind finishes by reading the per-sequence packed run entries.
     */
    final void readSheet(final DataInputStream dataInputStream) throws Exception {
        kind = dataInputStream.readUnsignedShort();
        // Images are cached by kind - 193, so kind 196 uses slot 3 of the ten.
        imageIndex = kind - 193;
        if (kind == 195) {
            // Palettes are still null only before the first pixel sheet loads, so the first
            // kind-195 sheet loads messages[190] and later ones messages[181].
            if (Collision.palettes == null) {
                loadPixelSheet(GameCanvas.messageTexts[190]);
            }
            else {
                loadPixelSheet(GameCanvas.messageTexts[181]);
            }
        }
        else {
            // Kind 194 has no image of its own; the image for any other kind is created once from
            // the resource named by messages[kind].
            if (kind != 194 && Collision.images[imageIndex] == null) {
                Collision.images[imageIndex] = Image.createImage(new StringBuffer().append("/").append(GameCanvas.messageTexts[kind]).toString());
            }
            final int regionCount = dataInputStream.readUnsignedShort();
            regions = new short[regionCount * 4];
            for (int i = 0; i < regionCount; ++i) {
                regions[i * 4] = (short)dataInputStream.readUnsignedShort();
                regions[i * 4 + 1] = (short)dataInputStream.readUnsignedShort();
                regions[i * 4 + 2] = (short)dataInputStream.readUnsignedByte();
                regions[i * 4 + 3] = (short)dataInputStream.readUnsignedByte();
            }
            final int listCount = dataInputStream.readUnsignedShort();
            regionLists = new short[listCount][];
            for (int j = 0; j < listCount; ++j) {
                // Two bytes before each list's part count are skipped unread.
                dataInputStream.skipBytes(2);
                final int partCount = dataInputStream.readUnsignedByte();
                regionLists[j] = new short[partCount * 4];
                for (int k = 0; k < partCount * 4; ++k) {
                    regionLists[j][k] = (short)dataInputStream.readUnsignedShort();
                }
            }
        }
        // The total entry count comes first so all sequences share one array.
        runData = new short[dataInputStream.readUnsignedShort()];
        final int sequenceCount = dataInputStream.readUnsignedShort();
        frameRunStart = new short[sequenceCount];
        frameRunCount = new byte[sequenceCount];
        int runIndex = 0;
        for (int l = 0; l < sequenceCount; ++l) {
            dataInputStream.skipBytes(1);
            final int runCount = dataInputStream.readUnsignedByte();
            frameRunCount[l] = (byte)runCount;
            frameRunStart[l] = (short)runIndex;
            for (int m = 0; m < runCount; ++m) {
                final int low = dataInputStream.readUnsignedByte();
                final int high = dataInputStream.readUnsignedByte();
                // Each entry is stored low byte first: bytes 0x34 then 0x12 give 0x1234.
                runData[runIndex++] = (short)((high << 8) + low);
            }
        }
    }

    public Collision() {
    }
}
