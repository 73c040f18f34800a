/*
 * Sets up a toolbar with a drawer toggle, fills the drawer list with five rows and swaps fragments
 * into dashboard_content as rows are tapped. The click listener passes a row's list position to
 * showPage, so the order in which rows are added must match the page constants. Only the first
 * creation shows the home page; after the activity is recreated, the fragment manager brings back
 * the page that was showing.
 */
package com.belrofen.pdfexporter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import model.DrawerMenuItem;
import ui.adapters.DrawerItemAdapter;
import whatsapp.pdf.WhatsAppPdfFragment;

/**
 * The home screen that SplashScreen and the disclosure screens open: a drawer host. Its home page is
 * RestoreMainFragment; the drawer's rows show the other pages, and row 3 opens the e-signature screen.
 */
public class Dashboard extends AppCompatActivity {

    /**
     * Page ids. Each one is also the position of its row in the drawer list, because the click
     * listener passes that position.
     */
    static final int HOME = 0;
    static final int WHATSAPP = 1;
    static final int UPCOMING = 2;
    static final int SIGNATURE = 3;
    static final int OUR_TEAM = 4;

    /**
     * Kept in a field so the click listener can close the drawer.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        int white = ContextCompat.getColor(getApplicationContext(), R.color.colorWhite);
        toolbar.setTitleTextColor(white);
        // mutate gives the overflow icon its own drawable state, so tinting it white does not tint
        // other users of the same drawable.
        toolbar.getOverflowIcon().mutate().setTint(white);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        toggle.getDrawerArrowDrawable().setColor(white);
        drawerLayout.addDrawerListener(toggle);
        // syncState sets the toggle icon to match whether the drawer is open.
        toggle.syncState();

        // Rows are added in id order, HOME to OUR_TEAM, which keeps each row's position equal to
        // its id.
        List<DrawerMenuItem> items = new ArrayList<>();
        items.add(new DrawerMenuItem(HOME, getString(R.string.drawer_home),
                getString(R.string.drawer_home_description), R.drawable.drawer_home));
        items.add(new DrawerMenuItem(WHATSAPP, getString(R.string.drawer_whatsapp),
                getString(R.string.drawer_whatsapp_description), R.drawable.drawer_whatsapp));
        items.add(new DrawerMenuItem(UPCOMING, getString(R.string.upComingFeature),
                getString(R.string.drawer_upcoming_description), R.drawable.drawer_upcoming));
        items.add(new DrawerMenuItem(SIGNATURE, getString(R.string.drawer_signature),
                getString(R.string.drawer_signature_description), R.drawable.drawer_home));
        items.add(new DrawerMenuItem(OUR_TEAM, getString(R.string.ourTeam),
                getString(R.string.drawer_our_team_description), R.drawable.drawer_our_team));
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new DrawerItemAdapter(this, items));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            // The drawer closes before the page changes, for every row, the signature row that
            // opens an activity included.
            drawerLayout.closeDrawer(GravityCompat.START);
            showPage(position);
        });

        // On recreation the fragment manager restores the page that was showing; replacing it here
        // would reset it to home.
        if (savedInstanceState == null) {
            showPage(HOME);
        }
    }

    void showPage(int position) {
        Fragment page;
        // Any position not listed, HOME included, falls through to the home page.
        switch (position) {
            case WHATSAPP:
                page = WhatsAppPdfFragment.getInstance();
                break;
            case UPCOMING:
                page = ComingSoonFragment.newInstance();
                break;
            case SIGNATURE:
                // The signature row opens a separate activity and returns without touching the
                // container, so the current page stays.
                startActivity(new Intent(this, Silky_signature_Activity.class));
                return;
            case OUR_TEAM:
                page = OurTeamFragment.getInstance();
                break;
            default:
                page = RestoreMainFragment.newInstance();
                break;
        }
        // replace removes whatever page was in the container. The transaction is not added to the
        // back stack, so Back leaves the activity instead of returning to the previous page.
        getSupportFragmentManager().beginTransaction().replace(R.id.dashboard_content, page).commit();
    }
}
