/*
 * Shows a promotion dialog. "Get It!" opens a store page, and the store is chosen by Main.amazon.
 * Unless the type is CLOSE, "No Thanks" goes on with the action that was asked for: UPLOAD asks
 * for a name and uploads, SEARCH sends message 26 to Container.handler, and GALLERY starts
 * OnlineGallery. uploadImageToServer() renders the current image on a new thread, encodes it as
 * JPEG and posts it with HttpFileUploader, sending messages 8 and 9 to the handler around the
 * work. The type and context are static and overwritten by each show().
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvetec.idfree.Main;
import com.dalvetec.idfree.OnlineGallery;
import com.dalvetec.idfree.R;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.LayersManager;

import custom.utils.Debugger;
import custom.utils.HttpFileUploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class InspireDialog {

    public static final int CLOSE = 0;
	/**
	 * INSPIRE has the same value as CLOSE, so an INSPIRE dialog gets no "No Thanks" button either.
	 */
	public static final int UPLOAD = 2, SEARCH = 1, INSPIRE = 0, GALLERY = 3;
	static Context context;
	static int type;
	
	public static void show(final Activity activity, int dialogType) {
		type = dialogType;
		context = activity.getBaseContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        RelativeLayout items = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.inspire_dialog, null);
		
		builder.setView(items);
		builder.setPositiveButton("Get It!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String uri = Main.amazon ? "http://www.amazon.com/gp/mas/dl/android?p=com.example.inspirestream" : "market://details?id=com.example.inspirestream";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				activity.startActivity(i);
				dialog.dismiss();
			}
		});
                builder.setCancelable(true);
                if(type != CLOSE) builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// Types not handled here only dismiss the dialog.
        			switch(type){
    				case UPLOAD:
    					AlertDialog.Builder alert2 = new AlertDialog.Builder(activity);
    					final EditText input2 = new EditText(activity);
    					alert2.setView(input2);
    					alert2.setMessage("Enter Name:");
    					alert2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    							// The name is trimmed here; an empty name is replaced by "-" in
    							// uploadImageToServer().
    							uploadImageToServer(input2.getText().toString().trim());
    						}
    					});
    					alert2.setCancelable(true);
    					alert2.show();
    					break;
    				case SEARCH:
    					// opens the online gallery
    					if(Container.handler != null) Container.handler.sendEmptyMessage(26);
    					break;
    				case GALLERY:
    					Intent intent2 = new Intent(context, OnlineGallery.class);
    					activity.startActivity(intent2);
    			}
        			dialog.dismiss();
        		}
      		});
                builder.setCancelable(true);
                builder.show();
	}
	
	public static void uploadImageToServer(final String text){
		final String name = text.length() == 0 ? "-" : text;
		// show the progress dialog
		Container.handler.sendEmptyMessage(8);
		
		Runnable runner = new Runnable(){
			// The runnable is new on each call, so this lock does not serialise separate uploads.
			public synchronized void run(){
				try{
					Bitmap myImage = null;
		            // With bounds set, a preview image is uploaded and LayersManager.image is
		            // replaced by a blank Camera.image_w by Camera.image_h bitmap with a new
		            // canvas. Otherwise the layers are drawn into the existing image, and that
		            // image is sent.
		            if(LayersManager.bounds != null){
		            	myImage = LayersManager.getImagePreview();
		            	LayersManager.image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Bitmap.Config.ARGB_8888);
		    			LayersManager.mCanvas = new Canvas(LayersManager.image);
		            } else {
		            	LayersManager.draw(true);
		            	myImage = LayersManager.image;
		            }
		            
					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Quality 100 is the highest JPEG setting; the whole encoded image is held in
					// memory before it is sent.
					myImage.compress(compressor, 100, bytes);

				    // The server address comes from the system property idfree.server, with a
				    // built-in default, followed by /uploader.php.
				    String myserver = System.getProperty("idfree.server", "http://www.uploads.example") + "/uploader.php";
				    HttpFileUploader uploader = new HttpFileUploader(myserver, "", "");
				    uploader.doStart(new ByteArrayInputStream(bytes.toByteArray()), name);
				}
				catch(Exception e){
				    Debugger.print("Error Readingfile",e.toString());
				    final Context ctx = context;
				    if(ctx != null) Container.handler.post(new Runnable(){
				    	public void run(){
				    		Toast.makeText(ctx, "Upload failed", Toast.LENGTH_LONG).show();
				    	}
				    });
				}
				// dismiss the progress dialog
				Container.handler.sendEmptyMessage(9);
				LayersManager.redraw();
			}
		
		};
		// A new thread is started for each upload.
		Thread thread = new Thread(runner);
		thread.start();
	}
	
}
