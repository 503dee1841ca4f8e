package com.drabelio.custom.anim;

/**
 * Frame counter for a small animation. step says which animation runs (0 = none); frame counts
 * the draws since it started, up to frames.
 */
public class AnimControl {

	public int frames;
	public int frame = 0;
	public int step = 0;

	/** name only labels the animation; nothing reads it. */
	public AnimControl(String name) {
	}

	public void init(int frames) {
		this.frames = frames;
		reset();
	}

	/** Advances one frame and tells whether the animation is still within its frames. */
	public boolean next() {
		frame++;
		return frame <= frames;
	}

	/** Stops the animation. */
	public void reset() {
		reset(0);
	}

	/** Starts animation step from frame 0. */
	public void reset(int step) {
		this.step = step;
		frame = 0;
	}
}
