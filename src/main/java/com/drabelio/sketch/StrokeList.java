/*
 * Groups strokes under a shared id and carries them together through text and binary persistence,
 * SVG export, transforms and color edits, handing each step to Stroke. The binary form is the id,
 * then the stroke count, then each stroke as Stroke.save writes it, and load reads them back in
 * that order.
 */
package com.drabelio.sketch;

import android.graphics.Matrix;

import com.drabelio.sketch.brushes.Brush;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class StrokeList {
	public int 				id;
	public List<Stroke> 	strokes;
	
	public StrokeList(List<Stroke> strokes){
		this.strokes = strokes;
	}

	public void save(BufferedWriter buf) throws IOException {
		buf.write("S");
		buf.write(Integer.toString(id));
		for(Stroke s: strokes){
			s.save(buf);
		}
	}
	/**
	 * Splits the text at every 's' outside double quotes and parses the first piece as the list
	 * id, so "7sABCsDEF" yields 7, "ABC" and "DEF". A type -3 stroke consumes the following piece
	 * as its eraser, so such a piece must not come last.
	 */
	public static StrokeList createFromString(String s){
		List<Stroke> strokes = new LinkedList<Stroke>();
		char[] cc = s.toCharArray();
		List<String> ss = new LinkedList<String>();
		int a = 0;
		int b = 0;
		
		boolean inQuotes = false;
		
		for(char c: cc){
			b++;
			if(c == '"'){
				if(inQuotes){
					inQuotes = false;
				}else{
					inQuotes = true;
				}
			}else if(c == 's' && !inQuotes){ 
					ss.add(s.substring(a, b-1));
					a = b;
			}
		}
		ss.add(s.substring(a, b));
 		int id = Integer.parseInt(ss.get(0));
		for(int i = 1; i < ss.size(); i++){	
			Stroke stroke = Stroke.createFromString(ss.get(i));
			
			if(stroke != null && stroke.brush != null && stroke.brush.type == -3){
				i++;
				Stroke eraserStroke = Stroke.createFromString(ss.get(i));
				stroke.attributes.brush = eraserStroke.brush;
				// The eraser piece only supplies its brush; the erase style replaces the stroke's
				// own style.
				stroke.attributes.style = StyleManager.getEraseStyle();
			}
			strokes.add(stroke);
		}
		StrokeList slist = new StrokeList(strokes);
		slist.id = id;
		return slist;
	}

	public void toSVG(BufferedWriter buf) throws IOException {
		if(!strokes.isEmpty()){
			Brush brush = strokes.get(0).brush;
			for(Stroke stroke: strokes){
				// Each stroke is exported through Camera.applyMatrixToStroke, and the list id is
				// passed on as the mask id.
				Stroke str = Camera.applyMatrixToStroke(stroke);
				str.toSVG(this.id, buf);
			}
		}
	}
	
	public void transform(Matrix matrix) {
		for(Stroke s: strokes){
			s.transform(matrix);
		}
	}
	public void save(FileOutputStream fo) throws IOException {
		fo.write(ByteBuffer.allocate(4).putInt(id).array());
		
		fo.write(ByteBuffer.allocate(4).putInt(strokes.size()).array());
		for(Stroke stroke: strokes){
			stroke.save(fo);
		}
	}
	/**
	 * An empty stream gives an empty list with id 0. A stream that ends after the id also gives an
	 * empty list and drops that id.
	 */
	public static StrokeList load(BufferedInputStream buf) throws IOException {
		List<Stroke> strokes = new LinkedList<Stroke>();
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int read = buf.read();
		buffer.put((byte) read);
		if(read != -1){
			int i = 1;
			while(i  < 4){
				byte _byte = (byte) buf.read();
				buffer.put(_byte);
				i++;
			}
			buffer.rewind();
			int id = buffer.getInt();
			Debugger.print("List Id = " + id);
			
			
			buffer = ByteBuffer.wrap(new byte[4]);
			read = buf.read();
			buffer.put((byte) read);
			if(read == -1){
				
			}else{
				i = 1;
				while(i  < 4){
					byte _byte = (byte) buf.read();
					buffer.put(_byte);
					i++;
				}
				buffer.rewind();
				int numOfStrokes = buffer.getInt();
				Debugger.print("Strokes = " + numOfStrokes);
				for(i = 0; i < numOfStrokes; i++){
					Stroke stroke = Stroke.load(buf);
					strokes.add(stroke);
				}
				StrokeList strokeList  = new StrokeList(strokes);
				strokeList.id = id;
				return strokeList;
			}
		}
		return new StrokeList(strokes);
	}
	/**
	 * Holds both this object's monitor and the strokes list's monitor while iterating.
	 */
	public synchronized void populateSwatch(Swatch swatch) {
		synchronized (strokes){
			for(Stroke stroke: strokes){
				stroke.populateSwatch(swatch);
			}
		}
	}
	public void replaceAllColors(int prevColor, int nextColor) {
		synchronized (strokes){
			for(Stroke stroke: strokes){
				stroke.replaceAllColors(prevColor, nextColor);
			}
		}
	}
}
