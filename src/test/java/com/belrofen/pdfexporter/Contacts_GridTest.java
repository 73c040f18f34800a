/*
 * Checks the Contacts_Grid screen against the fake contacts provider that setUp installs fresh,
 * with the sample people, before each test. install grants nothing, so the first test grants
 * READ_CONTACTS itself, and the second, which grants nothing, sees the screen ask for it. names
 * reads the grid's titles straight from its adapter. search types a query, then pumps the main
 * looper so the filtered list can settle before it is read.
 */
package com.belrofen.pdfexporter;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Contacts_GridTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        PhoneDataProvider.install();
        PhoneDataProvider.addSamplePeople();
    }

    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        // Asks the adapter for a fresh row view at each position, with no recycled view, so every
        // row is read whether or not the grid has attached it; each title ends with ';', so an
        // empty grid gives "".
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.title)).getText()).append(';');
        }
        return names.toString();
    }

    private static String search(GridView grid, SearchView searchView, String query) throws InterruptedException {
        searchView.setQuery(query, false);
        // 100 rounds of a 20 ms sleep and a looper idle allow up to about two seconds of real time
        // for filtering that finishes later to post its result to the main thread.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return names(grid);
    }

    @Test
    public void listsSearchesFiltersAndOpensTheTappedContact() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        Contacts_Grid screen = Robolectric.buildActivity(Contacts_Grid.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = screen.findViewById(R.id.list_contact);

        // Bob appears once for each of his two numbers, and Carol, who has an email but no phone,
        // does not appear at all.
        assertEquals("Alice Smith;Bob Jones;Bob Jones;Dave Brown;", names(grid));
        // The SIM's lower-case "gb" is stored upper-case under 2digitCountryCode.
        assertEquals("GB", PreferenceManager.getDefaultSharedPreferences(app).getString("2digitCountryCode", null));

        SearchView searchView = (SearchView) ((Toolbar) screen.findViewById(R.id.toolBar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        assertEquals("Bob Jones;Bob Jones;", search(grid, searchView, "BOB"));
        // These digits of Bob's work number, which is stored with spaces as "+1 201 555 0177",
        // match only that row and not his home number.
        assertEquals("Bob Jones;", search(grid, searchView, "5550177"));
        // An empty query gives back the full list.
        assertEquals("Alice Smith;Bob Jones;Bob Jones;Dave Brown;", search(grid, searchView, ""));

        // The starred filter leaves only Alice, the one contact added with starred "1".
        shadowOf(screen).clickMenuItem(R.id.CallLog_starredContact);
        assertEquals("Alice Smith;", names(grid));

        shadowOf(grid).performItemClick(0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Specific_Contact.class.getName(), open.getComponent().getClassName());
        assertEquals(PhoneDataProvider.ALICE, open.getStringExtra("incommingNumber"));
        assertEquals("Alice Smith", open.getStringExtra("contactName"));
        // Alice's number was the first phones row inserted, so its _id is 1.
        assertEquals("1", open.getStringExtra("contactPhoneID"));

        // A second click on the same menu item turns the filter off again.
        shadowOf(screen).clickMenuItem(R.id.CallLog_starredContact);
        assertEquals("Alice Smith;Bob Jones;Bob Jones;Dave Brown;", names(grid));
    }

    @Test
    public void refusedPermissionListsNothing() {
        Contacts_Grid screen = Robolectric.buildActivity(Contacts_Grid.class).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the request as if the user refused, using request code 1.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.readContacts_permission), ShadowToast.getTextOfLatestToast());
        // After a refusal no adapter is set at all, not even an empty one.
        assertNull(((GridView) screen.findViewById(R.id.list_contact)).getAdapter());
    }
}
