/*
 * Lets the user pick a cover page theme, give it an optional title and description, and return the
 * chosen ThemeModel to the calling screen as an activity result. A spinner switches between two
 * catalogues of themes, built in code and held in themeList, and each switch rebuilds the
 * RecyclerView adapter. Tapping a card toggles its selected flag in themeList, and the save menu
 * item then looks for the selected entry. For a premium user the result is returned at once; other
 * users first see a reward or purchase dialog, depending on the theme's access type. selectedModel
 * and restoredThemeId carry the incoming selection through to the result.
 */
package com.belrofen.pdfexporter.coverPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ui.adapters.ThemeAdapter;

import com.belrofen.pdfexporter.R;
import com.belrofen.pdfexporter.subscription.Subscription_Activity;

import helpers.AppPreferenceHelper;
import ui.listeners.ThemeClickListener;
import themes.ThemeModel;
import premium.PremiumChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own text watcher, theme click listener and spinner listener, so it passes
 * itself as `this` to the edit texts, the ThemeAdapter and the spinner.
 */
public class FrontPageConfigurationActivity extends AppCompatActivity
    implements TextWatcher, ThemeClickListener, AdapterView.OnItemSelectedListener {

    private AppCompatEditText titleEditText, descriptionEditText;
    private ThemeAdapter themeAdapter;
    /**
     * Both load methods replace this list with a new one instead of clearing it. An adapter
     * therefore has to be built after each load, or it would keep showing the old list.
     */
    private List<ThemeModel> themeList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Starts as the model passed in by the caller, if any. saveSelection replaces it with the
     * tapped theme, and finishWithResult sends it back.
     */
    private ThemeModel selectedModel = null;
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate. The load methods instead ask PremiumChecker again each time they
     * build the availability labels.
     */
    private boolean isPremiumUser;
    private TextView titleTextView;
    private TextView infoTextView;
    /**
     * Id of the theme the caller passed in. Every reload of either catalogue marks the entry with
     * this id as selected, so the incoming choice reappears after switching the spinner.
     */
    int restoredThemeId = 0;
    /**
     * The order matters: onItemSelected treats position 0 as the centered catalogue and any other
     * position as the full page backgrounds. These strings also equal the theme types set in the
     * configure methods.
     */
    String[] themeOptions = { "Centered Theme", "Full Page Background" };

    // ==================== UI Methods ====================
    private void showPurchaseDialog(int selectedThemeId, String themeType) {
        // Hides the keyboard that onThemeClick may have opened, so it does not stay over the
        // dialog.
        try {
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);

            // The dialog layout follows the theme type. The continue button's background is looked
            // up with selectedThemeId used as a drawable resource id.
            AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
            View dialogView = getLayoutInflater().inflate(
                themeType.equals("Centered Theme") ? R.layout.celebration_dialogue
                                                   : R.layout.celebration_dialogue_background,
                null);
            ((TextView) dialogView.findViewById(R.id.celebration_dialogue_description))
                .setText(R.string.purchase_premium);
            dialogView.findViewById(R.id.continueButton)
                .setBackground(ContextCompat.getDrawable(getApplicationContext(), selectedThemeId));

            builder.setCancelable(false);
            builder.setView(dialogView);
            builder.setCancelable(true);
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                (DialogInterface dialog, int which) -> dismissDialog(dialog, which));
            // The positive button opens the subscription screen but does not finish this activity,
            // so the user comes back here with the selection unchanged.
            builder.setPositiveButton(getResources().getString(R.string.showSubscription),
                (DialogInterface dialog, int which) -> openSubscription(dialog, which));
            builder.create().show();
        } catch (Exception e) {
            // If anything fails while building or showing the dialog, the selection is returned
            // without it.
            finishWithResult(selectedThemeId);
        }
    }

    /**
     * Shown to non-premium users who pick a PROMOTIONAL_FREE theme. Its only path forward returns
     * the selection, so unlike the purchase dialog it never blocks the choice.
     */
    private void showRewardDialog(int selectedThemeId, String themeType) {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);

        try {
            // A missing preferences object counts as false. The flag is written the first time
            // this dialog is built and is not read anywhere else in this class.
            boolean feelingAwesome = preferences != null && preferences.getBoolean("feelingAwesome", false);
            AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.CustomAlertDialogueTransparent);
            View dialogView = getLayoutInflater().inflate(
                themeType.equals("Centered Theme") ? R.layout.celebration_dialogue
                                                   : R.layout.celebration_dialogue_background,
                null);
            ((TextView) dialogView.findViewById(R.id.celebration_dialogue_description))
                .setText(R.string.premiumThemeDescriptionTemp);
            if (!feelingAwesome) {
                preferencesEditor.putBoolean("feelingAwesome", true).apply();
            }
            dialogView.findViewById(R.id.continueButton)
                .setBackground(ContextCompat.getDrawable(getApplicationContext(), selectedThemeId));
            builder.setCancelable(false);
            builder.setView(dialogView);
            builder.setCancelable(true);
            // Continue is the only button. Cancelling the dialog returns to the screen without a
            // result.
            builder.setPositiveButton(getResources().getString(R.string.continueText),
                (DialogInterface dialog, int which) -> onRewardContinue(selectedThemeId, dialog, which));
            builder.create().show();

        } catch (Exception e) {
            finishWithResult(selectedThemeId);
        }
    }

    // ==================== Dialog Callbacks ====================
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * This activity stays open underneath and no result is set.
     */
    private void openSubscription(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(this, Subscription_Activity.class));
    }

    /**
     * Dismisses first so the dialog window is gone before the activity finishes.
     */
    private void onRewardContinue(int selectedThemeId, DialogInterface dialog, int which) {
        dialog.dismiss();
        finishWithResult(selectedThemeId);
    }

    // ==================== Theme Management ====================
    private void loadCenteredThemes() {
        // Builds a new list every call, so selections made since the last load are lost. Only
        // restoredThemeId decides which entry starts selected.
        themeList = new ArrayList<>();
        boolean isPremium = PremiumChecker.isPremium(getApplicationContext());

        // The loop runs from 1 to 15 to match the cases in configureCenteredTheme. Adding a theme
        // means raising this bound as well.
        for (int i = 1; i <= 15; i++) {
            ThemeModel theme = new ThemeModel();
            configureCenteredTheme(theme, i, isPremium);
            // Selection is restored by comparing getId with restoredThemeId, not by loop position.
            theme.setSelected(restoredThemeId == theme.getId());
            themeList.add(theme);
        }
    }

    /**
     * Sets shared defaults first: top 220, left 275, width 170, height 160. Each case then
     * overrides only what differs. For example, case 6 keeps top 220 and left 275 but sets height
     * 130, and case 12 keeps all four defaults.
     */
    private void configureCenteredTheme(ThemeModel theme, int index, boolean isPremium) {
        theme.setTop(220);
        theme.setLeft(275);
        theme.setWidth(170);
        theme.setHeight(160);
        theme.setFontPath("assets/fonts/LoversQuarrel.ttf");
        theme.setFontSize(55.0f);
        theme.setThemeType("Centered Theme");

        switch (index) {
            case 1:
                theme.setImageRes(R.drawable.front_pg_couple_love);
                theme.setAccessType("PREMIUM");
                theme.setTitle("Kiss");
                theme.setSubtitle("Kiss");
                theme.setHeight(170);
                theme.setTop(260);
                break;

            case 2:
                theme.setImageRes(R.drawable.front_pg_girl_sitting);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("");
                theme.setSubtitle("");
                theme.setHeight(170);
                theme.setTop(260);
                break;

            case 3:
                theme.setImageRes(R.drawable.front_pg_dog_art);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("Dog");
                theme.setSubtitle("Dog");
                theme.setTop(285);
                theme.setLeft(300);
                theme.setWidth(170);
                theme.setHeight(160);
                break;

            case 4:
                theme.setImageRes(R.drawable.front_pg_cat);
                theme.setAccessType("PREMIUM");
                theme.setTitle("Cat");
                theme.setSubtitle("Cat");
                theme.setTop(285);
                theme.setLeft(300);
                theme.setWidth(170);
                theme.setHeight(160);
                break;

            case 5:
                theme.setImageRes(R.drawable.front_pg_g_model);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("Model");
                theme.setSubtitle("Model");
                theme.setTop(255);
                theme.setLeft(310);
                theme.setWidth(195);
                theme.setHeight(185);
                break;

            case 6:
                theme.setImageRes(R.drawable.front_pg_gentleman);
                theme.setTitle("GentleMan");
                theme.setSubtitle("GentleMan");
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setHeight(130);
                break;

            case 7:
                theme.setImageRes(R.drawable.front_pg_love);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("Love");
                theme.setSubtitle("Love");
                theme.setTop(295);
                theme.setLeft(305);
                break;

            case 8:
                theme.setImageRes(R.drawable.front_pg_baloon);
                theme.setAccessType("PREMIUM");
                theme.setTop(245);
                theme.setLeft(305);
                theme.setHeight(140);
                theme.setTitle("Birthday Celebration");
                theme.setSubtitle("Birthday Celebration");
                break;

            case 9:
                theme.setImageRes(R.drawable.front_pg_wedding);
                theme.setTitle("Promises");
                theme.setSubtitle("Promises");
                theme.setAccessType("PREMIUM");
                theme.setHeight(160);
                theme.setTop(275);
                theme.setLeft(295);
                break;

            case 10:
                theme.setImageRes(R.drawable.front_pg_love2);
                theme.setTitle("Love");
                theme.setSubtitle("Love");
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTop(310);
                theme.setLeft(355);
                break;

            case 11:
                theme.setImageRes(R.drawable.front_pg_makeup_artist);
                theme.setTitle("Makeup Artist");
                theme.setSubtitle("Makeup Artist");
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTop(245);
                break;

            case 12:
                theme.setImageRes(R.drawable.front_pg_best_friends);
                theme.setTitle("Best Friends");
                theme.setSubtitle("Best Friends");
                theme.setAccessType("PROMOTIONAL_FREE");
                break;

            case 13:
                theme.setImageRes(R.drawable.front_pg_flowers);
                theme.setTitle("Flowers for you");
                theme.setSubtitle("Flowers for you");
                theme.setTop(250);
                theme.setAccessType("PROMOTIONAL_FREE");
                break;

            case 14:
                theme.setImageRes(R.drawable.front_pg_doll);
                theme.setTitle("Princess");
                theme.setSubtitle("Princess");
                theme.setHeight(160);
                theme.setAccessType("PREMIUM");
                theme.setTop(260);
                break;

            case 15:
                theme.setImageRes(R.drawable.front_pg_love_bird_2);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("Love Bird");
                theme.setSubtitle("Love Bird");
                theme.setTop(273);
                theme.setLeft(295);
                break;
        }

        // PROMOTIONAL_FREE themes get literal labels, while other access types use string
        // resources. For example, the Cat theme (PREMIUM) for a non-premium user gets
        // R.string.premium, and the Dog theme (PROMOTIONAL_FREE) gets "Only Free for you".
        theme.setAvailabilityText(
            theme.getAccessType().equals("PROMOTIONAL_FREE")
                ? (isPremium ? "Available" : "Only Free for you")
                : getString(isPremium ? R.string.available : R.string.premium));
    }

    /**
     * Same pattern as loadCenteredThemes, with seven background entries.
     */
    private void loadBackgroundThemes() {
        themeList = new ArrayList<>();
        boolean isPremium = PremiumChecker.isPremium(getApplicationContext());

        for (int i = 1; i <= 7; i++) {
            ThemeModel theme = new ThemeModel();
            configureBackgroundTheme(theme, i, isPremium);
            theme.setSelected(restoredThemeId == theme.getId());
            themeList.add(theme);
        }
    }

    /**
     * Background themes share width 350 and height 220 and get no top or left here. Every entry
     * has an empty title and subtitle.
     */
    private void configureBackgroundTheme(ThemeModel theme, int index, boolean isPremium) {
        theme.setWidth(350);
        theme.setHeight(220);
        theme.setFontPath("assets/fonts/LoversQuarrel.ttf");
        theme.setFontSize(55.0f);
        theme.setThemeType("Full Page Background");

        // Indices 1 and 2 are handled by the two if blocks and 3 to 7 by the switch. Any index
        // outside 1 to 7 would keep no image or access type, and getAccessType in the availability
        // step relies on one being set.
        if (index == 1) {
            theme.setImageRes(R.drawable.front_pg_background_bird);
            theme.setAccessType("PREMIUM");
            theme.setTitle("");
            theme.setSubtitle("");
        }
        if (index == 2) {
            theme.setImageRes(R.drawable.front_pg_background_kiss1);
            theme.setAccessType("PROMOTIONAL_FREE");
            theme.setTitle("");
            theme.setSubtitle("");
        }
        switch (index) {
            case 3:
                theme.setImageRes(R.drawable.front_pg_background_flower);
                theme.setAccessType("PREMIUM");
                theme.setTitle("");
                theme.setSubtitle("");
                break;
            case 4:
                theme.setImageRes(R.drawable.front_pg_background_couple);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("");
                theme.setSubtitle("");
                break;
            case 5:
                theme.setImageRes(R.drawable.front_pg_background_baby);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("");
                theme.setSubtitle("");
                break;
            case 6:
                theme.setImageRes(R.drawable.front_pg_background_rose);
                theme.setAccessType("PROMOTIONAL_FREE");
                theme.setTitle("");
                theme.setSubtitle("");
                break;
            case 7:
                theme.setImageRes(R.drawable.front_pg_background_rose1);
                theme.setAccessType("PREMIUM");
                theme.setTitle("");
                theme.setSubtitle("");
                break;
        }

        theme.setAvailabilityText(
            theme.getAccessType().equals("PROMOTIONAL_FREE")
                ? (isPremium ? "Available" : "Only Free for you")
                : getString(isPremium ? R.string.available : R.string.premium));
    }

    /**
     * Takes the first selected entry. onThemeClick keeps at most one entry selected, and the loop
     * stops at the first match.
     */
    private void saveSelection() {
        ThemeModel selectedTheme = null;

        for (ThemeModel theme : themeList) {
            if (theme.isSelected()) {
                selectedModel = theme;
                // An empty title field falls back to the theme's default title, so a blank field
                // after selecting Kiss gives "Kiss" here.
                selectedModel.setTitle(
                    titleEditText.getText().toString().trim().length() < 1
                        ? theme.getDefaultTitle()
                        : titleEditText.getText().toString().trim());
                // An empty description field leaves the model's existing description untouched at
                // this step.
                if (descriptionEditText.getText().toString().trim().length() >= 1) {
                    selectedModel.setDescription(
                        descriptionEditText.getText().toString().trim());
                }
                selectedTheme = theme;
                break;
            }
        }

        // Premium users always go straight to the result. Non-premium users see the reward dialog
        // for PROMOTIONAL_FREE, the purchase dialog for PREMIUM, and any other access type falls
        // through to the result.
        if (selectedTheme == null) {
            Toast.makeText(getApplicationContext(), "Please select theme first",
                Toast.LENGTH_LONG).show();
        } else if (!isPremiumUser && selectedTheme.getAccessType().equals("PROMOTIONAL_FREE")) {
            showRewardDialog(selectedTheme.getId(), selectedModel.getThemeType());
        } else if (!isPremiumUser && selectedTheme.getAccessType().equals("PREMIUM")) {
            showPurchaseDialog(selectedTheme.getId(), selectedModel.getThemeType());
        } else {
            finishWithResult(selectedTheme.getId());
        }
    }

    /**
     * Reached only after saveSelection has set selectedModel, either directly or through a dialog,
     * so the model is never the null initial value here.
     */
    private void finishWithResult(int selectedThemeId) {
        Intent returnIntent = new Intent();
        String customTitle = titleEditText.getText().toString().trim();
        String customDescription = descriptionEditText.getText().toString().trim();
        // Empty fields are written as empty strings at the end. With a blank title field, the
        // default title set in saveSelection (for example "Kiss") becomes "" in the returned
        // model, and a blank description clears any description the model carried.
        if (customTitle.length() < 1) {
            selectedModel.setTitle("");
        }
        if (customDescription.length() < 1) {
            selectedModel.setDescription("");
        }
        // The caller reads this extra with the same key that onCreate uses to restore the model on
        // the next launch.
        returnIntent.putExtra("userSelectedModel", selectedModel);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    // ==================== TextWatcher ====================
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The watcher callbacks do nothing. The field text is read only when saving and finishing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    // ==================== ThemeClickListener ====================
    @Override
    public void onThemeClick(int position) {
        // Set for any position inside the list, even when the tap turns the item off.
        boolean hasSelected = false;

        for (int i = 0; i < themeList.size(); i++) {
            ThemeModel theme = themeList.get(i);
            if (i == position) {
                // Tapping the selected card again deselects it. In both cases the title field is
                // filled with the tapped theme's default title.
                theme.setSelected(!theme.isSelected());
                titleEditText.setText(theme.getDefaultTitle());
                hasSelected = true;
            } else {
                // Every other card is deselected and its title reset, so at most one entry stays
                // selected and an earlier custom title is dropped.
                theme.setTitle(theme.getDefaultTitle());
                theme.setSelected(false);
            }
        }

        // Focuses the title field and asks for the soft keyboard so the default title can be
        // edited at once. The dialogs hide it again.
        if (hasSelected) {
            titleEditText.requestFocus();
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        // Goes through the current themeAdapter field, which onItemSelected replaces whenever the
        // catalogue changes.
        themeAdapter.refreshItems();
    }

    // ==================== Activity Lifecycle ====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, spinner, incoming model, theme list and launch counter, in that
        // order. The spinner must not report a selection before the fields it uses exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_front_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
            toolbar.setTitle("W2pdf");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Cover page");
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Decides later in saveSelection whether a dialog is shown.
        isPremiumUser = PremiumChecker.isPremium(getApplicationContext());

        // Spinner setup
        Spinner spinner = findViewById(R.id.spinner2);

        ArrayAdapter<String> spinnerAdapter =
            new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themeOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // onItemSelected uses titleEditText and recyclerView, which are assigned further down. The
        // spinner reports its first selection only after layout, once onCreate has returned.
        spinner.setOnItemSelectedListener(this);

        preferences = getApplicationContext().getSharedPreferences(
            "frontPageConfiguration", Context.MODE_PRIVATE);

        titleEditText = findViewById(R.id.setup_front_page_title);
        descriptionEditText =
            findViewById(R.id.setup_front_page_description);

        try {
            // A model from an earlier run of this screen restores the theme id, title and
            // description. If the extra is missing, the fields stay empty.
            selectedModel = (ThemeModel) getIntent().getSerializableExtra("userSelectedModel");
            if (selectedModel != null) {
                restoredThemeId = selectedModel.getId();
                titleEditText.setText(selectedModel.getTitle());
                descriptionEditText.setText(selectedModel.getDescription());
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // loadCenteredThemes assigns a fresh list again, so this line has no further effect on the
        // contents.
        themeList = new ArrayList<>();

        recyclerView = findViewById(R.id.setup_front_page_selectionRecyclerView);
        loadCenteredThemes();
        themeAdapter = new ThemeAdapter(themeList, this, this, "Centered Theme");

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(themeAdapter);

        // Cards are separated by the list_seperator drawable. Change animations are then switched
        // off so that toggling a card rebinds it without the default cross-fade.
        DividerItemDecoration dividerDecoration =
            new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.HORIZONTAL);
        dividerDecoration.setDrawable(
            ContextCompat.getDrawable(getApplicationContext(), R.drawable.list_seperator));
        recyclerView.addItemDecoration(dividerDecoration);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        titleEditText.addTextChangedListener(this);
        descriptionEditText.addTextChangedListener(this);

        // Kept as a field because showRewardDialog writes through it later.
        preferencesEditor = preferences.edit();

        try {
            if (!isPremiumUser) {
                // Counts visits for non-premium users, using a key with the same name as the
                // preferences file. The first visit reads the default 1 and stores 2. A set
                // skip-native-ad flag is cleared on each such visit.
                int launchCount = preferences.getInt("frontPageConfiguration", 1);
                if (AppPreferenceHelper.shouldSkipNativeAd(this)) {
                    AppPreferenceHelper.setSkipNativeAd(this, false);
                }
                preferencesEditor.putInt("frontPageConfiguration", launchCount + 1).apply();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the save item that onOptionsItemSelected routes to saveSelection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.front_page_menu, menu);
        return true;
    }

    /**
     * Position 0 shows the title input and centered themes. Other positions hide the title input,
     * show the information text and load background themes. A new adapter is built each time so it
     * wraps the freshly loaded list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        titleTextView = findViewById(R.id.setup_front_page_title_textView);
        infoTextView = findViewById(R.id.setup_front_page_infomation);

        if (position == 0) {
            titleTextView.setVisibility(View.VISIBLE);
            titleEditText.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.GONE);
            loadCenteredThemes();
            themeAdapter = new ThemeAdapter(themeList, this, this, "Centered Theme");
        } else {
            titleTextView.setVisibility(View.GONE);
            // Both fields are cleared when switching to backgrounds, so a title typed earlier is
            // not kept if the user switches back.
            titleEditText.setText("");
            descriptionEditText.setText("");
            titleEditText.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
            loadBackgroundThemes();
            themeAdapter = new ThemeAdapter(themeList, this, this, "Full Page Background");
        }

        // A new layout manager is attached together with the new adapter, so the horizontal list
        // starts again from the first card.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(themeAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up finishes without setResult, so the caller receives RESULT_CANCELED and no
        // model. The method returns true for every item, including ones it does not handle.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.front_page_menu_save) {
            saveSelection();
        }
        return true;
    }
}
