/*
 * Plays frame sequences out of static tables shared by every instance, selected by animIndex, and
 * draws each frame as a list of parts through a SpriteSheet whose frameSizes array supplies each
 * image's width and height. setFrame picks a sequence and frame and loads that frame's image,
 * duration and offset. advance is meant to be called once per tick to step through the frames.
 * drawFrame and drawPartOffset then read the part records of the current image or of a given part,
 * apply flipMode and the offsets, set a clip and hand each part to the SpriteSheet.
 */
import javax.microedition.lcdui.Graphics;

public final class Anim implements GameText {
    static short[][] frameSlots;
    /**
     * Part records of four shorts each: image index, y offset, x offset and flag bits (bit 1
     * mirrors x, bit 2 mirrors y, bit 4 swaps width and height).
     */
    static short[][] partData;
    /**
     * Entries p and p+1 are the start and end positions in partData of the records for part
     * or frame image p.
     */
    static short[][] partOffsets;
    /**
     * Image index of each frame, read unsigned and used as the index into partOffsets by
     * drawFrame.
     */
    static byte[][] frameIndexes;
    /**
     * Entries s and s+1 bound the frames of sequence s in the per-frame tables, so each row needs
     * one more entry than it has sequences.
     */
    static short[][] sequenceStarts;
    /**
     * Ticks each frame stays visible, read unsigned; a zero makes the sequence stop at its end
     * instead of wrapping (see advance).
     */
    static byte[][] frameDurations;
    /**
     * Two signed bytes per frame, x then y, found at index frame*2 and frame*2+1.
     */
    static byte[][] frameOffsets;
    /**
     * Row of the static tables this instance uses; -1 makes setFrame and advance do nothing.
     */
    int animIndex;
    public int sequence;
    int frameIndex;
    int imageIndex;
    /**
     * Calls to advance left before the next frame is shown.
     */
    int frameTicks;
    byte offsetX;
    byte offsetY;
    public boolean looping;
    /**
     * When set, a sequence that finishes turns looping back on, so the next sequence started will
     * wrap.
     */
    public boolean rewindable;
    public boolean finished;
    /**
     * Bit 1 mirrors parts horizontally and bit 2 vertically about the anchor point.
     */
    public int flipMode;
    /**
     * Bit 1 hides the animation in drawFrame.
     */
    public int drawFlags;
    public short posX;
    public short posY;
    boolean hasSheet;
    SpriteSheet sheet;
    /**
     * When set, clipRect (x, y, width, height) replaces the per-part clip in both draw methods.
     */
    boolean clipEnabled;
    int[] clipRect;

    public Anim() {
        looping = true;
        rewindable = true;
        finished = false;
        drawFlags = 0;
        clipEnabled = false;
        clipRect = new int[4];
    }

    /**
     * Starts the sequence at frame 0 before applying the looping argument; a negative
     * sequenceIndex leaves no frame loaded.
     */
    public Anim(int mgrId, int tableIndex, int sequenceIndex, SpriteSheet sheet, boolean looping) {
        this.looping = true;
        rewindable = true;
        finished = false;
        drawFlags = 0;
        clipEnabled = false;
        clipRect = new int[4];
        animIndex = tableIndex;
        if (sequenceIndex >= 0) {
            startSequence(sequenceIndex);
        }
        this.looping = looping;
        setSheet(sheet);
    }

    public Anim(int mgrId, int tilesetArg, int tableIndex, int sequenceIndex, SpriteSheet sheet, boolean looping) {
        this.looping = true;
        rewindable = true;
        finished = false;
        drawFlags = 0;
        clipEnabled = false;
        clipRect = new int[4];
        animIndex = tableIndex;
        if (sequenceIndex >= 0) {
            startSequence(sequenceIndex);
        }
        this.looping = looping;
        setSheet(sheet);
    }

    private void setSheet(SpriteSheet sheet) {
        // drawFrame tests the reference itself rather than this flag.
        hasSheet = sheet != null;
        this.sheet = sheet;
    }

    static void collectGarbage() {
        System.gc();
    }

    final void setClipRect(int x, int y, int w, int h) {
        clipEnabled = true;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
    }

