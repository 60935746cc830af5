/*
 * Exercises the driver-rating flow against StubServer: stored last-order info, the rating dialog
 * MainActivity opens for an intent carrying "last_order", sending the review, keeping and retrying
 * it by alarm, reminders, and GCM pushes turned into notifications. setUp gives each test fresh
 * shadows of the alarm and notification managers and stores PHONE as the app's user. acceptedOrder
 * builds a real accepted order on the server plus the matching local info, and signInApp gives the
 * app its own session. ratingDialog, nextAlarm and push then drive the app and read what it
 * scheduled or showed.
 */
package com.talritix.xtaxi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.data_holders.LastOrderInfo;
import com.talritix.xtaxi.data_holders.PendingReview;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.json_models.Review;
import com.talritix.xtaxi.receivers.OnAlarmReceiver;
import com.talritix.xtaxi.services.GcmIntentService;
import com.talritix.xtaxi.views.main.MainActivity;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.talritix.xtaxi.views.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPushTest extends ServerTestBase {
    /**
     * The same phone signs in on the server and is stored in the app, so orders made by
     * acceptedOrder belong to the app's user.
     */
    private static final String PHONE = "375297654321";
    /**
     * Order body posted to the server: only a city and a start point.
     */
    private static final String ORDER = "{\"city\":\"minsk\",\"start_location\":{\"latitude\":53.9023,\"longitude\":27.5619}}";
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Shadows are taken again in each test because Robolectric builds a new application per
        // test.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        BaseApp.getUserDataHolder().putUserPhone(PHONE);
    }

    /** Stores the info OffersActivity keeps for an order that car 1 took. */
    private LastOrderInfo storedInfo(int orderId) {
        // The date is now, and the name is the one ratingDialog checks in the dialog; the info is
        // stored so MainActivity can find it by id.
        LastOrderInfo info = new LastOrderInfo();
        info.setId(orderId);
        info.setCarId(1);
        info.setName("Ivan Petrov");
        info.setDate(System.currentTimeMillis());
        BaseApp.getUserDataHolder().putLastOrderInfo(info);
        return info;
    }

    /** An order of PHONE that car 1 accepted on the server. */
    private LastOrderInfo acceptedOrder() throws Exception {
        // The customer's other device signs in, and its cookie makes the created order and the
        // acceptance count as PHONE's.
        String cookie = TestUtil.signIn(PHONE);
        int id = JsonParser.parseString(TestUtil.http("/api/v1/orders", ORDER, cookie)).getAsJsonObject().get("id").getAsInt();
        // Driver side, with no cookie: car 1 offers on the order, and the offer's id is read back
        // for the accept path.
        String offer = JsonParser.parseString(TestUtil.http("/driver/offer?order=" + id + "&car=1", "", null)).getAsJsonObject().get("id").getAsString();
        TestUtil.http("/api/v1/orders/" + id + "/accept/" + offer, "", cookie);
        // The server order's id is reused for the local info, so a review sent from the dialog
        // lands on that order.
        return storedInfo(id);
    }

    /**
     * Makes the app's own session through its API. The one-element array lets the lambda set the
     * flag, and waitFor fails after 10 s if the first callback never runs.
     */
    private void signInApp() throws Exception {
        boolean[] done = {false};
        BaseApp.api.auth(new AuthData(PHONE, ""), args -> done[0] = true, null, null);
        TestUtil.waitFor(() -> done[0]);
    }

    private AlertDialog ratingDialog(Intent intent) {
        // setup drives MainActivity through create, start and resume. The latest alert dialog is
        // taken as the one raised for the intent's last_order, and the name check ties it to
        // storedInfo.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ivan Petrov", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        return dialog;
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm(String task) throws Exception {
        // peek leaves the alarm in place while waiting; getNextScheduledAlarm then removes it, so
        // the next call returns the following one.
        TestUtil.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(task, shadowOf(alarm.operation).getSavedIntent().getStringExtra("task"));
        return alarm;
    }

    /** Delivers a push as GCM does and waits until GcmIntentService has handled it. */
    private void push(String type, String message, String value) throws Exception {
        // Builds the extras as GCM delivers them; an untyped push carries only the message.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        if (type != null) gcm.putExtra("type", type).putExtra("value", value);
        // The ordered broadcast reaches the app's GCM receiver, which starts GcmIntentService once
        // the main looper idles.
        app.sendOrderedBroadcast(gcm, null);
        ShadowLooper.idleMainLooper();
        // Robolectric only records the start, so the service is built from the recorded intent and
        // run by hand. Stopping itself marks the push as handled.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        TestUtil.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private String text(int notificationId) {
        // Text of the notification posted under that id; this throws if there is no such
        // notification.
        return notifications.getNotification(notificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void reviewSent() throws Exception {
        LastOrderInfo info = acceptedOrder();
        signInApp();
        AlertDialog dialog = ratingDialog(new Intent(app, MainActivity.class).putExtra("last_order", info.getId()));
        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(4);
        ((EditText) dialog.findViewById(R.id.comment)).setText("Polite driver");
        // The positive button sends rating 4 and the comment; success shows the mark_driver_sent
        // toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> app.getString(R.string.mark_driver_sent).equals(ShadowToast.getTextOfLatestToast()));
        // A sent review leaves nothing pending, and the order's stored info is dropped too.
        assertNull(BaseApp.getUserDataHolder().getPendingReview());
        assertNull(BaseApp.getUserDataHolder().getLastOrderInfo(info.getId()));
        String reviews = TestUtil.http("/api/v1/cars/1/reviews", null, null);
        assertTrue(reviews.contains("\"rating\":4") && reviews.contains("Polite driver"));
    }

    @Test
    public void failedReviewIsKeptAndRetriedByAlarm() throws Exception {
        LastOrderInfo info = acceptedOrder();
        // Schedules this order's rating reminder before the dialog opens.
        info.scheduleNotification(app);
        // The app has no session yet, so the first send is refused; the order's reminder stays set beside the retry.
        ratingDialog(new Intent(app, MainActivity.class).putExtra("last_order", info.getId()))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two alarms are expected: the reminder set above and the retry for the refused review.
        TestUtil.waitFor(() -> alarms.getScheduledAlarms().size() == 2);
        // The reminder is expected first; it carries the whole stored info, checked here by id.
        Intent reminder = shadowOf(nextAlarm("raise_notification").operation).getSavedIntent();
        assertEquals(info.getId(), ((LastOrderInfo) reminder.getSerializableExtra("order_info")).getId());
        ShadowAlarmManager.ScheduledAlarm retry = nextAlarm("send_review");
        // The retry carries the pending review itself, tied to the same order.
        assertEquals(info.getId(), ((PendingReview) shadowOf(retry.operation).getSavedIntent().getSerializableExtra("review")).getOrderId());
        assertEquals(info.getId(), BaseApp.getUserDataHolder().getPendingReview().getOrderId());
        signInApp();
        // Now that the app has a session, the retry's PendingIntent is fired at once rather than
        // at its trigger time.
        retry.operation.send();
        TestUtil.waitFor(() -> BaseApp.getUserDataHolder().getPendingReview() == null);
        // The rating bar was never touched, and the review that arrives is expected to hold rating
        // 5.
        assertTrue(TestUtil.http("/api/v1/cars/1/reviews", null, null).contains("\"rating\":5"));
    }

    @Test
    public void rebootReschedulesPendingReview() throws Exception {
        // An empty review kept for order 42, as a failed send leaves one.
        BaseApp.getUserDataHolder().putPendingReview(new PendingReview(new Review(), 42));
        // On boot the app must schedule the send_review alarm again from the stored pending
        // review.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PendingReview review = (PendingReview) shadowOf(nextAlarm("send_review").operation).getSavedIntent().getSerializableExtra("review");
        assertEquals(42, review.getOrderId());
    }

    @Test
    public void acceptedOfferRemindsByAlarmToRateTheDriver() throws Exception {
        // The OffersTest helpers make a new order and open OffersActivity for it after car 1 has
        // offered.
        Order order = OffersTest.newOrder(false, null);
        TestUtil.http("/driver/offer?order=" + order.getId() + "&car=1", "", null);
        OffersActivity offers = OffersTest.open(OffersActivity.class, order).get();
        // Both markers and car 1's info must be present before the offer marker can be tapped.
        TestUtil.waitFor(() -> OffersTest.markers(offers).size() == 2 && BaseApp.getCarsInfoHolder().getCar(1) != null);
        // The second marker is taken as car 1's offer; its accept button and the confirmation
        // naming the driver accept it.
        OffersTest.tap(offers, OffersTest.markers(offers).get(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_btn).performClick();
        OffersTest.pressOk("Ivan Petrov");
        OffersTest.pauseScreens();

        // Fires the reminder at once. It posts notification 0, whose content intent opens
        // MainActivity for this order.
        nextAlarm("raise_notification").operation.send();
        TestUtil.waitFor(() -> notifications.getNotification(0) != null);
        AlertDialog dialog = ratingDialog(shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent());
        ((CheckBox) dialog.findViewById(R.id.remember)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // 7000 * 1000 ms is 7000 s, just under two hours from now; both the new alarm and the
        // stored next time must lie beyond it.
        long later = System.currentTimeMillis() + 7000 * 1000;
        assertTrue(nextAlarm("raise_notification").triggerAtTime > later);
        assertTrue(BaseApp.getUserDataHolder().getLastOrderInfo((int) order.getId()).getNextTime() > later);
    }

    @Test
    public void eachReminderOpensItsOwnOrder() throws Exception {
        for (int id : new int[]{7, 8}) {
            // Raises the reminders for orders 7 and 8 straight through the receiver.
            new OnAlarmReceiver().onReceive(app, new Intent().putExtra(OnAlarmReceiver.TASK, OnAlarmReceiver.TASK_RAISE_NOTIFICATION)
                    .putExtra(OnAlarmReceiver.ORDER_INFO_KEY, storedInfo(id)));
        }
        // Both use notification id 0, so the second replaces the first and its content intent must
        // open order 8.
        Intent tapped = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
        // String.valueOf compares the extra whatever its boxed type.
        assertEquals("8", String.valueOf(tapped.getExtras().get("last_order")));
    }

    @Test
    public void totalCostPushOpensRatingDialog() throws Exception {
        storedInfo(7);
        // A total_cost push for order 7; it is posted as notification 1, with the push message as
        // its text.
        push("total_cost", "Your ride cost 5.40", "{\"order_id\":7}");
        assertEquals("Your ride cost 5.40", text(1));
        // Tapping it starts StartActivity, which must go on to MainActivity with the rating dialog
        // for order 7.
        Robolectric.buildActivity(StartActivity.class, shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent()).setup();
        ratingDialog(TestUtil.waitForStartedActivity());
    }

    @Test
    public void orderAcceptedAndUntypedPushesNotify() throws Exception {
        push("order_accepted", "A car is on its way", null);
        // order_accepted uses the service's fixed notification id.
        assertEquals("A car is on its way", text(GcmIntentService.NOTIFICATION_ID));
        // Untyped pushes stack, each with the next id from the holder.
        push(null, "News one", null);
        push(null, "News two", null);
        // Ids 1 and 2 assume the holder's counter starts afresh in each test.
        assertEquals("News one", text(1));
        assertEquals("News two", text(2));
    }
}
