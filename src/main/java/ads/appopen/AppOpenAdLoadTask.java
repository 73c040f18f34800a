package ads.appopen;

import a3.e_2;

import android.content.Context;

import ads.appopen.a_2;

import com.google.android.gms.internal.ads.k90;
import com.google.android.gms.internal.ads.um;

/**
 * A task that loads an app open ad.
 */
public final class AppOpenAdLoadTask implements Runnable {
  public final Context context;
  public final String adUnitId;
  public final e_2 adRequest;
  public final int orientation;
  public final a_2.a_3 loadCallback;

  /**
   * Captures the load arguments so run() needs no further input.
   */
  public AppOpenAdLoadTask(
      Context context,
      String adUnitId,
      e_2 adRequest,
      int orientation,
      a_2.a_3 loadCallback) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.adRequest = adRequest;
    this.orientation = orientation;
    this.loadCallback = loadCallback;
  }

  @Override
  public void run() {
    // Only IllegalStateException is caught. It is reported under the "AppOpenAd.load" tag, and
    // this block does not notify loadCallback. Any other exception propagates out of run().
    try {
      um loader =
          new um(
              context, adUnitId, adRequest.a(), orientation, loadCallback);
      loader.a();
    } catch (IllegalStateException e) {
      k90.c(context).a(e, "AppOpenAd.load");
    }
  }
}
