/*
 * Binds a DataMap by casting the item view to TextView and setting its text to the title entry, or
 * to "" when that entry is missing or null.
 */
package app.media;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TitleViewHolder(View itemView) {
        super(itemView);
    }
    public void bind(DataMap data) {
        TextView titleView = (TextView) itemView;
        Object json = data.entries.get("title");
        titleView.setText(JsonUtil.asText(json, ""));
    }
}
