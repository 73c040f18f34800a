/*
 * Listens to the splash animation: on start it recolours the title, and on end it schedules the
 * screen's next step on the screen's handler. It uses SplashScreen's handler field and
 * processViews method directly, which needs the same package.
 */
package com.belrofen.pdfexporter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class SplashAnimationListener extends AnimatorListenerAdapter {
   final SplashScreen splashScreen;

   SplashAnimationListener(SplashScreen screen) {
      this.splashScreen = screen;
   }

   @Override
   public void onAnimationStart(Animator animation) {
      super.onAnimationStart(animation);
      TextView textView = this.splashScreen.findViewById(R.id.splash_title);
      // The title is recoloured as the circle begins to grow over it.
      textView.setTextColor(ContextCompat.getColor(this.splashScreen.getApplicationContext(), R.color.title_text));
   }

   @Override
   public void onAnimationEnd(Animator animation) {
      Handler handler = this.splashScreen.handler;
      // After 1700 ms the billing wait starts, with its first check 1000 ms later.
      handler.postDelayed(() -> {
    	  this.splashScreen.processViews(1000);
      }, 1700L);
   }
}
