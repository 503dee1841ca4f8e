/*
 * Shows a modal grid of the .design files found under FileManager.DESIGN_PROJECTS and dir, each
 * drawn as a thumbnail, and lets the user open, delete or clear them. All state is static: show
 * resets it, getShapes fills shapeList and installs a fresh ListShapeAdapter on the grid, and the
 * click handlers read and change that same shapeList by position. Choosing Open stores the file
 * name in file and dismisses the dialog, so the dismiss listener passed to show can read it
 * through getRecoveryFile; closing any other way leaves it null.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.LayersManager;

import custom.utils.Debugger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecoveriesDialog {

    /**
     * Collects every bean getShapes creates; show empties it.
     */
    private static ArrayList<Object> list = new ArrayList<Object>();
    static ListShapeAdapter adapter;
    static GridView listViewImages;
    static Context context;
    /**
     * Backing list for the grid; getShapes replaces it, and clicked positions index into it.
     */
    static List<Object> shapeList = new LinkedList<Object>();
    /**
     * Subfolder under DESIGN_PROJECTS used for listing, deleting and loading thumbnails.
     */
    public static String dir = "";

    /**
     * Name picked with Open; null until then.
     */
    static String file = null;

    public static void show(final Activity activity, String loc, DialogInterface.OnDismissListener listener) {
        // Clears what an earlier show left behind, since every field is static.
        file = null;
        list.clear();
        shapeList.clear();
        adapter = null;

        context = activity.getBaseContext();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        final LinearLayout items = (LinearLayout) inflater.inflate(R.layout.recoveries, null);
        listViewImages = (GridView) items.findViewById(R.id.grid);

        // Fills the grid before the dialog is built; items is kept so Clear can refresh the same
        // layout.
        getShapes(items);

        builder.setView(items);

        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletes every listed file except the one at index 0, then relists; like any
                // AlertDialog button, this one closes the dialog afterward, with file still null.
                for (int i = 1, length = shapeList.size(); i < length; i++) {
                    ShapeBean bean = (ShapeBean) shapeList.get(i);
                    FileManager.delete(FileManager.DESIGN_PROJECTS + File.separator + dir, bean.loc);
                }
                getShapes(items);
            }
        });

        builder.setCancelable(true);

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);

        final AlertDialog alert = builder.create();
        // Runs on every dismissal, including the one after Open.
        alert.setOnDismissListener(listener);

        listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                // Menu for the tapped position i, which stays fixed while the nested dialogs are
                // open.
                final CharSequence[] items = {"Open", "Delete"};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Options");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // Records the name and closes both the menu and the main dialog,
                                // which fires the dismiss listener.
                                ShapeBean imageBean = (ShapeBean) shapeList.get(i);
                                file = imageBean.loc;
                                dialog.dismiss();
                                alert.dismiss();
                                break;
                            case 1:
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("Would you like to delete this file?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deletes the file, removes its bean and installs a new
                                        // adapter over the same list so the grid shrinks at once.
                                        ShapeBean bean = (ShapeBean) shapeList.get(i);
                                        FileManager.delete(FileManager.DESIGN_PROJECTS + File.separator + dir, bean.loc);
                                        shapeList.remove(i);
                                        adapter = new ListShapeAdapter(context, shapeList);
                                        listViewImages.setAdapter(adapter);
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        alert.show();
    }

    private static void getShapes(View view) {
        // When getFiles2 returns null nothing changes and the grid keeps its previous adapter;
        // otherwise only names ending in .design are listed.
        String[] decodedFiles = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + dir, false);

        if (decodedFiles != null) {
            List<String> files = new LinkedList<String>();

            for (String file : decodedFiles) {
                if (file.endsWith(".design")) {
                    files.add(file);
                }
            }

            List<Object> shapes = new LinkedList<Object>();

            Debugger.print("files = " + files.size());

            for (String file : files) {
                Debugger.print("file = " + file);
                ShapeBean s = new ShapeBean();
                s.loc = file;
                shapes.add(s);
                list.add(s);
            }

            // The empty-state text is hidden once any file exists; an empty result leaves it as
            // the layout set it.
            if (!files.isEmpty()) {
                TextView noShapes = (TextView) view.findViewById(R.id.none_text);
                noShapes.setVisibility(View.GONE);
            }

            // Replaced rather than cleared, so positions in later clicks refer to this listing.
            shapeList = shapes;

            adapter = new ListShapeAdapter(context, shapes);

            listViewImages.setAdapter(adapter);

        }
    }

    /**
     * Holds the choice made with Open, readable after dismissal and until the next show.
     */
    public static String getRecoveryFile() {
        return file;
    }

    // image bean
    static class ShapeBean {
        String loc;

        private ShapeBean() {
        }
    }

    // listview adapter
    static class ListShapeAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater = null;

        public List<Object> listImages;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Keeps a reference to the given list, not a copy, so later changes to it appear when the
         * grid next lays out.
         */
        public ListShapeAdapter(Context context, List<Object> images) {
            this.context = context;
            this.listImages = images;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listImages.size();
        }

        @Override
        public Object getItem(int position) {
            return listImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its ViewHolder when one is given, inflating listview_row
            // only for new rows.
            View vi = convertView;
            ViewHolder holder;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listview_row, null);
                holder = new ViewHolder();

                holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);

                // store the holder with the view.
                vi.setTag(holder);
            } else {
                // we've just avoided calling findViewById() on resource every time
                // just use the viewHolder
                holder = (ViewHolder) vi.getTag();
            }

            ShapeBean imageBean = (ShapeBean) listImages.get(position);
            holder.imgViewImage.setTag(imageBean.loc);

            Bitmap bitmap = null;
            try {
                // Loads the thumbnail from disk on every bind; on IOException bitmap stays null
                // and the image is cleared, so a recycled row never keeps another file's picture.
                bitmap = LayersManager.loadThumb(dir, imageBean.loc);
            } catch (IOException e) {
                e.printStackTrace();
            }

            holder.imgViewImage.setImageBitmap(bitmap);

            return vi;
        }

        public class ViewHolder {
            public TextView txtViewTitle;
            public ImageView imgViewImage;
        }
    }
}