    /**
     * Disables the shared clip and restores the default 320 by 240 rectangle that setClipRect
     * later overwrites.
     */
    final void clearClip() {
        clipEnabled = false;
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = 320;
        clipRect[3] = 240;
    }

    private void startSequence(int seq) {
        setFrame(seq, 0, posX, posY);
    }

    /**
     * Looks up the frame range of the sequence from sequenceStarts and loads image, duration and
     * offset for the chosen frame; the position is stored even when no frame can be loaded.
     */
    private void setFrame(int seq, int idx, int x, int y) {
        posX = (short) x;
        posY = (short) y;
        if (animIndex == -1) {
            return;
        }
        short s = sequenceStarts[animIndex][seq];
        int count;
        // An empty sequence leaves the previous frame, sequence and finished state untouched.
        if ((count = sequenceStarts[animIndex][seq + 1] - s) == 0) {
            return;
        }
        // The index wraps within the sequence: with starts 4 and 7 there are 3 frames, so idx 5
        // selects frame 2 at table entry 6.
        int frame = idx % count;
        imageIndex = frameIndexes[animIndex][s + frame] & 0xff;
        frameTicks = frameDurations[animIndex][s + frame] & 0xff;
        // Addition binds tighter than the shift, so this reads entry (s + frame) * 2.
        offsetX = frameOffsets[animIndex][s + frame << 1];
        offsetY = frameOffsets[animIndex][(s + frame << 1) + 1];
        frameIndex = frame;
        sequence = seq;
        finished = false;
    }

    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Counts down the current frame's ticks and, when they run out, moves to the next frame,
     * wrapping to 0 when looping or marking the animation finished otherwise.
     */
    public final void advance() {
        if (animIndex == -1 || finished) {
            return;
        }
        // A frame with duration d stays for d calls; a zero duration drops to -1 here and still
        // advances after one call.
        if (--frameTicks > 0) {
            return;
        }
        frameIndex++;
        short s = sequenceStarts[animIndex][sequence];
        int count;
        if (frameIndex >= (count = sequenceStarts[animIndex][sequence + 1] - s)) {
            // A finished animation stays on its last frame and is ignored by advance until
            // setFrame clears finished.
            if (!looping) {
                finished = true;
                if (rewindable) {
                    looping = true;
                }
                return;
            }
            frameIndex = 0;
        }
        imageIndex = frameIndexes[animIndex][s + frameIndex] & 0xff;
        frameTicks = frameDurations[animIndex][s + frameIndex] & 0xff;
        // A zero-duration frame switches off looping, so the sequence plays through once more and
        // then finishes.
        if (frameTicks == 0) {
            looping = false;
            rewindable = true;
        }
        offsetX = frameOffsets[animIndex][s + frameIndex << 1];
        offsetY = frameOffsets[animIndex][(s + frameIndex << 1) + 1];
    }

    /**
     * Draws one part list at the given position with no extra flip flags.
     */
    public final void drawPart(Graphics graphics, int x, int y, int part) {
        drawPartOffset(graphics, x, y, part, 0);
    }

