/*
 * Checks where StartActivity sends the user: MainActivity for a new user, OffersActivity for a
 * registered user's open order, ScheduledActivity for a scheduled one. It also checks that GCM
 * registration is stored. Each test prepares the user data holder and, where needed, an order on
 * StubServer, then start() runs StartActivity and returns the intent of the activity it launches.
 */
package com.talritix.xtaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonParser;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.views.main.MainActivity;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.talritix.xtaxi.views.scheduled.ScheduledActivity;
import com.talritix.xtaxi.views.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends ServerTestBase {
    private static final String PHONE = "375291234567";
    /**
     * The two %s take scheduled and delivery_at; a null Long formats as null, which is JSON null.
     */
    private static final String ORDER = "{\"city\":\"minsk\",\"start_location\":{\"latitude\":53.9023,\"longitude\":27.5619},"
            + "\"price_types\":[\"basic\"],\"scheduled\":%s,\"delivery_at\":%s}";

    private Intent start() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = TestUtil.waitForStartedActivity();
        // StartActivity must finish once it has handed over.
        assertTrue(activity.isFinishing());
        return next;
    }

    private long registeredUserWithOrder(boolean scheduled, Long deliveryAt) throws Exception {
        UserDataHolder holder = BaseApp.getUserDataHolder();
        holder.putUserPhone(PHONE);
        // A stored phone and the registered flag make the start look for the user's orders rather
        // than register.
        holder.setUserRegistered(true);
        // The order is made through a second sign-in, as another device of the same phone would
        // make it.
        String order = TestUtil.http("/api/v1/orders", String.format(ORDER, scheduled, deliveryAt), TestUtil.signIn(PHONE));
        return JsonParser.parseString(order).getAsJsonObject().get("id").getAsLong();
    }

    @Test
    public void newUserReachesMain() throws Exception {
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
        // the cities the start fetched are now served from the cache, and complete still follows
        boolean[] completed = {false};
        // The flag is read without waiting, so complete must run inside getCities before it
        // returns.
        BaseApp.api.getCities(args -> { }, null, args -> completed[0] = true);
        assertTrue(completed[0]);
    }

    @Test
    public void pendingOrderOpensOffers() throws Exception {
        long id = registeredUserWithOrder(false, null);
        Intent next = start();
        assertEquals(OffersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, ((Order) next.getSerializableExtra("order")).getId());
    }

    @Test
    public void scheduledOrderOpensScheduled() throws Exception {
        // Delivery is an hour ahead: 3600000 ms.
        registeredUserWithOrder(true, System.currentTimeMillis() + 3600000);
        assertEquals(ScheduledActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void gcmRegistrationStoresIdAndVersion() throws Exception {
        BaseApp.getUserDataHolder().putUserPhone(PHONE);
        start();
        SharedPreferences prefs = BaseApp.context.getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        // Registration runs in the background, so this waits for both the stored id and the token.
        TestUtil.waitFor(() -> prefs.contains(StartActivity.PROPERTY_REG_ID) && BaseApp.getUserDataHolder().getToken() != null
                && !BaseApp.getUserDataHolder().getToken().isEmpty());
        String id = prefs.getString(StartActivity.PROPERTY_REG_ID, "");
        // The stub GCM builds ids from regid-, the package and the sender id.
        assertTrue(id.startsWith("regid-"));
        // appVersion is stored beside the id; 1 is the version code expected here.
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals(id, BaseApp.getUserDataHolder().getToken());
    }
}
