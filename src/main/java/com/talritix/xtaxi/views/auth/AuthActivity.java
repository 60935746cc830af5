/*
 * Runs phone sign-in before an order can be placed: it first loads the country prefix and operator
 * codes, and only then builds the form from them. Continue checks the number, then either signs in
 * a known user directly or asks the server to send an SMS code and reveals the code entry panel.
 * The code is checked locally against the confirmation hash in the register reply, whether typed
 * or taken from an SMS through onSmsReceived. A successful sign-in stores the phone; then it
 * either sends the order passed in the intent and opens the offers screen, or just finishes.
 */
package com.talritix.xtaxi.views.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.caches.Cache;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.FinishCallback;
import com.talritix.xtaxi.callbacks.HideLoadingCallback;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.json_models.AuthResult;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.json_models.Prefixes;
import com.talritix.xtaxi.views.offers.OffersActivity;
import com.tjerkw.slideexpandable.library.ExpandCollapseAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthActivity extends BaseActivity {

    private TextView prefix;

    private EditText number;
    private EditText acceptCode;
    private Spinner operatorCodePicker;
    private LinearLayout altContent;
    private LinearLayout mainContent;
    private String operatorCode;
    private Order order;
    private AuthResult registerResult;

    private Prefixes prefixes;

    /**
     * Static handle through which outside code reaches the live instance, for example to hand it
     * an incoming SMS via onSmsReceived.
     */
    private static volatile AuthActivity current;

    public static AuthActivity getCurrent(){
        return current;
    }

    /**
     * Bound to the main looper, so SMS handling always runs on the UI thread whatever thread
     * delivers the message.
     */
    private Handler onSmsReceiveHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);
        // Set in onCreate and again in onResume, so the latest created or resumed instance is the
        // one exposed.
        current = this;
        order = getIntentOrder();
        initPrefixes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only if it still points here, so destroying an older instance cannot
        // wipe out a newer one.
        if (current == this){
            current = null;
        }
    }

    public void onSmsReceived(final String smsBody){
        onSmsReceiveHandler.post(new Runnable() {
            @Override
            public void run() {
                // Fills the code field as if typed, then runs the same check as the accept button,
                // with no view argument.
                String code = parseCode(smsBody);
                acceptCode.setText(code);
                onAcceptCode(null);
            }
        });
    }

    private void initPrefixes(){
        showLoadingDialog();
        // Views are only looked up and filled once the prefixes arrive, because both the prefix
        // label and the spinner entries come from them; on failure an error is shown with a
        // FinishCallback.
        BaseApp.api.getPrefixes(new Callback() {
            @Override
            public void call(Object... args) {
                prefixes = (Prefixes)args[0];
                initViews();
                initSpinner();
                viewIsLoaded();
            }
        }, new Callback() {
            @Override
            public void call(Object... args) {
                showErrorMessage(R.string.error_get_prefixes, new FinishCallback(AuthActivity.this));
            }
        }, new HideLoadingCallback(this));
    }

    private String parseCode(String smsMessage){
        // Takes the first run of four digits: "code 12345" yields "1234", and a message with no
        // such run yields "", which then goes through verifyCode like any typed code.
        Pattern pattern = Pattern.compile("\\d{4}");
        Matcher m = pattern.matcher(smsMessage);
        return m.find() ? m.group(0) : "";
    }

    private void initViews(){
        operatorCodePicker = (Spinner)findViewById(R.id.operator_code);
        acceptCode = (EditText)findViewById(R.id.code);

        number = (EditText)findViewById(R.id.number);
        prefix = (TextView)findViewById(R.id.prefix);
        prefix.setText("+" + prefixes.getPrefix());
        altContent = (LinearLayout)findViewById(R.id.alternative_content);
        // The code entry panel stays hidden until an SMS has been requested.
        altContent.setVisibility(View.GONE);
        mainContent = (LinearLayout)findViewById(R.id.main_content);
        mainContent.setVisibility(View.VISIBLE);
    }

    private void initSpinner(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, prefixes.getPrefixes());
        operatorCodePicker.setAdapter(adapter);
        operatorCodePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                operatorCode = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting the first entry fires the listener, so operatorCode holds a real value without
        // the user touching the spinner.
        operatorCodePicker.setSelection(0);
    }

    private void switchToAltContent(){
        // The alternative panel is made visible before its expand animation starts, while the main
        // panel collapses over the same 200 ms.
        altContent.setVisibility(View.VISIBLE);
        animateView(altContent, ExpandCollapseAnimation.EXPAND);
        animateView(mainContent, ExpandCollapseAnimation.COLLAPSE);
    }

    private void animateView(View target, int type){
        final ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(target, type);
        expandAni.setDuration(200);
        target.startAnimation(expandAni);
    }

    private boolean checkNumber(){
        // Counts characters after trimming, not digits: exactly 7 passes, so "1234567" is accepted
        // and "123456" is rejected.
        return number.getText().toString().trim().length() == 7;
    }

    private void register(){
        AuthData authData = new AuthData();
        // The phone is prefix, operator code and the raw field text joined, e.g. prefix 7,
        // operator 900 and 1234567 give "79001234567"; the text is not trimmed here.
        authData.setPhone(prefixes.getPrefix() + operatorCode + number.getText());
        // The send_sms task makes this request the registration step; the reply keeps the
        // confirmation hash used by verifyCode.
        authData.setTask(AuthData.Task.send_sms);
        showLoadingDialog();
        BaseApp.api.auth(authData, new Callback() {
            @Override
            public void call(Object... args) {
                onRegisterSuccess((AuthResult) args[0]);
            }
        }, new Callback() {
            @Override
            public void call(Object... args) {
                showErrorMessage(R.string.error_unknown_on_auth);
            }
        }, new HideLoadingCallback(this));
    }

    private void onRegisterSuccess(AuthResult result){
        // Shows the code entry panel and keeps the reply for verifyCode and for the phone stored
        // after a correct code.
        switchToAltContent();
        registerResult = result;
    }

    private void auth(){
        AuthData authData = new AuthData();
        // Same phone layout as register but with no task set, used for users already marked
        // registered.
        authData.setPhone(prefixes.getPrefix() + operatorCode + number.getText());
        showLoadingDialog();
        BaseApp.api.auth(authData, new Callback() {
            @Override
            public void call(Object... args) {
                onAuthSuccess((AuthResult) args[0]);
            }
        }, new Callback() {
            @Override
            public void call(Object... args) {
                showErrorMessage(R.string.error_unknown_on_auth);
            }
        }, new HideLoadingCallback(this));
    }

    private void onAuthSuccess(AuthResult res){
        // The stored phone is read back by sendOrderRequest as the order's customer.
        BaseApp.getUserDataHolder().putUserPhone(res.getPhone());
        if (order != null) {
            sendOrderRequest();
        } else {
            finish();
        }
    }

    private void onOrderCreated(Order order){
        runActivity(OffersActivity.class, order, true);
    }

    private void sendOrderRequest(){
        order.setCustomer(BaseApp.getUserDataHolder().getUserPhone());
        showLoadingDialog();
        BaseApp.api.createOrder(order, new Callback() {
            @Override
            public void call(Object... args) {
                onOrderCreated((Order)args[0]);
            }
        }, new Callback() {
            @Override
            public void call(Object... args) {
                showErrorMessage(R.string.error_send_order, new FinishCallback(AuthActivity.this));
            }
        }, new HideLoadingCallback(this));
    }

    public void onAcceptCode(View view){
        if (verifyCode()){
            // The user is marked registered before continuing, so later runs of onContinue take
            // the auth path and skip the SMS step.
            BaseApp.getUserDataHolder().setUserRegistered(true);
            // Passes the reply from register, so the stored phone comes from that reply.
            onAuthSuccess(registerResult);
        } else {
            showErrorMessage(R.string.error_wrong_code);
        }
    }

    public void onContinue(View view){
        if (!checkNumber()){
            showErrorMessage(R.string.error_wrong_number);
        } else {
            // A user already registered on this device skips the SMS code step.
            if (BaseApp.getUserDataHolder().isUserRegistered()){
                auth();
            } else {
                register();
            }

        }
    }

    private boolean verifyCode(){
        boolean result;
        try {
            // The trimmed typed code plus a fixed suffix is hashed with Cache.md5 and must equal
            // the confirmation string from the register reply.
            String md5Code = Cache.md5(acceptCode.getText().toString().trim() + "YOUR_SALT");

            result = md5Code.equals(registerResult.getConfirmation());
        } catch (NullPointerException e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
