/*
 * Shows front-page theme choices in a RecyclerView. The item list is held in a static field, so
 * every ThemeAdapter shares it, and each constructor call replaces the list for all existing
 * instances. The theme string given at construction picks one row layout for every holder. Binding
 * fills the text and a Picasso image and styles the row by selection and plan. A tap on the
 * background passes the position to the ThemeClickListener.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import com.belrofen.pdfexporter.R;

import themes.ThemeModel;
import ui.listeners.ThemeClickListener;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    private static List<ThemeModel> items;
    private final Context context;
    private final ThemeClickListener clickListener;
    private Typeface typeface;
    private String theme;

    public ThemeAdapter(List<ThemeModel> items, Context context, ThemeClickListener clickListener, String theme) {
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
        // The decorative font is loaded once per adapter and applied to each title.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/LoversQuarrel.ttf");
        this.theme = theme;
    }

    private void onItemClick(int pos, View v) {
        clickListener.onThemeClick(pos);
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, final int position) {
        final ThemeModel item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.descriptionView.setText(item.getDescription());
        holder.categoryView.setText(item.getCategory());
        // setTextSize(float) uses sp, so titles are 30sp whatever size the layout declares.
        holder.titleView.setTextSize(30f);
        holder.titleView.setTypeface(typeface);
        // NO_CACHE and NO_STORE make Picasso skip reading and writing its memory cache, so each
        // bind fetches the image again. The image is resized to the item's own width and height
        // and shows loader_icon until it arrives.
        Picasso.with(context).load(item.getImageUrl())
                .placeholder(R.drawable.loader_icon)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).resize(item.getWidth(), item.getHeight()).into(holder.imageView);
        if(item.isSelected()) {
            holder.backgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            holder.categoryView.setTextColor(ContextCompat.getColor(context, R.color.whiteColor));
        } else {
            holder.backgroundView.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_border));
            // Unselected rows color the category red for the plan "PREMIUM" and grey for any other
            // plan; getPlan() must not be null.
            if(item.getPlan().equals("PREMIUM")) {
                holder.categoryView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            } else {
                holder.categoryView.setTextColor(ContextCompat.getColor(context, R.color.materiel_grey_500));
            }
        }
        holder.backgroundView.setOnClickListener(v -> onItemClick(position, v));
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the exact string "Centered Theme" selects setup_front_page_item; any other value
        // uses the full-view layout. viewType plays no part, so all rows of one adapter share a
        // layout.
        if(theme.equals("Centered Theme")) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_front_page_item, parent, false);
            return new ThemeViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_front_page_item_full_view, parent, false);
            return new ThemeViewHolder(v);
        }
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final TextView categoryView;
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageView imageView;
        private final LinearLayout backgroundView;

        /**
         * Both layouts must define these five ids, since this one holder class serves either
         * layout.
         */
        public ThemeViewHolder(View v) {
            super(v);
            categoryView = v.findViewById(R.id.setup_front_page_item_themeCategory);
            titleView = v.findViewById(R.id.setup_front_page_item_title);
            descriptionView = v.findViewById(R.id.setup_front_page_item_description);
            imageView = v.findViewById(R.id.setup_front_page_item_imageView);
            backgroundView = v.findViewById(R.id.setup_front_page_item_background);
        }
    }

}
