/*
 * Shows subscription offers in a RecyclerView. Each bind fills the amount, title and description
 * from a SubscriptionItem and shows a sale badge when the item is flagged. It styles the row as
 * selected (white text, white border) or not (colored text, blue border). Tapping a row's
 * background forwards its position to the ThemeClickListener. Because bind reads isSelected each
 * time, a change in selection shows only after refresh or another rebind.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrofen.pdfexporter.R;

import ui.listeners.ThemeClickListener;

import model.SubscriptionItem;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {
    private final List<SubscriptionItem> items;
    private final Context context;
    private final ThemeClickListener clickListener;

    public SubscriptionAdapter(List<SubscriptionItem> items, Context context, ThemeClickListener clickListener) {
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * The clicked view is ignored; only the position reaches the listener.
     */
    private void onItemClick(int pos, View v) {
        clickListener.onThemeClick(pos);
    }

    /**
     * Rebinds every visible row, which reapplies the selection styling from the items.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SubscriptionViewHolder holder, final int position) {
        SubscriptionItem item = items.get(position);
        holder.amountView.setText(item.getAmount());
        // Removes every occurrence of the fixed marker from the title, then trims surrounding
        // spaces. A title that starts with the marker keeps only the remaining words.
        holder.titleView.setText(item.getTitle().replace("E2PDF", "").trim());
        holder.descriptionView.setText(item.getDescription());
        if(item.hasSaleBadge()) {
            holder.saleImageView.setVisibility(View.VISIBLE);
        }
        // Both branches set the background and all three text colors, so a recycled holder never
        // keeps the previous item's styling.
        if(item.isSelected()) {
            holder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.white_border));
            holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.whiteColor));
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.whiteColor));
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.whiteColor));
        } else {
            holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.lblFromName));
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.testBlack));
            holder.backgroundLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_border));
        }
        // The lambda captures the position as it was at bind time; if items move without a rebind,
        // a tap reports the old position.
        holder.backgroundLayout.setOnClickListener(v -> onItemClick(position, v));
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_purchase_item, parent, false);
        return new SubscriptionViewHolder(v);
    }

    /**
     * Views are looked up once per holder, so the layout must define all five ids.
     */
    public static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        private final TextView amountView;
        private final TextView descriptionView;
        private final TextView titleView;
        private ImageView saleImageView;
        private final LinearLayout backgroundLayout;

        public SubscriptionViewHolder(View v) {
            super(v);
            amountView = v.findViewById(R.id.subscription_purchase_item_amount);
            descriptionView = v.findViewById(R.id.subscription_purchase_item_description);
            titleView = v.findViewById(R.id.subscription_purchase_item_title);
            saleImageView = v.findViewById(R.id.subscription_purchase_item_saleImage);
            backgroundLayout = v.findViewById(R.id.subscription_item__background);
        }
    }

}
