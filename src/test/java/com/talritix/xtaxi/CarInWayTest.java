/*
 * Tests the stage after a car is accepted. acceptedOrder creates an order through OffersTest's
 * helpers, has the server's driver endpoint offer a car, and accepts that offer as the customer.
 * It then reads the order back as the app would. Each test drives server-side events such as
 * moving, arriving and performing through /driver/ URLs, waiting first for the app's channel
 * subscriptions. It then checks the map markers, the dialogs, the start and stop tasks sent to
 * FayeInfoMonitor, notifications, cancellation and the scheduled-order screen.
 */
package com.talritix.xtaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.services.FayeInfoMonitor;
import com.talritix.xtaxi.utils.TimeConverter;
import com.talritix.xtaxi.views.car_in_way.CarInWayActivity;
import com.talritix.xtaxi.views.scheduled.ScheduledActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarInWayTest extends ServerTestBase {

    @After
    public void after() {
        OffersTest.pauseScreens();
    }

    private Order acceptedOrder() throws Exception {
        return acceptedOrder(1);
    }

    /** An order that the car offered and the customer accepted on their other device, as the app reads it. */
    private Order acceptedOrder(int car) throws Exception {
        Order order = OffersTest.newOrder(false, null);
        String cookie = TestUtil.signIn(OffersTest.phone);
        // The offer id is parsed from the driver endpoint's response by OffersTest.id and used in
        // the accept URL.
        long offer = OffersTest.id(TestUtil.http("/driver/offer?order=" + order.getId() + "&car=" + car, "", null));
        TestUtil.http("/api/v1/orders/" + order.getId() + "/accept/" + offer, "", cookie);
        // The order is reloaded from the server so it carries the accepted state, not the one
        // built before the offer.
        return new Gson().fromJson(TestUtil.http("/api/v2/orders/current", null, cookie), Order.class);
    }

    private static int nextMonitorTask() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each call consumes one queued service start; −1 means none was queued or it had no task
        // extra.
        return i == null ? -1 : i.getIntExtra(FayeInfoMonitor.TASK, -1);
    }

    @Test
    public void carMovesArrivesAndPerforms() throws Exception {
        Order order = acceptedOrder();
        ActivityController<CarInWayActivity> c = OffersTest.open(CarInWayActivity.class, order);
        CarInWayActivity activity = c.get();
        // The dialog must be confirmed before the map's two markers are counted.
        OffersTest.pressOk(R.string.car_in_way_see_the_car);
        assertEquals(2, OffersTest.markers(activity).size());

        // Subscribing first ensures the move is not published before the app listens on the car's
        // channel.
        OffersTest.waitSubscribed("/cars/1/locations");
        TestUtil.http("/driver/move?car=1&lat=53.95&lon=27.6", "", null);
        // The marker is matched within 1e-5 degrees of the new latitude to allow for
        // floating-point rounding.
        TestUtil.waitFor(() -> OffersTest.markers(activity).stream().anyMatch(m -> Math.abs(m.getPosition().getLatitude() - 53.95) < 1e-5));

        // the monitor watches only while the screen is not in front
        assertEquals(FayeInfoMonitor.TASK_STOP, nextMonitorTask());
        // Each lifecycle change queues exactly one monitor start: RUN on pause and STOP on resume.
        c.pause();
        assertEquals(FayeInfoMonitor.TASK_RUN, nextMonitorTask());
        c.resume();
        assertEquals(FayeInfoMonitor.TASK_STOP, nextMonitorTask());

        OffersTest.waitSubscribed("/" + OffersTest.phone + "/info");
        TestUtil.http("/driver/arrive?order=" + order.getId(), "", null);
        OffersTest.pressOk(R.string.car_in_way_arrived);
        assertEquals(activity.getString(R.string.car_in_way_car_arrived), ((TextView) activity.findViewById(R.id.msg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
        c.pause();
        // Once the car has arrived, pausing queues no monitor start at all.
        assertEquals(-1, nextMonitorTask());
        c.resume();

        TestUtil.http("/driver/perform?order=" + order.getId(), "", null);
        OffersTest.pressOk(R.string.car_in_way_good_speed);
        OffersTest.assertMainOpened();
    }

    @Test
    public void carWithoutDriverModThenLeavingTheScreen() throws Exception {
        ActivityController<CarInWayActivity> c = Robolectric.buildActivity(CarInWayActivity.class,
                new Intent().putExtra(BaseActivity.ORDER_KEY, acceptedOrder(2))).setup();
        OffersTest.pressOk(R.string.car_in_way_havent_mod);
        OffersTest.waitSubscribed("/cars/2/locations");
        // a position published on the car's channel, though the car has no marker
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + StubServer.HOST + ":" + StubServer.FAYE_PORT + "/taxi"))
                .POST(HttpRequest.BodyPublishers.ofString("[{\"channel\":\"/cars/2/locations\",\"data\":{\"car_id\":2,\"lat\":53.95,\"lng\":27.6}}]"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The message is posted straight to the FayeInfoMonitor channel server, bypassing
        // /driver/move; the log count confirms the app received it exactly once.
        TestUtil.waitFor(() -> OffersTest.logged("Received message on chanel /cars/2/locations") == 1);
        // The count stays at one because no car marker is added for this car.
        assertEquals(1, OffersTest.markers(c.get()).size());

        // leaving ends the info channel too, and each channel's connection is closed
        OffersTest.waitSubscribed("/" + OffersTest.phone + "/info");
        c.pause().stop().destroy();
        TestUtil.waitFor(() -> OffersTest.logged("Unsubscribed from /" + OffersTest.phone + "/info channel") == 1);
        // Two disconnect lines mean one connection closed for each channel, the car's and the info
        // channel.
        TestUtil.waitFor(() -> OffersTest.logged("Disonnected to Server") == 2);
    }

    @Test
    public void arrivedCarLoadedLaterShowsArrived() throws Exception {
        Order order = acceptedOrder();
        // The status is set locally and the cached cars info is cleared, so the screen must load
        // the car afterward and still pick the arrived pin.
        order.setStatus(Order.StatusValues.CarArrived);
        BaseApp.setCarsInfoHolder(null);
        CarInWayActivity activity = OffersTest.open(CarInWayActivity.class, order).get();
        OffersTest.pressOk(R.string.car_in_way_see_the_car);
        Drawable icon = ReflectionHelpers.getField(OffersTest.markers(activity).get(1), "icon");
        // Drawables are compared by their ConstantState, since each getDrawable call returns a new
        // instance.
        assertEquals(activity.getResources().getDrawable(R.drawable.car_pin_green).getConstantState(), icon.getConstantState());
    }

    @Test
    public void cancelAfterConfirming() throws Exception {
        CarInWayActivity activity = OffersTest.open(CarInWayActivity.class, acceptedOrder()).get();
        OffersTest.pressOk(R.string.car_in_way_see_the_car);
        activity.onCancel(null);
        OffersTest.pressOk(R.string.warning_cancel_are_you_sure);
        OffersTest.assertMainOpened();
    }

    @Test
    public void monitorNotifiesOnArrivalAndStops() throws Exception {
        Order order = acceptedOrder();
        Intent run = new Intent().putExtra(FayeInfoMonitor.TASK, FayeInfoMonitor.TASK_RUN);
        FayeInfoMonitor monitor = Robolectric.buildService(FayeInfoMonitor.class, run).create().startCommand(0, 1).get();
        // Starting the monitor with TASK_RUN marks the user as waiting for a car.
        assertTrue(BaseApp.getUserDataHolder().isWaitingForCar());
        OffersTest.waitSubscribed("/" + OffersTest.phone + "/info");
        TestUtil.http("/driver/arrive?order=" + order.getId(), "", null);

        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        TestUtil.waitFor(() -> notifications.size() == 1);
        assertEquals(monitor.getString(R.string.notification_car_arrived),
                notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After posting the arrival notification the monitor stops itself and clears the waiting
        // flag.
        assertTrue(shadowOf(monitor).isStoppedBySelf());
        assertFalse(BaseApp.getUserDataHolder().isWaitingForCar());
    }

    @Test
    public void scheduledShowsTimeAndCancels() throws Exception {
        // The order is scheduled an hour ahead; the screen shows the label followed by
        // TimeConverter's form of that same time.
        long at = System.currentTimeMillis() + 3600000;
        ScheduledActivity activity = OffersTest.open(ScheduledActivity.class, OffersTest.newOrder(true, at)).get();
        assertEquals(activity.getString(R.string.scheduled_order_time) + " " + TimeConverter.toDateTime(at),
                ((TextView) activity.findViewById(R.id.deliveryAt)).getText().toString());
        activity.onCancel(null);
        OffersTest.pressOk(R.string.warning_cancel_are_you_sure);
        OffersTest.assertMainOpened();
    }
}
