/*
 * Shared base for the app's screens. It keeps one tracked instance per screen class in
 * BaseApp.runActivities, starts and closes a BugSense session across the screen's lifetime, and
 * handles the action bar menu. Screens are opened through runActivity, which first finishes the
 * tracked instance of the target class (or every tracked screen) and then starts a task-flagged
 * intent, optionally carrying an Order. The class also owns the no-connection, loading and message
 * dialogs, and turns the action bar from gray while loading to orange once loaded.
 */
package com.talritix.xtaxi.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bugsense.trace.BugSenseHandler;
import com.bugsense.trace.ExceptionCallback;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.utils.Delayer;
import com.talritix.xtaxi.views.options.OptionsActivity;
import com.smart.tools.utils.Bean;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends ActionBarActivity implements ExceptionCallback {

    /**
     * Extra name under which runActivity stores the Order and getIntentOrder reads it back.
     */
    public static final String ORDER_KEY = "order";
    /**
     * Most recently created or resumed screen, shared across all instances through a static field.
     */
    private static BaseActivity currentActivity;
    /**
     * True between onResume and onPause, so callers can tell whether this screen is in the
     * foreground.
     */
    private boolean showing = false;
    private Dialog loginDialog;
    private Dialog noConnectionDialog;
    private Dialog loadingDialog;
    /**
     * Last layered action bar background, kept so the next changeColor can fade from it; null
     * until the first call.
     */
    private Drawable oldBackground = null;
    private int currentColor = 0xff666666;
    /**
     * Message dialogs registered through putDialog, so closeAllOpenedDialogs can dismiss them
     * together.
     */
    private List<Dialog> allCreatedDialogs = new LinkedList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bean.context(this);
        currentActivity = this;
        // If an earlier instance of the same class is tracked, it is finished and unmapped before
        // this one takes its slot.
        if (BaseApp.runActivities.get(this.getClass()) != this) {
            finishActivity(this.getClass());
        }

        BaseApp.runActivities.put(this.getClass(), this);
        initActionBar();

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        BugSenseHandler.setExceptionCallback(this);
        // Runs after initActionBar, which switched the up arrow off, so the arrow ends up shown;
        // selecting it finishes the screen in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every screen starts with the gray bar; subclasses switch to orange through viewIsLoaded
        // or viewIsLoadedAfterDelay.
        viewIsLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        showing = true;
        BugSenseHandler.leaveBreadcrumb("Activity " + this.getClass().getSimpleName() + " resume work.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        showing = false;
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points at this instance, so a newer screen that already
        // became current is not wiped.
        if (currentActivity != null && currentActivity == this) {
            currentActivity = null;
        }
        // The entry is removed only if it is this instance, because a newer screen of the same
        // class may already have replaced it in the map.
        BaseActivity exist = BaseApp.runActivities.get(this.getClass());
        if (exist == this) {
            BaseApp.runActivities.remove(this.getClass());
        }

        // Only the no-connection dialog is dismissed here; the loading and message dialogs are
        // left to their callers.
        if (noConnectionDialog != null) {
            noConnectionDialog.dismiss();
        }
        BugSenseHandler.closeSession(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_uservoice) {
            UserVoice.launchPostIdea(this);
        } else if (itemId == R.id.action_options) {
            runActivity(OptionsActivity.class);
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setLogo(R.drawable.logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Switches to the loaded colour on the main thread 500 ms later, through Delayer.
     */
    protected void viewIsLoadedAfterDelay() {
        Delayer.performInMain(500L, new Callback() {
            @Override
            public void call(Object... args) {
                viewIsLoaded();
            }
        });
    }

    /**
     * Registers a dialog for closeAllOpenedDialogs and returns the same dialog, so the call can
     * wrap a return value.
     */
    protected Dialog putDialog(Dialog d) {
        allCreatedDialogs.add(d);
        return d;
    }

    public void closeAllOpenedDialogs() {
        for (Dialog d : allCreatedDialogs) {
            // A failing dismiss is swallowed so the remaining dialogs are still closed; the list
            // is emptied afterwards in every case.
            try {
                d.dismiss();
            } catch (Exception e) {

            }
        }

        allCreatedDialogs.clear();
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void runActivity(Class activityClass) {
        runActivity(activityClass, false);
    }

    /**
     * With finishOthers, every tracked screen is finished and the map cleared; otherwise only the
     * tracked instance of the target class is finished, so the new one replaces it rather than
     * stacking. The intent is built on the application context and flagged FLAG_ACTIVITY_NEW_TASK.
     */
    public void runActivity(Class activityClass, boolean finishOthers) {
        if (finishOthers) {
            finishAll();
        } else {
            finishActivity(activityClass);
        }
        Intent intent = new Intent(BaseApp.context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void runActivity(Class activityClass, Order payload) {
        runActivity(activityClass, payload, false);
    }

    /**
     * Same finishing rules as the variant without a payload, but the Order travels in the intent
     * as a Serializable extra under ORDER_KEY.
     */
    public void runActivity(Class activityClass, Order payload, boolean finishOthers) {
        if (finishOthers) {
            finishAll();
        } else {
            finishActivity(activityClass);
        }
        finishActivity(activityClass);
        Intent intent = new Intent(BaseApp.context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ORDER_KEY, payload);
        startActivity(intent);
    }

    /**
     * Finishes every tracked screen, including the caller when it is mapped, prints any failure
     * and goes on, then empties the map.
     */
    private void finishAll() {
        for (BaseActivity activity : BaseApp.runActivities.values()) {
            try {
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BaseApp.runActivities.clear();
    }

    /**
     * Finishes the tracked instance of the class, if there is one, and removes the class from the
     * map even when no instance was found; the lookup result is logged.
     */
    private void finishActivity(Class activityClass) {
        BaseActivity activity = BaseApp.runActivities.get(activityClass);
        BaseApp.log("Activity in map: " + activity);
        if (activity != null) {
            try {
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BaseApp.runActivities.remove(activityClass);
    }

    /**
     * Returns the Order sent under ORDER_KEY, or null if the intent carries none; a
     * NullPointerException during the lookup is printed and also yields null.
     */
    protected Order getIntentOrder() {
        Order serializableExtra = null;
        try {
            serializableExtra = (Order) getIntent().getSerializableExtra(ORDER_KEY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return serializableExtra;
    }


    /**
     * Receives the new connectivity state: the no-connection dialog is created on first use, shown
     * while offline and hidden when the connection returns.
     */
    public void onConnectivityChange(boolean connected) {
        initNoInternetDialogIfNeed();
        if (!connected) {
            noConnectionDialog.show();
        } else if (connected) {
            noConnectionDialog.hide();
        }
    }

    protected void initNoInternetDialogIfNeed() {
        if (noConnectionDialog == null) {
            // A translucent, untitled dialog that ignores both the back key and outside touches,
            // so the user cannot close it while offline; within this class it is removed only by
            // onConnectivityChange or onDestroy.
            noConnectionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            noConnectionDialog.setContentView(R.layout.no_internet_dialog);
            noConnectionDialog.setCancelable(false);
            noConnectionDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void showLoadingDialog() {
        showLoadingDialog(getResources().getString(R.string.please_wait));
    }

    /**
     * The dialog is built once and reused, so the title passed on the first call stays even if
     * later calls pass a different msg.
     */
    public void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setTitle(msg);
        }
        loadingDialog.show();
    }


    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public Dialog showErrorMessage(String text) {
        return showErrorMessage(text, null);
    }
    public Dialog showErrorMessage(int textId) {
        return showErrorMessage(BaseApp.resources.getString(textId), null);
    }


    public Dialog showErrorMessage(int textId, final Callback onOk) {
        return showErrorMessage(BaseApp.resources.getString(textId), onOk);
    }

    /**
     * The error and warning variants differ only in the header string; all of them end in
     * showMessage with the default OK label and a cancelable dialog.
     */
    public Dialog showErrorMessage(String text, final Callback onOk) {
        return showMessage(BaseApp.context.getString(R.string.error_header), text, onOk);
    }

    public Dialog showWarningMessage(int textId) {
       return showWarningMessage(BaseApp.resources.getString(textId));
    }
    public Dialog showWarningMessage(String text) {
        return showWarningMessage(text, null);
    }


    public Dialog showWarningMessage(int textId, final Callback onOk) {
        return showWarningMessage(BaseApp.resources.getString(textId), onOk);
    }

    public Dialog showWarningMessage(String text, final Callback onOk) {
        return showMessage(BaseApp.context.getString(R.string.warning_header), text, onOk);
    }

    public Dialog showMessage(String title, String errorText, final Callback onOk) {
        return showMessage(title, errorText, null, onOk, true);
    }

    /**
     * Builds an alert with one positive button labelled buttonName, or the platform OK when
     * buttonName is null. Pressing it dismisses the dialog before calling onButtonPressed with no
     * arguments. cancelable governs both the back key and outside touches, and the shown dialog is
     * registered through putDialog.
     */
    public Dialog showMessage(String title, String text, String buttonName,
                                final Callback onButtonPressed, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String buttonText = buttonName == null ? getString(android.R.string.ok) : buttonName;
        Dialog d = builder.setTitle(title).
                setMessage(text).
                setCancelable(cancelable).
                setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onButtonPressed != null) {
                            onButtonPressed.call();
                        }
                    }
                }).create();

        d.setCanceledOnTouchOutside(cancelable);
        d.show();
        return putDialog(d);
    }

    @Override
    public void lastBreath(Exception e) {
    }


    /**
     * On API 17 and later, puts a solid colour under the actionbar_bottom drawable and sets the
     * pair as the action bar background, cross-fading over 651 ms from the previous layer when one
     * exists. On older versions only currentColor changes.
     */
    private void changeColor(int bgColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable colorDrawable = new ColorDrawable(bgColor);
            Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
            LayerDrawable layerDrawable = new LayerDrawable(
                    new Drawable[]{colorDrawable, bottomDrawable});

            if (oldBackground == null) {
                getSupportActionBar().setBackgroundDrawable(layerDrawable);
            } else {

                TransitionDrawable transitionDrawable = new TransitionDrawable(
                        new Drawable[]{oldBackground, layerDrawable});

                getSupportActionBar().setBackgroundDrawable(transitionDrawable);
                transitionDrawable.startTransition(651);
            }
            // The new layer becomes the starting image of the next transition.
            oldBackground = layerDrawable;
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        currentColor = bgColor;
    }

    protected void viewIsLoaded() {
        changeColor(getResources().getColor(R.color.main_orange));
    }

    protected void viewIsLoading() {
        changeColor(getResources().getColor(R.color.inactive_gray));
    }

}
