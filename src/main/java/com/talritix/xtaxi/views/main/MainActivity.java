/*
 * Main map screen: it shows free cars on the map, works out the user's city and starts order
 * creation from the point under the map's center. onCreate builds the car marker layer on the
 * picker's map and loads the current car list once. It then polls for a location and
 * reverse-geocodes it to a city, falling back to a manual ChooseCityMenu. While the screen is
 * resumed, live car positions arrive over a Faye subscription that is dropped in onPause, and the
 * city result is stored in BaseApp before viewIsLoaded is called.
 */
package com.talritix.xtaxi.views.main;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talritix.xtaxi.CarLocationsContainer;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.api.OsmApi;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.wrappers.AutoLoginWrapper;
import com.talritix.xtaxi.containers.CarMarkersManager;
import com.talritix.xtaxi.data_holders.LastOrderInfo;
import com.talritix.xtaxi.dialogs.CarInfoDialog;
import com.talritix.xtaxi.dialogs.MarkDriverDialogBuilder;
import com.talritix.xtaxi.faye_client.FayeClientManager;
import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.CarLocation;
import com.talritix.xtaxi.json_models.osm.GeocodeResponse;
import com.talritix.xtaxi.utils.Delayer;
import com.talritix.xtaxi.views.create_order.CreateOrderActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.osmdroid.api.IGeoPoint;

public class MainActivity extends BaseActivity {
    /**
     * Read once when the activity object is created; it decides whether car reviews are requested
     * and is passed to every car info dialog.
     */
    private boolean isUserRegistered = BaseApp.getUserDataHolder().isUserRegistered();
    private MapLocationPicker locationChooser;
    private CarMarkersManager carMarkersManager;
    private FayeClientManager fayeClientManager;
    private Button openOptionsBtn;

    /**
     * Intent extra holding an order id; when present and known to the user data holder, a driver
     * rating dialog opens at startup.
     */
    public static final String ORDER_INFO = "last_order";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        BaseApp.getCarsInfoHolder().setRequestReviews(isUserRegistered);

        locationChooser = (MapLocationPicker) getSupportFragmentManager().findFragmentById(R.id.location_chooser);
        openOptionsBtn = (Button) findViewById(R.id.open_option_btn);

        fayeClientManager = new FayeClientManager(BaseApp.SERVER_URL + ":8000/taxi");
        // Must follow the picker lookup, since the marker manager draws on the picker's map.
        initCarMarkersManager();

        initUserCity();
        requestAvailableCars();
        checkGeolocationServicesEnabled();

