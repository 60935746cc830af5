/*
 * Follows an accepted taxi order until the car arrives and the trip is performed. A Faye channel
 * for the customer delivers status events for the whole life of the screen. A second channel
 * streams the car's location only while the screen is resumed; when paused with the order still
 * Accepted, the FayeInfoMonitor service is started instead, and onResume stops it. Car details
 * come from the shared CarsInfoHolder, from its cache or by request, and decide whether a car
 * marker is shown. Each position change refits the map around the order point, the car and the
 * user.
 */
package com.talritix.xtaxi.views.car_in_way;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.HideLoadingCallback;
import com.talritix.xtaxi.callbacks.wrappers.AutoLoginWrapper;
import com.talritix.xtaxi.callbacks.wrappers.SaveWrapper;
import com.talritix.xtaxi.data_holders.CarsInfoHolder;
import com.talritix.xtaxi.dialogs.CarInfoDialog;
import com.talritix.xtaxi.faye_client.FayeClientManager;
import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.CarLocation;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.map_tools.ExtMarker;
import com.talritix.xtaxi.services.FayeInfoMonitor;
import com.talritix.xtaxi.utils.Delayer;
import com.talritix.xtaxi.views.MapWithCustomTools;
import com.talritix.xtaxi.views.main.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CarInWayActivity extends BaseActivity {

    private FayeClientManager fayeClientManager;

    private Order order;

    private CarsInfoHolder carsInfoHolder;

    private ExtMarker carMarker;
    private ExtMarker orderMarker;

    private int carMarkerIconRes;

    private Button cancelBtn;
    private TextView msg;

    private MapWithCustomTools tMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_in_way);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // The Faye server is reached on port 8000 of the app's server URL under the /taxi path.
        fayeClientManager = new FayeClientManager(BaseApp.SERVER_URL+":8000/taxi");
        carsInfoHolder = BaseApp.getCarsInfoHolder();
        order = getIntentOrder();

        initViews();
        initMap();
        initCarInfoHolder();
        // This status channel stays subscribed from creation to onDestroy, unlike the location
        // channel, which follows resume and pause.
        fayeClientManager.subscribe("/" + order.getCustomer() + "/info", new OnInfoReceived());
        viewIsLoadedAfterDelay();

        // Runs after initViews because it touches msg and cancelBtn; an order opened already in
        // CarArrived state shows the arrived layout at once.
        initByCurrentOrderStatus();
    }

    /**
     * Statuses other than Accepted and CarArrived change nothing here.
     */
    private void initByCurrentOrderStatus(){
        if (order.getStatus() == Order.StatusValues.Accepted){
            carMarkerIconRes = R.drawable.car_pin;
        } else if (order.getStatus() == Order.StatusValues.CarArrived){
            msg.setText(R.string.car_in_way_car_arrived);
            cancelBtn.setVisibility(View.GONE);
            carMarkerIconRes = R.drawable.car_pin_green;
            // The car marker exists only once car info has loaded and the car has the driver mod.
            if (carMarker != null) {
                carMarker.setIcon(getResources().getDrawable(carMarkerIconRes));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is stopped first, so the screen alone handles events while it is in front.
        stopFayeMonitor();
        fayeClientManager.subscribe("/cars/" + order.getCarId() + "/locations", new OnFayeLocationReceived());
    }

    @Override
    protected void onPause() {
        super.onPause();
        fayeClientManager.unsubscribe("/cars/" + order.getCarId() + "/locations");
        // While this screen is not in front the monitor watches for the car's arrival.
        if (order.getStatus() == Order.StatusValues.Accepted) {
            runFayeMonitor();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fayeClientManager.unsubscribe("/" + order.getCustomer() + "/info");
    }

    private void runFayeMonitor(){
        Intent intent = new Intent(this, FayeInfoMonitor.class);
        intent.putExtra(FayeInfoMonitor.TASK, FayeInfoMonitor.TASK_RUN);
        intent.putExtra(FayeInfoMonitor.CUSTOMER, order.getCustomer());
        startService(intent);
    }

    private void stopFayeMonitor(){
        Intent intent = new Intent(this, FayeInfoMonitor.class);
        intent.putExtra(FayeInfoMonitor.TASK, FayeInfoMonitor.TASK_STOP);
        startService(intent);
    }

    private void initCarInfoHolder(){
        // Reviews are requested along with car info, so the car info dialog opened from the marker
        // has them.
        carsInfoHolder.setRequestReviews(true);
        Car car = carsInfoHolder.getCar(order.getCarId().intValue());
        if (car != null){
            onCarGet(car);
        } else {
            // On a cache miss, a listener is registered before the request is sent; it hears about
            // any car, so it filters by this order's car id.
            carsInfoHolder.setCarInfoListener(new CarsInfoHolder.OnCarInfoGetListener() {
                @Override
                public void onCarInfoGet(final int carId) {
                    // The reply is handled on the main thread with no delay, and any exception
                    // there is only printed.
                    Delayer.performInMain(0, new Callback() {
                        @Override
                        public void call(Object... args) {
                            try {
                                if (carId == order.getCarId()) {
                                    onCarGet(carsInfoHolder.getCar(order.getCarId().intValue()));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            carsInfoHolder.requestInfo(order.getCarId().intValue());
        }
    }

    private void onCarGet(Car car){
        // Without the driver mod no car marker is added, so the map frames only the order point
        // and the user's position.
        if (!car.isHasDriverMod()){
            showWarningMessage(R.string.car_in_way_havent_mod);
        } else {
            showWarningMessage(R.string.car_in_way_see_the_car);
            addCarMarker(car);
        }
        focusOnPoints();
        viewIsLoaded();
    }

    private void initViews(){
        tMap = (MapWithCustomTools)getSupportFragmentManager().findFragmentById(R.id.map);
        cancelBtn = (Button)findViewById(R.id.cancel);
        msg = (TextView)findViewById(R.id.msg);
    }

    private void initMap(){
        // Only markers stay interactive, and the map is kept from following the user so
        // focusOnPoints controls the view.
        tMap.lockInterfaceExceptMarkers();
        addOrderMarker();
        tMap.getMap().invalidate();
        tMap.setCenterOnUserPosition(false);
    }

    private void addCarMarker(final Car car){
        carMarker = new ExtMarker(tMap.getMap());
        // the car may load after the order's status was shown, so its icon follows the status too
        carMarker.setIcon(getResources().getDrawable(order.getStatus() == Order.StatusValues.CarArrived
                ? R.drawable.car_pin_green : R.drawable.car_pin));
        carMarker.setPosition(new GeoPoint(car.getLatitude(), car.getLongitude()));
        carMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                new CarInfoDialog(CarInWayActivity.this, carsInfoHolder, car.getId(), false, true).show();
                return true;
            }
        });
        carMarker.show();
    }

    private void addOrderMarker(){
        orderMarker = new ExtMarker(tMap.getMap());
        orderMarker.setIcon(getResources().getDrawable(R.drawable.order_pin));
        orderMarker.setPosition(new GeoPoint(order.getStartLocation().getLatitude(), order.getStartLocation().getLongitude()));
        orderMarker.show();
        // Zoom 17 centred on the pickup point is the first view, shown until the car and the
        // user's location are known.
        tMap.getMap().getController().setZoom(17);
        tMap.getMap().invalidate();
        tMap.getMap().getController().setCenter(orderMarker.getPosition());
        tMap.invalidate();
    }

    private void focusOnPoints(){
        // The box covers one to three points: the order point always, plus the car and the user's
        // position when known.
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        points.add(orderMarker.getPosition());
        // the car marker is absent when the car has no driver mod
        if (carMarker != null) {
            points.add(carMarker.getPosition());
        }
        // the current location is unknown until the first fix
        if (tMap.getCurrentLocation() != null) {
            points.add((GeoPoint)tMap.getCurrentLocation());
        }
        final BoundingBoxE6 box = BoundingBoxE6.fromGeoPoints(points);
        // The box is computed now, but the zoom is posted to the main thread, so map calls run
        // there whatever thread calls this method.
        Delayer.performInMain(0, new Callback() {
            @Override
            public void call(Object... args) {
                tMap.getMap().zoomToBoundingBox(box);
                tMap.getMap().invalidate();
            }
        });
    }

    private void onCarArrived(){
        showWarningMessage(R.string.car_in_way_arrived, new Callback() {
            @Override
            public void call(Object... args) {
                // By now OnInfoReceived has set the status to CarArrived, so this hides the cancel
                // button, changes the message and turns the car pin green.
                initByCurrentOrderStatus();
            }
        });
    }

    private void onPerformed(){
        showWarningMessage(R.string.car_in_way_good_speed, new Callback() {
            @Override
            public void call(Object... args) {
                // Once the order is performed the screen hands over to MainActivity.
                runActivity(MainActivity.class, true);
            }
        });
    }

    public void onCancel(View view){
        // Cancelling needs confirmation; the negative button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning_header)
                .setMessage(R.string.warning_cancel_are_you_sure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelOrder();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    private void cancelOrder(){
        showLoadingDialog();
        // On success the user returns to MainActivity; the error callback is wrapped in
        // AutoLoginWrapper.
        BaseApp.api.cancelOrder(order.getId(), new Callback() {
            @Override
            public void call(Object... args) {
                runActivity(MainActivity.class);
            }
        }, new AutoLoginWrapper(new Callback() {
            @Override
            public void call(Object... args) {
                showErrorMessage(R.string.error_cancel_order);
            }
        }), new HideLoadingCallback(this));
    }

    private class OnFayeLocationReceived implements Callback{
        @Override
        public void call(Object... args) {
            Gson gson = new Gson();
            // Each location message is JSON text read into a CarLocation, whose lat and lng fields
            // become the marker position.
            CarLocation loc = gson.fromJson(args[0].toString(), CarLocation.class);
            // there is no car marker without the driver mod or before the car info has loaded
            if (carMarker == null) {
                return;
            }
            carMarker.setPosition(new GeoPoint(loc.getLat(), loc.getLng()));
            focusOnPoints();
        }
    }

    private class OnInfoReceived implements Callback{
        @Override
        public void call(Object... args) {
            String message = args[0].toString();
            try {
                JSONObject jMessage = new JSONObject(message);
                // Only the car_arrived and performed types are handled; other types are ignored,
                // and a message without a type field throws a JSONException that is only printed.
                if (jMessage.getString("type").equals("car_arrived")){
                    // The status changes at once on the receiving thread, while the UI reaction is
                    // posted to the main thread through a SaveWrapper.
                    order.setStatus(Order.StatusValues.CarArrived);
                    Delayer.performInMain(0, new SaveWrapper(new Callback() {
                        @Override
                        public void call(Object... args) {
                            onCarArrived();
                        }
                    }));
                } else if (jMessage.getString("type").equals("performed")){
                    order.setStatus(Order.StatusValues.Performed);
                    Delayer.performInMain(0, new SaveWrapper(new Callback() {
                        @Override
                        public void call(Object... args) {
                            onPerformed();
                        }
                    }));
                }
            } catch (JSONException e){
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }
}
