/*
 * Binds a DataMap to an item showing a cover image and a title: it marks the playing state on the
 * item and title, then asks PlayerUtils to load the cover into the image view with a placeholder
 * drawable.
 */
package app.media;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fun.foods.R;

public final class ImageTitleViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView titleView;
    public ImageTitleViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        titleView = (TextView) itemView.findViewById(R.id.title);
    }
    public final void bind(DataMap data) {
        // Null data still binds, and the image loader then receives a null image.
        String image = (data != null) ? FoodsUtils.getCoverImage(data) : null;
        PlayerUtils.bindPlayingState(itemView, titleView, data);
        PlayerUtils.loadImageSized(image, R.xml.video_params, R.drawable.ic_placeholder, imageView);
    }
}
