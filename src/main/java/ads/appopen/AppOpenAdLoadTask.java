/*
 * Holds the inputs for one app open ad load and performs the load when run. The constructor only
 * stores them; run builds a um from them, passing adRequest.a() instead of the request, and calls
 * its a().
 */
package ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.internal.ads.k90;
import com.google.android.gms.internal.ads.um;

/**
 * A task that loads an app open ad.
 */
public final class AppOpenAdLoadTask implements Runnable {
  public final Context context;
  public final String adUnitId;
  public final AdRequest adRequest;
  public final int orientation;
  public final AppOpenAd.AppOpenAdLoadCallback loadCallback;

  public AppOpenAdLoadTask(
      Context context,
      String adUnitId,
      AdRequest adRequest,
      int orientation,
      AppOpenAd.AppOpenAdLoadCallback loadCallback) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.adRequest = adRequest;
    this.orientation = orientation;
    this.loadCallback = loadCallback;
  }

  @Override
  public void run() {
    try {
      um loader =
          new um(
              context, adUnitId, adRequest.a(), orientation, loadCallback);
      loader.a();
    } catch (IllegalStateException e) {
      // An IllegalStateException is reported to k90 under the tag "AppOpenAd.load" rather than
      // thrown out of run.
      k90.c(context).a(e, "AppOpenAd.load");
    }
  }
}
