/*
 * Binds a recipe data map by handing the whole map to its item view's setData.
 */
package app.media;

import android.view.View;

import tv.fun.foods.widget.RecipeItemView;

public final class RecipeItemHolder extends TitleViewHolder {
    public RecipeItemHolder(View itemView) {
        super(itemView);
    }

    @Override // app.media.DataViewHolder
    public void bind(DataMap recipe) {
        ((RecipeItemView) this.itemView).setData(recipe);
    }
}
