/*
 * Drives the order form against the test server, so every check reads back what the server stored
 * or refused. open runs the start screen to its hand-off, forces the current city and then calls
 * form. form builds CreateOrderActivity from an intent that carries the picked point and a
 * favourite index, and returns only once the start-position header has left its geocoding text.
 * register must run before open so the form sees a registered user. answer and waitForMessage work
 * on the latest alert dialog: the first fills its text field and confirms, the second waits for a
 * given message.
 */
package com.talritix.xtaxi;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.views.create_order.CreateOrderActivity;
import com.talritix.xtaxi.views.create_order.StartPosOptions;
import com.talritix.xtaxi.views.create_order.TimeOptions;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.talritix.xtaxi.views.scheduled.ScheduledActivity;
import com.talritix.xtaxi.views.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateOrderTest extends ServerTestBase {
    /**
     * register stores this phone, and the first test signs in with it to read the server's current
     * order.
     */
    static final String PHONE = "375291234567";

    /** Starts the app (time, cities, sign-in) in Minsk and opens the order form at a picked point. */
    static CreateOrderActivity open(double lat, double lng) throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Waiting for the start screen's next screen means startup has finished before the city
        // below is forced.
        TestUtil.waitForStartedActivity();
        // This is set after startup, so the forced city is the one in place when the form opens.
        BaseApp.setCurrentCity("minsk");
        // -1 does not point at any saved favourite, unlike the 0 the first test passes later to
        // reopen the first one.
        return form(lat, lng, -1);
    }

    static CreateOrderActivity form(double lat, double lng, int favorite) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrderActivity.class)
                .putExtra(CreateOrderActivity.PICKED_LATITUDE_KEY, lat)
                .putExtra(CreateOrderActivity.PICKED_LONGITUDE_KEY, lng)
                .putExtra(CreateOrderActivity.PICKED_FAVORITE_NUM_KEY, favorite);
        CreateOrderActivity a = Robolectric.buildActivity(CreateOrderActivity.class, intent).setup().get();
        StartPosOptions pos = a.findViewById(R.id.start_pos_opt);
        // The header shows the geocoding text while the address lookup runs, so tests never read
        // or submit a half-filled form.
        TestUtil.waitFor(() -> !pos.getHeader().equals(a.getString(R.string.create_order_geocoding)));
        return a;
    }

    static void register() {
        BaseApp.getUserDataHolder().putUserPhone(PHONE);
        BaseApp.getUserDataHolder().setUserRegistered(true);
    }

    /** Types text into the latest dialog's field and presses OK. */
    static void answer(String text) {
        // The latest dialog is the one the preceding onCallTaxi opened, and its custom view must
        // be an EditText or the cast fails.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void waitForMessage(int resId) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(resId);
        TestUtil.waitFor(() -> {
            // The message view is null while a dialog without a standard message is on top, such
            // as the input dialog, so polling continues.
            TextView m = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
            return m != null && text.equals(m.getText().toString());
        });
    }

    private static void pickupIn(CreateOrderActivity a, int minutes) {
        // Wall-clock time plus the offset, split into hour and minute for the time picker.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        ((TimeOptions) a.findViewById(R.id.time_opt)).setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // The day check catches crossing midnight, e.g. 23:50 plus 40 minutes gives 00:30, so the
        // tomorrow option is clicked. At year end the day numbers still differ (last day vs 1).
        if (c.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
            a.findViewById(R.id.tomorrow).performClick();
    }

    @Test
    public void orderFromPickedPointReachesOffersAndFavouriteFillsForm() throws Exception {
        // The user must be registered before the form opens.
        register();
        // A point in Brest while the user's city is Minsk: the order's city comes from the address.
        CreateOrderActivity a = open(52.0976, 23.6877);
        StartPosOptions pos = a.findViewById(R.id.start_pos_opt);
        assertEquals("Советская улица, 10", pos.getHeader());
        ((CheckBox) a.findViewById(R.id.basic)).setChecked(true);
        ((EditText) a.findViewById(R.id.text)).setText("Blue door");
        // Checking favourite makes ordering ask for a name, which answer supplies after
        // onCallTaxi.
        a.findViewById(R.id.favorite_check).performClick();
        a.onCallTaxi(null);
        answer("Work");

        // The order is created once the next screen starts, and the intent carries it.
        Intent next = TestUtil.waitForStartedActivity();
        assertEquals(OffersActivity.class.getName(), next.getComponent().getClassName());
        Order order = (Order) next.getSerializableExtra(BaseActivity.ORDER_KEY);
        // A separate sign-in with the same phone reads the server's copy, so the ids must match.
        JsonObject stored = JsonParser.parseString(TestUtil.http("/api/v2/orders/current", null, TestUtil.signIn(PHONE))).getAsJsonObject();
        assertEquals(stored.get("id").getAsLong(), order.getId());
        assertEquals("brest", stored.get("city").getAsString());
        assertEquals("basic", stored.getAsJsonArray("price_types").get(0).getAsString());
        assertEquals("Blue door", stored.get("comments").getAsString());
        // The name typed into the dialog becomes the first saved favourite.
        assertEquals("Work", BaseApp.getUserDataHolder().getFavoriteLocations()[0].getName());

        // Index 0 reopens that favourite, which must restore both the address and the comment.
        CreateOrderActivity fav = form(52.0976, 23.6877, 0);
        assertEquals("Советская улица, 10", ((StartPosOptions) fav.findViewById(R.id.start_pos_opt)).getHeader());
        assertEquals("Blue door", ((EditText) fav.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void refusalsShowTheirMessagesThenScheduledOrder() throws Exception {
        register();
        // A selected company with a credit number makes ordering ask for a password, which answer
        // supplies.
        BaseApp.getUserDataHolder().putSelectedCompany(1);
        BaseApp.getUserDataHolder().putCreditNumber("100200");
        CreateOrderActivity a = open(53.9023, 27.5619);

        // No price type is checked yet, so this is refused first.
        a.onCallTaxi(null);
        answer("4321");
        waitForMessage(R.string.error_pick_price);

        ((CheckBox) a.findViewById(R.id.universal)).setChecked(true);
        // A pickup only 5 minutes ahead is refused as too soon.
        pickupIn(a, 5);
        a.onCallTaxi(null);
        answer("4321");
        waitForMessage(R.string.error_create_order_time);

        pickupIn(a, 40);
        a.onCallTaxi(null);
        // A valid time with a wrong password gives the creditor error.
        answer("0000");
        waitForMessage(R.string.error_creditor_pass);

        // The same 40-minute time with the right password is accepted, and the future pickup leads
        // to the scheduled screen.
        a.onCallTaxi(null);
        answer("4321");
        assertEquals(ScheduledActivity.class.getName(), TestUtil.waitForStartedActivity().getComponent().getClassName());
    }
}
