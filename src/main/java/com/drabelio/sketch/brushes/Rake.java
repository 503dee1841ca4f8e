/*
 * Drives a list of child brushes together, each kept at its own random polar offset from the
 * pointer, so one pointer path yields several child strokes. The constructor pairs brush i with
 * polar i, onDown and onMove place each child at the pointer plus its offset turned by the current
 * stroke angle, and onUp ends every child's stroke. Two-finger gestures go to Hand instead.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Polar;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Rake extends Brush
{
	private List<Brush> brushes = new LinkedList<Brush>();
	/**
	 * One offset per brush, matched by index with brushes.
	 */
	private List<Polar> polars = new LinkedList<Polar>();
	
	public Rake(List<Brush> brushes)
	{
		super();
		type = 0;
		this.brushes = brushes;
		for (int i=0; i<brushes.size(); i++)
		{
			float angle = (float) Math.toRadians(UsefulMethods.rand(0f, 359f));
			// The radius may be negative, which puts that child on the opposite side of the
			// pointer, up to half the paint width away.
			float r = (float) UsefulMethods.rand(-PaintManager.width/2f, PaintManager.width/2f);
			polars.add(new Polar(r, angle));
		}
	}
	
	@Override
	public void onDown(int x, int y)
	{
		destroy();
		
		for (int i=0; i<polars.size(); i++)
		{
			Polar p = polars.get(i);
			Brush brush = brushes.get(i);
			
			float xm = 1;
			float ym = 1;
			
			// The child sits at the pointer plus its radius along its own angle plus the stroke
			// angle, so the whole pattern turns with the direction of travel.
			int px = (int) (x + p.r * xm * Math.cos(p.angle + angle));
			int py = (int) (y + p.r * ym * Math.sin(p.angle + angle));
			
			brush.onDown(px, py);
		}
		
		prevX = x;
		prevY = y;
		
		draw = true;
	}

	@Override
	public void onMove(int x, int y)
	{
		Line line = new Line(prevX, prevY, x, y);
		// The angle follows the latest movement direction even when the move is too short to pass
		// on.
		angle = line.getAngle();			

		// Moves of 2 pixels or less are not passed on, and the previous point stays put, so the
		// angle is measured over a longer segment.
		if (line.getLength() > 2)
		{
			for (int i=0; i<polars.size(); i++)
			{
				Polar p = polars.get(i);
				Brush brush = brushes.get(i);
				
				float xm = 1;
				float ym = 1;
				
				int px = (int) (x + p.r * xm * Math.cos(p.angle + angle));
				int py = (int) (y + p.r * ym * Math.sin(p.angle + angle));
				
				brush.onMove(px, py);
			}
			
			prevX = x;
			prevY = y;
		}
	}
	
	@Override
	public Stroke onUp()
	{
		// getStroke ends each child's stroke and returns null, so this brush gives no Stroke of
		// its own.
		Stroke s = getStroke();
		draw = false;
		return s;
	}
	
	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2)
	{
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2)
	{
		destroy();
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiUp()
	{
		destroy();
		Hand.onMultiUp();
		draw = true;
	}

	@Override
	public void draw(Canvas canvas)
	{
		for (Brush brush : brushes)
		{
			brush.draw(canvas);
		}
	}

	@Override
	public void redraw(Canvas canvas, Attributes a)
	{}
	
	@Override
	public void drawCursor(Canvas canvas, int x, int y)
	{}
	

	@Override
	public Brush copy()
	{
		// The copy shares the same child list but gets new random offsets.
		return new Rake(brushes);
	}
	
	@Override
	public void transform(Matrix matrix)
	{}
	
	@Override
	public void destroy()
	{}
	
	@Override
	public Stroke getStroke()
	{
		for (Brush brush : brushes)
		{
			brush.onUp();
		}
		return null;
	}

	@Override
	public void setupDialog(BrushDialog dialog)
	{}
	
	@Override
	public String toString()
	{
		return "-3";
	}
	
	@Override
	public void createFromString(String value)
	{}
	
	@Override
	public void save(BufferedWriter buf, Attributes a) throws IOException
	{}
}
