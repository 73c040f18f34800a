/*
 * Shows the device's phone contacts in a grid, lets the user narrow it by a search query or a
 * starred-only toggle, and opens Specific_Contact for the tapped entry. loadContacts reads the
 * contacts provider into Contact objects with initials and a per-letter colour, and ContactAdapter
 * renders them. The adapter's ContactFilter matches each query against names and cleaned numbers,
 * then rewrites the adapter's backing list. Contacts load only after READ_CONTACTS is granted, so
 * the adapter can stay null until onRequestPermissionsResult builds it. For non-premium users a
 * native ad is loaded and placed under the grid.
 */
package com.belrofen.pdfexporter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.amulyakhare.textdrawable.TextDrawable;

import model.Contact;

import premium.PremiumChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Contacts_Grid extends AppCompatActivity {

    private GridView gridView;
    private String[] colorCodes;
    private SharedPreferences preferences;
    private ContactAdapter contactAdapter;
    private SearchView searchView;
    private Menu optionsMenu;
    /**
     * Maps a contact's first initial to a colour from colorCodes. It is a field, so it lasts
     * across loadContacts calls and a letter keeps the colour it got first.
     */
    private HashMap<Character, String> letterColorMap = new HashMap<Character, String>();
    /**
     * True while the grid shows only starred contacts. onOptionsItemSelected flips it, and
     * updateStarredIcon keeps the menu icon in step with it.
     */
    private Boolean starredOnly = false;
    /**
     * This list also becomes the adapter's backing list, so the item click handler reads the
     * contact at the tapped position from it.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_grid);
        colorCodes = getResources().getStringArray(R.array.colorRangeArray);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        gridView = (GridView) findViewById(R.id.list_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        // Toolbar setup is wrapped so a missing view or action bar does not stop the activity from
        // starting.
        try {
            toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),R.color.colorWhite));
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.select_contact_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {}
        // The loading placeholder stays visible until showNativeAd binds an ad or onAdFailedToLoad
        // hides it.
        if (!PremiumChecker.isPremium(getApplicationContext())) {
            findViewById(R.id.loadingNativeAdImageView).setVisibility(View.VISIBLE);
            loadNativeAd();
        }
        TextWatcher textChangedListener = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    contactAdapter.getFilter().filter("");
                } else {
                    // Strips non-word characters before filtering, so a typed "Ann-Lee" becomes
                    // "AnnLee".
                    contactAdapter.getFilter().filter(s.toString().replaceAll("\\W", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                TELEPHONY_SERVICE);
        SharedPreferences.Editor editor = preferences.edit();
        // The SIM country ISO code is stored upper-cased under "2digitCountryCode" for other
        // screens. An empty code leaves any earlier stored value in place.
        String twoDigittemp = telephonyManager.getSimCountryIso();
        if (!twoDigittemp.equals("")) {
            editor.putString("2digitCountryCode", twoDigittemp.toUpperCase()).apply();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // ArrayAdapter keeps the list passed to it as its backing store, and
                // publishResults clears and refills that store. Once the adapter is built from
                // this list, it holds the filtered rows, so positions here match the visible grid.
                Contact thisContact = contacts.get(position);
                Intent intent = new Intent(getApplicationContext(), Specific_Contact.class);
                Bundle args = new Bundle();
                args.putString("incommingNumber", thisContact.getIncomingNumber());
                args.putString("contactPhoneID", Integer.toString(thisContact.getId()));
                args.putString("contactName", thisContact.getName());
                intent.putExtras(args);
                startActivity(intent);
            }
        });

        // Before M the permission is granted at install, so the contacts load at once. On M and
        // later without the grant, a request with code 1 is made and the adapter stays null until
        // onRequestPermissionsResult runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        1);
            }  else {
                contacts = loadContacts(Contacts_Grid.this.getApplicationContext(), null);
                contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.contact_info_grid, contacts);
                gridView.setAdapter(contactAdapter);
            }
        } else {
            contacts = loadContacts(Contacts_Grid.this.getApplicationContext(), null);
            contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.contact_info_grid, contacts);
            gridView.setAdapter(contactAdapter);
        }
    }

    /**
     * Keeps two lists beside the ArrayAdapter's own store. allContacts is a fixed snapshot that
     * every filter pass searches, and visibleContacts is the current result that getView renders.
     */
    public class ContactAdapter extends ArrayAdapter<Contact> {

        private List<Contact> allContacts;
        private List<Contact> visibleContacts;
        private LayoutInflater inflater;
        private ContactFilter filter;

        public ContactAdapter(Context context, int resourceId, ArrayList<Contact> contacts) {
            super(context, resourceId, contacts);

            allContacts = new ArrayList<>();
            allContacts.addAll(contacts);

            visibleContacts = new ArrayList<>();
            visibleContacts.addAll(contacts);
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new ContactFilter();
            return filter;
        }

        /**
         * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            ImageView thumbnail;
            TextView title;
            TextView phoneNumber;
            TextView starredIcon;
            TextView hiddenId;
            TextView contactNumberHidden;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // The inflater is fetched once, on the first getView call.
            if (inflater == null)
                inflater = (LayoutInflater) getApplication()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_info_grid, parent, false);
                holder = new ViewHolder();

                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.starredIcon = (TextView) convertView.findViewById(R.id.starredContact);
                holder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);
                holder.hiddenId = (TextView) convertView.findViewById(R.id.hiddenDetails_ID);
                holder.contactNumberHidden = (TextView) convertView.findViewById(R.id.contactNumber_Hidden);
                TextView contactPhotoHidden = (TextView) convertView.findViewById(R.id.contactPhoto_Hidden);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Contact contact = visibleContacts.get(position);


            // The round thumbnail shows the first character of the name on the contact's colour.
            // Color.parseColor throws if loadContacts left the colour unset, which happens when
            // its colour lookup failed.
            String temp = String.valueOf(contact.getName().charAt(0));
            TextDrawable drawable = TextDrawable.builder().buildRound(temp,
                    Color.parseColor(contact.getColor()));

            holder.thumbnail.setImageDrawable(drawable);
            holder.title.setText(contact.getName());
            holder.phoneNumber.setText(String.valueOf(contact.getNumber()));
            holder.contactNumberHidden.setText(String.valueOf(contact.getNumber()));
            holder.hiddenId.setText(String.valueOf(contact.getId()));

            // Starred is the provider's string flag. Only "1" shows the star, and every other
            // value hides it with GONE so it takes no space.
            if (contact.getStarred().equalsIgnoreCase("1")) {
                holder.starredIcon.setVisibility(View.VISIBLE);
            } else {
                holder.starredIcon.setVisibility(View.GONE);
            }
            convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),R.color.colorWhite));
            return convertView;
        }

        private class ContactFilter extends Filter {

            /**
             * Removes brackets, the characters - + . ^ : and commas, then all whitespace. For
             * example, "+1 (555) 010-0100" becomes "15550100100", so a typed run of digits can
             * match a formatted number.
             */
            public String normalizeNumber(String number) {
                return number.replaceAll("[\\[\\](){}]","")
                        .replaceAll("[-+.^:,]","")
                        .replaceAll("\\s+", "");
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Locale locale = Locale.getDefault();
                // The query is lower-cased with the default locale so the name match ignores case.
                // Numbers are compared as they are, after normalizeNumber.
                constraint = constraint.toString().toLowerCase(locale);
                FilterResults filterResults = new FilterResults();
                // A non-empty query keeps each contact whose lower-cased name contains it or whose
                // normalized number contains it. For example, "55501" matches the number above. An
                // empty query returns the whole snapshot.
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<Contact> filteredItems = new ArrayList<>();

                    for(int i = 0, l = allContacts.size(); i < l; i++) {
                        Contact contact = allContacts.get(i);
                        String name = contact.getName();
                        String phoneNumber = contact.getNumber();
                        phoneNumber = normalizeNumber(phoneNumber);

                        if (name.toString().toLowerCase(locale).contains(constraint)
                            || phoneNumber.contains(constraint)) {
                            filteredItems.add(contact);
                        }
                    }
                    filterResults.count = filteredItems.size();
                    filterResults.values = filteredItems;
                } else {
                    synchronized (this) {
                        filterResults.values = allContacts;
                        filterResults.count = allContacts.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // visibleContacts is replaced first, because getView reads from it. The
                // ArrayAdapter store is then cleared and refilled with the same items, so
                // getCount, which comes from that store, matches what getView can index.
                visibleContacts = (ArrayList<Contact>) results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = visibleContacts.size(); i < l; i++)
                    add(visibleContacts.get(i));
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu references are kept so updateStarredIcon can change the star item later.
        getMenuInflater().inflate(R.menu.contact_grid, menu);
        optionsMenu = menu;
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconified(true);
        searchView.setQueryHint(getResources().getString(R.string.search));
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        }
        // onSuggestionClick returning true marks the click as handled, so no suggestion query is
        // launched.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        searchView.setIconifiedByDefault(false);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            // Each keystroke refilters. The null check covers the period before contacts
            // permission is granted, when no adapter exists yet.
            @Override
            public boolean onQueryTextChange(String newText) {
                if (contactAdapter == null) {
                    return false;
                }
                contactAdapter.getFilter().filter(newText);
                return false;
            }

            // Returning true marks the submit as handled, so no search intent is sent. An empty
            // query restores the full list.
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (contactAdapter == null) {
                    return true;
                }
                if (query != null && TextUtils.isEmpty(query)) {
                    contactAdapter.getFilter().filter("");
                } else {
                    contactAdapter.getFilter().filter(query.toString());
                }
                return true;

            }

            SearchView.OnCloseListener mOnCloseListener = new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    contactAdapter.getFilter().filter("");
                    return true;
                }
            };
        };
        searchView.setOnQueryTextListener(queryTextListener);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                if (contactAdapter != null) {
                    contactAdapter.getFilter().filter("");
                }
                searchView.setQuery("", false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Focus is requested before and after the keyboard toggle so the search field
                // receives the typed input.
                item.getActionView().requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                item.getActionView().requestFocus();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * 0 means starred-only mode is on and shows the checked icon; 1 shows the unchecked icon. Any
     * other value leaves the icon unchanged. This needs onCreateOptionsMenu to have run first,
     * since it sets optionsMenu.
     */
    public void updateStarredIcon(Integer starred) {
        if (starred == 0) {
            optionsMenu.findItem(R.id.CallLog_starredContact).setIcon(R.drawable.fav_contact_checked);
        } else if (starred == 1) {
            optionsMenu.findItem(R.id.CallLog_starredContact).setIcon(R.drawable.fav_contact_unchecked);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ArrayList<Contact> starredContacts = new ArrayList<Contact>();

        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:
                finish();
                return false;

            case R.id.CallLog_starredContact:
                // Each tap reloads from the provider: only starred rows when entering starred
                // mode, all rows when leaving it.
                if (!starredOnly) {
                    starredContacts = loadContacts(Contacts_Grid.this.getApplicationContext(), "starred");
                    starredOnly = true;
                    updateStarredIcon(0);
                } else if (starredOnly) {
                    starredContacts = loadContacts(Contacts_Grid.this.getApplicationContext(), null);
                    starredOnly = false;
                    updateStarredIcon(1);
                }
                // If the load found nothing, the mode resets to all contacts and the grid keeps
                // its current adapter and rows.
                if (starredContacts.size() < 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fav_contact),
                            Toast.LENGTH_LONG).show();
                    starredOnly = false;
                    updateStarredIcon(1);
                } else if (starredContacts.size() >= 1) {
                    // A new adapter is built, because an adapter's allContacts snapshot is fixed
                    // when it is constructed. The search text is cleared so the new rows are not
                    // shown under an old query.
                    contacts = starredContacts;
                    contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.contact_info_grid, contacts);
                    gridView.setAdapter(contactAdapter);
                    contactAdapter.notifyDataSetInvalidated();
                    contactAdapter.notifyDataSetChanged();
                    searchView.setQuery("", false);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns one Contact per distinct phone number. Any non-null token limits the query to
     * starred rows; its text is never read. Without the permission it asks for it and returns an
     * empty list.
     */
    public ArrayList<Contact> loadContacts(Context app, String token) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        1);
                return new ArrayList<>();
            }
        }
        ArrayList<Contact> contactWithNames = new ArrayList<Contact>();

        int temp = 0;

        int colorIndex = 0;

        Contact _e;

        Set<String> contactIds = new HashSet<String>();

        List<String> phoneNumberList = new ArrayList<String>();

        String whereClause = null;

        if (null != token) {
            whereClause = "starred= 1";
        }

        // Rows are sorted by upper-cased display name and then by contact id. When two rows share
        // a number, the one whose name sorts first is kept.
        Cursor c = getApplicationContext().getContentResolver().query(Phone.CONTENT_URI, null, whereClause, null,
                "UPPER(" + Phone.DISPLAY_NAME_PRIMARY + ") ASC," + Phone.CONTACT_ID + " ASC");

        while (c.moveToNext()) {
            try {
                System.out.println("temp " + temp++);
                _e = new Contact();
                String contactId = c.getString(c.getColumnIndex(Phone.CONTACT_ID));
                String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
                String phoneNu = c.getString(c.getColumnIndex(Phone.NUMBER));
                // Rows without a number are skipped before any Contact data is filled in.
                if (phoneNu == null) continue;

                // Removing trivial whitespaces, "-" and "+"
                String cleanedPhoneNo = phoneNu.replaceAll("\\s+", "");
                cleanedPhoneNo = cleanedPhoneNo.replaceAll("\\+", "");
                cleanedPhoneNo = cleanedPhoneNo.replaceAll("-", "");

                // Numbers are compared after removing whitespace, "+" and "-". So "+1 555-0100"
                // and "15550100" count as one number, and only the first row is kept.
                if (phoneNumberList.contains(cleanedPhoneNo))
                    continue;

                phoneNumberList.add(cleanedPhoneNo);

                String starred = c.getString(c.getColumnIndex(Phone.STARRED));
                String type = c.getString(c.getColumnIndex(Phone.TYPE));
                String image_uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    image_uri = c.getString(c.getColumnIndex(Phone.PHOTO_URI));
                }
                /**
                 * If possible, we'll attempt to setup an avatar with letter tile
                 */
                String temp1 = String.valueOf(name.split("\\s+")[0].charAt(0));  //for 1st letter in firstname

                String temp2 = "";
                try {

                    temp2 = String.valueOf(name.split("\\s+")[1].charAt(0));  //for 1st letter in lastname
                    temp1 = temp1 + temp2;
                } catch (Exception e) {
                    // single-word name: only the first initial is used
                }
                // The switch has no effect. However, Integer.parseInt throws on a non-numeric
                // type, and the outer catch then drops the row.
                switch (Integer.parseInt(type)) {
                    case Phone.TYPE_WORK_MOBILE:
                        break;
                    case Phone.TYPE_ASSISTANT:
                        break;

                }

                _e.setInitials(temp1);
                _e.setPhotoUri(image_uri);
                _e.setStarred(starred);
                _e.setName(name);
                _e.setLabel("");
                // The contact id is parsed as an int. An id that does not fit throws, and the row
                // is dropped.
                _e.setId(Integer.parseInt(contactId));
                _e.setNumber(phoneNu);
                _e.setIncomingNumber(phoneNu);
                _e.setPhoto(null);
                _e.setType(type);

                try {
                    // Colours are keyed by the first character of the initials. The first new
                    // letter gets colorCodes[0], the next new letter gets colorCodes[1], and so
                    // on. A letter already in letterColorMap reuses its colour even on a later
                    // load, while colorIndex restarts at 0 each call.
                    String temp3 = letterColorMap.get(temp1.charAt(0));
                    if (temp3 != null) {
                        _e.setColor(temp3);
                    } else {
                        // restart from the first colour after 35 letters
                        if (colorIndex == 35) colorIndex = 0;
                        temp3 = colorCodes[colorIndex];
                        letterColorMap.put(temp1.charAt(0), temp3);
                        _e.setColor(colorCodes[colorIndex]);
                        colorIndex = colorIndex + 1;
                    }
                } catch (Exception e) {
                    System.out.print("");
                }
                contactWithNames.add(_e);

            } catch (Exception e) {
                System.out.print(e.getMessage());
                System.out.print(" ");
            }
        }
        // The cursor is closed once the loop ends. An exception thrown outside the per-row try,
        // such as a null cursor, leaves this method early.
        if (!c.isClosed()) {
            c.close();
        }

        return contactWithNames;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as on a cancelled request, is ignored.
        if (grantResults == null || grantResults.length < 1) {
            return;
        }
        switch (requestCode) {
            // Code 1 matches the READ_CONTACTS requests made in onCreate and loadContacts. Case 1
            // then falls into the empty default case.
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This is the first moment the adapter exists after a runtime grant. The star
                    // icon is reset because the full list is shown.
                    contacts = loadContacts(Contacts_Grid.this.getApplicationContext(), null);
                    contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.contact_info_grid, contacts);
                    gridView.setAdapter(contactAdapter);
                    updateStarredIcon(1);

                } else {
                    Toast.makeText(Contacts_Grid.this,
                            getResources().getString(R.string.readContacts_permission),
                            Toast.LENGTH_SHORT).show();
                }
            default:

        }
    }

    /**
     * The native ad currently on screen. It is kept so it can be destroyed when it is replaced or
     * the activity ends.
     */
    private NativeAd nativeAd;

    @Override
    public void onDestroy() {
        // The current ad is destroyed so its resources are released with the activity.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showNativeAd(NativeAd loadedAd) {
        // An ad that arrives while the activity is closing or being recreated is destroyed at once
        // instead of being shown.
        if (isFinishing() || isChangingConfigurations()) {
            loadedAd.destroy();
            return;
        }
        // An earlier ad is destroyed before the new one takes its place, so only one is held.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = loadedAd;

        FrameLayout frameLayout =  findViewById(R.id.fl_adplaceholder);
        LayoutInflater inflater = getLayoutInflater();
        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.ad_unified_short, null);
        bindNativeAdView(loadedAd, adView);
        frameLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The grid gets a 550-pixel bottom margin so the ad frame below it does not cover the last
        // rows.
        lp.setMargins(0, 0, 0, 550);
        gridView.setLayoutParams(lp);
        // The loading placeholder is hidden once a real ad is bound, or the request fails.
        findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
        // Old views are removed so the frame holds only the newly bound ad.
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    private void loadNativeAd() {
        // Requests one native ad for the unit id from resources, with video starting muted.
        // Success goes to showNativeAd, and failure only hides the loading placeholder.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.app_native_ad));
        builder.forNativeAd(nativeAd -> Contacts_Grid.this.showNativeAd(nativeAd));
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(1).setVideoOptions(videoOptions).build());
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // The formatted error text is built but not stored or logged.
                String.format("domain: %s, code: %d, message: %s", error.getDomain(), error.getCode(), error.getMessage());
                findViewById(R.id.loadingNativeAdImageView).setVisibility(View.GONE);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view with the NativeAdView, then fills it from the ad. Missing text
     * assets become INVISIBLE and keep their space, while a missing icon becomes GONE. setNativeAd
     * comes after all views are registered, so the ad is attached to a fully set-up view.
     */
    private void bindNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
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
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
        // A video end callback is set only when the media has video; it only calls the superclass
        // method.
        VideoController videoController = nativeAd.getMediaContent().getVideoController();
        if (videoController.hasVideoContent()) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }
}
