/*
 * Feeds drawer menu rows to a list through ArrayAdapter. drawer_item is inflated once per recycled
 * row, and its views are cached in a DrawerItemHolder stored as the row's tag. Each bind sets the
 * title, description, icon and id text from the item. The row at position 3 shows a Lottie
 * animation in place of the icon.
 */
package ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.belrofen.pdfexporter.R;

import model.DrawerMenuItem;

import java.util.List;

public class DrawerItemAdapter extends ArrayAdapter<DrawerMenuItem> {
    private Context context;
    private List<DrawerMenuItem> items;
    private Typeface typeface;

    public DrawerItemAdapter(Context context, List<DrawerMenuItem> items) {
        super(context, R.layout.drawer_item, items);
        this.context = context;
        this.items = items;
        // The font is loaded from assets once per adapter, not once per row.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        final DrawerItemHolder holder;
        if(row == null) {
            // context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            holder = new DrawerItemHolder();
            row = inflater.inflate(R.layout.drawer_item, parent, false);
            holder.titleView = row.findViewById(R.id.drawerItemName);
            holder.descriptionView = row.findViewById(R.id.drawerItemDescription);
            holder.iconView = row.findViewById(R.id.drawer_item_icon);
            holder.animationView = row.findViewById(R.id.genericAlertAnimation);
            holder.idView = row.findViewById(R.id.drawerID);
            row.setTag(holder);
        } else {
            holder = (DrawerItemHolder) row.getTag();
        }
        DrawerMenuItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.descriptionView.setText(item.getDescription());
        holder.titleView.setTypeface(typeface);
        holder.iconView.setImageResource(item.getIconRes());
        // Both branches set the animation and both visibilities, because a recycled row may arrive
        // in the other state. For example, a row reused from position 3 would otherwise keep its
        // icon hidden.
        if(position == 3) {
            holder.animationView.setAnimation("person_e_signature.json");
            holder.iconView.setVisibility(View.GONE);
            holder.animationView.setVisibility(View.VISIBLE);
        } else {
            holder.animationView.setAnimation("temp_final.json");
            holder.animationView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
        }
        // getId() must not be null, or toString throws NullPointerException.
        holder.idView.setText(item.getId().toString());
        return row;
    }

    private static class DrawerItemHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
        LottieAnimationView animationView;
        TextView idView;
    }

}
