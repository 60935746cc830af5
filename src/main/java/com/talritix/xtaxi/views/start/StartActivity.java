/*
 * Runs the startup sequence and then opens the screen that matches the user's current order.
 * onCreate starts two things side by side: GCM registration, and a chain that goes server time,
 * then cities, then auth, then current order, then onAllInit. Each step in the chain shows a
 * status line in loadInfo and hides it when that step ends. A failure to get the server time or
 * the cities shows an error with a FinishCallback. The GCM registration id is kept in private
 * preferences next to the app version code and reused only while that version is unchanged.
 * Otherwise the app registers again on a background thread and, if a phone number is stored,
 * authenticates again with the new token. onAllInit picks the next screen from the order status,
 * copies the incoming extras, attaches the order and finishes.
 */
package com.talritix.xtaxi.views.start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.FinishCallback;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.json_models.Cities;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.loggers.Logger;
import com.talritix.xtaxi.utils.ServerTime;
import com.talritix.xtaxi.views.car_in_way.CarInWayActivity;
import com.talritix.xtaxi.views.main.MainActivity;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.talritix.xtaxi.views.scheduled.ScheduledActivity;

import java.io.IOException;

public class StartActivity extends BaseActivity {

    /**
     * Key for the registration id in the preferences file returned by getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the version code stored next to the id, which getRegistrationId compares with the
     * current version.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private TextView loadInfo;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Logger log = new Logger(getClass().getSimpleName());

    private GoogleCloudMessaging gcm;
    private String regid;
    /**
     * Set only by the getCurrentOrder success callback. A null value sends onAllInit to
     * MainActivity.
     */
    private Order currentOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getSupportActionBar().hide();

        loadInfo = (TextView) findViewById(R.id.load_info);

