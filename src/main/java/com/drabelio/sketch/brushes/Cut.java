package com.drabelio.sketch.brushes;

import com.drabelio.sketch.Attributes;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The knife's counterpart of Clip: wraps the strokes of a Knife (type -1) and replays them to
 * ClipManager as Clip does, under type -2.
 */
public class Cut extends Clip{

	public Cut(int index) {
		super(index);
		
		// -2 matches what toString and save write out.
		type = -2;
	}

	@Override
	public Brush copy() {
		return new Cut(index);
	}

	@Override
	public String toString() {
		return String.valueOf(-2);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attr) throws IOException {
		buf.write(Integer.toString(-2));
	}
}