    /**
     * Draws the records of one part at dx, dy plus the frame offset; unlike drawFrame it does not
     * shift rotated parts, and a part is only clipped and drawn when hasSheet is set.
     */
    public final void drawPartOffset(Graphics graphics, int dx, int dy, int part, int flipFlags) {
        int partWidth = 0;
        int partHeight = 0;
        short[] records = Anim.partData[animIndex];
        short start = Anim.partOffsets[animIndex][part];
        short end = Anim.partOffsets[animIndex][part + 1];
        // Each record is four shorts, so the loop steps by 4 between partOffsets entries.
        for (int i = start; i < end; i += 4) {
            final int image = records[i] & 0xFF;
            if ((hasSheet)) {
                partWidth = (sheet.frameSizes[image * 2] & 0xFF);
                partHeight = (sheet.frameSizes[image * 2 + 1] & 0xFF);
            }

            int partFlags = (records[i + 3] & 0xFF);
            int originX = dx + offsetX;
            int originY = dy + offsetY;
            int drawX;
            // Mirroring negates the part's offset and toggles the matching flag bit, so a part
            // already mirrored in the data is drawn unmirrored.
            if ((flipMode & 1) != 0) {
                drawX = originX - records[i + 2];
                partFlags ^= 0x1;
            }
            else {
                drawX = originX + records[i + 2];
            }

            int drawY;
            if ((flipMode & 2) != 0) {
                drawY = originY - records[i + 1];
                partFlags ^= 0x2;
            }
            else {
                drawY = originY + records[i + 1];
            }

            int clipW, clipH;
            // Flag bit 4 means the image is rotated, so its on-screen width and height swap for
            // the clip rectangle.
            if ((partFlags & 0x4) != 0x0) {
                clipW = partHeight;
                clipH = partWidth;
            }
            else {
                clipW = partWidth;
                clipH = partHeight;
            }

            // Flip bits to sprite transform; rotated parts fall back to 0
            final int transform;
            // The values match the MIDP Sprite transforms: 2 mirrors horizontally, 1 mirrors
            // vertically and 3 rotates by 180 degrees, which is both mirrors at once.
            switch (partFlags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }

            if (hasSheet) {
                if ((clipEnabled)) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                }
                else {
                    graphics.setClip(drawX, drawY, clipW, clipH);
                }

                sheet.drawFrameAt(graphics, image, drawX, drawY, transform, 0);
            }
        }
    }

    /**
     * Draws every part of the current frame image at posX, posY plus the frame offset, clipping
     * each part to its own bounds unless the shared clip or skipPartClip says otherwise.
     */
    public final void drawFrame(Graphics graphics, boolean skipPartClip) {
        if ((drawFlags & 0x1) != 0x0) {
            return;
        }
        SpriteSheet spriteSheet;
        // Nothing is drawn while no sheet is attached.
        if ((spriteSheet = this.sheet) != null) {
            final short[] records = Anim.partData[animIndex];
            final short start = Anim.partOffsets[animIndex][imageIndex];
            final short end = Anim.partOffsets[animIndex][imageIndex + 1];
            for (int i = start; i < end; i += 4) {
                final int part = records[i] & 0xFF;
                int partFlags = records[i + 3] & 0xFF;
                final int sizeIndex = part * 2;

                final int partWidth = spriteSheet.frameSizes[sizeIndex] & 0xff;
                final int partHeight = spriteSheet.frameSizes[sizeIndex + 1] & 0xff;
                final int originX = posX + offsetX;
                final int originY = posY + offsetY;
                int drawX;

                if ((flipMode & 1) != 0) {
                    drawX = originX - records[i + 2];
                    partFlags ^= 1;
                }
                else {
                    drawX = originX + records[i + 2];
                }
                int drawY;
                if ((flipMode & 2) != 0) {
                    drawY = originY - records[i + 1];
                    partFlags ^= 2;
                }
                else {
                    drawY = originY + records[i + 1];
                }
                int clipW;
                int clipH;
                // For rotated parts the anchor is moved by the swapped size so the part keeps its
                // place: with bit 4 set and bit 1 clear, a part of height 12 is drawn 12 pixels
                // further left.
                if ((partFlags & 0x4) != 0x0) {
                    if ((partFlags & 0x1) == 0x0) {
                        drawX -= partHeight;
                    }
                    if ((partFlags & 0x2) != 0x0) {
                        drawY -= partWidth;
                    }
                    clipW = partHeight;
                    clipH = partWidth;
                }
                else {
                    clipW = partWidth;
                    clipH = partHeight;
                }
                // Flip bits to sprite transform; rotated parts fall back to 0
                final int transform;
                switch (partFlags) {
                    case 1:
                        transform = 2;
                        break;
                    case 2:
                        transform = 1;
                        break;
                    case 3:
                        transform = 3;
                        break;
                    default:
                        transform = 0;
                        break;
                }
                // With skipPartClip set and no shared clip, the clip already on graphics is left
                // as it is.
                if (skipPartClip) {
                    if ((clipEnabled)) {
                        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    }
                }
                else if ((clipEnabled)) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                }
                else {
                    graphics.setClip(drawX, drawY, clipW, clipH);
                }
                spriteSheet.drawFrame(graphics, part, drawX, drawY, transform);
            }
        }
    }
}
