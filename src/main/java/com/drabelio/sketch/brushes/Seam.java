/*
 * Draws symmetric strokes by wrapping one brush and driving copies of it with mirrored or rotated
 * versions of the touch path. Touch events go from onDown and onMove into the copies. After each
 * move a mode-specific helper merges the copies' paths into the wrapped brush's path, which draw
 * paints and getStroke packages when the finger lifts. Touch points build up in the inherited
 * points list until destroy, and the helpers read its first entry as the anchor, so onDown must
 * come before any onMove. setupDialog and updateDialog edit the seam settings held in
 * BrushManager, and the OK button passes them to BrushManager.create.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Seam extends Brush {

    /**
     * Mode ids. The modes spinner stores its selected position straight into
     * BrushManager.seamType, so the order of these values must match the order of the seam modes
     * array.
     */
    public static final int SEAM_X = 0;
    public static final int SEAM_Y = 1;
    public static final int SEAM = 2;
    public static final int BLOSSOM = 3;
    public static final int SEAM_AND_BLOSSOM = 4;

    /**
     * Copies of the wrapped brush that draw the symmetric parts: two for SEAM_X, SEAM_Y and SEAM,
     * rCount for BLOSSOM, and rCount*2 for SEAM_AND_BLOSSOM. Any other mode leaves the list empty,
     * and onMove then only copies the path.
     */
    List<Brush> brushes = new LinkedList<Brush>();
    List<Point> newPoints = new LinkedList<Point>();

    /**
     * Wrapped brush; its path receives the merged result of each move and is the only thing draw
     * paints.
     */
    Brush brush;
    /**
     * Total spread of the radial copies in radians, stepped by sweep / rCount; for example 2π with
     * rCount 4 gives copies at 0°, 90°, 180° and 270° from the drag direction.
     */
    float sweep;
    int rCount;
    int seamType;

    /**
     * Snapshot of the BrushManager settings taken when the dialog opens; Cancel writes it back.
     */
    float prevSweep;
    int prevRCount, prevSeamType;

    public Seam(Brush brush, int seamType, int rCount, float sweep){
        super();
        // 7 is the same type id that the dialog's OK button stores in BrushManager.type.
        this.type = 7;
        this.brush = brush;
        this.seamType = seamType;
        this.rCount = rCount;
        this.sweep = sweep;
        cursor.setColor( Color.DKGRAY );
        cursor.setDither( true );
        cursor.setStrokeJoin( Paint.Join.ROUND );
        cursor.setStrokeCap( Paint.Cap.ROUND );
        cursor.setStrokeWidth( 1 );
        cursor.setShadowLayer( 1, 1, 1, Color.LTGRAY );
        // Start from the wrapped brush's style so this brush's style matches it; onDown pushes the
        // style back into the wrapped brush.
        style.set(brush.style);
        switch( seamType ){
            case SEAM_X:
            case SEAM_Y:
            case SEAM: {
                brushes.add( brush.copy() );
                brushes.add( brush.copy() );
                break;
            }
            case BLOSSOM: {
                for( int i = 0; i < rCount; i ++ ){
                    brushes.add( brush.copy() );
                }
                break;
            }
            case SEAM_AND_BLOSSOM: {
                for( int i = 0; i < rCount*2; i ++ ){
                    brushes.add( brush.copy() );
                }
                break;
            }
        }
    }

    @Override
    public void onDown(int x, int y) {
        prevX = x;
        prevY = y;
        // Every copy starts at the touch point, so all mirrored and rotated parts share the anchor
        // that the helpers read as points.get(0).
        for( Brush b : brushes ){
            b.onDown(x, y);
        }
        // Style goes into the wrapped brush and the stroke attributes before drawing begins; the
        // shadow layer added here is removed again in onUp.
        brush.style.set(style);
        points.add(new Point(x, y));
        attributes.style.set( brush.style );
        style.applyShadowLayer();
    }

    @Override
    public void onMove(int x, int y) {
        // The point is recorded before dispatch because seam uses the newest point as the end of
        // its mirror axis.
        points.add(new Point(x, y));
        if( seamType == SEAM ){
            seam( x, y );
        } else if( seamType == BLOSSOM ){
            blossom( x, y );
        } else if( seamType == SEAM_AND_BLOSSOM ){
            seamAndBlossom( x, y );
        } else if( seamType == SEAM_X ){
            seamX( x, y );
        } else if( seamType == SEAM_Y ){
            seamY( x, y );
        }
        prevX = x;
        prevY = y;
        // Keeps the inherited path equal to the merged path, because getStroke copies this.path.
        path.set(brush.path);
    }

    @Override
    public Stroke onUp() {
        // getStroke must run before destroy, which clears points and resets the attributes the
        // stroke is built from.
        style.clearShadowLayer();
        Stroke ret = getStroke();
        destroy();
        return ret;
    }

    @Override
    public void onMultiDown(int x0, int y0, int x1, int y1) {
        // A second finger abandons the stroke in progress and hands the gesture to Hand.
        destroy();
        Hand.onMultiDown(x0, y0, x1, y1);
    }

    @Override
    public void onMultiMove(int x0, int y0, int x1, int y1) {
        Hand.onMultiMove(x0, y0, x1, y1);
    }

    @Override
    public void onMultiUp() {
        Hand.onMultiUp();
    }

    @Override
    public void draw( Canvas canvas ){
        brush.draw( canvas );
    }

    @Override
    public Brush copy(){
        // The constructor builds a fresh set of copies for the new instance, so no drawing state
        // from this one carries over.
        return new Seam( brush.copy(), seamType, rCount, sweep );
    }

    @Override
    public void destroy() {
        // Only the wrapped brush is destroyed; each copy in brushes is restarted by the next
        // onDown.
        brush.destroy();
        points.clear();
        newPoints.clear();
        attributes.reset();
    }

    /**
     * Mirrors the whole stroke across the chord from its first point to its latest point. The axis
     * moves with every new point, so b2 is restarted at the start and every recorded point is
     * reflected again, while b1 simply follows the finger.
     */
    private void seam( int x, int y ){
        Brush b1 = brushes.get( 0 ), b2 = brushes.get( 1 );
        Point start = points.get(0), end = points.get(points.size()-1);
        b1.onMove( x, y );
        b2.onDown((int) start.x, (int) start.y );
        Line symLine = new Line( start.x, start.y, end.x, end.y );
        for( int i = 1; i < points.size(); i ++ ){
            Point point = points.get( i );
            int px = (int) point.x, py = (int) point.y;
            float angle = symLine.getAngle();
            // A 1000-unit perpendicular from the point meets the axis at its foot, and doubling
            // the offset lands on the far side. With axis (0,0)-(10,0) and point (5,3): foot
            // (5,0), offset (0,-3), image (5,-3).
            int xt = (int) (px+1000*Math.cos( angle+Math.PI/2 )), yt = (int) (py+1000*Math.sin( angle+Math.PI/2 ));
            Line line = new Line(px, py, xt, yt);
            Point pt = line.intersectsAt(symLine);
            int xi = (int) pt.x, yi = (int) pt.y;
            int dx = xi-px, dy = yi-py;
            int xs = px+dx*2, ys = py+dy*2;
            b2.onMove( xs, ys );
        }
        // The merged result is both copies' paths combined into the wrapped brush's path.
        PathTracer temp = new PathTracer();
        temp.set(b1.path);
        temp.addPath(b2.path);
        brush.path.set(temp);
    }

    /**
     * Mirrors across a fixed axis through the first point, reflecting only the newest point, so b2
     * grows one segment per move.
     */
    private void seamX( int x, int y ){
        Brush b1 = brushes.get( 0 ), b2 = brushes.get( 1 );
        Point start = points.get(0);
        // The axis direction comes from the inherited angle field, because the local angle
        // declared below is only in scope from its own declaration on.
        float sx = (float) (start.x+1000*Math.cos(angle)), sy = (float) (start.y+1000*Math.sin(angle));
        Line symLine = new Line( start.x, start.y, sx, sy );
        float angle = symLine.getAngle();
        int xt = (int) (x+1000*Math.cos( angle+Math.PI/2 )), yt = (int) (y+1000*Math.sin( angle+Math.PI/2 ));
        Line line = new Line(x, y, xt, yt);
        Point pt = line.intersectsAt(symLine);
        int xi = (int) pt.x, yi = (int) pt.y;
        int dx = xi-x, dy = yi-y;
        int xs = x+dx*2, ys = y+dy*2;
        b1.onMove( x, y );
        b2.onMove( xs, ys );
        PathTracer temp = new PathTracer();
        temp.set(b1.path);
        temp.addPath(b2.path);
        brush.path.set(temp);
    }

    /**
     * Same as seamX, but the axis is a quarter turn from the inherited angle: with angle 0 the
     * axis is vertical, and a point 4 right of the start is drawn 4 left of it.
     */
    private void seamY( int x, int y ){
        Brush b1 = brushes.get( 0 ), b2 = brushes.get( 1 );
        Point start = points.get(0);
        float sx = (float) (start.x+1000*Math.cos(angle+Math.PI/2)), sy = (float) (start.y+1000*Math.sin(angle+Math.PI/2));
        Line symLine = new Line( start.x, start.y, sx, sy );
        float angle = symLine.getAngle();
        int xt = (int) (x+1000*Math.cos( angle+Math.PI/2 )), yt = (int) (y+1000*Math.sin( angle+Math.PI/2 ));
        Line line = new Line(x, y, xt, yt);
        Point pt = line.intersectsAt(symLine);
        int xi = (int) pt.x, yi = (int) pt.y;
        int dx = xi-x, dy = yi-y;
        int xs = x+dx*2, ys = y+dy*2;
        b1.onMove( x, y );
        b2.onMove( xs, ys );
        PathTracer temp = new PathTracer();
        temp.set(b1.path);
        temp.addPath(b2.path);
        brush.path.set(temp);
    }

    /**
     * Puts each copy on the circle around the first point whose radius is the current distance
     * from it, which is the current point rotated about the start by a multiple of sweep / rCount.
     */
    private void blossom( int x, int y ){
        Point start = points.get(0);
        int px = (int) start.x, py = (int) start.y;
        float angle = sweep / rCount;
        int r = (int) Math.sqrt( Math.pow(x - px, 2) + Math.pow(y - py, 2) );
        Line rLine = new Line( px, py, x, y );
        float mAngle = rLine.getAngle();
        // spread the copies on both sides of the drag direction
        int size = brushes.size();
        // Copies 0 to size/2 take steps 0, +1, +2 … from the drag direction, and the rest take −1,
        // −2 …. Size 5 gives 0, +a, +2a, −a, −2a, and size 4 gives 0, +a, +2a, −a, so each copy
        // gets exactly one angle.
        for( int j = 0; j < size/2+1; j ++ ){
            int rPX = (int)(r*Math.cos(j*angle+mAngle)), rPY = (int)(r*Math.sin(j*angle+mAngle)) ;
            brushes.get( j ).onMove( px + rPX, py + rPY );
        }
        // Adding one for an odd size makes the second loop reach the last copy.
        int max = size/2;
        if( size%2 != 0 ){ max ++; }
        for( int j = 1; j < max; j ++ ){
            int rPX = (int)(r*Math.cos(mAngle-j*angle)), rPY = (int)(r*Math.sin(mAngle-j*angle)) ;
            brushes.get( size/2 + j ).onMove( px + rPX, py + rPY );
        }
        PathTracer temp = new PathTracer();
        for (Brush brush : brushes) {
            temp.addPath(brush.path);
        }
        brush.path.set(temp);
    }

    /**
     * Rebuilds rCount fresh SEAM instances on every move and replays the whole recorded stroke
     * into them, rotated as in blossom; each one then mirrors itself across its own chord. The
     * local list shadows the brushes field, and the work per move grows with stroke length.
     */
    private void seamAndBlossom( int x, int y ){
        List<Brush> brushes = new LinkedList<Brush>();
        for( int i = 0; i < rCount; i ++ ){
            brushes.add( new Seam( brush.copy(), Seam.SEAM, rCount, sweep ) );
        }
        Point start = points.get(0);
        int px = (int) start.x, py = (int) start.y;
        for (Brush brush : brushes) {
            // Each inner Seam needs onDown first so that its own points list starts at the shared
            // anchor.
            brush.onDown((int) start.x, (int) start.y);
        }
        float angle = sweep / rCount;
        for( int i = 1; i < points.size(); i ++ ){
            Point p = points.get( i );
            int r = (int) Math.sqrt( Math.pow( p.x - px, 2 ) + Math.pow( p.y - py, 2 ) );
            Line rLine = new Line( px, py, p.x, p.y );
            float mAngle = rLine.getAngle();
            // spread the copies on both sides of the drag direction
            int size = brushes.size();
            for( int j = 0; j < size/2+1; j ++ ){
                int rPX = (int)(r*Math.cos(j*angle+mAngle)), rPY = (int)(r*Math.sin(j*angle+mAngle)) ;
                brushes.get( j ).onMove( px + rPX, py + rPY );
            }
            int max = size/2;
            if( size%2 != 0 ){ max ++; }
            for( int j = 1; j < max; j ++ ){
                int rPX = (int)(r*Math.cos(mAngle-j*angle)), rPY = (int)(r*Math.sin(mAngle-j*angle)) ;
                brushes.get( size/2 + j ).onMove( px + rPX, py + rPY );
            }
        }
        PathTracer temp = new PathTracer();
        // The loop variable shadows the field brush. After the loop, brush again names the wrapped
        // brush, which receives the merged path.
        for (Brush brush : brushes) {
            temp.addPath(brush.path);
        }
        brush.path.set(temp);
    }

    @Override
    public void redraw(Canvas canvas, Attributes a) {
        // Replays with the brush stored in the stroke's attributes by getStroke, not with this
        // instance.
        a.brush.redraw(canvas, a);
    }

    @Override
    public Stroke getStroke() {
        // points is set before attributes.copy() so the copy carries this stroke's points. The
        // path is copied into a new PathTracer first, so Camera.applyMatrix is given a separate
        // object rather than this.path.
        attributes.points = points;
        Attributes temp = attributes.copy();
        PathTracer path = new PathTracer();
        path.set( this.path );
        temp.path = Camera.applyMatrix( path );
        temp.brush = brush.copy();
        return new Stroke( brush.copy(), temp );
    }

    @Override
    public void drawCursor(Canvas canvas, int x, int y) {
        // A plus-shaped cursor 10 units across, centred on the touch.
        canvas.drawLine( x-5, y, x+5, y, cursor );
        canvas.drawLine( x, y-5, x, y+5, cursor );
    }

    @Override
    public void setupDialog( final BrushDialog brushDialog ){
        // Capture the current settings before any listener below can change them, so Cancel can
        // restore them.
        prevRCount = BrushManager.seamRCount;
        prevSweep = BrushManager.seamSweep;
        prevSeamType = BrushManager.seamType;
        final int prevSeamBrush = BrushManager.seamBrush;

        TableRow spinner1Row = (TableRow) brushDialog.findViewById( R.id.spinner1_row );
        spinner1Row.setVisibility( TableRow.VISIBLE );
        TableRow spinner2Row = (TableRow) brushDialog.findViewById( R.id.spinner2_row );
        spinner2Row.setVisibility( TableRow.VISIBLE );
        TextView desc = (TextView) brushDialog.findViewById( R.id.description );
        desc.setText( Container.res.getText( R.string.seam_desc ) );
        final Spinner brushes = (Spinner) brushDialog.findViewById( R.id.spinner1 );
        ArrayAdapter<CharSequence> brushesAdapter = ArrayAdapter.createFromResource(
                brushDialog.getContext(), R.array.seam_brushes_array, android.R.layout.simple_spinner_item);
        brushesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        brushes.setAdapter(brushesAdapter);
        brushes.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Spinner positions 0 to 5 map to brush type ids 0, 2, 4, 5, 13 and 14.
                switch( arg2 ){
                    case 0: {
                        BrushManager.seamBrush = 0;
                        break;
                    }
                    case 1: {
                        BrushManager.seamBrush = 2;
                        break;
                    }
                    case 2: {
                        BrushManager.seamBrush = 4;
                        break;
                    }
                    case 3: {
                        BrushManager.seamBrush = 5;
                        break;
                    }
                    case 4: {
                        BrushManager.seamBrush = 13;
                        break;
                    }
                    case 5: {
                        BrushManager.seamBrush = 14;
                        break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        // Inverse of the mapping above; any other stored id leaves the spinner at its default
        // selection.
        switch( BrushManager.seamBrush ){
            case 0: {
                brushes.setSelection( 0 );
                break;
            }
            case 2: {
                brushes.setSelection( 1 );
                break;
            }
            case 4: {
                brushes.setSelection( 2 );
                break;
            }
            case 5: {
                brushes.setSelection( 3 );
                break;
            }
            case 13: {
                brushes.setSelection( 4 );
                break;
            }
            case 14: {
                brushes.setSelection( 5 );
                break;
            }
        }
        final Spinner modes = (Spinner) brushDialog.findViewById( R.id.spinner2 );
        ArrayAdapter<CharSequence> modesAdapter = ArrayAdapter.createFromResource(
                brushDialog.getContext(), R.array.seam_modes_array, android.R.layout.simple_spinner_item);
        modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modes.setAdapter(modesAdapter);
        modes.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position is stored directly as the mode id, then the seek bars are shown or
                // hidden for that mode.
                BrushManager.seamType = arg2;
                updateDialog( brushDialog );
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        modes.setSelection(BrushManager.seamType);

        Button restore = (Button) brushDialog.findViewById( R.id.restore_btn );
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Position 2 is brush id 4, and mode 0 is SEAM_X.
                brushes.setSelection( 2 );
                modes.setSelection( 0 );
            }
        });

        Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Restores the seam settings captured on opening, and sets FatFinger, LazyFinger
                // and TangentGuide back to their prev fields.
                BrushManager.seamSweep = prevSweep;
                BrushManager.seamRCount = prevRCount;
                BrushManager.seamType = prevSeamType;
                BrushManager.seamBrush = prevSeamBrush;
                FatFinger.active = FatFinger.prevActive;
                FatFinger.fatMag = FatFinger.prevFatMag;
                FatFinger.angleOffset = FatFinger.prevAngleOffset;
                LazyFinger.active = LazyFinger.prevActive;
                LazyFinger.radius = LazyFinger.prevRadius;
                FatFinger.mode = FatFinger.prevMode;
                TangentGuide.active = TangentGuide.prevActive;
                brushDialog.dismiss();
            }
        });
        Button ok = (Button) brushDialog.findViewById( R.id.ok_btn );
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only OK commits the edits: it selects this brush type and has BrushManager build
                // it from the seam settings.
                BrushManager.type = 7;
                BrushManager.create();
                Symmetry.init();
                brushDialog.dismiss();
            }
        });
    }

    /**
     * Shows the radial count and sweep bars for every mode except SEAM, and hides them for SEAM.
     */
    public void updateDialog( final BrushDialog brushDialog ){
        TableRow seek1Table = (TableRow) brushDialog.findViewById( R.id.seek1_row );
        TableRow seek2Table = (TableRow) brushDialog.findViewById( R.id.seek2_row );
        TableRow seek1TxtTable = (TableRow) brushDialog.findViewById( R.id.seek1_text_row );
        TableRow seek2TxtTable = (TableRow) brushDialog.findViewById( R.id.seek2_text_row );
        if( BrushManager.seamType != Seam.SEAM ){
            seek1Table.setVisibility( TableRow.VISIBLE );
            seek2Table.setVisibility( TableRow.VISIBLE );
            seek1TxtTable.setVisibility( TableRow.VISIBLE );
            seek2TxtTable.setVisibility( TableRow.VISIBLE );
            final TextView seek1Txt = (TextView) brushDialog.findViewById( R.id.seek1_text );
            final TextView seek1Val = (TextView) brushDialog.findViewById( R.id.seek1_value );
            SeekBar seek1 = (SeekBar) brushDialog.findViewById( R.id.seek1 );
            final TextView seek2Txt = (TextView) brushDialog.findViewById( R.id.seek2_text );
            final TextView seek2Val = (TextView) brushDialog.findViewById( R.id.seek2_value );
            final SeekBar seek2 = (SeekBar) brushDialog.findViewById( R.id.seek2 );
            seek1Txt.setText( "Radial Count" );
            // The initial values shown come from this instance's rCount and sweep, not from
            // BrushManager.
            seek1Val.setText( rCount+"" );
            seek1.setMax( 64 );
            seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int arg1,
                        boolean arg2) {
                    // Progress 0 to 64 maps to counts 2 to 66, so a count set here is at least 2.
                    BrushManager.seamRCount = arg1+2;
                    seek1Val.setText( BrushManager.seamRCount+"" );
                }
            });
            // Inverse of the +2 mapping, so rCount 8 becomes progress 6; the listener is attached
            // first, so a changed progress also updates BrushManager.seamRCount.
            seek1.setProgress( rCount-2 );


            seek2Txt.setText( "Sweep Degrees" );
            seek2Val.setText(Integer.toString((int) Math.toDegrees(sweep)));
            seek2.setMax( 360 );
            seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int arg1,
                        boolean arg2) {
                    // The bar works in whole degrees while the setting is stored in radians; 180
                    // becomes π.
                    BrushManager.seamSweep = (float) Math.toRadians(arg1);
                    seek2Val.setText(Integer.toString((int) Math.toDegrees(BrushManager.seamSweep)));
                }
            });
            // Sweep in radians is turned back into degrees to place the bar.
            seek2.setProgress((int) Math.toDegrees(sweep));
        } else {
            seek1Table.setVisibility( TableRow.GONE );
            seek2Table.setVisibility( TableRow.GONE );
            seek1TxtTable.setVisibility( TableRow.GONE );
            seek2TxtTable.setVisibility( TableRow.GONE );
        }
    }

    @Override
    public String toString(){
        // Returns the same "0" marker that save writes first.
        return "0";
    }

    @Override
    public void createFromString( String data ){
        // Only the path is rebuilt from the saved data; the seam settings are not read back.
        path = PathTracer.createPathFromString( data );
    }

    @Override
    public void save(BufferedWriter buf, Attributes attributes) throws IOException {
        // The record is "0", two literal b characters, then the stroke's path; createFromString
        // reads back only that path.
        buf.write(Integer.toString(0));
        buf.write("b");
        buf.write("b");
        attributes.path.save(buf);
    }

}
