/*
 * Maps integer tool codes to new constructor instances. The static type field holds the selected
 * tool, which the no-argument getConstructor and populateSettings use. The same codes are written
 * to JSON by getJSON and read back by Constructor.fromJSON.
 */
package com.dalvetec.design.constructors;

import android.app.Activity;
import android.view.ViewGroup;

public class ConstructorManager {

	public static final int NONE = -1, FREE = 0, LINE = 1, CIRCLE = 2, RECT = 3, ELLIPSE = 4, PEN = 5, DISTORT = 9;
	
	/**
	 * Shared global selection. Changing it affects every later no-argument getConstructor call.
	 */
	public static int type = FREE;
	
	public static Constructor getConstructor(){
		return getConstructor(type);
	}
	
	public static Constructor getConstructor(int constructorType){
		Constructor constructor;
		switch(constructorType){
		case FREE:
			constructor = new FreeConstructor();
			break;
		case LINE:
			constructor = new LineConstructor();
			break;
		case CIRCLE:
			constructor = new CircleConstructor();
			break;
		case RECT:
			constructor = new RectangleConstructor();
			break;
		case ELLIPSE:
			constructor = new EllipseConstructor();
			break;
		case PEN:
			constructor = new PenConstructor();
			break;
		case DISTORT:
			constructor = new DistortConstructor();
			break;
		// Any unlisted code, including NONE, still yields an instance: a PathConstructor.
		default:
			constructor = new PathConstructor();
			break;
		}
		return constructor;
	}
	
	public static void populateSettings(Activity activity, ViewGroup container){
		// A fresh constructor is created on each call just to fill the settings container.
		getConstructor().populateSettings(activity, container);
	}
	
}