        processIntent(getIntent());
    }

    private void processIntent(Intent intent) {
        if(intent != null) {
            // -1 means "no order" and is also the default when the extra is absent.
            int orderId = intent.getIntExtra(ORDER_INFO, -1);

            if(orderId != -1) {
                LastOrderInfo info = BaseApp.getUserDataHolder().getLastOrderInfo(orderId);

                if(info != null) {
                    new MarkDriverDialogBuilder(this, info).show();
                    // The extra is removed only after the dialog is shown, so a later pass over
                    // this same Intent finds no order id and shows no second dialog.
                    intent.removeExtra(ORDER_INFO);
                }
            }
        }
    }

    private void requestAvailableCars() {
        BaseApp.api.getAvailableCars(new Callback() {
            public void call(Object... responseBody) {
                // The first argument is the Car array from the API; each car becomes a marker, and
                // the map is redrawn once after all are added.
                Car[] cars = (Car[])responseBody[0];

                for(Car car : cars) {
                    carMarkersManager.put(new CarLocation(car));
                }

                locationChooser.getMap().invalidate();
            }
        }, new AutoLoginWrapper(null), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkGeolocationServicesEnabled();

        // Subscribing on each resume and unsubscribing in onPause limits live position updates to
        // the time the screen is in the foreground.
        fayeClientManager.subscribe("/cars/locations", new OnFayeLocationReceived());
    }

    @Override
    protected void onPause() {
        super.onPause();

        fayeClientManager.unsubscribe("/cars/locations");
    }

    private void initCarMarkersManager() {
        carMarkersManager = new CarMarkersManager(locationChooser.getMap(), getResources().getDrawable(R.drawable.car_pin));
        carMarkersManager.setOnlyAvailable(true);

        carMarkersManager.setOnCarClickListener(new CarMarkersManager.OnCarClickListener() {
            @Override
            public void onCarClick(int carId) {
                new CarInfoDialog(MainActivity.this, BaseApp.getCarsInfoHolder(), carId, false, isUserRegistered).show();
            }
        });
    }

    private void checkGeolocationServicesEnabled() {
        boolean gpsEnabled = false, networkEnabled = false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // If the provider check throws, both flags stay false and the settings button is shown.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex){}

        // The button is hidden only when both the GPS and network providers are on; either one
        // being off shows it. This also runs in onResume, so returning from settings updates it.
        openOptionsBtn.setVisibility(gpsEnabled && networkEnabled ? View.GONE : View.VISIBLE);
    }

    private void initUserCity() {
        // Polls every 1000 ms until the picker has a current location, while the screen is not
        // finished.
        Delayer.performInMain(1000, new Callback() {
            @Override
            public void call(Object... responseBody) {
                if(isFinishing()) {
                    return;
                }
                if(locationChooser.getCurrentLocation() == null) {
                    // Each retry schedules one more 1000 ms callback, so only one poll is pending
                    // at a time.
                    initUserCity();
                } else {
                    initUserCity(locationChooser.getCurrentLocation());
                }
            }
        });
    }

    private void initUserCity(IGeoPoint loc) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        // In DEV mode, from 21:00 onward the geocode is skipped and the manual city menu is shown
        // instead.
        if(now.get(Calendar.HOUR_OF_DAY) >= 21 && BaseApp.APP_MODE == BaseApp.Mode.DEV) {
            onUserCityInitErr();
            return;
        }

        final double lat = loc.getLatitude();
        final double lng = loc.getLongitude();

        new OsmApi(BaseApp.api.getQueue()).reverseGeocode(lat, lng, new Callback() {
            @Override
            public void call(Object... responseBody) {
                // The full display name from the reverse geocode is matched against known city
                // keys and names; no match, or a request error below, leads to the manual menu.
                String usrCity = findUserCity(((GeocodeResponse) responseBody[0]).getDisplay_name());
                if (usrCity == null) {
                    MainActivity.this.onUserCityInitErr();
                } else {
                    BaseApp.setCurrentCity(usrCity);
                    MainActivity.this.onInitUserCitySuccess();
                }
            }
        }, new Callback() {
            @Override
            public void call(Object... responseBody) {
                MainActivity.this.onUserCityInitErr();
            }
        }, null);
    }

    private String findUserCity(String address) {
        // Keys are tried first; only if none matches are display names tried, and a matched name
        // is converted to the lowercase English key stored as the current city.
        String cityKey = parseCity(address, BaseApp.getCities().getCityKeys());
        if(cityKey == null) {
            String cityName = parseCity(address, BaseApp.getCities().getCityNames());

            if(cityName != null) {
                cityKey = BaseApp.getCities().getCityByName(cityName).getEn().toLowerCase();
            }
        }

        return cityKey;
    }

    private String parseCity(String addressString, List<String> cities) {
        // Splits on commas, lowercases and trims each part, and returns the first part found in
        // the list. For "Lenina 5, Minsk, Belarus" the parts are "lenina 5", "minsk" and
        // "belarus", so a list containing "minsk" yields "minsk", and a list containing none of
        // them yields null.
        StringTokenizer address = new StringTokenizer(addressString, ",");

        while(address.hasMoreTokens()) {
            String s = address.nextToken().toLowerCase().trim();

            if(cities.contains(s)) {
                return s;
            }
        }

        return null;
    }

    private void onInitUserCitySuccess() {
        viewIsLoaded();
    }

    private void onUserCityInitErr() {
        Toast.makeText(this, R.string.toast_not_determine_city, Toast.LENGTH_SHORT).show();
        // The menu lists city names; the chosen name is converted to its lowercase English key,
        // the same form findUserCity stores, before success is reported.
        new ChooseCityMenu(this, BaseApp.getCities().getCityNames(), new ChooseCityMenu.OnCitySelectListener() {
            @Override
            public void onCitySelect(String cityName) {
                BaseApp.setCurrentCity(BaseApp.getCities().getCityByName(cityName).getEn().toLowerCase());
                onInitUserCitySuccess();
            }
        }).show();
    }

    public void onCreateOrderBtnClick(View ignore) {
        // The picked point is the geo position under the map's center, where the location pin is
        // drawn.
        IGeoPoint point = locationChooser.getPickedPosition();
        Intent intent = new Intent(this, CreateOrderActivity.class);

        intent.putExtra(CreateOrderActivity.PICKED_LATITUDE_KEY, point.getLatitude());
        intent.putExtra(CreateOrderActivity.PICKED_LONGITUDE_KEY, point.getLongitude());
        // Favorite index, which is -1 unless a favorite was chosen and the map has not been
        // scrolled since.
        intent.putExtra(CreateOrderActivity.PICKED_FAVORITE_NUM_KEY, locationChooser.getSelectedFavoriteLocationNum());

        startActivity(intent);
    }

    public void onOpenOptionsBtnClick(View ignore) {
        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 0; no result is read here, and the button visibility is recomputed in
        // onResume when the user returns.
        startActivityForResult(callGPSSettingIntent, 0);
    }

    private class OnFayeLocationReceived implements Callback {
        @Override
        public void call(Object... responseBody) {
            Gson gson = new Gson();
            // The payload's string form is parsed as JSON into a container of car locations.
            CarLocationsContainer container = gson.fromJson(responseBody[0].toString(), CarLocationsContainer.class);

            for (CarLocation l : container.getCars()) {
                // Free cars are added or updated and their info is requested; any other state
                // removes that car's marker.
                if (l.getState() == Car.State.Free) {
                    carMarkersManager.put(l);
                    BaseApp.getCarsInfoHolder().requestInfo(l.getCarId());
                } else {
                    carMarkersManager.remove(l.getCarId());
                }
            }

            // The redraw is handed to Delayer.performInMain with zero delay instead of being
            // called directly from this callback.
            Delayer.performInMain(0, new Callback() {
                @Override
                public void call(Object... responseBody) {
                    locationChooser.getMap().invalidate();
                }
            });
        }
    }
}
