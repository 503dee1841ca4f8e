/*
 * Keeps the current selection as static state in three parallel lists indexed by slot: the
 * selected strokes, their dashed outline paths, and a preview outline used while a transform is
 * being dragged. Slots are added to all three lists together by prepareStrokeLists and emptied
 * together by clear. add, remove and applyTransform rebuild the outlines, and draw paints either
 * the outlines or the preview depending on the transforming flag. Edits of color, size, style and
 * geometry first snapshot the old values into an Action handed to ActionManager and then apply the
 * change directly. getOptions builds the selection menu from the kinds of strokes selected.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.dalvetec.idfree.Main;
import com.drabelio.custom.anim.AnimControl;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.views.MainView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Selection{
	
	/**
	 * Set by init; TextEditClickListener uses it to build its dialog and input field.
	 */
	static Context context;
	
	/**
	 * One list of strokes per slot; slot i matches selections.get(i) and transforms.get(i).
	 */
	public static List<LinkedList<Stroke>> strokes = new LinkedList<LinkedList<Stroke>>();
	
	/**
	 * Outline of each slot's strokes, rebuilt by createPath whenever that slot's strokes change.
	 */
	static List<PathTracer> selections = new LinkedList<PathTracer>();
	/**
	 * Transformed copy of each slot's outline, shown instead of selections while transforming is
	 * true.
	 */
	static List<PathTracer> transforms = new LinkedList<PathTracer>();
	
	/**
	 * Set by transform and cleared by applyTransform; draw uses it to choose between the preview
	 * and the committed outlines.
	 */
	static boolean transforming = false;
	
	/**
	 * Frame counter that drives the dash phase, so the outline appears to crawl.
	 */
	private static AnimControl aControl = new AnimControl("a");
	private static LinearInterpolator linear = new LinearInterpolator();
	public boolean invert;
	
	/**
	 * Light gray dashed outline with a dark shadow; init configures it, so init must run before
	 * the first draw.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Stores the context, styles the shared paint and resets the dash animation to frame 0.
	 */
	public static void init(Context mContext){
		context = mContext;
		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2f);
		paint.setShadowLayer(2, 0, 0, Color.DKGRAY);
		// Dashes 5 px on and 5 px off; draw replaces this effect on every frame.
		DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, 1);
		paint.setPathEffect(dash);
		aControl.init(0);
	}
	

	
	/**
	 * Draws nothing while no slot exists; otherwise it advances the dash animation and strokes
	 * every outline of the active set.
	 */
	public static synchronized void draw(Canvas canvas){
		if(!selections.isEmpty()){

			//Animate the dashes to simulate movement
			aControl.next();
			// Once the frame counter passes 20 it is reset, so the phase stays in a small
			// repeating range.
			if(aControl.frame > 20)
				aControl.reset();
			DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, (float)(aControl.frame));
			paint.setPathEffect(dash);

			// Every method here that takes more than one of these locks takes them in the order
			// strokes, selections, transforms.
			synchronized(strokes){
				synchronized(selections){
					synchronized(transforms){
						// While transforming, only the preview outlines are drawn and the
						// committed ones stay hidden.
						if(!transforming){
							Path allPaths = new Path();
							
							for(PathTracer p : selections){
								canvas.drawPath(p, paint);
								allPaths.addPath(p);
							}
							strokes.isEmpty();
						}else{
							Path allPaths = new Path();
							for(PathTracer p : transforms){			
								canvas.drawPath(p, paint);
								allPaths.addPath(p);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Makes sure a slot exists for index by adding one empty entry to all three lists, so they
	 * always stay the same length.
	 */
	public static synchronized void prepareStrokeLists(int index){
		synchronized(strokes){
			synchronized(selections){
				synchronized(transforms){
					// Only one slot is added per call: with two slots and index 2, 1 < 2 adds a
					// third, and index 1 adds nothing.
					if(strokes.size()-1 < index){
						strokes.add(new LinkedList<Stroke>());
						selections.add(new PathTracer());
						transforms.add(new PathTracer());
					}
				}
			}
		}
	}
	
	public void invertSelection(){
		Region region = new Region();
		
	}
	
	/**
	 * Previews a transform: the slot's outline is copied, the copy is transformed and stored as
	 * that slot's preview, and the committed outline stays unchanged. An out-of-range index does
	 * nothing.
	 */
	public static synchronized void transform(Matrix matrix, int index){
		synchronized(selections){
			synchronized(transforms){
				if(!selections.isEmpty() && (selections.size() > index && transforms.size() > index)){
					PathTracer temp = new PathTracer();
					// Working on a copy keeps selections.get(index) unchanged, so later transforms
					// always start again from the committed outline.
					temp.set(selections.get(index));
					temp.transform(matrix);
					transforms.get(index).set(temp);
					// From here on, draw shows the preview instead of the committed outline.
					transforming = true;
				}
			}
		}
	}
	
	/**
	 * Builds copies of every selected stroke from copies of their brush and attributes, then asks
	 * LayersManager to redraw and show its dialog.
	 */
	public static synchronized void duplicate(){
		synchronized(strokes){
			List<Stroke> list = new LinkedList<Stroke>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					list.add(new Stroke(stroke.brush.copy(), stroke.attributes.copy()));
				}
			}
			StrokeList strokeList = new StrokeList(list);
			Layer selected = LayersManager.getSelected();
			LayersManager.redrawAndShowDialog();			
		}
	}
	
	/**
	 * Empties all slots, so isEmpty is true afterwards and draw paints nothing, then posts message
	 * 4.
	 */
	public static synchronized void clear(){
		synchronized(strokes){
			synchronized(selections){
				synchronized(transforms){
					selections.clear();
					transforms.clear();
					strokes.clear();
				}
			}
		}
		// The same message is posted after add and remove, so its handler runs after every change
		// to the selection's contents.
		Container.handler.sendEmptyMessage(4);
	}
	
	/**
	 * Recolors every selected stroke and records an undoable action holding each stroke's previous
	 * color and alpha.
	 */
	public static synchronized void changeColor(final int color, final int alpha){
		synchronized(strokes){
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> c = new LinkedList<Integer>();
			final List<Integer> a = new LinkedList<Integer>();
			// Three parallel lists, so that element i of c and a holds the old color and alpha of
			// stroke i in s.
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
					c.add(stroke.getColor());
					a.add(stroke.getAlpha());
				}
			}
	
			
			
			// undo walks the snapshot by position and restores each stroke's own old values rather
			// than one shared value.
			ActionManager.add(new Action(){
	
				public void redo() {
					for(Stroke stroke : s){
						stroke.changeColor(color, alpha);
					}
					LayersManager.redraw();
				}

				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						s.get(i).changeColor(c.get(i), a.get(i));
					}
					LayersManager.redraw();
				}
				
			});
			
			// The change is applied here as well as recorded in the action.
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					stroke.changeColor(color, alpha);
				}
			}
		}
	}
	
	/**
	 * Commits a transform to the strokes of one slot: m is applied now and on redo, rm on undo.
	 * Nothing happens unless the slot exists in all three lists.
	 */
	public static synchronized void applyTransform(Matrix m, Matrix rm, int index){
		synchronized(strokes){
			synchronized(selections){
				synchronized(transforms){
					if(!selections.isEmpty() && (selections.size() > index && (transforms.size() > index && strokes.size() > index))){
						// The matrices are copied, so later changes the caller makes to m or rm do
						// not alter what undo and redo apply.
						final Matrix matrix = new Matrix();
						matrix.set(m);
						final Matrix reverseMatrix = new Matrix();
						reverseMatrix.set(rm);
						// Clearing the flag makes draw return to the committed outlines, which
						// createAllPaths rebuilds below.
						transforming = false;
						// find all strokes and add to list
						final List<Stroke> s = new LinkedList<Stroke>();
						// A snapshot of the strokes, so undo and redo act on these strokes even
						// after the selection changes. An eraser or knife stroke and its clip or
						// cut stroke may share one Attributes, which is taken once.
						Set<Attributes> shared = Collections.newSetFromMap(new IdentityHashMap<Attributes, Boolean>());
						for(Stroke stroke : strokes.get(index)){
							if(shared.add(stroke.attributes)) s.add(stroke);
						}
	
						//record the action to the manager
						ActionManager.add(new Action(41){
	
							public void redo() {
								for(Stroke stroke : s){
									stroke.transform(matrix);
								}
								Selection.createAllPaths();
								LayersManager.redraw();
							}
	
							public void undo() {
								for(Stroke stroke : s){
									stroke.transform(reverseMatrix);
								}
								Selection.createAllPaths();
								LayersManager.redraw();
							}
							
						});
	
						//execute the transformation on all strokes contained in selection
						for(Stroke stroke : s){
							// Each distinct Attributes is moved once; a stroke that shares one
							// with an earlier stroke is left out of s.
							stroke.transform(matrix);
						}
						// The outlines are rebuilt from the moved strokes, replacing the preview.
						createAllPaths();
					}
				}
			}
		}
	}
	
	/**
	 * Adds a stroke to an existing slot unless that stroke is already in any slot, then rebuilds
	 * that slot's outline.
	 */
	public static synchronized void add(Stroke s, int index){
		synchronized(strokes){

			if(strokes.size() > index){

				boolean found = false;
				// Searches every slot, not just index, so one stroke never appears twice in the
				// selection.
				for(LinkedList<Stroke> list : strokes){
					if(list.contains(s)){
						found = true;
					}
				}
				if(!found){
					strokes.get(index).add(s);
					createPath(index);
				}
			}else{
				// An index without a slot returns here, before message 4 is sent.
				return;
			}
		}
		Container.handler.sendEmptyMessage(4);
	}
	
	/**
	 * Removes the stroke from the given slot only and rebuilds that slot's outline; a stroke that
	 * is not in the slot leaves its contents unchanged.
	 */
	public static synchronized void remove(Stroke s, int index){
		synchronized(strokes){
			if(strokes.size() > index){
				strokes.get(index).remove(s);
				createPath(index);
			}else{
				return;
			}
		}
		Container.handler.sendEmptyMessage(4);
	}
	

	
	/**
	 * Replaces the outline of slot index with the combined paths of its strokes. An empty slot
	 * gets an empty outline.
	 */
	private static synchronized void createPath(int index){
		synchronized(strokes){
			synchronized(selections){
				if(selections.size() > index && strokes.size() > index){
					PathTracer path = new PathTracer();
					for(Stroke str : strokes.get(index)){
						// Each stroke goes through Camera.applyMatrixToStroke before its path is
						// taken.
						Stroke stroke = Camera.applyMatrixToStroke(str);
						path.addPath(stroke.getPath());
					}
					// set replaces the contents of the existing PathTracer, so references held by
					// draw and transform stay valid.
					selections.get(index).set(path);
				}
			}
		}
	}
	
	public static synchronized void createAllPaths(){
		synchronized(strokes){
			for(int i = 0; i < strokes.size(); i++){
				createPath(i);
			}
		}
	}
	
	/**
	 * Counts slots, not strokes: a slot that exists but holds no strokes still makes this false.
	 */
	public static synchronized boolean isEmpty(){
		synchronized(selections){
			return selections.isEmpty();
		}
	}
	
	/**
	 * Flattens all slots into a new list in slot order; this method takes no lock.
	 */
	public static List<Stroke> getStrokes(){
		List<Stroke> strs = new LinkedList<Stroke>();
		for(LinkedList<Stroke> list : strokes){
			for(Stroke st : list){
				strs.add(st);
			}
		}
		return strs;
	}
	
	/**
	 * Brush type of the first stroke in slot order, or 0 when nothing is selected.
	 */
	public static synchronized int getType(){
		synchronized(strokes){
			for(LinkedList<Stroke> ss : strokes){
				for(Stroke s : ss){
					return s.brush.type;
				}
			}
			return 0;
		}
	}
	
	/**
	 * First stroke in slot order, or null when nothing is selected.
	 */
	public static synchronized Stroke getStroke(){
		synchronized(strokes){
			for(LinkedList<Stroke> ss : strokes){
				for(Stroke s : ss){
					return s;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Sets one size on every selected stroke; undo restores each stroke's own size from the
	 * parallel list of old sizes.
	 */
	public static synchronized void changeSize(final float size){
		synchronized(strokes){
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Float> sizes = new LinkedList<Float>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
					sizes.add(stroke.getSize());
				}
			}

			ActionManager.add(new Action(){

				public void redo() {
					//apply the new size to all strokes contained in selection
					for(Stroke stroke : s){
						stroke.changeSize(size);
					}
					LayersManager.redraw();
				}

				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						s.get(i).changeSize(sizes.get(i));
					}
					LayersManager.redraw();
				}
			});
			//apply the new size to all strokes contained in selection

			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					stroke.changeSize(size);
				}
			}

			
		}
	}
	
	/**
	 * Same pattern as changeSize: it snapshots each stroke's old style for undo, records the
	 * action, then applies the new style.
	 */
	public static synchronized void changeStyle(final Style style){
		synchronized(strokes){
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Style> p = new LinkedList<Style>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
					p.add(stroke.getStyle());
				}
			}

			ActionManager.add(new Action(){

				public void redo() {
					for(Stroke stroke : s){
						stroke.changeStyle(style);
					}
					LayersManager.redraw();
				}

				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						s.get(i).changeStyle(p.get(i));
					}
					LayersManager.redraw();
				}
				
			});

			//apply the new style to all strokes contained in selection
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					stroke.changeStyle(style);
				}
			}

		}
	}
	
	/**
	 * One entry of the selection menu; clicking it records and runs its action, then calls its
	 * listener, either of which may be null.
	 */
	public static class Option{
		
		public boolean add = false;
		
		public String name;
		/**
		 * Position in the options list when it was created, taken from options.size().
		 */
		public int index;
		public Action action;
		public View.OnClickListener listener;

		public Option(String name, int index, Action action, View.OnClickListener listener){
			this.name = name;
			this.index = index;
			this.action = action;
			this.listener = listener;
		}
		
		/**
		 * redo is called right after the action is added, so the menu change takes effect on the
		 * click itself.
		 */
		public void click(){
			if(action != null){
				ActionManager.add(action);
				action.redo();
			}
			if(listener != null){
				listener.onClick(null);
			}
		}
		
	}
	
	/**
	 * Builds the menu for the current selection; the three listeners are passed on to the
	 * Transform, Duplicate and Edit Path entries.
	 */
	public static List<Option> getOptions(View.OnClickListener transform, View.OnClickListener duplicate, View.OnClickListener editPath){
		List<Option> options = new LinkedList<Option>();

		int images = 0;
		int text = 0;
		int stamps = 0;
		int brushes = 0;

		// Each stroke is counted by brush type: 10 as image, 6 as stamp, 11 as text and any other
		// type as brush.
		for(LinkedList<Stroke> strokelist : strokes){
			for(Stroke stroke : strokelist){
				int type = stroke.brush.type;
				if(type == 10){
					images++;
				}else if(type == 6){
					stamps++;
				}else if(type == 11){
					text++;
				}else{
					brushes++;
				}
			}
		}
		
		// Only a selection of exactly one stroke gets an extra entry first; one image plus one
		// brush, for example, falls through to the last branch and gets only the common entries.
		if(images == 1 && text == 0 && stamps == 0 && brushes == 0){
			//Single image stroke selected
			addChangeImageOption(options);
			addSingleOptions(options, transform, duplicate);
		}else if(images == 0 && text == 1 && stamps == 0 && brushes == 0){
			//Single text stroke selected
			addEditTextOption(options);
			addSingleOptions(options, transform, duplicate);
		}else if(images == 0 && text == 0 && stamps == 1 && brushes == 0){
			//Single stamp stroke selected
			addSingleOptions(options, transform, duplicate);
		}else if(images == 0 && text == 0 && stamps == 0 && brushes == 1){
			//Single brush stroke selected
			addEditPathOption(options, editPath);
			addSingleOptions(options, transform, duplicate);
		}else if(images == 0 && text == 0 && stamps == 0 && brushes == 0){
			//No strokes selected, do nothing
		}else{
			//Multiple strokes selected
			addSingleOptions(options, transform, duplicate);
		}
		
		return options;
	}
	
	/**
	 * Common entries, in this menu order: Transform, Duplicate, Flip Horizontal, Flip Vertical,
	 * the four ordering moves, and Delete.
	 */
	private static void addSingleOptions(List<Option> options, View.OnClickListener transform, View.OnClickListener duplicate){
		addTransformOption(options, transform);
		addDuplicateOption(options, duplicate);
		addFlipHOption(options);
		addFlipVOption(options);
		addMoveUpOption(options);
		addMoveDownOption(options);
		addMoveToTopOption(options);
		addMoveToBottomOption(options);
		addDeleteOption(options);
	}
	
	private static void addTransformOption(List<Option> options, View.OnClickListener transform){
		options.add(new Option("Transform", options.size(), null, transform));
	}
	
	/**
	 * The copies and the target layer are fixed when the menu is built, not when the entry is
	 * clicked; undo removes that same StrokeList again.
	 */
	private static void addDuplicateOption(List<Option> options, View.OnClickListener duplicate){
		synchronized(strokes){
			final List<Stroke> list = new LinkedList<Stroke>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					list.add(new Stroke(stroke.brush.copy(), stroke.attributes.copy()));
				}
			}
			final StrokeList strokeList = new StrokeList(list);
			final Layer selected = LayersManager.getSelected();
			options.add(new Option("Duplicate", options.size(), new Action(){
				@Override
				public void redo() {

					// In mode 7, the copies are also added to selection slot 0.
					if(MainView.mode == 7){
						for(Stroke stroke : list){
							Selection.add(stroke, 0);
						}
					}
					selected.paths.add(strokeList);
					LayersManager.redrawAndShowDialog();
				}
	
				@Override
				public void undo() {
					selected.paths.remove(strokeList);
					LayersManager.redrawAndShowDialog();
				}
				
			}, duplicate));
		}
	}
	
	/**
	 * Builds a reordered copy of the selected layer in which each selected StrokeList moves past
	 * the next unselected one. For example, A, B (selected), C becomes A, C, B. redo swaps the
	 * copy in at the layer's index and undo puts the original object back.
	 */
	private static void addMoveUpOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
           	newLayer.opacity = selected.opacity;
           	newLayer.visible = selected.visible;
           	newLayer.paths = new LinkedList<StrokeList>();
           	List<StrokeList> moving = new LinkedList<StrokeList>();
           	boolean skip = false;
           	for(StrokeList sl : selected.paths){
	            for(LinkedList<Stroke> strokeList : strokes){
	            	for(Stroke stroke : strokeList){
	            		if(sl.strokes.contains(stroke)){
	            			// A list holding only this stroke moves whole; otherwise the stroke
	            			// moves as a new one-stroke list, and its unselected remainder becomes
	            			// a separate list.
	            			if(sl.strokes.size() == 1){
	                			moving.add(sl);
	                			skip = true;
	            			}else{
	            				List<Stroke> strs = new LinkedList<Stroke>();
	            				strs.add(stroke);
	            				StrokeList newSL = new StrokeList(strs);
	                			moving.add(newSL);
	            				
	            				List<Stroke> strs2 = new LinkedList<Stroke>();
	            				for(Stroke s : sl.strokes){
	            					if(!getStrokes().contains(s))
	            						strs2.add(s);
	            				}
	            				StrokeList newSL2 = new StrokeList(strs2);
	            				// The remainder is added only when no earlier stroke of sl is
	            				// selected, so it is added once, at the first selected stroke.
	            				if(Collections.disjoint(sl.strokes.subList(0, sl.strokes.indexOf(stroke)), getStrokes()))
                    				newLayer.paths.add(newSL2);
                    			skip = true;
	            			}
	            		}
	            	}
	            }
	            if(!skip)
	            	newLayer.paths.add(sl);
	            // Pending selected lists are placed right after the first unselected list that
	            // follows them.
	            if(!skip && !moving.isEmpty()){
        			for(StrokeList sl2 : moving){
        				newLayer.paths.add(sl2);
        			}
	            	moving.clear();
	            }
	            skip = false;
			}
			// Selected lists with no unselected list after them stay at the end.
			for(StrokeList sl : moving){
				newLayer.paths.add(sl);
			}
			options.add(new Option("Move Up", options.size(), new Action(){
				@Override
				public void redo() {
					// Replacing the Layer object by index leaves the original untouched, which is
					// what undo restores.
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}
	}
	
	/**
	 * Moves each selected StrokeList below the last list placed before it. For example, A, B, C
	 * (selected) becomes A, C, B.
	 */
	private static void addMoveDownOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
           	newLayer.opacity = selected.opacity;
           	newLayer.visible = selected.visible;
           	newLayer.paths = new LinkedList<StrokeList>();
           	for(StrokeList sl : selected.paths){
	            for(LinkedList<Stroke> strokeList : strokes){
	            	List<StrokeList> moving = new LinkedList<StrokeList>();
	            	// The insertion point is the last list already placed, or 0 when none is
	            	// placed yet, in which case the moved lists go to the very bottom.
	            	int startIndex = newLayer.paths.size()-1;
	            	if(startIndex < 0)
	            		startIndex = 0;
	            	for(Stroke stroke : strokeList){
	            		if(sl.strokes.contains(stroke)){
	            			if(sl.strokes.size() == 1){
	            				moving.add(sl);
	            			}else{
	            				List<Stroke> strs = new LinkedList<Stroke>();
	            				strs.add(stroke);
	            				StrokeList newSL = new StrokeList(strs);
	            				moving.add(newSL);

	            				List<Stroke> strs2 = new LinkedList<Stroke>();
	            				for(Stroke s : sl.strokes){
	            					if(!getStrokes().contains(s))
	            						strs2.add(s);
	            				}
	            				StrokeList newSL2 = new StrokeList(strs2);
	            				if(Collections.disjoint(sl.strokes.subList(0, sl.strokes.indexOf(stroke)), getStrokes()))
                    				newLayer.paths.add(newSL2);
	            			}
	            		}
	            	}
	            	// Reversing and then inserting each list at the same index keeps the moved
	            	// lists in their original order.
	            	Collections.reverse(moving);
	            	for(StrokeList s : moving){
	            		newLayer.paths.add(startIndex, s);
	            	}
	            }
	            // Lists that hold a selected stroke are left out here, because their selected part
	            // was placed through moving.
	            if(Collections.disjoint(sl.strokes, getStrokes()))
	            	newLayer.paths.add(sl);
			}
			
			options.add(new Option("Move Down", options.size(), new Action(){
				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}
	}
	
	/**
	 * Keeps the unselected lists in their order and appends every selected list at the end. For
	 * example, A (selected), B, C becomes B, C, A.
	 */
	private static void addMoveToTopOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
           	newLayer.opacity = selected.opacity;
           	newLayer.visible = selected.visible;
			newLayer.paths = new LinkedList<StrokeList>();
           	List<StrokeList> moving = new LinkedList<StrokeList>();
           	for(StrokeList sl : selected.paths){
	            for(LinkedList<Stroke> strokeList : strokes){
	            	for(Stroke stroke : strokeList){
	            		if(sl.strokes.contains(stroke)){
	            			if(sl.strokes.size() == 1){
	                			moving.add(sl);
	            			}else{
	            				List<Stroke> strs = new LinkedList<Stroke>();
	            				strs.add(stroke);
	            				StrokeList newSL = new StrokeList(strs);
	                			moving.add(newSL);

	            				List<Stroke> strs2 = new LinkedList<Stroke>();
	            				for(Stroke s : sl.strokes){
	            					if(!getStrokes().contains(s))
	            						strs2.add(s);
	            				}
	            				StrokeList newSL2 = new StrokeList(strs2);
	            				if(Collections.disjoint(sl.strokes.subList(0, sl.strokes.indexOf(stroke)), getStrokes()))
                    				newLayer.paths.add(newSL2);
	            			}
	            		}
	            	}
	            }
	            if(Collections.disjoint(sl.strokes, getStrokes()))
	            	newLayer.paths.add(sl);
			}
			// moving was filled in layer order, so the selected lists keep their relative order at
			// the top.
			for(StrokeList sl : moving){
				newLayer.paths.add(sl);
			}
			
			options.add(new Option("Move To Top", options.size(), new Action(){
				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));			
		}
	}
	
	/**
	 * Puts every selected list at the front, which is the bottom of the layer. For example, A, B
	 * (selected), C (selected) becomes B, C, A.
	 */
	private static void addMoveToBottomOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
           	newLayer.opacity = selected.opacity;
           	newLayer.visible = selected.visible;
           	newLayer.paths = new LinkedList<StrokeList>();
           	List<StrokeList> moving = new LinkedList<StrokeList>();
           	for(StrokeList sl : selected.paths){
	            for(LinkedList<Stroke> strokeList : strokes){
	            	for(Stroke stroke : strokeList){
	            		if(sl.strokes.contains(stroke)){
	            			if(sl.strokes.size() == 1){
	                			// Adding at the front reverses the order here, and the final
	                			// inserts at 0 reverse it back.
	                			moving.add(0, sl);
	            			}else{
	            				List<Stroke> strs = new LinkedList<Stroke>();
	            				strs.add(stroke);
	            				StrokeList newSL = new StrokeList(strs);
	                			moving.add(0, newSL);

	            				List<Stroke> strs2 = new LinkedList<Stroke>();
	            				for(Stroke s : sl.strokes){
	            					if(!getStrokes().contains(s))
	            						strs2.add(s);
	            				}
	            				StrokeList newSL2 = new StrokeList(strs2);
	            				if(Collections.disjoint(sl.strokes.subList(0, sl.strokes.indexOf(stroke)), getStrokes()))
                    				newLayer.paths.add(newSL2);
	            			}
	            		}
	            	}
	            }
	            if(Collections.disjoint(sl.strokes, getStrokes()))
	            	newLayer.paths.add(sl);
			}
			for(StrokeList sl : moving){
				newLayer.paths.add(0, sl);
			}

			options.add(new Option("Move To Bottom", options.size(), new Action(){
				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}
	}
	
	/**
	 * Deletes the selected strokes from their StrokeLists and can put each one back at its old
	 * position.
	 */
	private static void addDeleteOption(List<Option> options){
		synchronized(strokes){
			final List<StrokeList> sl = new LinkedList<StrokeList>();
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> index = new LinkedList<Integer>();

			// remember each stroke's owning list and position so it can be restored
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					// The owning list and position are looked up when the menu is built, so undo
					// uses positions from that moment.
					StrokeList list = LayersManager.getStrokeList(stroke);
					int i = list.strokes.indexOf(stroke);
					// Kept in ascending position order so undo reinserts each stroke at a valid index.
					int at = 0;
					while(at < index.size() && index.get(at) <= i)
						at++;
					sl.add(at, list);
					index.add(at, i);
					s.add(at, list.strokes.get(i));
				}
			}
			
			options.add(new Option("Delete", options.size(), new Action(){
	
				@Override
				public void redo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						sl.get(i).strokes.remove(s.get(i));
					}
					LayersManager.redrawAndShowDialog();
					// After the strokes are removed, the selection is emptied as well.
					Selection.clear();
				}
	
				@Override
				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						// Inserting in ascending position order restores the original layout. For
						// example, positions 3 and 1 in one list are stored as 1 then 3, so the
						// insert at 3 happens once the stroke at 1 is back.
						sl.get(i).strokes.add(index.get(i), s.get(i));
					}
					LayersManager.redrawAndShowDialog();
				}
	
			}, null));
		}
	}						

	/**
	 * Mirrors the selection left to right about the center of its bounding box.
	 */
	private static void addFlipHOption(List<Option> options){
		synchronized(strokes){
			final Matrix m = new Matrix();
			
			List<Stroke> s = new LinkedList<Stroke>();
			// A temporary layer holding all selected strokes, used to compute their combined
			// bounds and to transform them together.
			final Layer layer = new Layer(0);
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
				}
			}
			
			StrokeList sl = new StrokeList(s);
			layer.paths.add(sl);
			RectF rect = new RectF();
			layer.computeBounds(rect, false);
			float cx = rect.centerX();
			float cy = rect.centerY();
			// Scale x by -1 about cx. For example, with center 50, x = 10 maps to 90.
			m.setScale(-1,1, cx, cy);
			
			options.add(new Option("Flip Horizontal", options.size(), new Action(){
	
				@Override
				public void redo() {
					layer.transform(m, false, 1f);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
	
				@Override
				public void undo() {
					// A mirror about a fixed center is its own inverse, so undo applies the same
					// matrix (90 maps back to 10).
					layer.transform(m, false, 1f);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
	
			}, null));
		}
	}
	
	/**
	 * Like Flip Horizontal, but it scales y by -1 about the center of the bounds, and undo again
	 * reuses the same matrix.
	 */
	private static void addFlipVOption(List<Option> options){
		synchronized(strokes){
			final Matrix m = new Matrix();
			
			List<Stroke> s = new LinkedList<Stroke>();
			final Layer layer = new Layer(0);
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
				}
			}
			
			StrokeList sl = new StrokeList(s);
			layer.paths.add(sl);
			RectF rect = new RectF();
			layer.computeBounds(rect, false);
			float cx = rect.centerX();
			float cy = rect.centerY();
			m.setScale(1,-1, cx, cy);
			
			options.add(new Option("Flip Vertical", options.size(), new Action(){
	
				@Override
				public void redo() {
					layer.transform(m, false, 1f);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
	
				@Override
				public void undo() {
					layer.transform(m, false, 1f);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
	
			}, null));
		}
	}
	
	/**
	 * Has no action of its own; the caller's listener does the work.
	 */
	private static void addEditPathOption(List<Option> options, View.OnClickListener editPath){
		options.add(new Option("Edit Path", options.size(), null, editPath));
	}
	
	private static void addSmoothPathOption(List<Option> options){
		options.add(new Option("Smooth Path", options.size(), new Action(){

			@Override
			public void redo() {
			}

			@Override
			public void undo() {
			}

		}, null));
	}
	
	private static void addGroupOption(List<Option> options){
		options.add(new Option("Group", options.size(), new Action(){

			@Override
			public void redo() {
			}

			@Override
			public void undo() {
			}

		}, null));
	}

	private static void addUnGroupOption(List<Option> options){
		options.add(new Option("Ungroup", options.size(), new Action(){

			@Override
			public void redo() {
			}

			@Override
			public void undo() {
			}

		}, null));
	}
	
	/**
	 * The listener opens a dialog to edit the text of the first selected stroke.
	 */
	private static void addEditTextOption(List<Option> options){
		options.add(new Option("Edit Text", options.size(), null, new TextEditClickListener()));
	}
	
	/**
	 * The entry records no action; it hands the stroke on through Main and the handler.
	 */
	private static void addChangeImageOption(List<Option> options){
		options.add(new Option("Change Image", options.size(), null, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The stroke is stored before message 60 is posted, so it is already set when the
				// message is handled.
				Main.changePictureStroke = Selection.getStroke();
				Container.handler.sendEmptyMessage(60);
			}
			
		}));
	}
	
	/**
	 * Rebuilds every slot's outline from the current strokes.
	 */
	public static void refresh(){
		createAllPaths();
	}
	
	/**
	 * For brush types 1 and 8, the result is whether the first selected stroke has no points; it
	 * is false when nothing is selected, and true for any other type.
	 */
	public static boolean isEditPath(){
		if(getType() == 1
				|| getType() == 8){
			synchronized(strokes){
				for(LinkedList<Stroke> ss : strokes){
					for(Stroke s : ss){
						return s.attributes.points.isEmpty();
					}
				}
				return false;
			}
		}else{
			return true;
		}
	}
	
}
