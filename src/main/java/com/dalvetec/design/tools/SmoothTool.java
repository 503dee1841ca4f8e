/*
 * Assigns each point a pressure equal to the path-length fraction where the path passes closest to
 * it, walking forward only, so points must follow the path's order. The first point gets 0 and the
 * last gets 1.
 */
package com.dalvetec.design.tools;

import android.graphics.Path;
import android.graphics.PathMeasure;

import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.List;

public class SmoothTool {

	public void smooth(Path path, List<Point> points){
		PathMeasure pm = new PathMeasure(path, false);
		
		float length = pm.getLength();
		if(length <= 0 || points.size() <= 1) return;
		float min = length / 100;
		
		float i = 0;
		boolean starting = true;
		float pd = 0;
		float pt = 0;
		float[] pos = new float[2];
		int index = 1;
		
		points.get(0).pressure = 0;
		points.get(points.size()-1).pressure = 1;
		while(i <= length && index < points.size() - 1){
			Point p = points.get(index);
			pm.getPosTan(i, pos, null);
			float d = UsefulMethods.dist(p.x, p.y, pos[0], pos[1]);
			
			if(starting) starting = false;
			else if(pd < d){
				points.get(index).pressure = pt;
				index++;
				starting = true;
				continue;
			}
			pd = d;
			pt = i / length;
			
			// The step is half the remaining distance, but at least 1% of the length: a 500-long
			// path never steps less than 5.
			i += Math.max(d / 2, min);
		}
		if(!starting && index < points.size() - 1){
			points.get(index).pressure = pt;
		}
	}
	
}
