/*
 * Screen where the user turns a picked map point into a taxi order. onCreate reads the coordinates
 * and a favourite index from the intent extras. It then either reverse-geocodes the point or
 * prefills the form from a saved favourite. The expandable option panels hold the form state, and
 * AutoCollapse keeps only one open through the shared lastOpened field. The call button may ask
 * for a credit password and a favourite name; callTaxi then collects an Order from all panels,
 * validates it, sends it and opens the scheduled or offers screen on success.
 */
package com.talritix.xtaxi.views.create_order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.api.OsmApi;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.caches.Cache;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.HideLoadingCallback;
import com.talritix.xtaxi.callbacks.wrappers.AutoLoginWrapper;
import com.talritix.xtaxi.callbacks.wrappers.SaveWrapper;
import com.talritix.xtaxi.json_models.ErrorMessage;
import com.talritix.xtaxi.json_models.FavoriteLocDesc;
import com.talritix.xtaxi.json_models.Location;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.json_models.osm.GeocodeResponse;
import com.talritix.xtaxi.views.auth.AuthActivity;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.talritix.xtaxi.views.scheduled.ScheduledActivity;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class CreateOrderActivity extends BaseActivity {
    /**
     * Intent extras: the coordinates are doubles, and the favourite index is an int where -1
     * requests geocoding of the point instead of loading a saved favourite.
     */
    public static final String PICKED_LATITUDE_KEY = "picked_lat";
    public static final String PICKED_LONGITUDE_KEY = "picked_lng";
    public static final String PICKED_FAVORITE_NUM_KEY = "favorite_num";

    /**
     * The panel expanded most recently. It starts as the start-position panel and is what
     * AutoCollapse collapses when another panel begins to expand.
     */
    private ExpandOptionsView lastOpened;

    private StartPosOptions startPosOptions;
    private DateOptions dateOptions;
    private TimeOptions timeOptions;
    private CommentsOptions commentsOptions;
    private PricesOptions pricesOptions;
    private ImageView favoriteIcon;
    private View favoriteCheck;

    private IGeoPoint pickedPosition;

    /**
     * Set only by a successful reverse geocode. It stays null when the form was filled from a
     * favourite or geocoding failed, and collectDesc handles that case.
     */
    private GeocodeResponse geocodeResult;

    /**
     * Toggled by the star control. When true, the call button first asks for a name and stores the
     * form as a new favourite before ordering.
     */
    private boolean addToFavorite;

    //**********************************************************************************************
    // LIFE CYCLE
    //**********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_order);

        Bundle bundle;
        try {
            bundle = getIntent().getExtras();
            // If the intent has no extras bundle, the getDouble call throws and the screen closes.
            // A bundle without coordinates yields the point (-1, -1).
            pickedPosition = new GeoPoint(
                    bundle.getDouble(PICKED_LATITUDE_KEY, -1),
                    bundle.getDouble(PICKED_LONGITUDE_KEY, -1)
            );
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
            return;
        }

        initViews();
        // getInt returns 0 when the key is absent, so only an explicit -1 triggers geocoding. Any
        // other value must be a valid index into the stored favourites.
        int favoriteNum = bundle.getInt(PICKED_FAVORITE_NUM_KEY);
        if (favoriteNum == -1) geocodePickedPosition();
        else initFieldsByFavoriteNum(favoriteNum);
        addToFavorite = false;
    }

    //**********************************************************************************************
    // PRIVATE METHODS
    //**********************************************************************************************

    private void geocodePickedPosition() {
        OsmApi api = new OsmApi(BaseApp.api.getQueue());
        // Three callbacks are passed. Success fills the address, failure shows an address error
        // using the city key from getCity, and the third calls viewIsLoaded.
        api.reverseGeocode(pickedPosition.getLatitude(), pickedPosition.getLongitude(), "ru",
                new SaveWrapper(new Callback() {
                    @Override
                    public void call(Object... args) {
                        geocodeResult = (GeocodeResponse)args[0];

                        String streetAddress = null;
                        try {
                            streetAddress = geocodeResult.getAddress().getSimplyDisplayNameWithOutCity();
                        } catch (NullPointerException e) {}

                        // If the address, the street or any step on the way is null, streetAddress
                        // stays null and the panel shows an error with the current city's getRu
                        // name instead.
                        if (streetAddress == null) {
                            String currentCity = BaseApp.getCities().getCityByKey(BaseApp.getCurrentCityKey()).getRu();
                            startPosOptions.setAddressError(currentCity);
                        } else {
                            // The street part is read again here; it is the same value tested
                            // above, now paired with city and house number.
                            startPosOptions.setAddress(geocodeResult.getAddress().getSimplyDisplayNameWithOutCity(),
                                    geocodeResult.getAddress().getCity(),
                                    geocodeResult.getAddress().getHouse_number());
                        }
                    }
                }), new SaveWrapper(new Callback() {
                    @Override
                    public void call(Object... args) {
                        startPosOptions.setAddressError(getCity());
                    }
                }), new SaveWrapper(new Callback() {
                    @Override
                    public void call(Object... args) {
                        viewIsLoaded();
                    }
                }));
    }

    private void initViews() {
        startPosOptions = (StartPosOptions) findViewById(R.id.start_pos_opt);
        startPosOptions.setOnStateChangeListener(new AutoCollapse(startPosOptions));

        dateOptions = (DateOptions) findViewById(R.id.date_opt);
        dateOptions.setOnStateChangeListener(new AutoCollapse(dateOptions));
        dateOptions.setOnDateChangedListener(new DateOptions.OnDateChangedListener() {
            @Override
            public void onDateChanged(int selectedDay) {
                // Choosing a day while no time is set fills in the current time, so
                // collectDeliveryAt does not drop the chosen day by returning null.
                if (timeOptions.getHour() == -1 || timeOptions.getMinute() == -1)
                    timeOptions.setCurrentTime();
            }
        });

        timeOptions = (TimeOptions) findViewById(R.id.time_opt);
        timeOptions.setOnStateChangeListener(new AutoCollapse(timeOptions));
        timeOptions.setTimeListener(new TimeOptions.TimeListener() {
            @Override
            public void onTimeSet(int newHour, int newMinutes) {
                // Clearing the time (-1) puts the date back to today, because a day offset has no
                // effect without a time.
                if (newHour == -1 || newMinutes == -1) dateOptions.setToday();
            }
        });

        commentsOptions = (CommentsOptions) findViewById(R.id.comment_opt);
        commentsOptions.setOnStateChangeListener(new AutoCollapse(commentsOptions));

        pricesOptions = (PricesOptions) findViewById(R.id.prices_opt);
        pricesOptions.setOnStateChangeListener(new AutoCollapse(pricesOptions));

        lastOpened = startPosOptions;

        favoriteIcon = (ImageView) findViewById(R.id.ic_star);
        favoriteCheck = findViewById(R.id.favorite_check);
        favoriteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag and the icon change here; nothing is saved until the name dialog
                // is confirmed.
                if(addToFavorite) {
                    addToFavorite = false;
                    favoriteIcon.setImageResource(R.drawable.ic_favorite_0);
                } else {
                    addToFavorite = true;
                    favoriteIcon.setImageResource(R.drawable.ic_favorite);
                }
            }
        });
    }

    /**
     * Заполняет поля формы данными сохранённой любимой точки с указанным номером
     * @param favoriteNum
     */
    private void initFieldsByFavoriteNum(int favoriteNum) {
        // favoriteNum indexes the array from the user data holder directly, so it must lie within
        // its bounds.
        FavoriteLocDesc favoriteLoc = BaseApp.getUserDataHolder().getFavoriteLocations()[favoriteNum];
        commentsOptions.setComments(favoriteLoc.getComments());
        startPosOptions.setAddress(
                favoriteLoc.getStreet(),
                favoriteLoc.getCity(),
                favoriteLoc.getHome(),
                favoriteLoc.getLandmark(),
                favoriteLoc.getPorch()
        );
        // A favourite saved without a time holds -1 here, because collectFavorite copies the raw
        // panel values.
        timeOptions.setTime(favoriteLoc.getHour(), favoriteLoc.getMinute());
    }

    /**
     * Это как бы проверка что бы точно запилить Order на юзера
    */
    private void checkOrderCustomer(Order order) throws NotAuthException{
        // collectOrder sets a customer only for registered users, so null here means the user must
        // sign in first.
        if(order.getCustomer() == null) throw new NotAuthException();
    }

    /**
     * Проверяется, что время заказа наступит не раньше чем через 15 минут
     * */
    private void checkOrderTime(Order order) throws WrongTimeException{
        Date target = order.getDeliveryAt();
        if (target != null) {
            // Example: at 12:00 the cutoff is 12:15, so 12:10 is rejected and exactly 12:15 passes
            // because before() is strict. A null time means an immediate order and always passes.
            Date resolve = new Date(System.currentTimeMillis() + 15 * 60 * 1000); // +15 min
            if (target.before(resolve)) { throw new WrongTimeException(); }
        }
    }

    /**
     * ну тут собстна все поля заполняются теми данными которые сейчас на форме
    */
    private Order collectOrder(String encryptedPass) {
        Order order = new Order();
        // Unregistered users get no customer, which checkOrderCustomer later turns into a redirect
        // to sign-in.
        if (BaseApp.getUserDataHolder().isUserRegistered())
            order.setCustomer(BaseApp.getUserDataHolder().getUserPhone());
        order.setPasswordHash(encryptedPass);

        order.setCity(getCity());
        order.setStartLocation(collectLocation());
        order.setDeliveryAt(collectDeliveryAt());
        order.setComments(commentsOptions.getComments());
        // Must run after setDeliveryAt, because it reads the delivery time from the order.
        order.setScheduled(mustBeScheduled(order));
        order.setPriceTypes(pricesOptions.getPrices());

        order.setCompanyId(BaseApp.getUserDataHolder().getSelectedCompany());
        order.setCreditNumber(BaseApp.getUserDataHolder().getCreditNumber());
        return order;
    }

    /**
    * Ну а это определяет сколько еще как минимум нам осталось до поездки
    * если больше 25 мин, то считаем что это отложеный заказ
    * */
    private boolean mustBeScheduled(Order order) {
        // Counts whole minutes until pickup, truncated by integer division. 40 min 30 s gives 40 >
        // 25, so the order is scheduled; exactly 25 min gives 25, so it is not. Together with
        // checkOrderTime, times 15 to 25 minutes out become ordinary orders with a set time.
        return order.getDeliveryAt() != null &&
                (int)((order.getDeliveryAt().getTime() - System.currentTimeMillis()) / (60*1000)) > 25;
    }

    /**
     * Собирает дату и время подачи в серверном времени; null, если время не выбрано
    */
    private Date collectDeliveryAt() {

        // getDate supplies the day with the current time of day, so seconds and milliseconds stay
        // those of now after hour and minute are overwritten.
        Calendar cal = dateOptions.getDate();
        int hour = timeOptions.getHour();
        int minute = timeOptions.getMinute();
        Date deleveryAtDate;
        if (hour == -1 || minute == -1) deleveryAtDate = null;
        else {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // Converted from device time to server time before it is stored in the order.
            deleveryAtDate = BaseApp.getServerTime().toServerDate(cal.getTime());
        }
        return deleveryAtDate;
    }

    /**
    * коллекция данных локации
    * */
    private Location collectLocation() {
        Location startLocation = new Location();
        startLocation.setLatitude(pickedPosition.getLatitude());
        startLocation.setLongitude(pickedPosition.getLongitude());
        startLocation.setDescription(collectDesc());
        return startLocation;
    }

    /**
     * Текстовое описание: адрес, полученный геокодингом, и дополнительные уточнения
    */
    private String collectDesc() {
        String desc = "";
        try {
            desc = geocodeResult.getAddress().getSimplyDisplayName();
        } catch (NullPointerException e) {}
        // With no geocode result the address part is empty, so the text starts with a single space
        // before the extra info.
        return desc + " " + startPosOptions.getAdditionalInfo();
    }

    /**
     * Ключ города по выбранному адресу, иначе ключ текущего города
    */
    private String getCity() {
        String city = null;
        try {
            // The alternate header holds the city with a display prefix. Removing the prefix
            // leaves the name, which is looked up and turned into its lower-case English key. Any
            // null along the way falls back to the current city key.
            city = BaseApp.getCities().getCityByName(startPosOptions.getAltHeader()
                    .replace(getString(R.string.city_prefix), "")).getEn().toLowerCase();
        } catch (NullPointerException e) {}
        if (city == null) city = BaseApp.getCurrentCityKey();
        return city;
    }

    private void callTaxi(final String encryptedPass) {
        // Collected before validation so the unauthenticated branch can pass the filled order to
        // the sign-in screen.
        final Order order = collectOrder(encryptedPass);

        try {
            // The checks run in this order, so a bad time is reported before missing sign-in or
            // prices, and nothing is sent unless all pass.
            checkOrderTime(order);
            checkOrderCustomer(order);
            checkOrderPriceTypes(order);

            showLoadingDialog();
            BaseApp.api.createOrder(order, new Callback() {
                        @Override
                        public void call(Object... args) {
                            // Closes the form first, then opens the follow-up screen with the
                            // order returned by the server. The choice of screen uses the local
                            // scheduled flag computed in collectOrder.
                            finish();
                            if (order.isScheduled()) runActivity(ScheduledActivity.class, (Order)args[0], true);
                            else runActivity(OffersActivity.class, (Order)args[0], true);
                        }
                    }, new AutoLoginWrapper(new ShowErrorClbk()),
                    new HideLoadingCallback(this));
        } catch (NotAuthException e) {
            runActivity(AuthActivity.class, order);
        } catch (WrongTimeException e) {
            showErrorMessage(R.string.error_create_order_time);
        } catch (WrongPricesException e) {
            showErrorMessage(R.string.error_pick_price);
        }

    }

    //**********************************************************************************************
    // CLICKS
    //**********************************************************************************************

    public void onCallTaxi(View ignore) {
        // When a credit password is needed, the flow continues only from the dialog's OK button;
        // closing the dialog any other way sends nothing.
        if(needToAskPass()) {
            final EditText code = new EditText(this);
            code.setHint(R.string.options_credit_pass);
            code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            new AlertDialog.Builder(this)
                    .setView(code)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed digits get a fixed suffix and pass through Cache.md5; only
                            // the resulting string reaches the order.
                            String encrypted = Cache.md5(code.getText().toString() + "taxiuz_salt");
                            if(addToFavorite) showEnterNameDialog(encrypted);
                            else callTaxi(encrypted);
                        }
                    })
                    .show();
        }
        else if(addToFavorite) showEnterNameDialog(null);
        else callTaxi(null);
    }

    private boolean needToAskPass() {
        // A password is asked only when a company is selected (non-zero) and a credit number
        // exists.
        return BaseApp.getUserDataHolder().getSelectedCompany() != 0
                && BaseApp.getUserDataHolder().getCreditNumber() != null;
    }

    //**********************************************************************************************
    // NESTED CLASSES
    //**********************************************************************************************

    private class AutoCollapse implements ExpandOptionsView.OnStateChangeListener {
        ExpandOptionsView self;

        AutoCollapse(ExpandOptionsView self) {
            this.self = self;
        }

        @Override
        public void onStateChangeStart(boolean isExpandingNow) {
            // The identity check stops a panel from collapsing itself when it is reopened.
            if(isExpandingNow && lastOpened != self) {
                lastOpened.collapse();
            }
        }

        @Override
        public void onStateChangeEnd(boolean isExpandedNow) {
            // lastOpened changes only when an expansion finishes, never on a collapse.
            if(isExpandedNow)
                lastOpened = self;
        }
    }

    private class ShowErrorClbk implements Callback {
        @Override
        public void call(Object... args) {
            int errMsg = R.string.error_send_order;
            try {
                // args[1] is read as the HTTP status and args[0] as the response body. Only a 400
                // body is parsed, and each listed error code selects its own string resource. Any
                // failure in casting or parsing is caught and leaves the generic send-error
                // message.
                if ((int)args[1] == HttpURLConnection.HTTP_BAD_REQUEST) {
                    ErrorMessage message = new Gson().fromJson(args[0].toString(), ErrorMessage.class);
                    if (message.getCode() == 5)
                        errMsg = R.string.error_create_order_time;
                    if (message.getCode() == 20)
                        errMsg = R.string.error_credit_not_exist;
                    if (message.getCode() == 21)
                        errMsg = R.string.error_creditor_pass;
                    if (message.getCode() == 22)
                        errMsg = R.string.error_credit_out_of_date;
                    if (message.getCode() == 23)
                        errMsg = R.string.error_credit_incorrect;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showErrorMessage(errMsg);
        }
    }

    private class WrongTimeException extends Exception {
    }

    private class NotAuthException extends Exception {
    }

    private class WrongPricesException extends Exception {
    }

    private void checkOrderPriceTypes(Order order) throws WrongPricesException {
        // Null and empty price lists are both rejected.
        if(order.getPriceTypes() == null || order.getPriceTypes().length == 0) {
            throw new WrongPricesException();
        }
    }

    private void showEnterNameDialog(final String encyptedPass) {
        final TextView name = new EditText(this);
        int padding = (int)getResources().getDimension(R.dimen.padding_small);
        name.setPadding(padding, padding, padding, padding);
        name.setHint(R.string.create_order_add_pick_name);

        new AlertDialog.Builder(this)
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The favourite is saved from the current form before the order is sent,
                        // so it is stored even if a check in callTaxi then fails.
                        saveFavorite(collectFavorite(name.getText().toString()));
                        callTaxi(encyptedPass);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves both the favourite and the order unsent.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private FavoriteLocDesc collectFavorite(String name) {
        FavoriteLocDesc fl = new FavoriteLocDesc();
        fl.setName(name);
        fl.setLat(pickedPosition.getLatitude());
        fl.setLng(pickedPosition.getLongitude());
        fl.setComments(commentsOptions.getComments());
        fl.setHome(startPosOptions.getHome());
        // The street comes from the panel header. The city is stored as the alternate header text
        // with its prefix included, not as the key produced by getCity.
        fl.setStreet(startPosOptions.getHeader());
        fl.setPorch(startPosOptions.getPorch());
        fl.setLandmark(startPosOptions.getLandmark());
        fl.setCity(startPosOptions.getAltHeader());
        // Hour and minute stay -1 when no time was chosen.
        fl.setHour(timeOptions.getHour());
        fl.setMinute(timeOptions.getMinute());
        return fl;
    }

    private void saveFavorite(FavoriteLocDesc fl) {
        FavoriteLocDesc[] dataBaseFavorites = BaseApp.getUserDataHolder().getFavoriteLocations();
        // Builds a copy one slot longer with the new entry last, so earlier indices and stored
        // favourite numbers stay valid. The holder must return a non-null array.
        FavoriteLocDesc[] newDataBaseFavorites = Arrays.copyOf(dataBaseFavorites, dataBaseFavorites.length + 1);
        newDataBaseFavorites[newDataBaseFavorites.length - 1] = fl;
        BaseApp.getUserDataHolder().saveFavoriteLocations(newDataBaseFavorites);
    }
}
