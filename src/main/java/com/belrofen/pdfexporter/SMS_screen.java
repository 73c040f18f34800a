/*
 * Lists the device's SMS conversations, one row per message thread, with the contact's name and
 * photo and a cycling avatar colour, and opens a chat screen for a tapped thread. Startup picks a
 * plain or an ad layout from premium status and an open counter kept in default shared
 * preferences. checkPermissionsAndLoad then asks for READ_SMS and READ_CONTACTS one at a time,
 * re-entering through onRequestPermissionsResult until both are settled. Loading shows a dialog,
 * gives the adapter an empty list and runs LoadSmsTask, whose worker thread fills a private list
 * through readSmsThreads and resolveContact; onPostExecute copies the rows into the shared list,
 * refreshes the adapter and closes the dialog. Non-premium users also get a native ad, a premium
 * menu and store links.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import helpers.AppPreferenceHelper;
import model.SmsConversation;
import ui.adapters.MessageAdapter;
import premium.PremiumChecker;

import java.util.ArrayList;
import java.util.List;

public class SMS_screen extends AppCompatActivity implements MessageAdapter.OnMessageClickListener {

    /**
     * Shared with the adapter: loadConversations hands this same list to MessageAdapter, so rows
     * appended in onPostExecute appear after notifyDataSetChanged, and onItemClick indexes it by
     * adapter position.
     */
    private List<SmsConversation> conversations = new ArrayList<>();
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Created in onCreate and set on the RecyclerView both when loading starts and again when the
     * rows arrive.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Default shared preferences, holding the open counter read in onCreate and the rate-us flag
     * written from the menu.
     */
    private SharedPreferences prefs;




    /**
     * Dismisses the dialog, then tries the store app's market: URI; if no app handles that scheme,
     * startActivity throws ActivityNotFoundException and the same listing is opened as a web URL
     * instead.
     */
    private void openPremiumStore(DialogInterface dialog, int pos) {

        dialog.dismiss();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporterpremium")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrofen.pdfexporterpremium")));
        }
    }

    /**
     * Avatar colours, loaded in onCreate before loading starts; readSmsThreads cycles through the
     * first 35 of them on the worker thread.
     */
    private String[] colorRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();


        // Premium users always get the plain layout and the counter is left untouched. For
        // everyone else the counter, which defaults to 1, is stored one higher on every open
        // before the layout is chosen.
        if (!PremiumChecker.isPremium(getApplicationContext())) {

            int backUpCounter = prefs.getInt("pdfBackup_sms_screen", 1);
            edit.putInt("pdfBackup_sms_screen", backUpCounter + 1).apply();

            // Only the first non-premium open (counter 1) gets the plain layout outright; the
            // third open, for example, reads 3, stores 4 and falls through to the skip flag or the
            // ad layout.
            if (backUpCounter == 1) {

                setContentView(R.layout.sms_screen);
            } else if (AppPreferenceHelper.shouldSkipNativeAd(this)) {

                // A set skip flag buys one ad-free open: the plain layout is used and the flag is
                // cleared, so the next open shows the ad layout again. If this throws, the ad
                // layout is set, but this path schedules no ad load.
                try {

                    setContentView(R.layout.sms_screen);
                    AppPreferenceHelper.setSkipNativeAd(SMS_screen.this, false);
                } catch (Exception e) {

                    setContentView(R.layout.sms_screen_native_ad);
                }


            } else {

                setContentView(R.layout.sms_screen_native_ad);


                // The ad is requested one second after the ad layout is set, on the main thread;
                // until onNativeAdLoaded runs, the layout's loading image stays visible.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {


                    public void run() {

                        loadNativeAd();
                    }
                }, 1000);

            }
        } else {

            setContentView(R.layout.sms_screen);
        }

        // Any exception while styling the toolbar or configuring the action bar is swallowed,
        // leaving the screen without its title or up button rather than crashing.
        Toolbar toolbar = findViewById(R.id.toolBar);
        //START: TOOL BAR / ACTION BAR CONFIG
        try {

            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));


            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception ae) {
        }

        colorRange = getResources().getStringArray(R.array.colorRangeArray);
        recyclerView = findViewById(R.id.id_ClassesD_RecyclerView);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager

        layoutManager = new LinearLayoutManager(this);

        // Must come last: the load it may start uses recyclerView and layoutManager, which are
        // assigned just above.
        checkPermissionsAndLoad();
    }

    /**
     * Offers the premium listing. The positive button goes through openPremiumStore; the negative
     * one only closes the dialog.
     */
    private void showSupportDialog() {

        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alert.setTitle(R.string.pv);

        alert.setIcon(R.drawable.ic_premium);
        alert.setMessage(R.string.pvSupport);


        alert.setPositiveButton(R.string.iWantoSupport, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                openPremiumStore(dialog, whichButton);
            }
        });

        alert.setNegativeButton(R.string.noThanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();
            }
        });

        alert.show();
    }


    //START - SMS READER MODULE
    private class LoadSmsTask extends AsyncTask<Void, Void, Void> {
        // The rows read on the worker thread; the list the adapter shows gets them on the UI
        // thread in onPostExecute.
        private final List<SmsConversation> found = new ArrayList<>();

        public LoadSmsTask(Context applicationContext) {


        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a pool thread, so readSmsThreads only appends to this task's own list and
            // touches no views.
            readSmsThreads(found);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                // Runs on the UI thread. Appending to conversations, the list the adapter already
                // holds, instead of replacing it keeps the adapter in sync. The layout manager is
                // set again before the refresh.
                conversations.addAll(found);
                recyclerView.setLayoutManager(layoutManager);
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
            } finally {
                // The finally block closes the loading dialog even when updating the list throws;
                // clearing the field keeps a later pass from dismissing it a second time.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }


            }
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
        }


    }

    /**
     * Dialog opened by showLoadingDialog; LoadSmsTask dismisses it and clears this field when the
     * rows arrive.
     */
    private AlertDialog loadingDialog;

    /**
     * Shows a cancelable, transparent dialog built from generic_alert_dialogue, which holds an
     * animation; the user can back out of it while loading goes on. Any failure to build or show
     * it is ignored, and loading proceeds without it.
     */
    private void showLoadingDialog(String msg) {


        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SMS_screen.this,
                    R.style.CustomAlertDialogueTransparent);

            View customLayout = getLayoutInflater().inflate(R.layout.generic_alert_dialogue, null);
            LottieAnimationView genericLottie = customLayout.findViewById(R.id.genericAlertAnimation);

            builder.setView(customLayout);
            builder.setCancelable(true);

            loadingDialog = builder.create();
            loadingDialog.show();


        } catch (Exception e) {
        }
    }


    /**
     * Starts a fresh load: a new empty list goes to a new adapter before the task starts, so the
     * screen stays empty until onPostExecute fills it. executeOnExecutor uses the shared thread
     * pool, so the read does not queue behind other tasks on AsyncTask's serial default executor.
     */
    private void loadConversations() {


        recyclerView.setLayoutManager(layoutManager);

        conversations = new ArrayList<SmsConversation>();
        adapter = new MessageAdapter(conversations, this, this.getApplicationContext());
        recyclerView.setAdapter(adapter);


        LoadSmsTask task = new LoadSmsTask(getApplicationContext());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onItemClick(int position) {

        // position comes from the adapter and indexes the same list it displays.
        SmsConversation chat = conversations.get(position);

        Intent intent = new Intent(SMS_screen.this, ChatScreen.class);
        // ChatScreen receives the thread id as a String under "threadID", plus the display name
        // and the raw address.
        intent.putExtra("threadID", chat.getThreadId());
        intent.putExtra("name", chat.getName());
        intent.putExtra("number", chat.getNumber());

        startActivity(intent);
    }

    private NativeAd nativeAd;

    /**
     * Ad callback. If the activity is finishing or being recreated, the new ad is destroyed and
     * not shown.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        // If this callback occurs after the activity is destroyed, you must call
        // destroy and return or you may get a memory leak.
        if (isFinishing() || isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }

        // If we already have a NativeAd, destroy the previous ad
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }

        // Kept so that onDestroy, or the next loaded ad, can destroy it; at most one NativeAd is
        // held at a time.
        this.nativeAd = nativeAd;


        // The placeholder frame comes from the ad layout; the ad view is inflated without a parent
        // and filled before it is added.
        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);


        NativeAdView adView =
                (NativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified_short, null);


        populateNativeAdView(nativeAd, adView);

        // The frame is shown, the loading image hidden, and any earlier ad view removed, so only
        // the newest ad is displayed.
        frameLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Builds a loader for the ad unit id from resources, sends each loaded ad to onNativeAdLoaded
     * and requests an ad. It is called only from the delayed runnable in onCreate, so only
     * non-premium opens that got the ad layout request an ad.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder =
                new AdLoader.Builder(this, getString(R.string.app_native_ad));


        // Each loaded native ad is handed to onNativeAdLoaded().

        builder.forNativeAd(
                nativeAd -> onNativeAdLoaded(nativeAd));

        // Video ads start muted.



        VideoOptions videoOptions =
                new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

        builder.withNativeAdOptions(
                new NativeAdOptions.Builder()
                        .setMediaAspectRatio(1)
                        .setVideoOptions(videoOptions)
                        .build());

        // Build the ad loader and request an ad.
        builder.withAdListener(
                        new AdListener() {
                            // On failure no view is changed, so the loading image keeps showing in
                            // the ad slot.
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                String error =
                                        String.format(
                                                "domain: %s, code: %d, message: %s",
                                                adError.getDomain(), adError.getCode(), adError.getMessage());
                            }
                        })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Only non-premium users get the premium items; returning true keeps the options menu
        // enabled in both cases.
        if (!PremiumChecker.isPremium(getApplicationContext())) {

            getMenuInflater().inflate(R.menu.be_premium_menu, menu);
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // Releases the ad kept by onNativeAdLoaded; the field is null when no ad loaded, for
        // example for premium users or on the plain layout.
        if (nativeAd != null) {

            nativeAd.destroy();
        }


        super.onDestroy();
    }


    /**
     * Binds the asset views of ad_unified_short to the ad, then fills each one. Missing optional
     * assets are hidden: most use INVISIBLE, which keeps their space in the layout, while the icon
     * uses GONE, which collapses it.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));


        // The headline and media content are set without a null check.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // These assets may be missing, so check before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Register the populated view with this native ad.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        // Lifecycle callbacks are registered only when the media holds a video; the onVideoEnd
        // override adds nothing to the default.
        if (vc.hasVideoContent()) {

            // Register a callback for video lifecycle events.
            vc.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void onVideoEnd() {
                            super.onVideoEnd();
                        }
                    });
        }
    }

    /**
     * On API 23 and above, READ_SMS is requested first (code 1), and READ_CONTACTS is checked and
     * requested (code 2) only once READ_SMS is held; with both granted, loading starts. Each
     * request returns at once and the answer arrives in onRequestPermissionsResult. Below API 23,
     * permissions are granted at install, so loading starts straight away.
     */
    private void checkPermissionsAndLoad() {


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Permission is not granted
            if ((checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {


                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_SMS}, 1);

                }

            } else if ((checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                }
            } else {


                showLoadingDialog("");
                loadConversations();


            }
        } else {


            showLoadingDialog("");
            loadConversations();

        }
    }

    /**
     * Called on the task's worker thread; builds one SmsConversation per message thread and
     * appends it to found.
     */
    private void readSmsThreads(List<SmsConversation> found) {

        try {

            SmsConversation chat;
            String[] reqCols = new String[]{"DISTINCT thread_id", "_id", "address", "body", "date"};

            // GET ALL SMS
            Uri smsUri = Uri.parse("content://sms");
            // The selection closes the WHERE parenthesis early and opens one for GROUP BY, so once
            // it is wrapped in parentheses as a WHERE clause the query groups rows by thread_id,
            // one row per conversation. No sort order is given, so row order is left to the
            // provider.
            Cursor c = getContentResolver().query(smsUri, reqCols, "address IS NOT NULL) GROUP BY (thread_id", null, null);

            if (c != null) {

                // A null or empty cursor leaves found empty and shows no toast.
                if (c.getCount() > 0) {

                    int pos = 0;
                    if (c.moveToFirst()) {
                        do {
                            // Each row is built inside its own try, so a row that throws, such as
                            // one with an unparsable date, is dropped and the loop moves on.
                            try {

                                chat = new SmsConversation();

                                String number = c.getString(c.getColumnIndex("address"));
                                String name = number;
                                String picpath = null;

                                // One contacts lookup runs per thread. Name and photo are taken
                                // only when resolveContact returns entries; the empty list it can
                                // return after an exception leaves the raw address as the name and
                                // no photo.
                                List<String> nameAndPicPath = resolveContact(number);
                                if (nameAndPicPath.size() > 0) {

                                    name = nameAndPicPath.get(0);

                                    picpath = nameAndPicPath.get(1);
                                }

                                // Colours cycle through indexes 0 to 34: after the 35th
                                // conversation uses index 34, pos is reset, so the 36th gets
                                // colorRange[0] again.
                                if (pos == 35) {


                                    pos = 0;
                                }
                                // set the avatar colour
                                chat.setColor(colorRange[pos]);
                                pos++;


                                chat.setNumber(number);
                                chat.setName(name);
                                chat.setPhotoUri(picpath);

                                String content = c.getString(c.getColumnIndex("body"));
                                chat.setBody(content);

                                // date is read as a string and parsed as epoch milliseconds. 'hh'
                                // gives a 12-hour clock without an AM/PM marker, so 14:05:09 is
                                // shown as 02:05:09.
                                long millis = Long.parseLong(c.getString(c.getColumnIndex("date")));
                                String time = DateFormat.format("hh:mm:ss dd-MM-yyyy", millis).toString();
                                chat.setTime(time);

                                String tid = c.getString(c.getColumnIndex("thread_id"));
                                chat.setThreadId(tid);


                                found.add(chat);
                            } catch (Exception ae) {
                            }
                        } while (c.moveToNext());
                    }
                }
                c.close();
            }


        } catch (final Exception e) {
            // A failed query, for example without READ_SMS, is shown rather than left as an
            // empty list.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SMS_screen.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Looks up the contact for an address through PhoneLookup. Returns [display name, photo URI or
     * null] on a match, and [the address, null] when the cursor is null or has no row. If the
     * query or a read throws, the list is returned with whatever was added before the failure. The
     * finally block closes the cursor in every case.
     */
    public List<String> resolveContact(String phoneNumber) {

        ContentResolver cr = getApplicationContext().getContentResolver();
        // Uri.encode keeps characters such as '+' or '#' in the address from being read as URI
        // syntax.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI};

        Cursor contactCursor = null;

        List<String> retList = new ArrayList<>();
        try {
            contactCursor = cr.query(uri, projection, null, null, null);
            if (contactCursor == null) {
                retList.add(phoneNumber);
                retList.add(null);
                return retList;
            }
            if (contactCursor.moveToFirst()) {

                int nameIndex = contactCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                String contactName = contactCursor.getString(nameIndex);
                retList.add(contactName);

                int photoIndex = contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI);
                String contactPhotoUri = contactCursor.getString(photoIndex);
                if (contactPhotoUri != null) {
                    retList.add(contactPhotoUri);
                } else {
                    retList.add(null);
                }
            } else {
                retList.add(phoneNumber);
                retList.add(null);
            }
        } catch (Exception e) {
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }
        return retList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle toolbar menu item clicks here.
        int id = item.getItemId();


        switch (id) {

            case R.id.feelPremium:
                startActivity(new Intent(SMS_screen.this, Subscription_Activity.class));
                return true;
            case R.id.tryPremium:

                showSupportDialog();
                return true;
            // Up finishes this screen, then breaks out of the switch and returns false.
            case android.R.id.home:
                finish();
                break;
            // The rate flag is written with commit, synchronously, before the store opens; the
            // market URI falls back to the web listing when no app handles it.
            case R.id.rateusmenu:

                try {

                    prefs.edit().putString("rateUs", "done").commit();

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrofen.pdfexporter")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belrofen.pdfexporter")));
                }

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }


        return false;
    }

    /**
     * Results arrive with the request codes used in checkPermissionsAndLoad; an empty result, as
     * when the request is cancelled, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults == null || grantResults.length < 1) {

            return;
        }
        // A grant re-enters checkPermissionsAndLoad, which either requests the next missing
        // permission or starts loading, and returns. A refused READ_SMS leaves nothing to load; a
        // refused READ_CONTACTS loads the threads below, under their numbers.
        switch (requestCode) {
            case 1: {
                // for read sms permissions
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, getResources().getString(R.string.read_sms_permission), Toast.LENGTH_SHORT).show();
                } else {

                    checkPermissionsAndLoad();
                }

                return;

            }
            case 2: {
                // for read contact permissions
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, getResources().getString(R.string.read_contact_permission), Toast.LENGTH_SHORT).show();
                } else {

                    checkPermissionsAndLoad();
                    return;
                }

                break;

            }
        }

        // Also reached for a request code other than 1 or 2. Without contact access the contacts
        // query throws a SecurityException inside resolveContact, which then returns an empty
        // list, so readSmsThreads keeps each address as the name.
        showLoadingDialog("");
        loadConversations();
    }
    //END - SMS READER MODULE
}
