/*
 * Tests the main map screen against the test server: free-car markers, city detection from the
 * device location, favourites and the car info and photo dialogs. setUp clears the static car
 * holder and city, then loads the server's cities into BaseApp before any screen is built.
 * startMain plants a last GPS fix on the shadow LocationManager before creating MainActivity, so
 * the screen's location and city come from it. markerLats reduces the map's markers to sorted,
 * rounded latitudes that compare directly with literal lists. takeOrder uses server endpoints to
 * make a car busy, and carDialog builds a CarInfoDialog only after a CarsInfoHolder has loaded
 * everything the dialog shows.
 */
package com.talritix.xtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.data_holders.CarsInfoHolder;
import com.talritix.xtaxi.dialogs.CarInfoDialog;
import com.talritix.xtaxi.dialogs.DriverPhotoDialog;
import com.talritix.xtaxi.json_models.Cities;
import com.talritix.xtaxi.json_models.FavoriteLocDesc;
import com.talritix.xtaxi.views.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMapTest extends ServerTestBase {
    /**
     * The customer whose orders make cars busy in these tests.
     */
    private static final String PHONE = "375297654321";
    /**
     * Order body for takeOrder, always starting at the same Minsk point.
     */
    private static final String ORDER = "{\"city\":\"minsk\",\"start_location\":{\"latitude\":53.9023,\"longitude\":27.5619}}";

    @Before
    public void setUp() throws Exception {
        // Clearing static app state left by earlier tests means each test gets a new car holder
        // and a city found from its own fix.
        BaseApp.setCarsInfoHolder(null);
        BaseApp.setCurrentCity(null);
        // A one-element array lets the lambda hand the callback's first argument out to the test
        // thread.
        Object[] cities = {null};
        BaseApp.api.getCities(args -> cities[0] = args[0], null, null);
        // Polls until the reply arrives, then installs the cities so MainActivity has them when
        // built.
        TestUtil.waitFor(() -> cities[0] != null);
        BaseApp.setCities((Cities) cities[0]);
    }

    /** MainActivity on a device whose last GPS fix is at lat/lng. */
    private MainActivity startMain(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current time so it reads as a fresh fix.
        fix.setTime(System.currentTimeMillis());
        // This must happen before the activity is built, so the screen finds the fix when it
        // starts.
        shadowOf(BaseApp.context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Latitudes of the map's markers, to 3 places (GeoPoint keeps microdegrees). */
    private static List<Double> markerLats(MapView map) {
        List<Double> res = new ArrayList<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker) res.add(Math.round(((Marker) o).getPosition().getLatitude() * 1000) / 1000.0);
        // Sorting makes the result independent of overlay order.
        Collections.sort(res);
        return res;
    }

    /** The server's car takes an order of PHONE, so it is busy; returns the order id. */
    private static int takeOrder(int car, String cookie) throws Exception {
        // The order is created as the signed-in customer.
        int id = JsonParser.parseString(TestUtil.http("/api/v1/orders", ORDER, cookie)).getAsJsonObject().get("id").getAsInt();
        // The driver endpoint needs no cookie and returns the offer whose id the customer accepts
        // next.
        String offer = JsonParser.parseString(TestUtil.http("/driver/offer?order=" + id + "&car=" + car, "", null)).getAsJsonObject().get("id").getAsString();
        TestUtil.http("/api/v1/orders/" + id + "/accept/" + offer, "", cookie);
        return id;
    }

    private static String text(View root, int id) {
        // Trimmed so padding in layout text does not break equality checks.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void mainMapShowsFreeCarsFollowsLocationsAndFindsCity() throws Exception {
        MainActivity activity = startMain(53.9023, 27.5619);
        MapView map = activity.findViewById(R.id.mapview);
        // All three of the server's free cars appear once the map has loaded them.
        TestUtil.waitFor(() -> markerLats(map).equals(List.of(52.099, 53.895, 53.904)));
        TestUtil.waitFor(() -> "minsk".equals(BaseApp.getCurrentCityKey()));
        // A fix inside a known city must not trigger the undetermined-city toast.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.toast_not_determine_city)));
        TestUtil.waitFor(() -> text(activity.getWindow().getDecorView(), R.id.address_desc).equals("проспект Независимости, 25, Минск"));

        // A moved free car follows (published once the map listens); car 2 taking an order is busy and leaves the map.
        TestUtil.waitFor(() -> {
            TestUtil.http("/driver/move?car=1&lat=53.903&lon=27.5625", "", null);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            return markerLats(map).contains(53.903);
        });
        // The accepted order makes car 2 busy, so the marker list shrinks to two entries.
        takeOrder(2, TestUtil.signIn(PHONE));
        TestUtil.waitFor(() -> markerLats(map).equals(List.of(52.099, 53.903)));

        // A tap on car 1's icon, just above its position on the screen, opens its info.
        TestUtil.waitFor(() -> BaseApp.getCarsInfoHolder().getCar(1) != null);
        // toPixels works in the map's projected space, so subtracting the intrinsic screen rect's
        // left and top turns the point into view-local touch coordinates. The extra 5 pixels up
        // land on the icon.
        Point p = map.getProjection().toPixels(new GeoPoint(53.903, 27.5625), null);
        Rect screen = map.getIntrinsicScreenRect(null);
        float x = p.x - screen.left, y = p.y - screen.top - 5;
        // Asserting the point is inside the view means a missed tap points to the projection, not
        // to an off-screen car.
        assertTrue(x > 0 && x < map.getWidth() && y > 0 && y < map.getHeight());
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point form a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 500 ms lets the gesture detector confirm a single tap, which it does only after
        // the double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CarInfoDialog);
        assertEquals("Ivan Petrov", text(dialog.getWindow().getDecorView(), R.id.name));
    }

    @Test
    public void unknownCityOpensMenuAndPickSetsCity() throws Exception {
        // A fix outside every city the server lists.
        MainActivity activity = startMain(55.75, 37.62);
        TestUtil.waitFor(() -> activity.findViewById(R.id.list) != null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_not_determine_city)));
        ListView list = activity.findViewById(R.id.list);
        // The list position is taken from the index of the city's name in the cities list, so both
        // orders must match.
        int brest = BaseApp.getCities().getCityNames().indexOf("Брест");
        list.performItemClick(list.getAdapter().getView(brest, null, list), brest, brest);
        assertEquals("brest", BaseApp.getCurrentCityKey());
        // Picking a city removes the menu list.
        assertNull(activity.findViewById(R.id.list));
    }

    @Test
    public void favouriteMovesMapAndLongPressDeletesIt() throws Exception {
        // The three favourites sit at latitudes 53.90, 53.91 and 53.92.
        FavoriteLocDesc[] favourites = new FavoriteLocDesc[3];
        for (int i = 0; i < 3; i++) {
            favourites[i] = new FavoriteLocDesc();
            favourites[i].setName("Place " + i);
            favourites[i].setLat(53.90 + i / 100.0);
            favourites[i].setLng(27.55);
        }
        BaseApp.getUserDataHolder().saveFavoriteLocations(favourites);
        MainActivity activity = startMain(53.9023, 27.5619);
        MapView map = activity.findViewById(R.id.mapview);
        ListView list = activity.findViewById(R.id.favorite_list);

        // Position 2 is the favourite at 53.92, which becomes the map centre.
        list.performItemClick(null, 2, 2);
        assertEquals(53.92, map.getMapCenter().getLatitude(), 0.001);

        // The long-press listener is called directly for position 1, which asks for confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper.
        ShadowLooper.idleMainLooper();
        FavoriteLocDesc[] left = BaseApp.getUserDataHolder().getFavoriteLocations();
        assertEquals(2, left.length);
        // Place 1 is gone, so Place 2 moves to index 1.
        assertEquals("Place 2", left[1].getName());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** A dialog for the car once the holder has its car, company, price types and reviews. */
    private CarInfoDialog carDialog(CarsInfoHolder holder, int carId) throws Exception {
        // requestInfo loads asynchronously, so the dialog is built only after company, price types
        // and reviews are in the holder.
        holder.requestInfo(carId);
        TestUtil.waitFor(() -> holder.getCompany(carId) != null && !holder.getPriceTypes().isEmpty() && holder.getReviews(carId) != null);
        CarInfoDialog dialog = new CarInfoDialog(Robolectric.buildActivity(Activity.class).setup().get(), holder, carId, false, true);
        dialog.show();
        return dialog;
    }

    @Test
    public void carDialogMergesPricesAndMasksReviewPhone() throws Exception {
        String cookie = TestUtil.signIn(PHONE);
        // Car 2 takes an order of this customer, so the customer can review that order.
        int order = takeOrder(2, cookie);
        // Built from calendar fields in the default time zone, so the displayed date equals those
        // fields in any zone.
        long date = new GregorianCalendar(2026, Calendar.MARCH, 7, 14, 5, 9).getTimeInMillis();
        TestUtil.http("/api/v1/orders/" + order + "/review", "{\"rating\":4,\"comment\":\"Polite\",\"date\":" + date + "}", cookie);
        CarsInfoHolder holder = new CarsInfoHolder(BaseApp.api, BaseApp.cache, BaseApp.imageViewLoader, true);
        CarInfoDialog dialog = carDialog(holder, 2);

        assertEquals("5678 AC-7", text(dialog.getWindow().getDecorView(), R.id.number));
        LinearLayout prices = (LinearLayout) dialog.findViewById(R.id.prices_container);
        // Car 2 has two price rows. Its standard price of 11 differs from the 12 that car 1 of the
        // same company shows below.
        assertEquals(2, prices.getChildCount());
        assertEquals("Универсал", text(prices.getChildAt(0), R.id.price_name));
        assertEquals("14 руб.", text(prices.getChildAt(0), R.id.per_time));
        assertEquals("Стандарт", text(prices.getChildAt(1), R.id.price_name));
        assertEquals("11 руб.", text(prices.getChildAt(1), R.id.per_time));
        assertEquals("2.5 km", text(prices.getChildAt(1), R.id.min_dist));
        LinearLayout reviews = (LinearLayout) dialog.findViewById(R.id.reviews_container);
        assertEquals("Polite", text(reviews.getChildAt(0), R.id.review));
        // The reviewer's phone is shown with its middle digits masked.
        assertEquals("(29) 7** **-21", text(reviews.getChildAt(0), R.id.phone));
        assertEquals("07.03.2026 14:05:09", text(reviews.getChildAt(0), R.id.date));

        // Car 1 of the same company keeps the company's own basic price, and has no reviews.
        CarInfoDialog other = carDialog(holder, 1);
        LinearLayout otherPrices = (LinearLayout) other.findViewById(R.id.prices_container);
        assertEquals("12 руб.", text(otherPrices.getChildAt(0), R.id.per_time));
        // With no reviews the container shows the placeholder text in its review view.
        assertEquals(BaseApp.context.getString(R.string.drv_info_empty_reviews),
                text(other.findViewById(R.id.reviews_container), R.id.review));
    }

    @Test
    public void photoDialogOpensOnceDownloaded() throws Exception {
        CarsInfoHolder holder = new CarsInfoHolder(BaseApp.api, BaseApp.cache, BaseApp.imageViewLoader, false);
        holder.requestInfo(4);
        // The dialog is built only after the driver photo has downloaded, since tapping the photo
        // relies on it.
        TestUtil.waitFor(() -> holder.getDriverPhoto(4) != null);
        CarInfoDialog dialog = new CarInfoDialog(Robolectric.buildActivity(Activity.class).setup().get(), holder, 4, true, false);
        dialog.show();
        // Tapping the small photo opens the full-size photo dialog.
        dialog.findViewById(R.id.photo).performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo instanceof DriverPhotoDialog);
        assertNotNull(((ImageView) photo.findViewById(R.id.photo)).getDrawable());
        // Tapping its container closes that dialog.
        photo.findViewById(R.id.container).performClick();
        assertFalse(photo.isShowing());
    }
}
