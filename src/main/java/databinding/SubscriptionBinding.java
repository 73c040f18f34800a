/*
 * Inflates the subscription layout once, looks up its three views and exposes them as final
 * fields. getRoot returns the inflated root for the caller to attach.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.belrofen.pdfexporter.R;

/** View binding of layout subscription (written by hand: no binding generator runs in this build). */
public final class SubscriptionBinding {

    private final View rootView;
    public final Button paymentButton;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;

    private SubscriptionBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id that is not in the layout, so these fields are only
        // as sound as the layout's ids.
        this.paymentButton = rootView.findViewById(R.id.paymentButton);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public static SubscriptionBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout attributes from the XML are not applied until the
        // view is attached to a parent.
        return new SubscriptionBinding(inflater.inflate(R.layout.subscription, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
