/*
 * Holds one drawable element as a brush plus its attributes, and routes each operation by the
 * integer brush.type. Type 6 delegates to a nested Layer, type 13 walks parallel lists of colors
 * and paths, and types -1 to -4 only open or close SVG mask groups. All other types use the single
 * path and style. Text persistence goes through the brush, while the binary form writes id, type
 * and attributes in the order load reads them back. Geometry is changed either in place by
 * transform or on a copy by getTransformedCopy, and both measure scale with getZoom.
 */
package com.drabelio.sketch;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.Simple;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Stroke implements Comparable<Stroke>{
	
	/**
	 * Set after construction, for example by load; it decides sort order and is written first in
	 * the binary form.
	 */
	public int					id;
	public Brush				brush;
	public Attributes			attributes;
	
	public Stroke(Brush brush, Attributes attributes){
		this.brush = brush;
		this.attributes = attributes;
	}
	@Override
	public String toString(){
		return "";
	}
	
	public void save(BufferedWriter buf) throws IOException{
		buf.write("s");
		brush.save(buf, attributes);
	}
	public static Stroke createFromString(String s){
		return BrushManager.createFromString(s);
	}
	@Override
	public int compareTo(Stroke other) {
		// Orders strokes by ascending id as a plain difference, so ids 3 and 7 give -4.
		return id - other.id;
	}
	
	/**
	 * The id names the mask written by types -2 and -4. Those types leave a group open that a
	 * later type -1 or -3 stroke closes, so the order in which strokes are exported matters.
	 */
	public void toSVG(int id, BufferedWriter buf) throws IOException{
		if(brush.type == 6){
			Layer layer = attributes.layer;
			for(StrokeList list : layer.getPaths()){
				list.toSVG(buf);
			}
		}else if(brush.type == -2){
			buf.write("<defs>\n");
			buf.write("<mask id=\"mask" + id +"\">\n");
			// The rectangle covers nearly the whole int range in white, so under SVG luminance
			// masking everything stays visible except where the black path written next covers it.
			buf.write("<rect x= \"-1073741823\" y=\"-1073741823\" width=\"2147483647\" height=\"2147483647\" style = \"fill: rgb(255,255,255)\"/>\n");
			buf.write("<g style=\"");
			
				PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				
				buf.write(" " + paint.toSVG() + "\">\n");
			attributes.path.toSVG(null, buf);
			buf.write("</g>\n");
				
			buf.write("</mask>\n");
			buf.write("</defs>\n");
			buf.write("<g style=\"mask:url(#mask" + id + ")\">");
		}else if(brush.type == -1){
			buf.write("</g>\n");
		}else if(brush.type == -4){
			buf.write("<defs>\n");
			buf.write("<mask id=\"mask" + id +"\">\n");
			buf.write("<rect x= \"-1073741823\" y=\"-1073741823\" width=\"2147483647\" height=\"2147483647\" style = \"fill: rgb(255,255,255)\"/>\n");
			// This is the same mask as type -2, except that the paint style is left at the
			// PaintTracer default instead of being set to FILL.
			buf.write("<g style=\"");
				PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLACK);
				buf.write(" " + paint.toSVG() + "\">\n");
			attributes.path.toSVG(null, buf);
			buf.write("</g>\n");
				
			buf.write("</mask>\n");
			buf.write("</defs>\n");
			buf.write("<g style=\"mask:url(#mask" + id + ")\">");
				
		}else if(brush.type == -3){
			buf.write("</g>\n");
		}else if(brush.type == 13){
			// Each paint is copied once and recolored per entry, so colors.get(i) pairs with
			// paths.get(i), and paths must hold at least as many entries as colors. With 2 paints
			// and 3 colors, this writes 6 groups.
			for(PaintTracer paint: attributes.style.paints){
				PaintTracer p = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
				p.set(paint);
				for(int i = 0; i < attributes.colors.size(); i++){
					p.setColor(attributes.colors.get(i));
					buf.write("<g style=\"");
					buf.write(" " + p.toSVG() + "\">\n");
					attributes.paths.get(i).toSVG(null, buf);
					
					buf.write("</g>\n");
				}
			}
		}else if(brush.type == 11){
			// text strokes are not exported
		}else{
			// Writes one group per paint, each repeating the same path.
			for(PaintTracer paint: attributes.style.paints){
				buf.write("<g style=\"");
				buf.write(" " + paint.toSVG() + "\">\n");
				attributes.path.toSVG(null, buf);
				buf.write("</g>\n");
			}
		}
	}
	
	/**
	 * An eraser or knife stroke moves its erasing path too. For types 10 and 11, data holds x,y
	 * pairs that must move with the path. Brush style and text size are scaled by the matrix zoom.
	 */
	public void transform(Matrix matrix){
		// The layer is moved with a zoom of 1.0 here, unlike in getTransformedCopy.
		if(brush.type == 6){
			attributes.layer.transform(matrix, false, 1.0f);
		}else if(brush.type == 13){
			for(PathTracer p: attributes.paths){
				if(p != null){
					p.transform(matrix);
				}
			}	
		}else{
			PathTracer p = attributes.path;
			if(p != null){
				if(brush.type == 10 || brush.type == 11){
					matrix.mapPoints(attributes.data);
				}
				p.transform(matrix);
			}
			
			// The scale comes from the matrix, so a uniform 2x scale doubles style sizes and text
			// size, while a pure translation leaves them unchanged.
			attributes.style.transform(getZoom(matrix));
			attributes.textSize = attributes.textSize * getZoom(matrix);
			
		}
		for(Point p: attributes.points){
			p.transform(matrix);	
		}
	}
	public PathTracer getPath(){
		return brush.type == 6 ? Layer.getPath(attributes.layer) : attributes.path;
	}
	public void changeColor(int color, int alpha){
		attributes.style.setColor(color);
		attributes.style.setAlpha(alpha);
	}
	public void changeSize(float size){
		attributes.style.setSize(size);
	}
	public void changeStyle(Style style){
		// A fresh Style object is filled from the argument, so the stroke never holds the caller's
		// instance.
		attributes.style = new Style();
		attributes.style.set(style);
	}
	public Integer getColor(){
		return attributes.style.getColor();
	}
	public Integer getAlpha(){
		return attributes.style.getAlpha();
	}
	public Float getSize(){
		return attributes.style.getSize();
	}
	public Style getStyle(){
		return attributes.style;
	}
	/**
	 * Binary layout is a 4-byte big-endian id, a 4-byte brush type, then whatever Attributes.save
	 * writes for that brush.
	 */
	public void save(FileOutputStream fo) throws IOException {
		fo.write(ByteBuffer.allocate(4).putInt(id).array());
		fo.write(ByteBuffer.allocate(4).putInt(brush.type).array());
		attributes.save(fo,brush);
		
	}
	/**
	 * Reads the stroke byte by byte in the order save writes it. If the stream ends before the id,
	 * or right after it, a default Simple stroke with empty attributes comes back, and in the
	 * second case the id just read is dropped.
	 */
	public static Stroke load(BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int read = buf.read();
		buffer.put((byte) read);
		Stroke stroke;
		if(read != -1){
			int i = 1;
			while(i  < 4){
				byte _byte = (byte) buf.read();
				buffer.put(_byte);
				i++;
			}
			buffer.rewind();
			int id = buffer.getInt();
			Debugger.print("Stroke Id = " + id);
			
			buffer = ByteBuffer.wrap(new byte[4]);
			read = buf.read();
			buffer.put((byte) read);
			if(read == -1){
				stroke = new Stroke(new Simple(new Style(),false), new Attributes());
			}else{
				i = 1;
				while(i  < 4){
					byte _byte = (byte) buf.read();
					buffer.put(_byte);
					i++;
				}
				buffer.rewind();
				int brushType = buffer.getInt();
				Brush brush = BrushManager.getBrush(brushType);
				Attributes attr = Attributes.load(buf);
				if(brush.type == 11){
					attr.applyTextAttributes();
				}
				stroke = new Stroke(brush, attr);
				stroke.id = id;
			}
		}else{
			stroke = new Stroke(new Simple(new Style(),false), new Attributes());
		}
		return stroke;
	}
	/**
	 * Mask-related types -1 to -4 are skipped and add nothing to the swatch.
	 */
	public void populateSwatch(Swatch swatch) {
		if(brush.type == 6){
			attributes.layer.populateSwatch(swatch);
		}else if(brush.type == -2 || brush.type == -1 || brush.type == -3 || brush.type == -4){
			
		}else{
			Style style = attributes.style;
			style.populateSwatch(swatch);
		}
		
	}
	public void replaceAllColors(int prevColor, int nextColor) {
		if(brush.type == 6){
			attributes.layer.replaceAllColors(prevColor, nextColor);
		}else if(brush.type == -2 || brush.type == -1 || brush.type == -3 || brush.type == -4){
			
		}else{
			Style style = attributes.style;
			style.replaceAllColors(prevColor, nextColor);
		}
		
	}
	/**
	 * Transforms copies of the brush and attributes, so the original stroke is untouched. When
	 * transform is false, geometry still moves but zoom is forced to 1. Style and layer paints
	 * scale only while PaintManager.scale is set, whereas type 11 text size scales by zoom
	 * regardless of that flag.
	 */
	public static Stroke getTransformedCopy(Stroke stroke, Matrix m, boolean transform) {
		Stroke temp = new Stroke(stroke.brush.copy(), stroke.attributes.copy());
		float zoom = getZoom(m);
		if(!transform){
			zoom = 1f;
		}
		if(temp.brush.type == 6){
			Layer l = temp.attributes.layer;
			l.transform(m, false, zoom);
			if(PaintManager.scale){
				l.transformPaints(zoom);
			}
		}else if(temp.brush.type == 13){
			for(PathTracer p: temp.attributes.paths){
				if(p != null){
					if(temp.brush.type == 10 || temp.brush.type == 11){
						m.mapPoints(temp.attributes.data);
					}
					p.transform(m);
				}
			}	
			if(PaintManager.scale){
				temp.attributes.style.transform(zoom);
			}
		}else{
			PathTracer p = temp.attributes.path;
			if(p != null){
				if(temp.brush.type == 10 || temp.brush.type == 11){
					m.mapPoints(temp.attributes.data);
				}
				if(temp.brush.type == 11){
					temp.attributes.textSize = temp.attributes.textSize * zoom;
				}
				p.transform(m);
			}
			if(PaintManager.scale){
				temp.attributes.style.transform(zoom);
			}
		}
		return temp;
	}
	/**
	 * Maps two points 20000 units apart on the x axis and divides their new distance by 20000. A
	 * uniform scale of 0.5 gives 10000 / 20000 = 0.5, while rotation and translation give 1; only
	 * the image of the x axis is measured.
	 */
	private static float getZoom(Matrix m){
		Point a, b;
		a = new Point(-10000, 0);
		b = new Point(10000, 0);
		a.transform(m);
		b.transform(m);
		Line line = new Line(a,b);
		float length = line.getLength();
		float zoom = length / 20000f;
		return zoom;
	}
}
