package app.media;

import android.content.res.Resources;
import android.support.v7.widget.FocusLinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.fun.foods.R;

public abstract class TitleAdapter extends RecyclerView.Adapter
        implements View.OnFocusChangeListener, DataLoader.LoadCallback {

    public RecyclerView recyclerView;
    public ObjectList data;
    public final int normalTextSize, selectedTextSize;

    public TitleAdapter(RecyclerView v) {
        recyclerView = v;
        // Starts from the shared empty list so getItemCount works before any data arrives.
        data = JsonUtil.EMPTY;
        v.setAdapter(this);
        v.setItemAnimator(null);
        v.setHasFixedSize(true);
        Resources resources = v.getResources();
        normalTextSize = resources.getDimensionPixelOffset(R.dimen.dimen_32);
        selectedTextSize = resources.getDimensionPixelOffset(R.dimen.dimen_36);
    }

    public final void setData(ObjectList list, int selected) {
        // Only a reference comparison is made, so passing the same list again neither refreshes
        // nor reselects anything.
        if (data != list) {
            data = list;
            notifyDataSetChanged();
            setSelected(selected, true);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        DataMap map = data.getMapAt(position);
        String text = null;
        boolean selected = false;
        if (map != null) {
            text = JsonUtil.asText(map.entries.get("name"), null);
            // A name longer than four characters is cut, so "ABCDEF" shows as "ABCD"; a missing
            // name leaves the text empty.
            if (FoodsUtils.lengthOf(text) > 4) {
                text = text.substring(0, 4);
            }
            selected = JsonUtil.asBoolean(map.entries.get("@selected"), false);
        }
        view.setText(text);
        view.setSelected(selected);
        // Text size is set in raw pixels because both values come from getDimensionPixelOffset.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectedTextSize : normalTextSize);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.page_foods_title_item, parent, false);
        view.setOnFocusChangeListener(this);
        return new TitleViewHolder(view);
    }

    public final void setSelected(int position, boolean smooth) {
        // position must hold a map, because the flag is written into it without a null check.
        DataMap map = data.getMapAt(position);
        map.entries.put("@selected", smooth);
        notifyItemChanged(position);
        if (smooth) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            // Only a FocusLinearLayoutManager receives the focus request; other layout managers
            // just get the rebind.
            if (manager instanceof FocusLinearLayoutManager) {
                ((FocusLinearLayoutManager) manager).requestItemFocus(position, 9);
            }
        }
    }
    public final String getUrl(int position) {
        // A missing url yields an empty string, but the item map at position must exist.
        return JsonUtil.asText(data.getMapAt(position).
                entries.get("url"), "");
    }

    public static final class TitleViewHolder extends RecyclerView.ViewHolder {

        public TitleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
