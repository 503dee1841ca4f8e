/*
 * A touch-offset helper that sits in front of LazyFinger. When active, each touch is shifted
 * fatMag pixels along an angle (ang plus angleOffset degrees), so the drawing point lies away from
 * the finger. In SINGLE mode one-finger drawing is offset; in MULTI mode the offset first finger
 * draws only while a second finger is down. When inactive, raw coordinates pass straight to
 * LazyFinger. The prev* fields are snapshots that brush dialogs write back on cancel, and init
 * must run once to set up the cursor paint.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.drabelio.sketch.Camera;

import custom.utils.Line;

public class FatFinger {
    public static final int SINGLE = 0;
    public static final int MULTI = 1;

    public static boolean active = false;
    public static boolean prevActive = false;

    public static int fatMag = 0;
    public static int prevFatMag = 0;

    public static int mode = SINGLE;
    public static int prevMode = SINGLE;

    public static boolean draw;
    private static int prevX;
    private static int prevY;

    public static int px;
    public static int py;
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static int angleOffset = 0;
    public static int prevAngleOffset = 0;

    private static Line line = new Line(0,0,0,0);
    public static float ang;
    private static float angle;

	public static void init(){
        paint.setColor(Color.RED);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);
        paint.setShadowLayer(1,1,1,Color.DKGRAY);
	}
	
	public static void onDown(int x, int y){
        px = x;
        py = y;
        if(active){
            line.init(x, y, Camera.screen_w/2, Camera.screen_h/2);

            // The angle is fixed once per touch-down, and onMove and onMultiMove reuse it, so the
            // offset direction stays the same for the whole stroke.
            angle = (float) (ang + Math.toRadians(angleOffset));

            // Example: fatMag 60 with angle 0 turns a touch at (200,300) into (260,300).
            prevX = (int)(fatMag * Math.cos(angle)) + x;
            prevY = (int)(fatMag * Math.sin(angle)) + y;

            // In MULTI mode a single touch is not forwarded; the offset point goes to LazyFinger
            // only when the second finger lands in onMultiDown.
            if(mode == SINGLE){
                LazyFinger.onDown(prevX, prevY);
            }
        }else{
            LazyFinger.onDown(x, y);
            prevX = x;
            prevY = y;
        }

        draw = true;
	}
	
	public static void onMove(int x, int y){
        draw = true;
        px = x;
        py = y;

        if(active){
            prevX = (int)(fatMag * Math.cos(angle)) + x;
            prevY = (int)(fatMag * Math.sin(angle)) + y;

            if(mode == SINGLE && active){
                LazyFinger.onMove(prevX, prevY);
            }
        }else{
            LazyFinger.onMove(x, y);
            prevX = x;
            prevY = y;
        }
	}
	
	public static void onUp(){
        draw = false;
        // Matches onDown: MULTI mode with active set ends its stroke in onMultiUp instead.
        if(mode == SINGLE || !active){
            LazyFinger.onUp();
        }
	}

	public static void onMultiDown(int x1, int y1, int x2, int y2){
        if(mode == MULTI && active){
            LazyFinger.onDown(prevX, prevY);
        }else{
            LazyFinger.onMultiDown(x1, y1, x2, y2);
        }
	}

    public static void onMultiMove(int x1, int y1, int x2, int y2){
        if(mode == MULTI && active){
            // The offset follows the first finger only; the second finger just keeps the gesture
            // going.
            prevX = (int)(fatMag * Math.cos(angle)) + x1;
            prevY = (int)(fatMag * Math.sin(angle)) + y1;
            LazyFinger.onMove(prevX, prevY);
        }else{
            LazyFinger.onMultiMove(x1, y1, x2, y2);
        }
    }

    public static void onMultiUp(){
        draw = false;
        if(mode == MULTI && active){
            LazyFinger.onUp();
        }else{
            LazyFinger.onMultiUp();
        }
    }

    public static void draw(Canvas canvas){
        LazyFinger.draw(canvas);
    }

    public static void drawCursor(Canvas canvas){
        if(draw){

            if(active){
                // Converts the offset point using the camera zoom and translation before drawing
                // the red 10 px cross.
                int x = (int) (prevX/Camera.zoom  - Camera.tx);
                int y = (int) (prevY/Camera.zoom  - Camera.ty);

                canvas.drawLine(x - 5, y, x + 5, y, paint);
                canvas.drawLine(x, y - 5, x, y + 5, paint);
            }

            // LazyFinger gets the untransformed point and draws its own cursor.
            LazyFinger.drawCursor(canvas, prevX, prevY);
        }
    }
}
