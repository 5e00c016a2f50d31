/*
 * Binds one recipe record to a card of text and image children that onFinishInflate looks up by
 * id, so setData must run only after inflation. setData fills the texts, loads the anchor icon
 * through PlayerUtils and requests the cover through the module's image loader with this view as
 * callback. onResult then hands the bitmap to setCoverImage. Focus changes start or stop a marquee
 * on the title.
 */
package tv.fun.foods.widget;

import app.media.PlayerUtils;
import app.media.CachedAsyncLoader;
import app.media.DataMap;
import app.media.JsonUtil;
import app.media.ImageLoader;
import app.media.DrawableUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class RecipeItemView extends LinearLayout implements CachedAsyncLoader.LoadCallback, View.OnFocusChangeListener {

    public TextView titleView;
    public LabelView labelView;
    public TextView cookDifficultyView;
    public TextView cookTimeView;
    public TextView anchorNameView;
    public TextView recipeCountView;
    public TextView descriptionView;
    public ImageView anchorIconView;
    public ImageView coverImageView;

    public RecipeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecipeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnFocusChangeListener(this);
    }

    /**
     * A null bitmap shows a placeholder drawable built from the request keys, centred at its own
     * size; a real bitmap is cropped to fill the view.
     */
    public void setCoverImage(Object[] keys, Object target, Bitmap value) {
        ImageView coverImageView = (ImageView) target;
        if (value == null) {
            coverImageView.setScaleType(ImageView.ScaleType.CENTER);
            coverImageView.setImageDrawable(DrawableUtils.getDrawable(keys));
        } else {
            coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverImageView.setImageBitmap(value);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        coverImageView = (ImageView) findViewById(R.id.image);
        labelView = (LabelView) findViewById(R.id.label);
        titleView = (TextView) findViewById(R.id.title);
        cookDifficultyView = (TextView) findViewById(R.id.cook_diff);
        cookTimeView = (TextView) findViewById(R.id.cook_time);
        anchorIconView = (ImageView) findViewById(R.id.anchor_icon);
        anchorNameView = (TextView) findViewById(R.id.anchor_name);
        recipeCountView = (TextView) findViewById(R.id.recipe_count);
        descriptionView = (TextView) findViewById(R.id.description);
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (focused) {
            // A marquee only scrolls while the TextView is selected, so the selection and the
            // ellipsize mode are switched together.
            titleView.setSelected(true);
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            titleView.setSelected(false);
            titleView.setEllipsize(null);
        }
    }

    @Override
    public void onResult(Object url, Object[] keys, Object target, Object value, int source) {
        setCoverImage(keys, target, (Bitmap) value);
    }

    public final void setData(DataMap data) {
        String anchorIcon = null;
        String coverImage = null;
        // With no data the texts are cleared and both image urls stay null, yet the image loads
        // below still run with those null urls.
        if (data == null) {
            titleView.setText(null);
            labelView.setLabels(null);
            cookDifficultyView.setText(null);
            cookTimeView.setText(null);
            anchorNameView.setText(null);
            recipeCountView.setText(null);
            descriptionView.setText(null);
        } else {
            // Image urls use null rather than empty text as the asText second argument, unlike the
            // displayed fields.
            anchorIcon = JsonUtil.asText(data.entries.get("anchor_icon"), null);
            coverImage = JsonUtil.asText(data.entries.get("cover_img"), null);
            titleView.setText(JsonUtil.asText(data.entries.get("name"), ""));
            descriptionView.setText(JsonUtil.asText(data.entries.get("cook_story"), ""));
            Resources res = getResources();
            String cookTime = JsonUtil.asText(data.entries.get("cook_time"), "");
            // Values are placed into formatted string resources, so an empty value still shows the
            // resource's surrounding text.
            cookTimeView.setText(res.getString(R.string.cook_time, cookTime));
            String cookDifficulty = JsonUtil.asText(data.entries.get("cook_difficulty"), "");
            cookDifficultyView.setText(res.getString(R.string.cook_difficulty, cookDifficulty));
            anchorNameView.setText(JsonUtil.asText(data.entries.get("anchor_name"), ""));
            String recipeCount = JsonUtil.asText(data.entries.get("anchor_recipe_cnt"), "");
            recipeCountView.setText(res.getString(R.string.recipe_count, recipeCount));
            // Tags arrive as one comma-separated string that LabelView splits itself.
            String labels = JsonUtil.asText(data.entries.get("tags"), "");
            labelView.setLabels(labels);
        }
        PlayerUtils.loadImage(anchorIcon, R.drawable.ic_anchor_placeholder_small, anchorIconView);
        // The cover request takes its loader config and transformer from XML resources, uses
        // ic_placeholder on error and reports back through onResult.
        ImageLoader.RequestBuilder builder = FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, coverImage);
        builder.setTransformer(R.xml.recipe_params);
        builder.setErrorImage(R.drawable.ic_placeholder);
        builder.callback = this;
        builder.into(coverImageView);
    }
}
