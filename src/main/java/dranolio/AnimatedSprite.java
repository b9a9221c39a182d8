package dranolio;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class AnimatedSprite implements Config {
    public Image[] frames; // images
    public String baseName; // base name of image sequence
    public byte[] frameIndices;
    public boolean[] frameFlags;
    public short[] offsets;
    public boolean isMirrored;
    public boolean isSingleFrame = false; // set if the base name ends with '*'
    public boolean isLooping = false; // set if the base name ends with '?'
    public int frameCount;

    public AnimatedSprite(InputStream I, String baseName, int spriteData,
	    int animData, byte[] frames, boolean[] flags, byte size,
	    short[] offsets, boolean isMirrored) {

	load(I, baseName, spriteData, animData, frames, flags, size, offsets,
		isMirrored);
    }

    public AnimatedSprite(InputStream I, String baseName, int spriteData,
	    int animData, byte[] frames, boolean[] flags, byte size,
	    short[] offsets) {

	load(I, baseName, spriteData, animData, frames, flags, size, offsets,
		false);
    }

    public AnimatedSprite() {
    }

    private void load(InputStream I, String baseName, int spriteData,
	    int animData, byte[] frameIndices, boolean[] frameFlags, byte size,
	    short[] offsets, boolean isMirrored) {
	frameCount = 1;
	boolean computeOffsets = false;
	if ((spriteData & 0x0F00) != 0) { // is an animated sprite
	    // Bits 8-11 give the frame count and the low byte is kept, e.g. 0x0385 gives 3 frames and
	    // 0x85.
	    frameCount = (spriteData & 0x0F00) >> 8; // get number of frames in
						     // animation sequence
	    spriteData &= 0xFF; // keep the low byte
	}
	// if bit 7 is set, the given offsets are used as they are
	if ((spriteData & 0x80) == 0x80) {
	    // Bit 7 is only a flag, so it is cleared, e.g. 0x85 leaves 5.
	    spriteData &= 0x7F;
	    computeOffsets = true;

	}
	this.isMirrored = isMirrored;
	this.frameIndices = frameIndices;
	this.frameFlags = frameFlags;

	// The base name must not be empty, or substring throws.
	String frameChar = baseName.substring(baseName.length() - 1, baseName
		.length()); // last character in base name

	// a trailing marker character is stripped from the base name
	if (frameChar.compareTo("*") == 0) {
	    isSingleFrame = true;
	    this.baseName = baseName.substring(0, baseName.length() - 1);
	    // With '*' or '?' the count comes from the low bits instead, and no images are loaded
	    // below.
	    frameCount = spriteData;

	} else if (frameChar.compareTo("?") == 0) {
	    isLooping = true;
	    this.baseName = baseName.substring(0, baseName.length() - 1);
	    frameCount = spriteData;

	} else if (frameChar.compareTo("+") == 0) {
	    this.baseName = baseName.substring(0, baseName.length() - 1);

	}

	if (!isSingleFrame && !isLooping) {
	    frames = new Image[frameCount];

	    if (frameCount == 1) {
		try {
		    frames[0] = Image.createImage(baseName);
		} catch (Exception e) {
		}
	    } else {
		try {
		    for (int i = 0; i < frameCount; i++) {
			// Frames are named base name, index and ".png". An exception ends the loop and leaves
			// later frames null.
			frames[i] = Image.createImage((new StringBuffer()
				.append(this.baseName).append(i).append(".png"))
				.toString());

		    }
		} catch (Exception e) {
		}
	    }

	    if (computeOffsets) {
		this.offsets = offsets;
	    } else {
		if (offsets == null) {
		    this.offsets = MainClass.computeFrames(offsets, spriteData,
			    frames[0]);
		} else {
		    int size_ = 0;
		    if (offsets != null) {
			// Half the array length, e.g. 8 entries give 4.
			size_ = offsets.length >> 1;
		    } else {
			size_ = spriteData;
		    }
		    this.offsets = MainClass.computeFrames(offsets, size_, frames[0]);
		}
	    }

	}

    }
}
