package app.media;

import android.view.View;

import tv.fun.foods.pages.RecommendView;

public final class RecommendItemHolder extends TitleViewHolder {
    public RecommendItemHolder(View itemView) {
        super(itemView);
    }

    @Override // app.media.DataViewHolder
    public void bind(DataMap recommend) {
        // the rows are bound only once per data item
        if (JsonUtil.asBoolean(recommend.entries.get("@bind"), false)) {
            return;
        }
        // The marker is stored in the data map itself. A later bind of the same item skips, even
        // from a different holder.
        recommend.entries.put("@bind", true);
        RecommendView recommendView = (RecommendView) this.itemView;
        ObjectList rows = recommend.getList("data");
        String title = JsonUtil.asText(recommend.entries.get("name"), "");
        recommendView.bindRows(rows, title);
    }
}
