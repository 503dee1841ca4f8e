package com.drabelio.sketch;

import java.util.LinkedList;
import java.util.List;

/**
 * Description:<br>
 * This stores actions that need to be undone/redone.<br>
 * Use <i>add(Action)</i> to register a new undoable action.<br><br>
 * 
 * Usage:<br>
 * Any action that you want to be undoable (corresponding Action is defined) then you call <i>add(Action)</i><br><br>
 * 
 */
public class ActionManager {
	
	/**
	 * Both lists are ordered oldest to newest, and the last element is the next one to undo or
	 * redo.
	 */
	public static List<Action> undos = new LinkedList<Action>();
	public static List<Action> redos = new LinkedList<Action>();
	
	/**
	 * Every change to the lists sends message 4 to Container.handler.
	 */
	public static synchronized void undo(){
		//get the last action performed, then call the undo method for that action
		synchronized(undos){
			if(!undos.isEmpty()){
				synchronized(redos){
					// The action moves to redos before its undo runs, so redo can replay it.
					Action action = undos.remove(undos.size() - 1);
					redos.add(action);
					action.undo();
					Container.handler.sendEmptyMessage(4);
				}
			}
		}
	}
	
	public static synchronized void redo(){
		//opposite of undo
		//call redo on the last item in the redo list
		//then add it to the undo list
		synchronized(redos){
			if(!redos.isEmpty()){
				synchronized(undos){
					Action action = redos.remove(redos.size() - 1);
					undos.add(action);
					action.redo();
					Container.handler.sendEmptyMessage(4);
				}
			}
		}
	}
	
	public static synchronized void add(Action action){
		synchronized(redos){
			// A new action clears the redo history, since that branch can no longer be replayed.
			if(!redos.isEmpty()){
				//if an action is added before user hits 'redos' then these redos should be discarded
				//because there is now another course of action
				redos.clear();
			}
		}
		synchronized(undos){
			undos.add(action);
		}
		Container.handler.sendEmptyMessage(4);
	}
	
	public static synchronized void destroy(){
		synchronized(undos){
			undos.clear();
		}
		synchronized(redos){
			redos.clear();
		}
	}
	
	public static synchronized boolean redosIsEmpty(){
		synchronized(redos){
			return redos.isEmpty();
		}
	}
	
	public static synchronized boolean undosIsEmpty(){
		synchronized(undos){
			return undos.isEmpty();
		}
	}
	
	//Here we take the trailing Actions that share the same id, and combine them into one action
	public static synchronized void compressActionsById(final int id){
		synchronized(undos){
			// This merges the trailing run of actions whose ids equal the given id. For example, ids
			// [1, 2, 2, 2] with id 2 become [1, merged(2, 2, 2)].
			if(undos.size() >= 2){
				//get the last undo, and get the one before that
				Action last = undos.get(undos.size() - 1);
				Action last2 = undos.get(undos.size() - 2);
				
				final List<Action> actions = new LinkedList<Action>();

				while(last.id == id && last2.id == id){
					actions.add(0, undos.remove(undos.size() - 1));
					if(undos.size() >= 2){
						last = last2;
						last2 = undos.get(undos.size() - 2);	
					}else{
						break;
					}
				}
				if(!actions.isEmpty()){
					Action action = undos.remove(undos.size() - 1);
					actions.add(0, action);
					// The merged action has id 0. Undo walks its actions newest first, and redo
					// walks them oldest first.
					Action replacement = new Action(){
						public void undo() {
							for(int i = actions.size() - 1; i >= 0; i--){
								actions.get(i).undo();
							}
						}
						public void redo() {
							for(Action a : actions){
								a.redo();
							}
						};
					};
					undos.add(replacement);
				}
			}
		}
	}
	
	/**
	 * This removes every undo with this id anywhere in the list. Redos are left as they are.
	 */
	public static synchronized void deleteActionsById(final int id){
		List<Action> removals = new LinkedList<Action>();
		for(Action a : undos){
			if(a.id == id){
				removals.add(a);
			}
		}
		for(Action r : removals){
			undos.remove(r);
		}
	}
	
}
