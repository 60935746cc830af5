/*
 * Tests the offers, car-in-way and scheduled screens against the test server, with Faye pushes as
 * the trigger for most changes. Each test gets a new customer and order from newOrder, and every
 * screen opened through open is recorded so after can pause it, ending its Faye subscriptions
 * before the next test. Before making the server push anything, tests wait in the FayeClient log
 * until the screen has subscribed to the channel, since earlier pushes would be missed. pressOk
 * waits for a message dialog and confirms it. Each created media player's shadow is collected so
 * tests can check whether an offer played a sound.
 */
package com.talritix.xtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.json_models.Cities;
import com.talritix.xtaxi.json_models.Offer;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.views.MapWithCustomTools;
import com.talritix.xtaxi.views.car_in_way.CarInWayActivity;
import com.talritix.xtaxi.views.main.MainActivity;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.talritix.xtaxi.views.scheduled.ScheduledActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OffersTest extends ServerTestBase {
    /**
     * The two %s are filled with the scheduled flag and delivery time, and a null delivery time
     * formats as the JSON literal null.
     */
    private static final String ORDER = "{\"city\":\"minsk\",\"start_location\":{\"latitude\":53.9023,\"longitude\":27.5619},"
            + "\"price_types\":[\"basic\"],\"scheduled\":%s,\"delivery_at\":%s}";
    /**
     * Static so the static helpers, which other test classes also call, share one list.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();
    /** A new customer per test, so Faye channels of earlier tests' screens never match. */
    static String phone;

    private Order order;
    private OffersActivity activity;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Supplies empty media info for any source, so a screen can set up playback under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // players is an instance field, so it starts empty in each test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        order = newOrder(false, null);
    }

    @After
    public void after() {
        pauseScreens();
    }

    /** Pauses the screens a test opened, which ends their Faye subscriptions. */
    static void pauseScreens() {
        // The list is cleared so the next test does not pause these controllers again.
        for (ActivityController<?> c : OPEN) c.pause();
        OPEN.clear();
    }

    /** Signs a new registered customer in through the app and creates an order for them from their other device. */
    static Order newOrder(boolean scheduled, Long deliveryAt) throws Exception {
        // Example: a nanoTime ending in 1234567 gives the base plus 1234567. floorMod keeps the
        // offset between 0 and 9999999 even for a negative nanoTime.
        phone = String.valueOf(375290000000L + Math.floorMod(System.nanoTime(), 10000000L));
        BaseApp.getUserDataHolder().putUserPhone(phone);
        BaseApp.getUserDataHolder().setUserRegistered(true);
        BaseApp.setCities(new Gson().fromJson(TestUtil.http("/api/v2/cities", null, null), Cities.class));
        boolean[] signedIn = {false};
        // Signing in through the app's api puts the app's own session on the new phone, and the
        // wait holds until the callback runs.
        BaseApp.api.auth(new AuthData(phone, null), args -> signedIn[0] = true, null, null);
        TestUtil.waitFor(() -> signedIn[0]);
        // A separate cookie for the same phone creates the order, as a second device would.
        String json = TestUtil.http("/api/v1/orders", String.format(ORDER, scheduled, deliveryAt), TestUtil.signIn(phone));
        return new Gson().fromJson(json, Order.class);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Order order) {
        // setup takes the screen through resume, so it starts loading and subscribing at once.
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent().putExtra(BaseActivity.ORDER_KEY, order)).setup();
        OPEN.add(c);
        return c;
    }

    static long id(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("id").getAsLong();
    }

    static void waitSubscribed(String channel) throws Exception {
        String line = "Subscribed to channel " + channel + " on Faye";
        // Polls Robolectric's captured log until the exact subscription line appears.
        TestUtil.waitFor(() -> ShadowLog.getLogsForTag("FayeClient").stream().anyMatch(l -> line.equals(l.msg)));
    }

    /** How many Faye log lines start with line. */
    static long logged(String line) {
        // Uses a prefix match and a count, so repeated subscriptions after a resume can be told
        // apart.
        return ShadowLog.getLogsForTag("FayeClient").stream().filter(l -> l.msg.startsWith(line)).count();
    }

    /** Waits for the message dialog whose text contains text and presses its button. */
    static void pressOk(String text) throws Exception {
        TestUtil.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into text, so a dialog without a message keeps
            // the poll going instead of throwing.
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, such as starting the next screen.
        ShadowLooper.idleMainLooper();
    }

    static void pressOk(int textId) throws Exception {
        pressOk(RuntimeEnvironment.getApplication().getString(textId));
    }

    static void assertMainOpened() throws Exception {
        assertEquals(MainActivity.class.getName(), TestUtil.waitForStartedActivity().getComponent().getClassName());
    }

    static MapView map(Activity screen) {
        // The MapView lives in the fragment at R.id.map, not directly in the activity's layout.
        return ((MapWithCustomTools) ((BaseActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static List<Marker> markers(Activity screen) {
        List<Marker> res = new ArrayList<>();
        for (Overlay o : map(screen).getOverlays()) if (o instanceof Marker) res.add((Marker) o);
        return res;
    }

    /** Taps the map just above the marker's point, on its icon, as a user would. */
    static void tap(Activity screen, Marker marker) {
        MapView map = map(screen);
        Point p = map.getProjection().toPixels(marker.getPosition(), null);
        Rect view = map.getIntrinsicScreenRect(null);
        // Calls the overlay manager's tap handler directly, skipping gesture timing. The point is
        // made view-local and moved 2 pixels up onto the icon.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x - view.left, p.y - view.top - 2, 0), map);
    }

    private int zoomButton() {
        // Tests read the zoom button's visibility as an indicator: GONE with no offer on the map,
        // VISIBLE once one is shown.
        return activity.findViewById(R.id.plus_btn).getVisibility();
    }

    @Test
    public void pushedOfferIsAcceptedIntoCarInWay() throws Exception {
        activity = open(OffersActivity.class, order).get();
        // The offer must be pushed only after this subscription exists.
        waitSubscribed("/" + phone + "/offers/created");
        assertEquals(View.GONE, zoomButton());
        // The offer's 7 minutes are what the car dialog later shows as the delivery time.
        TestUtil.http("/driver/offer?order=" + order.getId() + "&car=1&minutes=7", "", null);
        // Two markers means the order's point plus one per offer, and the car must also be loaded
        // for the tap to open its dialog.
        TestUtil.waitFor(() -> markers(activity).size() == 2 && BaseApp.getCarsInfoHolder().getCar(1) != null);
        assertEquals(View.VISIBLE, zoomButton());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The second marker is the offer's car, not the order's point.
        tap(activity, markers(activity).get(1));
        Dialog car = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) car.findViewById(R.id.approx_delivery_time)).getText().toString().contains("7"));
        car.findViewById(R.id.accept_btn).performClick();
        // Accepting asks for confirmation in a message that names the driver.
        pressOk("Ivan Petrov");
        Intent next = TestUtil.waitForStartedActivity();
        assertEquals(CarInWayActivity.class.getName(), next.getComponent().getClassName());
        Order accepted = (Order) next.getSerializableExtra(BaseActivity.ORDER_KEY);
        assertEquals(1L, (long) accepted.getCarId());
        assertEquals(Order.StatusValues.Accepted, accepted.getStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withdrawnOfferIsRemovedAndExpiredOrderLeadsToMain() throws Exception {
        // The offer exists before the screen opens, so it arrives through the fetch rather than a
        // push.
        long offer = id(TestUtil.http("/driver/offer?order=" + order.getId() + "&car=1", "", null));
        ActivityController<OffersActivity> c = open(OffersActivity.class, order);
        activity = c.get();
        TestUtil.waitFor(() -> markers(activity).size() == 2);
        waitSubscribed("/" + phone + "/offers/removed");
        // Offers fetched again on resume replace the earlier copies, so the withdrawal leaves none behind.
        Order shown = ReflectionHelpers.getField(activity, "order");
        Offer first = shown.getOffers().get(0);
        // Pausing ends the subscriptions and resuming fetches offers and subscribes again, which
        // is why the subscription line is expected twice.
        c.pause().resume();
        TestUtil.waitFor(() -> !shown.getOffers().contains(first));
        TestUtil.waitFor(() -> logged("Subscribed to channel /" + phone + "/offers/removed on Faye") == 2);
        TestUtil.http("/driver/withdraw?offer=" + offer, "", null);
        TestUtil.waitFor(() -> markers(activity).size() == 1);
        assertTrue(shown.getOffers().isEmpty());
        assertEquals(View.GONE, zoomButton());
        // The offer here was fetched, never pushed, and no player was created.
        assertTrue(players.isEmpty());

        // Expiry arrives on the city's removed-orders channel, which must be subscribed first.
        waitSubscribed("/orders/minsk/removed");
        TestUtil.http("/driver/expire?order=" + order.getId(), "", null);
        pressOk(R.string.error_order_overdue);
        assertMainOpened();
    }

    @Test
    public void cancelLeadsToMain() throws Exception {
        // A new order cancels without refusal, which leads to the main screen.
        open(OffersActivity.class, order).get().onCancelOrder(null);
        assertMainOpened();
    }

    @Test
    public void refusedCancelShowsErrorOnEachScreen() throws Exception {
        // The order is already cancelled on the server, so each screen's cancel is refused.
        TestUtil.http("/api/v1/orders/" + order.getId() + "/cancel", "", TestUtil.signIn(phone));
        open(OffersActivity.class, order).get().onCancelOrder(null);
        pressOk(R.string.error_cancel_order);

        // The local copy is made to look accepted by car 1, so the car-in-way screen can open with
        // it.
        order.setCarId(1);
        order.setStatus(Order.StatusValues.Accepted);
        CarInWayActivity carInWay = open(CarInWayActivity.class, order).get();
        // The car-in-way screen first shows its own message, which must be dismissed before
        // cancelling.
        pressOk(R.string.car_in_way_see_the_car);
        carInWay.onCancel(null);
        // Cancelling asks for confirmation before the refusal appears.
        pressOk(R.string.warning_cancel_are_you_sure);
        pressOk(R.string.error_cancel_order);

        // A delivery time lets the scheduled screen open with this order.
        order.setDeliveryAt(new Date());
        open(ScheduledActivity.class, order).get().onCancel(null);
        pressOk(R.string.warning_cancel_are_you_sure);
        pressOk(R.string.error_cancel_order);
    }
}
