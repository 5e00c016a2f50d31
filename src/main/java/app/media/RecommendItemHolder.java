package app.media;

import android.view.View;

import tv.fun.foods.pages.RecommendView;

public final class RecommendItemHolder extends TitleViewHolder {
    public RecommendItemHolder(View itemView) {
        super(itemView);
    }

    @Override // app.media.DataViewHolder
    public void bind(DataMap recommend) {
        // the rows are bound only once per data item and view
        if (itemView.getTag() == recommend) {
            return;
        }
        // The marker is the view's tag, so a holder bound to another item, or a new holder, binds
        // again.
        itemView.setTag(recommend);
        RecommendView recommendView = (RecommendView) this.itemView;
        ObjectList rows = recommend.getList("data");
        String title = JsonUtil.asText(recommend.entries.get("name"), "");
        recommendView.bindRows(rows, title);
    }
}
