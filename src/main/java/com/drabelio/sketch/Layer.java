/*
 * Holds a drawing layer as an ordered list of stroke lists in the public paths field, where index
 * 0 is painted first and hit tests walk from the end, so later lists sit on top. The layer renders
 * them through scratch bitmaps and canvases that are static in LayersManager. Strokes go onto
 * tCanvas, and at some brush types what temp holds is flushed onto fCanvas. The fader bitmap is
 * then composited onto a target at the layer's opacity, plus an optional shader mask. Strokes of
 * type 6 carry a nested Layer in their attributes, and most walks, bounds and edits recurse into
 * it. The layer also reads and writes text and binary forms, hit-tests, transforms and recolors,
 * and it locks both itself and its paths list.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.Clip;
import com.drabelio.sketch.brushes.Cut;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Layer implements Comparable<Layer>{

	// Properties
	public List<StrokeList> paths = new LinkedList<StrokeList>();
	public boolean visible = true;
	/**
	 * Scaled by 255 and truncated into the alpha the fading draws apply to the whole layer, e.g.
	 * 0.5 gives 127; at 0 or below, the draws that check it paint nothing.
	 */
	public float opacity = 1;
	/**
	 * Orders layers in compareTo, and it is how the undo and redo actions from createFromString
	 * find this layer again in LayersManager.layers; they change the first layer whose id matches.
	 */
	public int id;
	/**
	 * When set, an extra mask: the faded layer is multiplied by this shader's alpha through DST_IN
	 * in the fading draws.
	 */
	Shader shader = null;

	// Constructors
	public Layer(int id){
		this.id = id;
	}
	
	// Draw functions
	public synchronized void draw(Context context, Canvas canvas, int layercount){
		
		// Renders the layer and saves a thumbnail; a hidden layer, or one with opacity at or below
		// zero, is skipped entirely.
		if(opacity>0 && visible){
			// Both bitmaps are shared statics reused by every layer, so they are wiped before this
			// layer's strokes go in.
			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
			synchronized(paths){
				for(StrokeList strokes : paths){
					for(Stroke stroke : strokes.strokes){
						Brush brush = stroke.brush;
						// At a -4 or -2 stroke, ClipManager.drawXfer works on tCanvas first; then
						// what temp holds so far goes onto fCanvas and temp is cleared, so the
						// strokes after it start on an empty bitmap. A type 6 stroke flushes the
						// same way, without drawXfer.
						if(brush.type==-4 || brush.type==-2){
							ClipManager.drawXfer(LayersManager.tCanvas);
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						else if(brush.type==6){
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						// Each stroke is painted after any flush, so it lands in the fresh temp.
						brush.redraw(LayersManager.tCanvas, stroke.attributes);
					}
				}
			}
			
			// Render and save thumb
			String name = "thumb"+layercount;
			// Thumbnail taken from temp at one sixth of the screen size without filtering, e.g.
			// 1080 by 1920 gives 180 by 320; temp then holds the strokes painted since the last
			// flush.
			Bitmap myImage = Bitmap.createScaledBitmap(LayersManager.temp, Camera.screen_w/6, Camera.screen_h/6, false);

			Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			myImage.compress(compressor, 100, bytes);
			FileOutputStream fo;
			// Written as PNG under the name thumb plus layercount in the app's private files,
			// replacing an earlier file of that name; an IOException is only printed and drawing
			// goes on.
			try {
				
				// Create Thumbnail
				fo = context.openFileOutput(name, Context.MODE_PRIVATE );
				fo.write(bytes.toByteArray());
				fo.flush();
				fo.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

			// Flushes the rest of temp so fCanvas has every stroke before the fade.
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int)(255*opacity);
			Paint bg = new Paint();
			// The gradient has the same color at both ends, so it is a flat alpha; DST_IN keeps
			// fader's pixels and multiplies their alpha by it, e.g. opacity 0.5 scales each pixel
			// by 127/255.
			Shader fade = new ComposeShader(
						new BitmapShader(LayersManager.fader, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
						new LinearGradient(0, 0, Camera.screen_w, Camera.screen_h, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP), 
						PorterDuff.Mode.DST_IN);
			// A layer shader masks once more the same way, multiplying by its own alpha.
			fade = shader!=null ? new ComposeShader(fade,shader,PorterDuff.Mode.DST_IN) : fade;
			bg.setShader(fade);
			// drawPaint fills the whole canvas with the composed shader, which places fader at 0,0
			// with clamped edges.
			canvas.drawPaint(bg);
		}
	}
	
	/**
	 * Paints the strokes into the shared scratch bitmaps with the same flush rules as draw, but
	 * without clearing them first, without camera transform and without fading onto a canvas, so
	 * the caller reads the result. With PaintManager.cut set, ClipManager.cutAll and restoreAll
	 * bracket the painting on tCanvas.
	 */
	public synchronized void drawStamp(){
		
		if(PaintManager.cut) ClipManager.cutAll(LayersManager.tCanvas);
		synchronized(paths){
			for(StrokeList strokes : paths){
				for(Stroke stroke : strokes.strokes){
					Brush brush = stroke.brush;
					if(brush.type==-4 || brush.type==-2){
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
					}
					else if(brush.type==6){
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
					}
					brush.redraw(LayersManager.tCanvas, stroke.attributes);
				}
			}
		}
		if(PaintManager.cut) ClipManager.restoreAll(LayersManager.tCanvas);
	}

	/**
	 * Paints from list index i onward, camera-transformed, straight onto fCanvas. Each -4 or -2
	 * stroke ends a segment: after drawXfer, fader is composited onto canvas at layer opacity
	 * without the layer shader, then cleared. The last segment also gets the shader. Visibility
	 * and opacity are not checked, and an i at or past the size paints only the final composite.
	 */
	public synchronized void drawOffset(Canvas canvas, int i){
		LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
		for(;i<paths.size(); i++){
			synchronized(paths){
				StrokeList strokes = paths.get(i);
				for(Stroke str : strokes.strokes){
					Stroke stroke = Camera.applyMatrixToStroke(str);
					Brush brush = stroke.brush;
					if(brush.type==-4 || brush.type==-2){
						ClipManager.drawXfer(LayersManager.fCanvas);
						int alpha = (int)(255*opacity);
						Paint bg = new Paint();
						Shader fade = new ComposeShader(
									new BitmapShader(LayersManager.fader, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
									new LinearGradient(0, 0, Camera.screen_w, Camera.screen_h, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP), 
									PorterDuff.Mode.DST_IN);
						bg.setShader(fade);
						canvas.drawPaint(bg);
						LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
					}
					brush.redraw(LayersManager.fCanvas, stroke.attributes);
				}
			}
		}
		int alpha = (int)(255*opacity);
		Paint bg = new Paint();
		Shader fade = new ComposeShader(
					new BitmapShader(LayersManager.fader, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
					new LinearGradient(0, 0, Camera.screen_w, Camera.screen_h, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP), 
					PorterDuff.Mode.DST_IN);
		fade = shader!=null ? new ComposeShader(fade,shader,PorterDuff.Mode.DST_IN) : fade;
		bg.setShader(fade);
		canvas.drawPaint(bg);
	}

	// Data management
	public synchronized String toString(){
		// Text form: L, the opacity, then an S before each list followed by its strokes' own text,
		// e.g. L1.0S...S...
		String data = "";
		data += "L";
		data += Float.toString(opacity);
		
		for(StrokeList strokes : paths){
			
			data += "S";
			for(Stroke stroke : strokes.strokes){
				data += stroke.toString();
			}
		}
		
		return data;
	}
	
	/**
	 * Writes the opacity as text and then each list's own text, with no separator added here
	 * between them.
	 */
	public synchronized void save(BufferedWriter buf) throws IOException {
		buf.write(Float.toString(opacity));
		
		synchronized(paths){

			for(StrokeList strokes : paths){
				
				strokes.save(buf);
			}
		}
	}

	/**
	 * Rebuilds a layer with id 0 from text split at every S, with quotes not considered; part 0 is
	 * parsed as the opacity. Lists that come out empty or start with a null stroke are dropped.
	 * Each kept list whose first brush is -3 or -1 then gets a companion list of Clip or Cut
	 * strokes that share its attributes.
	 */
	public synchronized static Layer createLayerFromString(String string){
		
		Layer layer = new Layer(0);
		String[] parts = string.split("S");
		layer.opacity = Float.parseFloat(parts[0]);
		StrokeList strokes;
		Stroke stroke;
		
		for(int i=1; i<parts.length; i++){
			
			//Assemble the strokelist
			strokes = StrokeList.createFromString(parts[i]);
			
			if(!strokes.strokes.isEmpty()) {
				stroke = strokes.strokes.get(0);
			} else continue;
			
			if(stroke==null) continue;
			layer.addPath(strokes);
		}
		
		List<StrokeList> layerStrokes = layer.getPaths();
		List<StrokeList> copy = new LinkedList<StrokeList>();
		List<Stroke> att;
		
		// Iterates a snapshot because addPath inserts into the very list being walked, which would
		// otherwise break the LinkedList iterator.
		for(StrokeList strks : layerStrokes){
			copy.add(strks);
		}
		
		synchronized(layerStrokes){
			for(StrokeList strks : copy){
		
				// Every kept list has a stroke since empty ones were skipped above, so get(0)
				// always finds one.
				if((strks.strokes.get(0).brush)==null)  continue;
				else if((strks.strokes.get(0).brush.type)==-3){
					
					Stroke str;
					att = new LinkedList<Stroke>();
					int first = 0;
					for(Stroke s : strks.strokes){
						// Each Clip takes the current ClipManager.clipNum, which is not advanced
						// in this method.
						str = new Stroke(new Clip(ClipManager.clipNum), s.attributes);
						att.add(str);
						// first ends as the last stroke's softness and is used as the insertion
						// index, e.g. 2 puts the companion at index 2, painted before the list now
						// there.
						first = s.attributes.softness;
					}
					strks = new StrokeList(att);
					
					layer.addPath(first, strks);
				}
				else if(strks.strokes.get(0).brush.type==-1){
					Stroke str;
					att = new LinkedList<Stroke>();
					int first = 0;
					for(Stroke s : strks.strokes){
						str = new Stroke(new Cut(ClipManager.clipNum), s.attributes);
						att.add(str);
						first = s.attributes.softness;
					}
					strks = new StrokeList(att);
					
					layer.addPath(first, strks);
				}
			}
		}
		return layer;
	}

	/**
	 * Builds a new layer from text, taking LayersManager.id as its id and advancing that counter.
	 * The text is split at S except inside double quotes. For each list it registers an undoable
	 * Action and also applies the same change to the new layer at once.
	 */
	public synchronized static Layer createFromString(String string){

		// The actions below capture only this id and look the layer up later, instead of holding
		// this object.
		final int layerId = LayersManager.id;
		Layer layer = new Layer(layerId);
		LayersManager.id++;

		// Split on 'S' except inside quoted text
		char[] ch = string.toCharArray();
		List<String> list = new LinkedList<String>();
		boolean divide = false;
		int start = 0, end = 0;
		// end counts the characters read; at an unquoted S the text before it becomes a part. E.g.
		// 0.5S"xSy" gives 0.5 and "xSy", the inner S being kept because it falls between quotes.
		for(char c : ch){
			end++;
			if(c=='"'){
				// Each quote toggles the state, so an odd count of quotes leaves the rest of the
				// text unsplit.
				if(divide) divide = false;
				else divide = true;
			}
			else if(c=='S' && !divide){
				list.add(string.substring(start, end-1));
				start = end;
			}
		}
		// Whatever follows the last split is added too, so a trailing S adds an empty part.
		list.add(string.substring(start, end));
		// The first part is parsed as the opacity; parseFloat throws on anything else.
		layer.opacity = Float.parseFloat(list.remove(0));
		StrokeList strokes;
		Stroke stroke;
		
		for(String part : list){
			
			//Assemble the strokelist
			strokes = StrokeList.createFromString(part);
			
			if(!strokes.strokes.isEmpty()) {
				stroke = strokes.strokes.get(0);
			} else continue;
			
			if(stroke==null) continue;
			final StrokeList strokeList = strokes;
			final Brush brush = stroke.brush;
			// Registered before the change is applied below; redo appends the list to the layer
			// found by id and, for -3 or -1, inserts a companion with a new clip number, advancing
			// clipNum again.
			ActionManager.add(new Action(){
				public void redo(){
					for(Layer l : LayersManager.layers){
						if(l.id==layerId){
							l.paths.add(strokeList);
							if(brush.type==-3){
								List<Stroke> att = new LinkedList<Stroke>();
								Stroke str;
								int first = 0;
								for(Stroke s : strokeList.strokes){
									str = new Stroke(new Clip(ClipManager.clipNum), s.attributes);
									first = s.attributes.softness;
									att.add(str);
								}
								StrokeList clipList = new StrokeList(att);
								clipList.id = ClipManager.clipNum;
								ClipManager.clipNum++;
								l.paths.add(first, clipList);
							}
							else if(brush.type==-1){
								List<Stroke> att = new LinkedList<Stroke>();
								Stroke str;
								int first = 0;
								for(Stroke s : strokeList.strokes){
									str = new Stroke(new Cut(ClipManager.clipNum), s.attributes);
									first = s.attributes.softness;
									att.add(str);
								}
								StrokeList clipList = new StrokeList(att);
								clipList.id = ClipManager.clipNum;
								ClipManager.clipNum++;
								l.paths.add(first, clipList);
							}
							break;
						}
					}
					LayersManager.redrawAndShowDialog();
				}
				// Removes the last list. For -3 or -1 it steps clipNum back and removes the first
				// list with that id, which matches redo's companion only while this action holds
				// the newest clip number.
				public void undo(){
					for(Layer l : LayersManager.layers){
						if(l.id==layerId){
							if(!l.paths.isEmpty()) l.paths.remove(l.paths.size()-1);
							if(brush.type==-3 || brush.type==-1){
								ClipManager.clipNum--;
								List<StrokeList> ps = l.paths;
								for(int i=0; i<ps.size(); i++){
									if(ps.get(i).id==ClipManager.clipNum){
										ps.remove(i);
										break;
									}
								}
							}
							break;
						}
					}
					LayersManager.redrawAndShowDialog();
				}
			});
			
			// Applied directly here, mirroring what redo does, on the new layer.
			layer.paths.add(strokeList);
			if(brush.type==-3){
				List<Stroke> att = new LinkedList<Stroke>();
				Stroke str;
				int first = 0;
				for(Stroke s : strokeList.strokes){
					str = new Stroke(new Clip(ClipManager.clipNum), s.attributes);
					first = s.attributes.softness;
					att.add(str);
				}
				StrokeList clipList = new StrokeList(att);
				// The companion takes the current clipNum as its id and the counter advances, e.g.
				// clipNum 4 gives id 4 and leaves 5 for the next one.
				clipList.id = ClipManager.clipNum;
				ClipManager.clipNum++;
				// Inserted at the last stroke's softness, so it lands before the list currently at
				// that index.
				layer.paths.add(first, clipList);
			}
			else if(brush.type==-1){
				List<Stroke> att = new LinkedList<Stroke>();
				Stroke str;
				int first = 0;
				for(Stroke s : strokeList.strokes){
					str = new Stroke(new Cut(ClipManager.clipNum), s.attributes);
					first = s.attributes.softness;
					att.add(str);
				}
				StrokeList clipList = new StrokeList(att);
				clipList.id = ClipManager.clipNum;
				ClipManager.clipNum++;
				layer.paths.add(first, clipList);
			}
		}
		return layer;
	}
	
	// Bounds management
	public int compareTo(Layer obj) {
        // Ascending by id: negative when this id is smaller, e.g. 3 against 7 gives -4.
        return id - obj.id;
	}

	/**
	 * Sets wrapRectF to the union of stroke bounds, recursing into type 6 nested layers and
	 * skipping -3, -4, -1 and -2. The first bound found overwrites wrapRectF's prior value, and if
	 * nothing contributes, wrapRectF is left as given. hidden is passed on to each path.
	 */
	public synchronized void computeBounds(RectF wrapRectF, boolean hidden){
		if(paths.isEmpty()) return;
		boolean first = true;
		synchronized(paths){
			RectF temp;
			PathTracer path;
			for(StrokeList strokes : paths){
				for(Stroke str : strokes.strokes){
					temp = new RectF();
					 if(str.brush.type == 6){
						// An empty nested layer returns early and leaves temp at 0,0,0,0, which is
						// then merged like any other bound.
						str.attributes.layer.computeBounds(temp, hidden);
						if(first){
							wrapRectF.set(temp);
							first = false;
						}
						else {
				             // Union by widening each edge, e.g. 10,10,50,50 with 0,20,40,80 gives
				             // 0,10,50,80.
				             if(temp.left<wrapRectF.left) wrapRectF.left = temp.left;
				             if(temp.top<wrapRectF.top) wrapRectF.top = temp.top;
				             if(temp.right>wrapRectF.right) wrapRectF.right = temp.right;
				             if(temp.bottom>wrapRectF.bottom) wrapRectF.bottom = temp.bottom;
						}
					 }
					 else {
						 if(str.brush.type != -3 && str.brush.type != -4 && 
								str.brush.type != -1 && str.brush.type != -2){
							 // Type 13 keeps several paths; each non-null one is merged, and nulls
							 // are skipped.
							 if(str.brush.type == 13){
								 for(PathTracer p : str.attributes.paths){
									 if(p!=null){
										 p.computeBounds(temp, hidden);
										 if(first){
												wrapRectF.set(temp);
												first = false;
											}
											else {
									             if(temp.left<wrapRectF.left) wrapRectF.left = temp.left;
									             if(temp.top<wrapRectF.top) wrapRectF.top = temp.top;
									             if(temp.right>wrapRectF.right) wrapRectF.right = temp.right;
									             if(temp.bottom>wrapRectF.bottom) wrapRectF.bottom = temp.bottom;
											}
									 }
								 }
							 }
							 else {
								 path = str.attributes.path;
								 if(path!=null){
									 path.computeBounds(temp, hidden);
									 if(first){
											wrapRectF.set(temp);
											first = false;
										}
										else {
								             if(temp.left<wrapRectF.left) wrapRectF.left = temp.left;
								             if(temp.top<wrapRectF.top) wrapRectF.top = temp.top;
								             if(temp.right>wrapRectF.right) wrapRectF.right = temp.right;
								             if(temp.bottom>wrapRectF.bottom) wrapRectF.bottom = temp.bottom;
										}
								 }
							 }
						 }
					 }
				}
			}
		}
	}

	/**
	 * Same union as computeBounds, but each stroke first goes through Camera.applyMatrixToStroke,
	 * so the bounds are in the camera's space; nested layers are still measured with
	 * computeBounds.
	 */
	public synchronized void computeBounds2(RectF wrapRectF, boolean hidden) {
		if(paths.isEmpty()) return;
		boolean first = true;
		Stroke str; RectF temp; PathTracer path;
		synchronized(paths){
			for(StrokeList strokes : paths){
				for(Stroke s : strokes.strokes){
					str = Camera.applyMatrixToStroke(s);
					temp = new RectF();
					 if(str.brush.type == 6){
						str.attributes.layer.computeBounds(temp, hidden);
						if(first){
							wrapRectF.set(temp);
							first = false;
						}
						else {
				             if(temp.left<wrapRectF.left) wrapRectF.left = temp.left;
				             if(temp.top<wrapRectF.top) wrapRectF.top = temp.top;
				             if(temp.right>wrapRectF.right) wrapRectF.right = temp.right;
				             if(temp.bottom>wrapRectF.bottom) wrapRectF.bottom = temp.bottom;
						}
					 }
					 else {
						 if(str.brush.type != -3 && str.brush.type != -4 && 
								str.brush.type != -1 && str.brush.type != -2){
							 if(str.brush.type == 13){
								 for(PathTracer p : str.attributes.paths){
										 if(p!=null){
											 p.computeBounds(temp, hidden);
											 if(first){
											 	wrapRectF.set(temp);
											 	first = false;
											 }
											 else {
									             if(temp.left<wrapRectF.left) wrapRectF.left = temp.left;
									             if(temp.top<wrapRectF.top) wrapRectF.top = temp.top;
									             if(temp.right>wrapRectF.right) wrapRectF.right = temp.right;
									             if(temp.bottom>wrapRectF.bottom) wrapRectF.bottom = temp.bottom;
											 }
									}
								 }
							 }
							 else {
								 path = str.attributes.path;
								 if(path!=null){
									 path.computeBounds(temp, hidden);
									 if(first){
											wrapRectF.set(temp);
											first = false;
										}
										else {
								             if(temp.left<wrapRectF.left) wrapRectF.left = temp.left;
								             if(temp.top<wrapRectF.top) wrapRectF.top = temp.top;
								             if(temp.right>wrapRectF.right) wrapRectF.right = temp.right;
								             if(temp.bottom>wrapRectF.bottom) wrapRectF.bottom = temp.bottom;
										}
								 }
							 }
						 }
					 }
				}
			}
		}
	}
	
	// Transform methods
	public synchronized void transform(Matrix m, boolean useStyledTransform, float scale){
		
		// Applies m in place to every stroke, recursing into nested layers, and passes scale to
		// each style it reaches.
		PathTracer t;
		// An eraser or knife stroke shares its Attributes with the clip or cut stroke made with
		// it, until the layer is copied or loaded, so each Attributes is transformed once.
		Set<Attributes> done = Collections.newSetFromMap(new IdentityHashMap<Attributes, Boolean>());
		synchronized(paths){
			for(StrokeList strokes : paths){
				for(Stroke str : strokes.strokes){
					if(str.brush.type == 6){
						str.attributes.layer.transform(m, useStyledTransform, scale);
					}
					else {

						// Brushes 10 and 11 keep their control points in data; 11 also scales its text size
						if(str.brush.type==10 || str.brush.type==11){
							// data is mapped once for every stroke, outside the
							// once-per-Attributes set below.
							m.mapPoints(str.attributes.data);
							// Text size follows scale, e.g. 20 at scale 1.5 becomes 30.
							if(str.brush.type==11) str.attributes.textSize = str.attributes.textSize*scale;
						}

						if(useStyledTransform){
							if(done.add(str.attributes)){

								if(str.brush.type == 13){
									for(PathTracer p : str.attributes.paths){
										if(p!=null){
					        				// The path is copied, transformed and set back, so the
					        				// object held by the attributes stays the same and
					        				// only its content changes.
					        				t = new PathTracer();
					        				t.set(p);
					        				t.transform(m);
					        				p.set(t);
										}
									}
								}
								else {
									t = str.attributes.path;
									if(t!=null){
										PathTracer a = new PathTracer();
										a.set(t);
			        					a.transform(m);
			        					t.set(a);
									}
								}
			        			str.attributes.style.transform(scale);
							}
						}
						else if(done.add(str.attributes)){
							if(str.brush.type == 13){
								for(PathTracer p : str.attributes.paths){
									if(p!=null){
										t = new PathTracer();
										t.set(p);
				        				t.transform(m);
				        				p.set(t);
									}
								}
		        				str.attributes.style.transform(scale);
		        			}
							else {
								t = str.attributes.path;
								if(t!=null){
									PathTracer a = new PathTracer();
									a.set(t);
									a.transform(m);
									t.set(a);
								}
								str.attributes.style.transform(scale);
							}
						}
			        }
				}
			}
		}
	}

	/**
	 * Like transform, but for a perspective matrix: paths are mapped once per Attributes, and no
	 * style or text size is scaled.
	 */
	public synchronized void transformPerspective(Matrix m){
		PathTracer t;
		// Each Attributes once, as in transform.
		Set<Attributes> done = Collections.newSetFromMap(new IdentityHashMap<Attributes, Boolean>());
		synchronized(paths){
			for(StrokeList strokes : paths){
				for(Stroke str : strokes.strokes){
					if(str.brush.type == 6){
						str.attributes.layer.transformPerspective(m);
					}
					else {
						
						// For type 10, only the last eight values of perception, four x,y pairs,
						// are mapped, and values 0 to 7 are left alone. They are copied out
						// because mapPoints maps a whole array.
						if(str.brush.type==10){
							float[] a = str.attributes.perception;
							float[] f = new float[8];
							f[0] = a[8];
							f[1] = a[9];
							f[2] = a[10];
							f[3] = a[11];
							f[4] = a[12];
							f[5] = a[13];
							f[6] = a[14];
							f[7] = a[15];
							m.mapPoints(f);
							a[8] = f[0];
							a[9] = f[1];
							a[10] = f[2];
							a[11] = f[3];
							a[12] = f[4];
							a[13] = f[5];
							a[14] = f[6];
							a[15] = f[7];
						}
						// Text keeps its anchor and direction points in data, as in transform.
						if(str.brush.type==11) m.mapPoints(str.attributes.data);
						
						if(done.add(str.attributes)){

							if(str.brush.type == 13){
								for(PathTracer p : str.attributes.paths){
									if(p!=null){
				        				t = new PathTracer();
				        				t.set(p);
				        				t.transform(m);
				        				p.set(t);
									}
								}
							}
							else {
								t = str.attributes.path;
								if(t!=null){
									PathTracer a = new PathTracer();
									a.set(t);
			        				a.transform(m);
			        				t.set(a);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public synchronized void transformPaints(float scale) {}

	// Transforming colors
	public synchronized void transformColors(int prevCol, int newCol){
		
		// Recolors by the HSV difference between prevCol and newCol, passed to
		// ColorUtils.transformColor, e.g. hue 30 to 90 gives a shift of +60.
		float[] phsv = new float[3];
		float[] hsv = new float[3];
		Color.colorToHSV(prevCol, phsv);
		Color.colorToHSV(newCol, hsv);
		float h,s,v;
		h = hsv[0]-phsv[0];
		s = hsv[1]-phsv[1];
		v = hsv[2]-phsv[2];
		// a works out to newCol's alpha clamped to 0..255, and it replaces each style's alpha
		// outright instead of shifting it.
		int da = Color.alpha(newCol) - Color.alpha(prevCol);
		int a = Color.alpha(prevCol)+da;
		if(a<0) a = 0;
		else if(a>255) a = 255;
		synchronized(paths){
			for(StrokeList strokes : paths){
				for(Stroke stroke : strokes.strokes){
					
					if(stroke.brush.type == 6){
						// The nested layer gets the same two colors and derives its own
						// differences; it is reached through the brush's attributes.
						stroke.brush.attributes.layer.transformColors(prevCol, newCol);
					}
					else if(stroke.brush.type == 13){
						// Type 13 keeps one color per entry, and a new list replaces the old one.
						List<Integer> messureList = new LinkedList<Integer>();
						for(int i=0; i<stroke.attributes.colors.size(); i++){
							messureList.add(ColorUtils.transformColor(stroke.attributes.colors.get(i), h, s, v));
						}
						stroke.attributes.colors = messureList;
					}
					else {
						Style style = stroke.attributes.style;
						// A stroke without a style is left unchanged.
						if(style!=null){
							int newcolor = ColorUtils.transformColor(style.getColor(), h, s, v);
							style.setColor(newcolor);
							style.setAlpha(a);
						}
					}
				}
			}
		}
	}
	
	// Set and get
	public synchronized void set(Layer l){
		// Deep copy of l: id and opacity are copied, and this layer's lists are replaced by new
		// lists of copied brushes and attributes, each keeping its list id. visible and shader are
		// not copied.
		id = l.id;
		opacity = l.opacity;
		paths.clear();
		synchronized(l.paths){
			for(StrokeList strokes : l.paths){
				
				List<Stroke> list = new LinkedList<Stroke>();
				for(Stroke stroke : strokes.strokes){
					Brush brush = stroke.brush.copy();
					// Each stroke gets its own Attributes copy, so attributes shared between
					// strokes in l are no longer shared here.
					Attributes att = stroke.attributes.copy();
					if(brush.type==6){
						// The nested copy is refilled from the source's nested layer with set,
						// recursively.
						att.layer.set(stroke.attributes.layer);
					}
					else {

						PathTracer temp = stroke.attributes.path;
						if(temp!=null){
							PathTracer path = new PathTracer();
							path.set(temp);
							// The copied path is passed through Camera.applyMatrix, and the result
							// is what is stored.
							att.path = Camera.applyMatrix(path);
						}
					}
					Stroke str = new Stroke(brush, att);
					list.add(str);
				}
				StrokeList strks = new StrokeList(list);
				strks.id = strokes.id;
				synchronized(paths) {paths.add(strks);}
			}
		}
	}

	/**
	 * Concatenates every stroke path, recursing into nested layers; a type 6 stroke adds its
	 * nested paths and then its own path as well.
	 */
	public synchronized static PathTracer getPath(Layer l) {
		PathTracer path = new PathTracer();
		synchronized(l.paths){
			for(StrokeList strokes : l.paths){
				for(Stroke stroke : strokes.strokes){
					if(stroke.brush.type == 6){
						path.addPath(getPath(stroke.attributes.layer));
					}
					path.addPath(stroke.attributes.path);	
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Same concatenation as getPath, turned into a region clipped to the screen rectangle and
	 * returned as that region's outline, so anything off screen is dropped.
	 */
	public synchronized static Path getBoundaryPath(Layer l){
		
		PathTracer path = new PathTracer();
		synchronized(l.paths){
			for(StrokeList strokes : l.paths){
				for(Stroke stroke : strokes.strokes){
					if(stroke.brush.type == 6){
						path.addPath(getPath(stroke.attributes.layer));
					}
					path.addPath(stroke.attributes.path);	
				}
			}
			
	        Region region = new Region(0, 0, Camera.screen_w, Camera.screen_h);
	        Region pathRegion = new Region();
	        pathRegion.setPath(path, region);
	        Path p = pathRegion.getBoundaryPath();
			return p;
		}
	}
	
	/**
	 * Mean ARGB over the counted strokes using integer division, or black when none count. E.g.
	 * FFFF0000 and 800000FF give alpha (255+128)/2 = 191, red 127, green 0, blue 127.
	 */
	public int getAverageColor(){
		int[] argb = new int[5];
		getAverageARGB(argb);
		int na=0, nr=0, ng=0, nb=0;
		if(argb[4]==0) return Color.BLACK;
		else {
			na = argb[0]/argb[4];
			nr = argb[1]/argb[4];
			ng = argb[2]/argb[4];
			nb = argb[3]/argb[4];
		}
		int color = Color.argb(na, nr, ng, nb);
		return color;
	}
	
	/**
	 * Adds into argb, which needs at least five slots and is not reset here: sums of alpha, red,
	 * green and blue, then a count. Nested layers add into the same totals, so each stroke counts
	 * once whatever its depth.
	 */
	public synchronized void getAverageARGB(int[] argb){
		
		int color;
		synchronized(paths) {
			for(StrokeList strokes : paths){
				for(Stroke str : strokes.strokes){
					Brush brush = str.brush;
					if(brush.type!=-4 && brush.type!=-3 && brush.type!=-1 && brush.type!=-2){
						if(brush.type == 6){
							str.attributes.layer.getAverageARGB(argb);
						}
						else {
							color = str.attributes.style.getColor();
							argb[0] += Color.alpha(color);
							argb[1] += Color.red(color);
							argb[2] += Color.green(color);
							argb[3] += Color.blue(color);
							argb[4] += 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Collects every path's moveable points, bottom list first; each stroke must have a path since
	 * it is dereferenced, while a null point list is skipped.
	 */
	public synchronized List<Point> getPoints(){
		
		List<Point> list = new LinkedList<Point>();
		List<Point> moveablePoints = null;
		synchronized(paths) {
			for(StrokeList strokes : paths){
				for(Stroke stroke : strokes.strokes){

					moveablePoints = stroke.attributes.path.getMoveablePoints();

					if(moveablePoints!=null)
						for(Point  p : moveablePoints){
							list.add(p);
						}
				}
			}
		}
		return list;
	}
	
	/**
	 * Asks each stroke's path to rebuild itself; every stroke must have a path.
	 */
	public synchronized void reconstruct(){
		synchronized(paths) {
			for(StrokeList strokes : paths){
				for(Stroke stroke : strokes.strokes){
					stroke.attributes.path.reconstruct();
				}
			}
			
		}
	}
	
	public synchronized boolean isEmpty(){
		synchronized(paths){
			return paths.isEmpty();
		}
	}

	/**
	 * Returns the live list, not a copy; callers that walk it lock it themselves, as concat does.
	 */
	public List<StrokeList> getPaths() {
		return paths;
	}

	public synchronized void addPath(StrokeList path) {
		synchronized(paths){
			paths.add(path);
		}
	}
	
	public synchronized void clear(){
		synchronized(paths){
			paths.clear();
		}
	}
	
	public synchronized int size(){
		synchronized(paths){
			return paths.size();
		}
	}
	
	/**
	 * Inserts at index and shifts later lists up, which is how the clip and cut companions go in.
	 */
	public synchronized void addPath(int index, StrokeList path){
		synchronized(paths){
			paths.add(index, path);
		}
	}

	/**
	 * Moves layer's lists onto the end of this one as the same StrokeList objects. The softness of
	 * -4 and -2 strokes is raised by the prior count like a list index, e.g. with 3 existing
	 * lists, softness 1 becomes 4.
	 */
	public void concat(Layer layer) {
		int num = size();
		List<StrokeList> lPaths = layer.getPaths();
		synchronized(lPaths){
			for(StrokeList strokes : lPaths){
				for(Stroke str : strokes.strokes){
					if(str.brush.type==-4 || str.brush.type==-2){
						str.attributes.softness += num;
					}
				}
				addPath(strokes);
			}
		}
	}

	/**
	 * Moves lists from index onward to layer through add, which also paints them, then trims this
	 * layer down to index lists. The softness of -4 and -2 strokes drops by index, e.g. index 2
	 * turns 3 into 1. The lists are moved, not copied.
	 */
	public void split(Layer layer, int index) {
		int num = size();
		List<StrokeList> lPaths = paths;
		StrokeList strokes;
		synchronized(lPaths){
			for(int i=index; i<num; i++){
				strokes = lPaths.get(i);
				for(Stroke str : strokes.strokes){
					if(str.brush.type==-4 || str.brush.type==-2){
						str.attributes.softness -= index;
					}
				}
				layer.add(strokes);
			}
		}
		while(lPaths.size()>index) lPaths.remove(index);
	}

	public synchronized void add(StrokeList strks){
		synchronized(paths) {paths.add(strks);}
		// A list emptied by a Delete is moved, and there is nothing to paint.
		if(strks.strokes.isEmpty()) return;
		synchronized(strks){
			Stroke temp, str;
			Brush brush;
			str = strks.strokes.get(0);
			brush = str.brush;
			// -3 and -1 lists are not painted. Below full opacity the whole scene is redrawn,
			// since strokes painted straight onto mCanvas would skip the layer's opacity fade.
			if(brush.type!=-3 && brush.type!=-1){
				if(opacity < 1) LayersManager.redraw();
				else {
					for(Stroke stroke : strks.strokes){
						temp = Camera.applyMatrixToStroke(stroke);
						Brush tempBrush = temp.brush;
						tempBrush.redraw(LayersManager.mCanvas, temp.attributes);
					}
				}
			}
			// A type 6 list also moves fader onto mCanvas, clears it and redraws everything.
			if(brush.type == 6){
				LayersManager.mCanvas.drawBitmap(LayersManager.fader, 0, 0, LayersManager.filter);
				LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
				LayersManager.redraw();
				
			}
		}
	}

	/**
	 * Hit test at cx,cy from the top, last list and last stroke first, so the topmost stroke wins;
	 * returns the stored untransformed stroke, or null.
	 */
	public Stroke getStroke(int cx, int cy){
		synchronized(paths){
			for(int i=paths.size()-1; i>=0; i--){
				StrokeList layerStrokes = paths.get(i);
				for(int z=layerStrokes.strokes.size()-1; z>=0; z--){
					Stroke s = layerStrokes.strokes.get(z);
					if(s.brush.type == 6){
						// A nested-layer stroke gives the nested result; when that is null, the
						// search goes on below it.
						s = s.attributes.layer.getStroke(cx, cy);
						if(s != null) return s;
					}
					else if(s.brush.type == 11){
						// Text has no fill to test, so a box is built instead: the glyph outline's
						// bounds at anchor x1,y1, rotated about it by the line angle, clipped to
						// the screen and tested for containment.
						Stroke f = Camera.applyMatrixToStroke(s);
						float[] a = f.attributes.data;
						Line line = new Line(Float.valueOf(a[0]), Float.valueOf(a[1]), 
								Float.valueOf(a[2]), Float.valueOf(a[3]));
						float angle = line.getAngle();
						
						// Create the path
			            Paint pTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			            // The text's own size and alignment, as Text draws it and getStrokes measures it.
			            pTextPaint.setTextSize(f.attributes.textSize);
			            pTextPaint.setTextAlign(f.attributes.getAlign());
			            String text = f.attributes.image;
					    Path textPath = new Path();
					    pTextPaint.getTextPath(text, 0, text.length(), line.x1, line.y1, textPath);
					    RectF r = new RectF();
					    textPath.computeBounds(r, false);
					    Path newPath = new Path();
					    newPath.moveTo(r.left, r.top);
					    newPath.lineTo(r.right, r.top);
					    newPath.lineTo(r.right, r.bottom);
					    newPath.lineTo(r.left, r.bottom);
					    newPath.moveTo(r.left, r.top);
					    newPath.close();
					    Matrix m = new Matrix();
					    m.postRotate((float)Math.toDegrees(angle), line.x1, line.y1);
					    newPath.transform(m);
					    Region region = new Region();
					    Region clip = new Region(0, 0, Camera.screen_w, Camera.screen_h);
					    region.setPath(newPath, clip);
					    if(region.contains(cx, cy)) return s;
					}
					else {		
						Stroke str = Camera.applyMatrixToStroke(s);
						// Other strokes leave the test to the style, given the camera-transformed
						// path.
						if(str.attributes.style.contains(cx,cy, str.getPath())){
							return s;
						}
					}
				}
			}
		}
		return null;
	}
	
	// Gets the strokelist (array of strokes) that this stroke belongs to
	//  returns null if this layer does not contain this stroke
	public StrokeList getStrokeList(Stroke str){
		synchronized(paths){
			StrokeList st;
			for(int i=paths.size()-1; i>=0; i--){
				st = paths.get(i);
				if(st.strokes.indexOf(str)!=-1) return st;
				if(!st.strokes.isEmpty()){
					Stroke firstStroke = st.strokes.get(0);
					// Only the first stroke of a list is checked for a nested layer.
					if(firstStroke.brush.type == 6){
						// A null nested result goes on to the lists below.
						StrokeList nested = firstStroke.attributes.layer.getStrokeList(str);
						if(nested != null) return nested;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Index of the list holding str in this layer only, searched from the top; nested layers are
	 * not searched, and -1 means not found.
	 */
	public synchronized int getStrokeListIndex(Stroke str){
		int index;
		synchronized(paths){
			StrokeList st;
			for(int i=paths.size()-1; i>=0; i--){
				st = paths.get(i);
				index = st.strokes.indexOf(str);
				if(index!=-1) return i;
			}
		}
		return -1;
	}

	/**
	 * Same segmented render and fade as the thumbnail draw, but each stroke is camera-transformed
	 * and no thumbnail is saved.
	 */
	public synchronized void draw(Canvas canvas){
		if(opacity>0 && visible){
			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
			Stroke stroke;
			synchronized(paths){
				for(StrokeList strokes : paths){
					for(Stroke str : strokes.strokes){
						stroke = Camera.applyMatrixToStroke(str);
						Brush brush = stroke.brush;
						if(brush.type==-4 || brush.type==-2){
							ClipManager.drawXfer(LayersManager.tCanvas);
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						else if(brush.type==6){
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						brush.redraw(LayersManager.tCanvas, stroke.attributes);
					}
				}
			}
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int)(255*opacity);
			Paint bg = new Paint();
			Shader fade = new ComposeShader(
						new BitmapShader(LayersManager.fader, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
						new LinearGradient(0, 0, Camera.screen_w, Camera.screen_h, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP), 
						PorterDuff.Mode.DST_IN);
			fade = shader!=null ? new ComposeShader(fade,shader,PorterDuff.Mode.DST_IN) : fade;
			bg.setShader(fade);
			canvas.drawPaint(bg);
		}
	}

	/**
	 * Paints with no opacity, visibility check or shader. Only what temp holds at the end goes
	 * onto canvas; parts flushed to fCanvas at -4, -2 or type 6 strokes stay there, and fader is
	 * not cleared first.
	 */
	public synchronized void drawNoFade(Canvas canvas){
		LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
		synchronized(paths){
			Stroke stroke;
			for(StrokeList strokes : paths){
				for(Stroke str : strokes.strokes){
					stroke = Camera.applyMatrixToStroke(str);
					Brush brush = stroke.brush;
					if(brush.type==-4 || brush.type==-2){
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
					}
					if(brush.type==6){
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
					}
					brush.redraw(LayersManager.tCanvas, stroke.attributes);
				}
			}
		}
		canvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
	}

	/**
	 * Bounds of the leading run of type 8 strokes in each list, camera-transformed; each list
	 * stops at its first other stroke. The result is reversed so the topmost list's shapes come
	 * first.
	 */
	public synchronized List<RectF> getAlignShapes(){
		List<RectF> list = new LinkedList<RectF>();
		synchronized(paths){
			RectF rect;
			Stroke f;
			for(int i=0; i<paths.size(); i++){
				StrokeList strokes = paths.get(i);
				for(Stroke str : strokes.strokes){
					f = Camera.applyMatrixToStroke(str);
					if(f.brush.type==8){
						rect = new RectF();
						f.attributes.path.computeBounds(rect, false);
						list.add(rect);
						continue;
					}
					else break;
				}
			}
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * Each stroke with a non-empty transformed path offers one candidate from getClosestPoint with
	 * 5.0 as its second argument. The candidate nearest x,y wins, the first one on a tie, or null
	 * when there is no candidate.
	 */
	public synchronized Point getClosestPointToPaths(int x, int y){
		synchronized(paths){
			Point t = new Point(x,y);
			Point p = null;
			PathTracer path; Stroke st;
			List<Point> points = new LinkedList<Point>();
			for(StrokeList sl : paths){
				for(Stroke s : sl.strokes){
					st = Camera.applyMatrixToStroke(s);
					path= st.attributes.path;
					if(path!=null && !path.isEmpty()){
						points.add(path.getClosestPoint(t,5.0F));
					}
				}
			}
			float min = 0, d;
			for(Point pt : points){
				d = UsefulMethods.dist(t.x,t.y, pt.x, pt.y);
				if(p==null || d<min){
					min = d; p = pt;
				}
			}
			return p;
		}
	}

	/**
	 * Same nearest search over the start and end point of every non-empty transformed path, e.g.
	 * from 0,0 with ends at 3,4 and 6,8, it picks 3,4 at distance 5.
	 */
	public synchronized Point getClosestEndPoint(int x, int y){
		synchronized(paths){
			Point t = new Point(x,y);
			Point p = null;
			PathTracer path; Stroke st;
			List<Point> points = new LinkedList<Point>();
			for(StrokeList sl : paths){
				for(Stroke s : sl.strokes){
					st = Camera.applyMatrixToStroke(s);
					path = st.attributes.path;
					if(path!=null && !path.isEmpty()){
						points.add(path.getStartPoint());
						points.add(path.getEndPoint(false));
					}
				}
			}
			float min = 0, d;
			for(Point pt : points){
				d = UsefulMethods.dist(t.x,t.y, pt.x, pt.y);
				if(p==null || d<min){
					min = d; p = pt;
				}
			}
			return p;
		}
	}

	/**
	 * Same nearest search over all moveable points of every transformed path.
	 */
	public synchronized Point getClosestPointToPoints(int x, int y){
		synchronized(paths){
			Point t = new Point(x,y);
			Point p = null;
			PathTracer path; Stroke st;
			List<Point> points = new LinkedList<Point>();
			List<Point> pts;
			for(StrokeList sl : paths){
				for(Stroke s : sl.strokes){
					st = Camera.applyMatrixToStroke(s);
					path= st.attributes.path;
					if(path!=null){
						pts = path.getMoveablePoints();
						for(Point pt : pts){
							points.add(pt);
						}
					}
				}
			}
			float min = 0, d;
			for(Point pt : points){
				d = UsefulMethods.dist(t.x,t.y, pt.x, pt.y);
				if(p==null || d<min){
					min = d; p = pt;
				}
			}
			return p;
		}
	}

	/**
	 * Same as draw(Canvas), but strokes are painted as stored, without the camera matrix.
	 */
	public synchronized void drawNormal(Canvas canvas){
		if(opacity>0 && visible){
			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
			synchronized(paths){
				for(StrokeList strokes : paths){
					for(Stroke str : strokes.strokes){
						Stroke stroke = str;
						Brush brush = stroke.brush;
						if(brush.type==-4 || brush.type==-2){
							ClipManager.drawXfer(LayersManager.tCanvas);
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						else if(brush.type==6){
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						brush.redraw(LayersManager.tCanvas, stroke.attributes);
					}
				}
			}
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int)(255*opacity);
			Paint bg = new Paint();
			Shader fade = new ComposeShader(
					new BitmapShader(LayersManager.fader, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
					new LinearGradient(0, 0, Camera.screen_w, Camera.screen_h, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP), 
					PorterDuff.Mode.DST_IN);
			fade = shader!=null ? new ComposeShader(fade,shader,PorterDuff.Mode.DST_IN) : fade;
			bg.setShader(fade);
			canvas.drawPaint(bg);
		}
	}

	/**
	 * Strokes touched by the closed region of pathToCheck, searched top-down with nested layers'
	 * results added in. pathRegion is clipped to the image size, while text boxes are clipped to
	 * the screen.
	 */
	public List<Stroke> getStrokes(PathTracer pathToCheck){
		float[] pos = new float[2];
		RectF pathRect = new RectF();
		pathToCheck.computeBounds(pathRect, false);
		Region pathRegion = new Region();
		Region r;
		float pathLength,pmLength;
		PathMeasure pathToCheckMeasure = new PathMeasure(pathToCheck,true);
		pathRegion.setPath(pathToCheck, new Region(0, 0, Camera.image_w, Camera.image_h));
		List<Stroke> list = new LinkedList<Stroke>();
		synchronized(paths){
			Stroke stroke, f;
			for(int i=paths.size()-1; i>=0; i--){
				StrokeList layerStrokes = paths.get(i);
				for(int z=layerStrokes.strokes.size()-1; z>=0; z--){
					stroke = layerStrokes.strokes.get(z);
					Brush brush = stroke.brush;
					if(brush.type == 6){
						List<Stroke> strokes = stroke.attributes.layer.getStrokes(pathToCheck);
						for(Stroke a : strokes){
							list.add(a);
						}
					}
					else if(brush.type == 11){
						
						f = Camera.applyMatrixToStroke(stroke);
						float[] a = f.attributes.data;
						Line line = new Line(Float.valueOf(a[0]), Float.valueOf(a[1]), 
								Float.valueOf(a[2]), Float.valueOf(a[3]));
						float angle = line.getAngle();
						// Create the path
			            Paint pTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			            line.getLength();
			            pTextPaint.setTextSize(f.attributes.textSize);
			            pTextPaint.setTextAlign(f.attributes.getAlign());
			            String text = f.attributes.image;
					    Path textPath = new Path();
					    pTextPaint.getTextPath(text, 0, text.length(), line.x1, line.y1, textPath);
					    RectF r2 = new RectF();
					    textPath.computeBounds(r2, false);
					    Path newPath = new Path();
					    newPath.moveTo(r2.left, r2.top);
					    newPath.lineTo(r2.right, r2.top);
					    newPath.lineTo(r2.right, r2.bottom);
					    newPath.lineTo(r2.left, r2.bottom);
					    newPath.moveTo(r2.left, r2.top);
					    newPath.close();
					    Matrix m = new Matrix();
					    m.postRotate((float)Math.toDegrees(angle), line.x1, line.y1);
					    newPath.transform(m);
					    r2 = new RectF();
					    newPath.computeBounds(r2, false);
					    // A box test comes first; only boxes that overlap, contain or cross go on
					    // to sampling.
					    if(RectF.intersects(pathRect, r2)||pathRect.contains(r2)||r2.contains(pathRect)
								||(pathRect.left>r2.left && pathRect.right<r2.right)
								||(pathRect.right>r2.right && pathRect.left<r2.left)
								||(pathRect.top>r2.top && pathRect.bottom<r2.bottom)
								||(pathRect.bottom>r2.bottom && pathRect.top<r2.top)){
			    			r = new Region();
			    			r.setPath(newPath, new Region(0, 0, Camera.screen_w, Camera.screen_h));
			    			pathLength = pathToCheckMeasure.getLength();
			    			PathMeasure pm = new PathMeasure(newPath, false);
			    			pmLength = pm.getLength();
			    			// Samples pathToCheck's outline every unit of length, and the text box
			    			// outline likewise; each sample inside the other region adds the
			    			// stroke to the list.
			    			for(int p=0; p<pathLength; p++){
								pathToCheckMeasure.getPosTan(p, pos, null);
								if(r.contains((int)pos[0],(int)pos[1])) list.add(stroke);
							}
							for(int p=0; p<pmLength; p++){
								pm.getPosTan(p, pos, null);
								if(pathRegion.contains((int)pos[0],(int)pos[1])) list.add(stroke);
							}
					    }
					}

					else {
							f = Camera.applyMatrixToStroke(stroke);
							// Other strokes let the style decide, given the region, the measure,
							// the transformed path and the bounds.
							if(f.attributes.style.contains(pathRegion, pathToCheck, pathToCheckMeasure, f.getPath(), pathRect)){
								list.add(stroke);
							}
					}
				}
			}
		}
			
		return list;
	}
	
	/**
	 * Binary form, big-endian as ByteBuffer writes by default: a 4-byte float opacity, a 2-byte
	 * short visible flag of 1 or 0, a 4-byte int list count, then each list. E.g. opacity 1.0 and
	 * visible give 3F 80 00 00 then 00 01.
	 */
	public void save(FileOutputStream fo) throws IOException {
		fo.write(ByteBuffer.allocate(4).putFloat(opacity).array());
		fo.write(ByteBuffer.allocate(2).putShort(visible ? (short)1 : 0).array());
		fo.write(ByteBuffer.allocate(4).putInt(paths.size()).array());
		for(StrokeList strokeList : paths) strokeList.save(fo);
	}

	/**
	 * Reads what save writes, byte by byte. If the first byte of a field is at end of stream, it
	 * returns and keeps what was read so far. Lists are appended to the current ones rather than
	 * replacing them.
	 */
	public void load(BufferedInputStream buf) throws IOException {
		ByteBuffer buffer;
		int i;
		int n;

		buffer = ByteBuffer.wrap(new byte[4]);
		if((n = buf.read())!=-1) buffer.put((byte)n);
		else return;

		for(i=1; i<4; i++)
	        buffer.put((byte)buf.read());
		
	    buffer.rewind();
	    float opacity = buffer.getFloat();
	    Debugger.print("Opacity = " + opacity);
	    this.opacity = opacity;

	    buffer = ByteBuffer.wrap(new byte[2]);
		if((n = buf.read())!=-1) buffer.put((byte)n);
		else return;

		for(i=1; i<2; i++)
	        buffer.put((byte)buf.read());
		
	    buffer.rewind();
	    short flags = buffer.getShort();
	    Debugger.print("flags = " + flags);
	    // Any value other than 1 means hidden.
	    this.visible = flags==1 ? true : false;
	    
	    // Load StrokeLists

		buffer = ByteBuffer.wrap(new byte[4]);
		if((n = buf.read())!=-1) buffer.put((byte)n);
		else return;
		
		for(i=1; i<4; i++)
	        buffer.put((byte)buf.read());
		
	    buffer.rewind();
	    int numOfStrokes = buffer.getInt();
	    Debugger.print("StrokeLists = " + numOfStrokes);
	    
	    StrokeList sl;
	    for(i=0; i<numOfStrokes; i++){
	    	sl = StrokeList.load(buf);
	    	paths.add(sl);
	    }
	}

	public synchronized void populateSwatch(Swatch swatch) {
		synchronized(paths) {
			for(StrokeList l : paths){
				l.populateSwatch(swatch);
			}
		}
	}

	public void replaceAllColors(int prevVal, int newVal) {
		synchronized(paths) {	
			for(StrokeList l : paths){
				l.replaceAllColors(prevVal, newVal);
			}
		}
	}

	/**
	 * Loads a stamp from the Stamps folder through FileManager, adding .stamp2 if the name lacks
	 * it. A leading 4-byte int is skipped, the lists are cleared, and load reads the rest. Both
	 * streams close in finally, including on the early return at end of stream.
	 */
	public synchronized void load2(Context contex, String filename) throws IOException {

	    if(!filename.endsWith(".stamp2")) filename = filename + ".stamp2";
		
	    FileInputStream fileIn = FileManager.getFileInputStream("Stamps", filename);
		BufferedInputStream buf = new BufferedInputStream(fileIn);
		try {
		ByteBuffer buffer;
	    FileChannel fChannel = fileIn.getChannel();
	    fChannel.size();

		int n;

		// Leading version field, read and skipped
		buffer = ByteBuffer.wrap(new byte[4]);
		if((n = buf.read())!=-1) buffer.put((byte)n);
		else return;
		for(int i=1; i<4; i++)
	        buffer.put((byte)buf.read());
	    buffer.rewind();

	    buffer.getInt();
	    paths.clear();
		load(buf);
		} finally {
		buf.close();
		fileIn.close();
		}
	}

	/**
	 * Same render and fade as draw(Canvas), but each stroke is a copy transformed by matrix
	 * through Stroke.getTransformedCopy; it locks only paths, not the layer.
	 */
	public void draw(Canvas mCanvas, Matrix matrix){
		if(opacity>0 && visible){
			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
			synchronized(paths){
				for(StrokeList strokes : paths){
					for(Stroke str : strokes.strokes){
						Stroke stroke = Stroke.getTransformedCopy(str, matrix, true);
						Brush brush = stroke.brush;
						if(brush.type==-4 || brush.type==-2){
							ClipManager.drawXfer(LayersManager.tCanvas);
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						else if(brush.type==6){
							LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
							LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
						}
						brush.redraw(LayersManager.tCanvas, stroke.attributes);
					}
				}
			}
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int)(255*opacity);
			Paint bg = new Paint();
			Shader fade = new ComposeShader(
						new BitmapShader(LayersManager.fader, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
						new LinearGradient(0, 0, Camera.screen_w, Camera.screen_h, Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP), 
						PorterDuff.Mode.DST_IN);
			fade = shader!=null ? new ComposeShader(fade,shader,PorterDuff.Mode.DST_IN) : fade;
			bg.setShader(fade);
			mCanvas.drawPaint(bg);
		}
	}
}
