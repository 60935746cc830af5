/*
 * Application entry point that builds the process-wide singletons in onCreate and exposes them to
 * the screens through static fields and accessors. onCreate gives one request queue to both the
 * cache and the cached API client, installs a default cookie manager, reloads the saved city list,
 * initialises UserVoice with a URL supplied by a subclass, and registers a receiver for
 * connectivity broadcasts. Most static fields stay null until onCreate has run, so BaseActivity
 * and the other callers rely on the application being created first.
 */
package com.talritix.xtaxi.base;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.talritix.xtaxi.api.CachedUserTaxiUzApi;
import com.talritix.xtaxi.api.RequestQueue;
import com.talritix.xtaxi.api.UserTaxiUzApi;
import com.talritix.xtaxi.caches.Cache;
import com.talritix.xtaxi.caches.ImageViewLoader;
import com.talritix.xtaxi.data_holders.CarsInfoHolder;
import com.talritix.xtaxi.data_holders.TempDataHolder;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.json_models.Cities;
import com.talritix.xtaxi.json_models.Customer;
import com.talritix.xtaxi.loggers.Logger;
import com.talritix.xtaxi.receivers.ConnectivityReceiver;
import com.talritix.xtaxi.utils.ServerTime;
import com.smart.tools.utils.Bean;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;

public abstract class BaseApp extends Application {
    public static final String PLATFORM = "android";

    /**
     * One running screen per activity class, kept up to date by BaseActivity's create, destroy and
     * launch logic.
     */
    public static HashMap<Class, BaseActivity> runActivities;

    public static Context context;
    public static Resources resources;

    public static UserTaxiUzApi api;
    public static Logger logger;

    public static Cache cache;
    public static ImageViewLoader imageViewLoader;

    private static UserDataHolder userDataHolder;
    private static TempDataHolder tempDataHolder;

    private static final String CITIES_TEMP_KEY = "cities";


    public static enum Mode {
        DEV,
        UZ,
        BEL
    };

    public static Mode APP_MODE = Mode.UZ;

    public static String SERVER_URL = "http://dev-server.example";
    public static String SMS_DISPLAY_ADDRESS = "Stub";
    private static CarsInfoHolder carsInfoHolder;

    private static String currentCity;
    private static Cities cities;
    private static Customer currentUser;
    private static ServerTime serverTime;


    /**
     * Built lazily on the first call from api, cache, imageViewLoader and the stored registration
     * flag, so it needs onCreate to have run. It is not rebuilt when registration changes unless
     * setCarsInfoHolder replaces it.
     */
    public static CarsInfoHolder getCarsInfoHolder() {
        if (carsInfoHolder == null) {
            carsInfoHolder = new CarsInfoHolder(api, cache, imageViewLoader, userDataHolder.isUserRegistered());
        }
        return carsInfoHolder;
    }

    public static ServerTime getServerTime() {
        return serverTime;
    }

    public static void setServerTime(ServerTime serverTime) {
        BaseApp.serverTime = serverTime;
    }

    public static String getSmsDisplayAddress() {
        return SMS_DISPLAY_ADDRESS;
    }


    public static void setCarsInfoHolder(CarsInfoHolder carsInfoHolder) {
        BaseApp.carsInfoHolder = carsInfoHolder;
    }

    public static UserDataHolder getUserDataHolder() {
        return userDataHolder;
    }

    public static void setUserDataHolder(UserDataHolder userDataHolder) {
        BaseApp.userDataHolder = userDataHolder;
    }

    public static Cities getCities() {
        return cities;
    }

    /**
     * Updates the in-memory list and also saves it under CITIES_TEMP_KEY, so restoreTempData can
     * reload it on the next start.
     */
    public static void setCities(Cities newCities) {
        cities = newCities;
        tempDataHolder.putJsonSerializableData(CITIES_TEMP_KEY, newCities);
    }


    public static String getCurrentCityKey() {
        return currentCity;
    }

    public static void setCurrentCity(String currentCity) {
        BaseApp.currentCity = currentCity;
    }

    public static Customer getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(Customer currentUser) {
        BaseApp.currentUser = currentUser;
    }

    public static void log(String message) {
        logger.d(message);
    }

    /**
     * A failed resource lookup or toast is printed rather than thrown, so callers can use this
     * from any state.
     */
    public static void toast(int resId) {
        try {
            toast(context.getString(resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toast(String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This one queue is shared by the cache and the API client built below.
        RequestQueue queue = new RequestQueue();
        Bean.appContext(this);
        runActivities = new HashMap<Class, BaseActivity>();
        logger = new Logger("App Tag");
        context = getApplicationContext();
        cache = new Cache(context, queue);
        api = new CachedUserTaxiUzApi(queue, cache);
        userDataHolder = new UserDataHolder(context);
        resources = getResources();
        imageViewLoader = new ImageViewLoader(cache);

        // Must exist before restoreTempData runs, and before any setCities call, which writes
        // through it.
        tempDataHolder = new TempDataHolder(context);

        // Makes cookies from responses be kept and resent by connections that consult the default
        // CookieHandler, for the whole process.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        restoreTempData();
        initUserVoice();
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void initUserVoice() {
        Config config = new Config(getUserVoiceUrl());
        UserVoice.init(config, this);
    }

    private void restoreTempData() {
        // Reads back the list last stored by setCities.
        cities = tempDataHolder.getJsonSerializableData(CITIES_TEMP_KEY, Cities.class);
    }

    /**
     * Subclasses supply the UserVoice site URL, which is read once during onCreate.
     */
    protected abstract String getUserVoiceUrl();

}
