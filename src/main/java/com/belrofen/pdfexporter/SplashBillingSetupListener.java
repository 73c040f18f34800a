/*
 * Handles the billing connection result for the splash screen. On OK it queries subscription
 * purchases and writes the premium flag from them. On every path it finally sets the screen's
 * billingReady field, which the splash wait checks. It works on SplashScreen's fields directly.
 */
package com.belrofen.pdfexporter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import premium.PremiumChecker;
import billing.PurchaseHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class SplashBillingSetupListener implements BillingClientStateListener {
   final SplashScreen splashScreen;

   SplashBillingSetupListener(SplashScreen screen) {
      this.splashScreen = screen;
   }

   /**
    * Nothing happens on disconnect: no reconnection is tried and billingReady keeps its value.
    */
   @Override
   public void onBillingServiceDisconnected() {

   }

   @Override
   public void onBillingSetupFinished(BillingResult billingResult) {
	   // billingReady becomes true on every setup result, so a failed setup does not hold the
	   // splash screen. The premium flag is rewritten only when setup returns OK.
	   if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
		      // The AtomicReference only carries the list inside the callback; the check below
		      // tests the same list the callback received.
		      AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
				   this.splashScreen.billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS,(billingResult1, purchaseList) -> {
			      purchases.set(purchaseList);
			      // Any returned subscription sets premium. A null or empty list clears it, so a
			      // lapsed subscription loses premium on the next launch.
			      if (purchases.get() != null && purchaseList.size() > 0) {
			        PremiumChecker.setPremium(splashScreen.getApplicationContext(), true);
			        // Premium is already true here for any returned purchase; handlePurchases also
			        // acknowledges the purchased ones that are not yet acknowledged.
			        PurchaseHandler.handlePurchases(this.splashScreen.getApplicationContext(),purchaseList,this.splashScreen.billingClient);
			      } 
			      else
			      {
			        PremiumChecker.setPremium(splashScreen.getApplicationContext(), false);
			      }
			      // This is set only after the premium flag is written, so navigation sees the
			      // updated value.
			      this.splashScreen.billingReady = true;
			    });
	      } 
	      else 
	      {
		      this.splashScreen.billingReady = true;
		    }
   }
}
