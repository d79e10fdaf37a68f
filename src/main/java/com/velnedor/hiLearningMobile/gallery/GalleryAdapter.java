/*
 * Shows each file of a list as one grid cell. onCreateViewHolder inflates gallery_item, and
 * onBindViewHolder decodes the file into a square bitmap sized from the screen width. It also
 * binds a click listener that passes the file's absolute path to the AdapterCallback given at
 * construction. The list is stored as passed, so a caller that changes it must notify the adapter
 * itself.
 */
package com.velnedor.hiLearningMobile.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.util.BitmapResizeProvider;

import java.io.File;
import java.util.List;

/**
 * Square thumbnails of the pushed pages; a tap hands the page's path to the callback.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    public interface AdapterCallback {
        void onCallback(String path);
    }

    private Context context;
    private List<File> fileList;
    private AdapterCallback callback;

    public GalleryAdapter(Context context, List<File> fileList, AdapterCallback callback) {
        this.context = context;
        this.fileList = fileList;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final File file = fileList.get(position);
        // A third of the display width in pixels, e.g. 1080 / 3 = 360; integer division drops any
        // remainder, and the value serves as both decode width and height.
        int size = context.getResources().getDisplayMetrics().widthPixels / 3;
        holder.image.setImageBitmap(BitmapResizeProvider.getInstance().decodeBitmap(file, size, size));
        // A new listener is set on each bind, so a recycled view reports the file at its current
        // position, not the one it first showed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCallback(file.getAbsolutePath());
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per inflated view and reused on every later bind of that holder.
            image = (ImageView) itemView.findViewById(R.id.gallery_item_image);
        }
    }
}