        initServerTime();
        // GCM setup runs alongside the server-time chain, and nothing in that chain waits for the
        // background registration.
        initGcm();
    }

    private void showLoadInfo(int id) {
        loadInfo.setVisibility(View.VISIBLE);
        loadInfo.setText(id);
    }

    private void hideLoadInfo() {
        loadInfo.setVisibility(View.GONE);
    }

    private void initServerTime() {
        ServerTime serverTime = new ServerTime(BaseApp.api);
        BaseApp.setServerTime(serverTime);

        serverTime.setListener(new ServerTime.OnInitEndListener() {
            @Override
            public void onInitEnd(boolean isOk) {
                hideLoadInfo();
                // The status line is hidden before branching, because each next step shows its own
                // line.
                if(isOk) initCities();
                else onInitServerTimeError();
            }
        });
        showLoadInfo(R.string.load_info_server_time);
        // The listener is attached before init() so the result has a receiver.
        serverTime.init();
    }

    private void initGcm() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);
            log.v("GcmRegId present: " + !regid.isEmpty());

            // An empty id means none is stored or the stored one is stale, so registration starts
            // again.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            // When the check fails, checkPlayServices has already shown an error dialog or a
            // warning, and this install dialog is shown as well.
            showInstallGooglePlayServicesDialog();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, or something is wrong with it, show a dialog or a warning.
     */
    private boolean checkPlayServices() {
        boolean value = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            // Errors the user can recover from get the Play Services resolution dialog, other
            // errors get a warning, and in both cases false is returned.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                showWarningMessage(R.string.warning_gcm_not_support);
            }
            value = false;
        }
        return value;
    }

    public void showInstallGooglePlayServicesDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog d = builder.setCancelable(true)
                .setTitle(BaseApp.context.getString(R.string.google_play_serv_header))
                .setMessage(R.string.google_play_serv_message)
                .setPositiveButton(R.string.google_play_serv_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the store page for Play Services. ActivityNotFoundException is
                            // caught when no app can handle the view intent, and a toast is shown
                            // instead.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                            startActivity(myIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getBaseContext(), R.string.toast_not_browser, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                }).create();
        // The dialog also closes when the user touches outside it.
        d.setCanceledOnTouchOutside(true);
        d.show();
    }


    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // A missing key yields the empty default.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            log.i("Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                log.i("App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after the runtime class's simple name and opened in
        // private mode.
        return getSharedPreferences(getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Runs on a worker thread and creates the GCM instance if it is not already
                    // set.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(StartActivity.this);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    // The id is saved only after register succeeds. An IOException leaves the
                    // preferences untouched, so the next start tries again.
                    storeRegistrationId(StartActivity.this, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // onPostExecute runs on the main thread after doInBackground returns.
                log.i(msg + "\n");

                UserDataHolder dataHolder = BaseApp.getUserDataHolder();
                if (dataHolder.getUserPhone() != null) {
                    // The token is read back from preferences, so after a failed registration it
                    // is the empty string.
                    dataHolder.putToken(getRegistrationId(StartActivity.this));
                    // All three callbacks are null, so the outcome of this auth call is not
                    // handled here.
                    BaseApp.api.auth(
                            new AuthData(dataHolder.getUserPhone(), dataHolder.getToken()),
                            null,
                            null,
                            null
                    );
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        log.i("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, and it is called from doInBackground, off the main thread.
        editor.commit();
    }

    private void loginUser() {
        final UserDataHolder dataHolder = BaseApp.getUserDataHolder();
        // The token comes from preferences at this moment, so it holds the stored id or "" if
        // background registration has not stored one yet.
        dataHolder.putToken(getRegistrationId(this));


        // An unregistered user skips auth and the current order, and because currentOrder is still
        // null, onAllInit opens MainActivity.
        if(dataHolder.isUserRegistered()) {
            showLoadInfo(R.string.load_info_auth);
            BaseApp.api.auth(
                    new AuthData(dataHolder.getUserPhone(), dataHolder.getToken()),
                    new Callback() {
                        @Override
                        public void call(Object... args) {
                            initCurrentOrder();
                        }
                    },
                    new Callback() {
                        @Override
                        public void call(Object... args) {
                            // An auth failure still continues startup, with currentOrder null.
                            onAllInit();
                        }
                    },
                    new Callback() {
                        @Override
                        public void call(Object... args) {
                            hideLoadInfo();
                        }
                    }
            );
        } else {
            onAllInit();
        }
    }

    private void initCurrentOrder() {
        showLoadInfo(R.string.load_info_curr_order);
        BaseApp.api.getCurrentOrder(
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        // A null answer stays null, and onAllInit treats that as no current order.
                        currentOrder = (Order) args[0];
                    }
                },
                null,
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        hideLoadInfo();
                        onAllInit();
                    }
                }
        );
    }

    private void initCities() {
        showLoadInfo(R.string.load_info_cities);
        BaseApp.api.getCities(
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        hideLoadInfo();
                        // The cities are stored app-wide before login begins.
                        BaseApp.setCities((Cities) args[0]);

                        // Login starts only after the cities have loaded.
                        loginUser();
                    }
                },
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        onInitCitiesError();
                    }
                },
                null
        );
    }

    private void onAllInit() {
        if(currentOrder == null) {
            startActivity(
                    putExtras(
                            new Intent(this, MainActivity.class),
                            getIntent()));
            // finish() takes this screen off the back stack once the next one is started.
            this.finish();
        } else {
            // MainActivity remains the target for any status not listed in the switch.
            Class willRun = MainActivity.class;
            switch (currentOrder.getStatus()) {
                case Pending:
                    willRun = OffersActivity.class;
                    break;
                case CarArrived:
                case Accepted:
                    willRun = CarInWayActivity.class;
                    break;
                case Scheduled:
                    willRun = ScheduledActivity.class;
                    break;
            }

            startActivity(
                    putExtras(
                            new Intent(this, willRun),
                            getIntent())
                            .putExtra(ORDER_KEY, currentOrder));
            this.finish();
        }
    }

    private Intent putExtras(Intent dst, Intent src) {
        // getExtras is null when the intent carries no extras, and in that case nothing is copied.
        if(src != null && src.getExtras() != null) dst.putExtras(src.getExtras());
        return dst;
    }

    private void onAuthError() {
        showErrorMessage(R.string.error_unknown_on_auth, new FinishCallback(this));
    }

    private void onInitCitiesError() {
        showErrorMessage(R.string.error_get_cities, new FinishCallback(this));
    }

    private void onInitServerTimeError() {
        showErrorMessage(R.string.error_get_server_time, new FinishCallback(this));
    }
}
