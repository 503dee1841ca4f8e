package com.drabelio.sketch;

/**
 * Description:<br>
 * Defines an undo and redo method for undoable actions in our drawing app<br><br>
 * 
 * Usage:<br>
 * Fill the undo and redo method.<br><br>
 * 
 * Notes:<br>
 * The id is optional. It is used for batching undos together.<br><br>
 *
 */
public abstract class Action {
	/**
	 * Stays 0 unless set. Actions sharing an id can be merged or deleted together by
	 * ActionManager.
	 */
	public int id = 0;
	public Action(){}
	public Action(int id){
		this.id = id;
	}
	public abstract void undo();
	public abstract void redo();
}
