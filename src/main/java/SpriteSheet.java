/*
 * Loads a palettized sprite sheet, which may be run-length encoded, from a resource and turns its
 * frames into RGB images for drawing. loadFromResource reads a header, palettes, the packed pixel
 * data, per-frame sizes and per-frame data offsets. buildFrames must run next. It either decodes
 * every frame for one palette up front, or sets up a fixed-size ring that drawFrameAt uses to
 * decode frames on demand and evict older ones. Decoded pixels pass through the shared
 * pixelBuffer, which reuses scratchBuffer for frames of at most 2048 pixels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet implements GameText {
    int pixelBuffer[];
    /**
     * Reused as the decode target for frames of at most 2048 pixels, so small frames allocate no
     * new array.
     */
    int scratchBuffer[] = new int[2048];
    
    /** format flags **/
    int flags;

    byte pixelData[];

    /** colour palettes **/
    int[][] palettes;

    int paletteCache[][][];
    /**
     * For run-length sheets, the bits of each data byte above shift hold a run count, and the bits
     * kept by mask hold the palette index.
     */
    int shift, mask;

    int frameDataOffsets[], dataSize;
    int frameWidth, frameHeight;
    byte frameSizes[];

    /** image pool **/
    Image[] frameImages;
    /**
     * Holds the frame number whose image occupies each pool slot; ringPos is the next slot to
     * overwrite.
     */
    int[] frameRing;
	int ringPos, ringSize;

	int curWidth, curHeight;
    int frameCount, currentPalette = -1;
	int[] loadedStrengths;
	int fallbackPixels[];

    public final void loadFromResource(String filename) {
        try {
            // The String class is used only to reach getResourceAsStream; a failure is printed and
            // leaves the sheet partly loaded.
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(filename));
            readData(dis);
            dis.close();
        }

        catch(Exception ex) {
            System.out.println(": Error while loading " + filename);
            ex.printStackTrace();
        }
    }

    private void readData(DataInputStream dis) {
        try {
            // Each step appends a letter to GameCanvas.debugLog, so the log shows how far loading
            // got before an exception.
            GameCanvas.debugLog += "a";
            flags = dis.readInt();
            GameCanvas.debugLog += "b";
            /** Read the palette **/
            readPalette(dis);
            GameCanvas.debugLog += "c";
            
            // Flag 0x80000 means a frame count and a width/height byte pair per frame follow;
            // otherwise frameCount comes from the fixed-size header read in readPalette.
            if((flags & 0x80000) != 0) {
                frameCount = dis.readUnsignedShort();
                GameCanvas.debugLog += "d";
                frameSizes = new byte[frameCount*2];
                GameCanvas.debugLog += "e";
                dis.readFully(frameSizes);
            }
            GameCanvas.debugLog += "f";
            frameDataOffsets = new int[frameCount];
            GameCanvas.debugLog += "g";
            /** Read in the frame offsets **/
            int offset = 0;
            // Offsets are running sums of per-frame byte lengths. Fixed-size sheets (0x400)
            // advance by 256 each; others read each length as an unsigned byte, or as a signed
            // short when 0x200000 is set. For example, lengths 10 and 20 give offsets 0, 10, 30.
            for (int i = 0; i < frameCount; i++) {
                frameDataOffsets[i] = offset;
                if((flags & 0x400) != 0)
                    offset += 256;
                else if(0 == (flags & 0x200000))
                    offset += dis.read();
                else
                    offset += dis.readShort();
            }
            GameCanvas.debugLog += "h";
            // Makes palette 0 current so decoding has a valid palette before buildFrames picks
            // another.
            selectPalette(0);
        }

        catch(Exception e) {
            GameCanvas.debugLog = GameCanvas.debugLog + "here" + e.getClass().getName();
        }
        
        System.gc();
	}

    private void readPalette(DataInputStream dis) {
		try {
            // Fixed-size sheets store one width, height and frame count shared by all frames;
            // others store the run shift, and mask keeps the low shift bits, so shift 4 gives mask
            // 0x0F.
            if((flags & 0x400) != 0) {
                frameWidth = (dis.read()&0xff);
                frameHeight = (dis.read()&0xff);
                frameCount = (dis.readShort()&0xffff);        
            }
            else {
                shift = dis.read()&0xff;
                mask = 0xff>>(8-shift);
            }
                
			dataSize = dis.readInt();
            palettes = new int[dis.read()&0xff][];
            int colorCount = (dis.read()&0xff);
            int paletteCount = palettes.length;

			for (int i = 0; i < paletteCount; i++) {
				palettes[i] = new int[colorCount];

				for (int n = 0; n < colorCount; n++) {
					// Each 16-bit ARGB4444 entry widens by repeating every nibble, so 0xF00F
					// becomes 0xFF0000FF.
					int clr = dis.readUnsignedShort();
					// argb4444 to argb8888 conversion
					palettes[i][n] = (((clr)&0xf000)>>>12) * 0x11000000 & 0xff000000
						| (((clr)&0x0f00)>>>8) * 0x00110000 & 0x00ff0000
						| (((clr)&0x00f0)>>>4) * 0x00001100 & 0x0000ff00
						| (clr&0x000f) * 0x00000011;
					// Opaque magenta is made fully transparent so it acts as a colour key.
					if(palettes[i][n] == 0xffff00ff)
						palettes[i][n] = 0x00ff00ff;
				}
			}

			// initialize the palette cache array	[paletteCount][colorCount][ strength]
			paletteCache = new int[paletteCount][][];

			// reads in the data
			pixelData = new byte[dataSize];
			dis.readFully(pixelData);
		}

		catch(Exception ex) {
            System.out.println(ex + ": Error while loading image");
		}

		System.gc();
    }

    /**
     * Returns false without change when the palette is already current or out of range. Otherwise
     * it makes the palette current and, on first use, fills its cache with (0xff>>shift)+1 copies
     * of each colour.
     */
    private boolean selectPalette(int colorPalette) {
        if (currentPalette == colorPalette || colorPalette >= palettes.length) return false;
        currentPalette = colorPalette;

		if (paletteCache[colorPalette] == null) {
			paletteCache[colorPalette] = new int[palettes[colorPalette].length][];
			for (int i=0 ; i<paletteCache[colorPalette].length ; i++) {
				paletteCache[colorPalette][i] = new int[(0xff>>shift)+1];
				for(int j=0;j <= 0xff>>shift ;j++)
					paletteCache[colorPalette][i][j] = palettes[colorPalette][i];
			}
		}

        return true;
    }

	public final void buildFrames(int colorPalette, int poolSize) {
		if (frameImages == null)
			frameImages = new Image[palettes.length*frameCount];

		if (loadedStrengths == null)
			loadedStrengths = new int[palettes.length*frameCount];

		// Resetting currentPalette forces selectPalette to switch even if this palette was already
		// current.
		currentPalette = -1;
		selectPalette(colorPalette);

		// A pool size of zero decodes every frame now into slots offset by palette times
		// frameCount; a non-zero size only sets up the ring and leaves decoding to drawFrameAt.
		if (poolSize == 0) {
			// load frames and create images
			for (int idx = 0; idx < frameCount; idx++) {
				readFrameSize(idx);
				if(curWidth <= 0 || curHeight <= 0) continue;
				decodeFrame(idx, curWidth * curHeight);
				int slot = idx + colorPalette*frameCount;
				// Any pixel whose RGB is magenta is cleared to 0, whatever its alpha; the whole
				// buffer is scanned, including the unused tail of scratchBuffer.
				for(int j=0; j < pixelBuffer.length;j++)
					if((pixelBuffer[j] &0xffffff) == (0xff<<16 |0xff))
						pixelBuffer[j] &= 0;
				frameImages[slot] = Image.createRGBImage(pixelBuffer, curWidth, curHeight, true);
			}
		}

		else {
			// initialize the image pool
			ringSize = poolSize;
			frameRing = new int[poolSize];
		}
    }

	/**
	 * Nulls every image reference before dropping the arrays.
	 */
	private void releaseImages() {
		if (frameImages != null) {
			for (int i=0 ; i<frameImages.length ; i++)
				frameImages[i] = null;

			frameImages = null;
		}
		frameRing = null;
	}

    /**
     * Drops all loaded data and images; loadFromResource and buildFrames must run again before the
     * sheet can draw.
     */
    public final void dispose() {
        pixelData = null;
        frameDataOffsets = null;

        palettes = null;
        currentPalette = -1;
        paletteCache = null;

        releaseImages();

		frameSizes = null;
    }

    /**
     * Fixed-size sheets use the shared size; others read the unsigned byte pair at
     * frameSizes[frame*2].
     */
    private void readFrameSize(int frame) {
		if((flags & 0x400) != 0) {
    		curWidth = frameWidth;
    		curHeight = frameHeight;
    	}
    	else {
    		int i = frame * 2;
			curWidth = frameSizes[i]&0xff;
			curHeight = frameSizes[i+1]&0xff;
		}
    }

    private void decodeFrame(int frame, int pixels) {
         decodePixels(frame, pixels, 0);
     }
    /** decode the RLE frame pixels to colours **/
    private void decodePixels(int frame, int pixels, int strength) {
        int pixIndex = 0;
		// Frames larger than scratchBuffer get a fresh buffer of exactly their size.
		if(pixels >scratchBuffer.length) {
		    pixelBuffer = new int[pixels];
		}
		else
		    pixelBuffer = scratchBuffer;
        int[] palette = palettes[currentPalette];
        int pos = frameDataOffsets[frame];
        int run;
        while (pixIndex < pixels) {
			// Fixed-size sheets hold one palette index byte per pixel, with no runs.
			if((flags & 0x400) != 0) {
				pixelBuffer[pixIndex++] = palette[pixelData[pos++]&0xff];
				continue;
			}
			// A run count of 0 emits one pixel, and n emits n+1 pixels of the colour in the low
			// bits; with shift 4, byte 0x32 writes four pixels of colour 2.
			run = (pixelData[pos]&0xff) >> shift;
			if (run == 0) {
				if(strength!=0) {
					int pixel = palette[pixelData[pos++] & mask];
					// Strength 1 to 7 adds a step to the top (alpha) byte of every non-zero
					// colour, so strength 2 adds 0x32000000.
					final int strengthTable[] = { 0x00000000, 0x19000000, 0x32000000, 0x4C000000, 0x65000000,
							0x7F000000, 0x98000000, 0xB1000000};
					if(pixel!=0)
						pixel+=strengthTable[strength];
					pixelBuffer[pixIndex++] = pixel;
				}
				else if(fallbackPixels!=null) {
					int pixel = palette[pixelData[pos++]&mask];
					// With fallbackPixels set, colour -1 is replaced by a pixel taken from
					// fallbackPixels.
					pixelBuffer[pixIndex++] = (pixel == -1)?fallbackPixels[pixIndex]:pixel;
				}
				else
					pixelBuffer[pixIndex++] = palette[pixelData[pos++]&mask];
			}
			else {
				int clr = palette[pixelData[pos++]&mask];
				if(strength!=0){
					final int strengthTable[] = { 0x00000000, 0x19000000, 0x32000000, 0x4C000000, 0x65000000,
							0x7F000000, 0x98000000, 0xB1000000};
					if(clr!=0)
						clr+=strengthTable[strength];
				}
				run++;
				for (int i = 0; i < run; i++)
					pixelBuffer[pixIndex++] = (fallbackPixels != null)?((clr == -1)?fallbackPixels[pixIndex]:clr):clr;
			}
        }
    }

    /**
     * Draw frame
     * @param g  graphics
     * @param frame  frame number
     * @param x  x coordinate
     * @param y  y coordinate
     */

    public final void drawFrame(Graphics g, int frame, int x, int y, int flip) {
        drawFrameAt(g, frame, x, y, flip, 0);
    }

    /**
     * Draw frame at
     * @param g  graphics
     * @param frame  frame number
     * @param x  x coordinate
     * @param y  y coordinate
     * @param strength  strength (0-7)
     */

    public final void drawFrameAt(Graphics g, int frame, int x, int y, int flip, int strength) {
        // Reads frameRing and ringSize, so buildFrames must first run with a non-zero pool size.
        // Frames past frameCount or with an empty size draw nothing.
        if(frame>=frameCount) return;
        readFrameSize(frame);
        if(curWidth <= 0 || curHeight <= 0) return;
		
        // A frame is re-decoded when it has no image or was last decoded at another strength; the
        // image of the frame that the reused ring slot last held is dropped first.
        if (frameImages[frame] == null || loadedStrengths[frame] != strength) {
			if (frameRing[ringPos] >= 0)
				frameImages[frameRing[ringPos]] = null;

			frameRing[ringPos] = frame;
			// ringPos wraps modulo ringSize; with a pool of 3 it cycles 0, 1, 2, 0.
			ringPos = (ringPos + 1) % ringSize;
			decodePixels(frame % frameCount, curWidth * curHeight, strength);
			loadedStrengths[frame] = strength;
			try{
			    frameImages[frame] = Image.createRGBImage(pixelBuffer, curWidth, curHeight, true);
			}catch(Exception ex) {}
		}
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the frame's top-left corner, and
        // flip is passed as the drawRegion transform.
        g.drawRegion(frameImages[frame], 0, 0, curWidth, curHeight, flip, x, y, 20);
        
        // The next decode chooses between scratchBuffer and a new array again.
        pixelBuffer=null;
    }
}
