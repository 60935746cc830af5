/*
 * Tests the options screen, which loads taxi companies from the test server into a spinner and
 * saves the chosen company and credit number into the shared UserDataHolder. options opens the
 * screen and waits until the spinner has its adapter, then checks the expected count. save clicks
 * the form's last child, then expects the saved toast and the screen finishing. Other tests cover
 * a failed company load, menu navigation and the no-internet dialog that follows connectivity
 * broadcasts.
 */
package com.talritix.xtaxi;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.views.main.MainActivity;
import com.talritix.xtaxi.views.options.OptionsActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends ServerTestBase {
    private Application app;
    private UserDataHolder holder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the app's shared holder, so values put before opening are what the screen reads,
        // and saved values can be read back here.
        holder = BaseApp.getUserDataHolder();
    }

    private OptionsActivity options(Intent intent) throws Exception {
        OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        Spinner company = activity.findViewById(R.id.company);
        // The adapter appears only after the company list arrives from the server.
        TestUtil.waitFor(() -> company.getAdapter() != null);
        // Runs the selection work the screen posted after setting the adapter.
        ShadowLooper.idleMainLooper();
        // Two companies in the server's data and the trailing "none".
        assertEquals(3, company.getCount());
        return activity;
    }

    private void save(OptionsActivity activity) {
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.number).getParent();
        // The save button is taken as the last child of the form holding the number field, so this
        // depends on layout order.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(app.getString(R.string.options_select_saved_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedCompanySelectedAndSaved() throws Exception {
        // Company 2 should come up as the second spinner entry.
        holder.putSelectedCompany(2);
        holder.putCreditNumber("200100");
        OptionsActivity activity = options(null);
        Spinner company = activity.findViewById(R.id.company);
        EditText number = activity.findViewById(R.id.number);
        assertEquals("Green Cab", company.getSelectedItem());
        assertEquals("200100", number.getText().toString());
        // Position 0 is saved as company 1.
        company.setSelection(0);
        number.setText("100200");
        save(activity);
        assertEquals(1, holder.getSelectedCompany());
        assertEquals("100200", holder.getCreditNumber());
    }

    @Test
    public void noneClearsCreditNumber() throws Exception {
        // Company 9 is not in the server's list, so the spinner falls back to the none entry.
        holder.putSelectedCompany(9);
        holder.putCreditNumber("100200");
        OptionsActivity activity = options(null);
        Spinner company = activity.findViewById(R.id.company);
        EditText number = activity.findViewById(R.id.number);
        assertEquals(app.getString(R.string.options_select_none), company.getSelectedItem());
        // "none" shown for the saved choice keeps the number; the user choosing it clears the number
        assertEquals("100200", number.getText().toString());
        // Selecting 0 first makes the later choice of 2 a real change, since the spinner fires its
        // listener only when the position changes. Each idle delivers the listener call.
        company.setSelection(0);
        ShadowLooper.idleMainLooper();
        company.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("", number.getText().toString());
        save(activity);
        // The none choice saves company 0 and no credit number.
        assertEquals(0, holder.getSelectedCompany());
        assertNull(holder.getCreditNumber());
    }

    @Test
    public void savedWithoutCompaniesKeepsTheSavedCompany() throws Exception {
        holder.putSelectedCompany(2);
        // With the server down the company load fails, and the screen shows an error dialog that
        // pressOk confirms.
        TestUtil.stopServer();
        OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        OffersTest.pressOk(R.string.error_get_companies);
        ((EditText) activity.findViewById(R.id.number)).setText("200100");
        save(activity);
        // The company list never loaded, so the saved company stays as it was.
        assertEquals(2, holder.getSelectedCompany());
        assertEquals("200100", holder.getCreditNumber());
    }

    @Test
    public void menuItemsAndUpArrow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_options);
        // Picking the options item on the main screen starts the options screen with this intent.
        Intent intent = TestUtil.waitForStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        // The same intent opens the screen, as if the system had started it.
        OptionsActivity activity = options(intent);
        // On the options screen the options item does nothing.
        shadowOf(activity).clickMenuItem(R.id.action_options);
        shadowOf(activity).clickMenuItem(R.id.action_uservoice);
        // The feedback item starts a view intent for the feedback web page.
        assertEquals("https://feedback.citycab.example/", TestUtil.waitForStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noInternetDialogFollowsConnectivity() throws Exception {
        OptionsActivity activity = options(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Null network info means no active connection, and the broadcast lets the app react to
        // it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> texts = new ArrayList<>();
        // Exactly one view in the dialog carries the no-internet text.
        dialog.getWindow().getDecorView().findViewsWithText(texts, app.getString(R.string.error_not_internet), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, texts.size());
        // A connected Wi-Fi network plus another broadcast must close the same dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
