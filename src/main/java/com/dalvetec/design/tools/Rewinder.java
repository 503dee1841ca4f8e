/*
 * Moves through the undo history to a target index by undoing or redoing one step per index of
 * difference.
 */
package com.dalvetec.design.tools;

import com.drabelio.sketch.ActionManager;

public class Rewinder {
	
	private static int prevIndex = 0;
	private static int nextIndex = 0;

	public static void reset(int startIndex){
		prevIndex = startIndex;
		nextIndex = startIndex;
	}
	
	public static void update(int index){
		nextIndex = index;
	}
	
	public static void apply(){
		int di = nextIndex - prevIndex;
		// Example: from prevIndex 5, update(2) then apply() undoes three steps. Steps skipped on
		// an empty stack still count, since prevIndex is already set.
		prevIndex = nextIndex;
		int adi = Math.abs(di);
		if(di < 0){
			for(int i=0;i<adi;i++) if(!ActionManager.undosIsEmpty()) ActionManager.undo();
		}
		else if(di > 0){
			for(int i=0;i<adi;i++) if(!ActionManager.redosIsEmpty()) ActionManager.redo();
		}
	}
	
}
