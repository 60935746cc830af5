/*
 * Shows a customer's pending order on a map and collects taxi offers for it until one is accepted.
 * Offers arrive three ways: already stored in the order at creation, from a server request on
 * every resume, and from Faye push channels that are subscribed only while the activity is
 * resumed. Each offer adds a car marker, records the car id in carOffersIds so that location
 * pushes move only offering cars, and refits the view. Tapping a car opens a dialog, and accepting
 * its offer saves last-order info and moves to CarInWayActivity.
 */
package com.talritix.xtaxi.views.offers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bravalin.httprequests.HttpRequest;
import com.google.gson.Gson;
import com.talritix.xtaxi.CarLocationsContainer;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.HideLoadingCallback;
import com.talritix.xtaxi.callbacks.wrappers.AutoLoginWrapper;
import com.talritix.xtaxi.callbacks.wrappers.SaveWrapper;
import com.talritix.xtaxi.containers.CarMarkersManager;
import com.talritix.xtaxi.data_holders.CarsInfoHolder;
import com.talritix.xtaxi.data_holders.LastOrderInfo;
import com.talritix.xtaxi.dialogs.CarInfoDialog;
import com.talritix.xtaxi.faye_client.FayeClientManager;
import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.CarLocation;
import com.talritix.xtaxi.json_models.Offer;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.map_tools.ExtMarker;
import com.talritix.xtaxi.utils.Delayer;
import com.talritix.xtaxi.views.MapWithCustomTools;
import com.talritix.xtaxi.views.car_in_way.CarInWayActivity;
import com.talritix.xtaxi.views.main.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OffersActivity extends BaseActivity {

    /**
     * Map fragment found in initViews; it must be set before initMap and initCarMarkersManager use
     * it.
     */
    private MapWithCustomTools tMap;
    private CarMarkersManager carMarkersManager;
    private GeoPoint orderPoint;

    private Order order;

    private CarsInfoHolder carsInfoHolder = BaseApp.getCarsInfoHolder();

    private FayeClientManager fayeClientManager;

    /**
     * Ids of cars that currently have an offer; location pushes for any other car are ignored.
     */
    private HashSet<Long> carOffersIds = new HashSet<>();

    /**
     * Starts true to match the lockInterface call in initMap; the first offer unlocks the map and
     * removing the last marker locks it again.
     */
    private boolean mapIsLocked = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.offers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        fayeClientManager = new FayeClientManager(BaseApp.SERVER_URL + ":8000/taxi");

        order = getIntentOrder();
        // Built before initMap, which pins the order at this point.
        orderPoint = new GeoPoint(order.getStartLocation().getLatitude(), order.getStartLocation().getLongitude());

        carsInfoHolder.setRequestReviews(true);

        // Order matters: initViews sets tMap, initMap and initCarMarkersManager both use it, and
        // initOffersMarkers needs the marker manager.
        initViews();
        initMap();
        initCarMarkersManager();
        initOffersMarkers();

        viewIsLoadedAfterDelay();

        Toast.makeText(this, R.string.toast_waiting_for_offers, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume to pick up offers created while paused; markOfferOnMap replaces an
        // offer it already holds, so repeats add no duplicates.
        requestOffersFromServer();

        // Channel names include the customer and city, so onPause must unsubscribe exactly the
        // same strings.
        fayeClientManager.subscribe("/cars/locations", new OnFayeLocationReceived());
        fayeClientManager.subscribe("/" + order.getCustomer() + "/offers/created", new OnFayeOfferReceived());
        fayeClientManager.subscribe("/" + order.getCustomer() + "/offers/removed", new OnFayeOfferRemoved());
        fayeClientManager.subscribe("/orders/" + order.getCity() + "/removed", new OnFayeOrderRemoved());
    }

    @Override
    protected void onPause() {
        super.onPause();

        fayeClientManager.unsubscribe("/cars/locations");
        fayeClientManager.unsubscribe("/" + order.getCustomer() + "/offers/created");
        fayeClientManager.unsubscribe("/" + order.getCustomer() + "/offers/removed");
        fayeClientManager.unsubscribe("/orders/" + order.getCity() + "/removed");
    }

    private void onOrderOverdue() {
        showErrorMessage(R.string.error_order_overdue, new Callback() {
            @Override
            public void call(Object... args) {
                runActivity(MainActivity.class);
            }
        });
    }

    private void initOffersMarkers() {
        // Iterates over a copy because markOfferOnMap removes from and adds to order.getOffers();
        // iterating the live list would throw ConcurrentModificationException.
        ArrayList<Offer> offers = new ArrayList<>(order.getOffers());
        for (Offer offer : offers) {
            markOfferOnMap(offer);
        }
        // Posts one redraw to the main thread through Delayer with zero delay, after all markers
        // are placed.
        invalidateMapInMain();
    }

    private void requestOffersFromServer() {
        BaseApp.api.listOrderOffers(order.getId(), new SaveWrapper(new Callback() {
            @Override
            public void call(Object... args) {
                // The success callback's first argument is expected to be an Offer array; a null
                // array is skipped.
                Offer[] offers = (Offer[])args[0];
                if (offers != null) {
                    for (Offer offer : offers) {
                        markOfferOnMap(offer);
                    }
                    invalidateMapInMain();
                }
            }
        }), new AutoLoginWrapper(null), null);
    }

    private void markOfferOnMap(Offer offer) {
        // The first offer unlocks the map interface that initMap locked.
        if (mapIsLocked) {
            tMap.unlockInterface();
            tMap.getMap().invalidate();
            mapIsLocked = false;
        }

        // A car keeps one offer in the order: an offer seen again replaces the earlier copy.
        order.getOffers().remove(getOffer((int) offer.getCarId()));
        order.getOffers().add(offer);
        carsInfoHolder.requestInfo((int)offer.getCarId());

        // The marker starts at the car position carried by the offer, moved near the order point
        // when that position is 0,0.
        carMarkersManager.put(fixCarLocation(fixCarLocation(new CarLocation(offer.getCar()))));
        // Registering the id lets OnFayeLocationReceived move this car's marker from now on.
        carOffersIds.add(offer.getCarId());

        // Refits the view so every car marker and the order point are visible.
        focusOnAllPoints();
        tMap.getMap().invalidate();
    }

    private void deleteOfferFromMap(Offer offer) {
        BaseApp.log("deleteOfferFromMap Offers: " + order.getOffers());
        // A size of 1 means the marker about to be removed is the last one, so the interface is
        // locked first.
        if (carMarkersManager.size() == 1 && !mapIsLocked) {
            tMap.lockInterface();
            tMap.invalidate();
            mapIsLocked = true;
        }

        carMarkersManager.remove((int) offer.getCarId());
        // Dropping the id stops later location pushes from putting this car back on the map.
        carOffersIds.remove(offer.getCarId());
        order.getOffers().remove(getOffer((int)offer.getCarId()));
        BaseApp.log("Offers: " + order.getOffers());
    }

    // A car without a known position is placed at a random spot near the order's start point
    private CarLocation fixCarLocation(CarLocation loc) {
        // An exact 0,0 position is taken to mean the position is unknown.
        if (loc.getLat() == 0 && loc.getLng() == 0) {
            // Math.random()/10 lies in [0, 0.1), so the car lands up to 0.1 degree north and east
            // of the start; for example, start 55.75, 37.62 with randoms 0.5 and 0.3 gives 55.80,
            // 37.65.
            double dx = Math.random() / 10;
            double dy = Math.random() / 10;
            loc.setLat(order.getStartLocation().getLatitude() + dx);
            loc.setLng(order.getStartLocation().getLongitude() + dy);
        }

        return loc;
    }

    private void initViews() {
        tMap = (MapWithCustomTools)getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private void initCarMarkersManager() {
        carMarkersManager = new CarMarkersManager(tMap.getMap(), getResources().getDrawable(R.drawable.car_pin));
        // Markers for cars that have offers are drawn whatever the cars' availability.
        carMarkersManager.setOnlyAvailable(false);
        carMarkersManager.setOnCarClickListener(new CarMarkersManager.OnCarClickListener() {
            @Override
            public void onCarClick(int carId) {
                // Opens the car's details with the offer's delivery time and an accept listener
                // attached.
                new CarInfoDialog(OffersActivity.this, BaseApp.getCarsInfoHolder(), carId, true, true)
                        .setOnOfferAcceptListener(new OnOfferAcceptListener())
                        .setApproxDeliveryTime(getOffer(carId).getDeliveryAt()).show();
            }
        });
    }

    private void initMap() {
        MapView map = tMap.getMap();

        // Locked until the first offer arrives; see mapIsLocked.
        tMap.lockInterface();
        tMap.setCenterOnUserPosition(false);

        ExtMarker orderPos = new ExtMarker(map);
        orderPos.setIcon(getResources().getDrawable(R.drawable.order_pin));
        orderPos.setPosition(orderPoint);
        // Centers the order icon on its point instead of anchoring it at an edge.
        orderPos.setAnchor(0.5f, 0.5f);
        orderPos.show();

        // Initial zoom and center; focusOnAllPoints replaces them once offers appear.
        map.getController().setZoom(16);
        map.invalidate();
        map.getController().setCenter(orderPos.getPosition());
    }

    /**
     * Linear search that returns the first offer for the car, or null if there is none.
     */
    private Offer getOffer(int carId) {
        ArrayList<Offer> offers = order.getOffers();

        for (Offer offer : offers) {
            if (offer.getCarId() == carId) {
                return offer;
            }
        }

        return null;
    }

    private void invalidateMapInMain() {
        Delayer.performInMain(0, new Callback() {
            @Override
            public void call(Object... args) {
                tMap.invalidate();
            }
        });
    }

    /**
     * The driver's name is placed between two string resources, separated by spaces.
     */
    private String collectMessage(Car car) {
        return getString(R.string.warning_driver_in_way_1) + " "
                + car.getDriverName() + " "
                + getString(R.string.warning_driver_in_way_2);
    }

    private void focusOnAllPoints() {
        ArrayList<GeoPoint> points = carMarkersManager.getAllPoints();
        points.add(orderPoint);
        // The box covers every car marker plus the order start, so the customer sees all offers
        // relative to the pickup.
        BoundingBoxE6 box = BoundingBoxE6.fromGeoPoints(points);
        tMap.getMap().zoomToBoundingBox(box);
    }

    private void playSound() {
        // A new player is created for each sound and released in its completion listener.
        MediaPlayer player = MediaPlayer.create(this, R.raw.pop);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(false);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    public void onCancelOrder(View ignore) {
        showLoadingDialog();
        // On success the app returns to MainActivity; the loading dialog is hidden through
        // HideLoadingCallback.
        BaseApp.api.cancelOrder(order.getId(),
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        runActivity(MainActivity.class, true);
                    }
                },
                new AutoLoginWrapper(new Callback() {
                    @Override
                    public void call(Object... args) {
                        // The second argument is the error code, and a timeout gets its own message.
                        Integer code = (Integer) args[1];
                        if (code == HttpRequest.RESPONSE_CODE_TIMEOUT) {
                            showErrorMessage(R.string.error_socket_timeout);
                        } else {
                            showErrorMessage(R.string.error_cancel_order);
                        }
                    }
                }), new HideLoadingCallback(this));
    }

    private Gson serializer = new Gson();

    private Offer deserializeOffer(String json) {
        return serializer.fromJson(json, Offer.class);
    }

    private Order deserializeOrder(String json) {
        return serializer.fromJson(json, Order.class);
    }

    private void putOrderInfoToUserDataHolder() {
        long date;
        // With no delivery time, the order is taken as due 30 minutes from now (3 seconds in DEV);
        // nextTime adds one hour (30 seconds in DEV). Example in production at time T: date is
        // T+1,800,000 ms and nextTime is T+5,400,000 ms.
        if (order.getDeliveryAt() == null) {
            date = System.currentTimeMillis() + (BaseApp.APP_MODE == BaseApp.Mode.DEV ? 3000 : 30 * 60 * 1000);
        } else {
            date = order.getDeliveryAt().getTime();
        }

        LastOrderInfo orderInfo = new LastOrderInfo();
        orderInfo.setDate(date);
        orderInfo.setId(order.getId());
        // Needs order.getCarId() to be set and that car's info to be in carsInfoHolder, which is
        // why the accept flow sets the car id before calling this.
        orderInfo.setCarId((int)order.getCarId().longValue());
        orderInfo.setName(carsInfoHolder.getCar(orderInfo.getCarId()).getDriverName());
        orderInfo.setNextTime(orderInfo.getDate() + (BaseApp.APP_MODE == BaseApp.Mode.DEV
                ? 30 * 1000 : 1 * 60 * 60 * 1000));
        // Stored first, then a notification is scheduled from the same info.
        BaseApp.getUserDataHolder().putLastOrderInfo(orderInfo);
        orderInfo.scheduleNotification(this);
    }

    private class OnFayeLocationReceived implements Callback {

        @Override
        public void call(Object... args) {
            CarLocationsContainer container = serializer.fromJson(args[0].toString(), CarLocationsContainer.class);
            for (CarLocation l : container.getCars()) {
                // The id is cast to long so that it boxes to Long, matching the set's element
                // type; a boxed Integer would never be found.
                if (carOffersIds.contains((long)l.getCarId())) {
                    carMarkersManager.put(fixCarLocation(l));
                }
            }
            // Markers are updated here, and only the redraw is posted to the main thread.
            invalidateMapInMain();
        }
    }

    private class OnFayeOfferReceived implements Callback {
        @Override
        public void call(Object... args) {
            // Parsed where the push arrives, then the marker and sound are handled on the main
            // thread.
            final Offer offer = deserializeOffer(args[0].toString());

            Delayer.performInMain(0, new Callback() {
                @Override
                public void call(Object... args) {
                    markOfferOnMap(offer);
                    playSound();
                }
            });
        }
    }

    private class OnFayeOfferRemoved implements Callback {
        @Override
        public void call(Object... args) {
            final Offer offer = deserializeOffer(args[0].toString());
            Delayer.performInMain(0, new Callback() {
                @Override
                public void call(Object... args) {
                    deleteOfferFromMap(offer);
                    // Refits the view to the cars that remain.
                    focusOnAllPoints();
                }
            });
        }
    }

    private class OnFayeOrderRemoved implements Callback {
        @Override
        public void call(Object... args) {
            final Order removedOrder = deserializeOrder(args[0].toString());
            // The city channel reports removals for all of the city's orders; only a match on this
            // order's id ends the wait.
            if (removedOrder.getId() == order.getId()) {
                Delayer.performInMain(0, new Callback() {
                    @Override
                    public void call(Object... args) {
                        onOrderOverdue();
                    }
                });
            }
        }
    }

    private class OnOfferAcceptListener implements CarInfoDialog.OnOfferAcceptClickListener {
        @Override
        public void onOfferAccept(int carId) {
            // Null when the offer was removed after the dialog opened; in that case the accept is
            // ignored.
            final Offer offer = getOffer(carId);
            if (offer != null) {
                showLoadingDialog();
                BaseApp.api.acceptOffer(order.getId(), offer.getId(), new Callback() {
                    @Override
                    public void call(Object... args) {
                        // The order is switched only after the customer dismisses the
                        // driver-on-the-way warning.
                        showWarningMessage(collectMessage(offer.getCar()), new Callback() {
                            @Override
                            public void call(Object... args) {
                                // Car, company and status are set before
                                // putOrderInfoToUserDataHolder reads the car id and before the
                                // order is handed to CarInWayActivity.
                                order.setCarId(offer.getCarId());
                                order.setCompanyId(offer.getCar().getCompanyId());
                                order.setStatus(Order.StatusValues.Accepted);
                                putOrderInfoToUserDataHolder();
                                runActivity(CarInWayActivity.class, order);
                                // Finishes so that Back does not return to the offers screen for
                                // an order that is already accepted.
                                finish();
                            }
                        });
                    }
                }, new AutoLoginWrapper(new Callback() {
                    @Override
                    public void call(Object... args) {
                        // As in onCancelOrder, args[1] holds the error code, and a timeout gets
                        // its own message.
                        Integer code = (Integer) args[1];
                        if (code == HttpRequest.RESPONSE_CODE_TIMEOUT) {
                            showErrorMessage(R.string.error_socket_timeout);
                        } else {
                            showErrorMessage(R.string.error_on_accept_offer);
                        }
                    }
                }), new HideLoadingCallback(OffersActivity.this));
            }

        }
    }
}
