/*
 * Turns each ImageModel into a row of list_item_image. The row type comes from the model's uri: 1
 * when it contains "/images/", 2 when it contains "/video/", and the default type otherwise. Types
 * 1 and 2 get an ImageItemHolder and all others a TextItemHolder; both extend CheckBoxHolder, so
 * the cast in onBindViewHolder always holds. A checkbox writes its state back into the model, so
 * the state survives row recycling. Images load through Glide with a listener that hides the
 * progress bar, and videos are shown by a decoded frame.
 */
package com.talnefen.daulet.s_camera.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talnefen.daulet.s_camera.R;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final static private String TAG= "GalleryAdapter";

    public class TextItemHolder extends CheckBoxHolder {
        ImageView mText;
        public TextItemHolder(View itemView) {
            super(itemView);
            mText = (ImageView)itemView.findViewById(R.id.item_image);
        }
    }
  public class ImageItemHolder extends CheckBoxHolder {
        ImageView mImg;
        public ImageItemHolder(View itemView) {
            super(itemView);
            mImg = (ImageView)itemView.findViewById(R.id.item_image);
        }
    }

    class CheckBoxHolder extends RecyclerView.ViewHolder{
        CheckBox mCheckBox;
        public CheckBoxHolder(View itemView) {
            super(itemView);
            mCheckBox = (CheckBox)itemView.findViewById(R.id.chkImage);
        }
    }

    Context context;
    /**
     * The same list object the activity owns. Changes to it appear only after a notify call.
     */
    List<ImageModel> data;

    public GalleryAdapter(Context context, List<ImageModel> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Every uri must be non-null here, or contains throws. The "/images/" check comes first,
        // so a uri containing both substrings counts as an image.
        if(data.get(position).getUri().contains("/images/"))
            return 1;
        if(data.get(position).getUri().contains("/video/"))
            return 2;
        return super.getItemViewType(position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // All three branches inflate the same layout and differ only in the holder class.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_image, parent, false);
            viewHolder = new ImageItemHolder(v);

        } else if (viewType == 2) {


            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_image, parent, false);
            viewHolder = new ImageItemHolder(v);

        } else {


            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_image, parent, false);

            viewHolder = new TextItemHolder(v);
        }


        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final ProgressBar progressBar = (ProgressBar) holder.itemView.findViewById(R.id.progress);
        // This cast is valid because every holder created in onCreateViewHolder extends
        // CheckBoxHolder.
        final     CheckBoxHolder checkBoxHolder = (CheckBoxHolder)holder;
        if(checkBoxHolder.mCheckBox !=null) {
            // The listener is cleared before setChecked. Otherwise a recycled holder's old
            // listener would fire and write this row's checked value into the model it was bound
            // to before.
            checkBoxHolder.mCheckBox.setOnCheckedChangeListener(null);
            checkBoxHolder.mCheckBox.setChecked(data.get(position).getChecked());
            checkBoxHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the adapter position at tap time, not the bound position, because the
                    // row may have moved since it was bound. Between a data change and the next
                    // layout there is none, and the tap is dropped.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        data.get(adapterPosition).setChecked(isChecked);
                }
            });
        }


        // Rows matching neither substring load no image here, so their progress bar keeps whatever
        // visibility the layout or an earlier binding left.
        if (data.get(position).getUri().contains("/images/")) {
            // The path is loaded, but the uri is used only to pick the branch.
            Glide.with(context).load(data.get(position).getPath())
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException (Exception e, String model, Target < GlideDrawable > target,
                        boolean isFirstResource){
                            // Returning false in both callbacks lets Glide go on to set the error
                            // or the resource on the target itself.
                            progressBar.setVisibility(holder.itemView.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady (
                        GlideDrawable
                        resource, String
                        model, Target < GlideDrawable > target,
                        boolean isFromMemoryCache, boolean isFirstResource){
                        progressBar.setVisibility(holder.itemView.GONE);
                            return false;
                        }
                    })
                    .thumbnail(0.5f)
                    .override(600, 200)
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(((ImageItemHolder) holder).mImg);

        } else if (data.get(position).getUri().contains("/video/")) {


            // The decoder takes bitmaps from Glide's shared pool, so frame bitmaps are reused
            // rather than allocated for each row.
            BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
            // A time of 0 microseconds picks the first frame of the video.
            int microSecond= 0;

            // Decode the frame at the given time as the video thumbnail
            VideoBitmapDecoder videoBitmapDecoder = new VideoBitmapDecoder(microSecond);

            FileDescriptorBitmapDecoder fileDescriptorBitmapDecoder = new FileDescriptorBitmapDecoder(
                    videoBitmapDecoder, bitmapPool, DecodeFormat.PREFER_ARGB_8888);

            try {
            Glide.with(context).load(data.get(position).getPath())
                    .asBitmap()
                    .thumbnail(0.5f)
                    .override(600, 200)
                    .centerCrop()
                    .videoDecoder(fileDescriptorBitmapDecoder)
                    .into(((ImageItemHolder) holder).mImg);

            }
            catch(Exception e) {
                // A failed video load is only logged, and the row keeps whatever image the
                // recycled view last showed.
                Log.e(TAG, e.getMessage());
            }
            // This load has no listener, so the video row drops its progress bar at once.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


}
