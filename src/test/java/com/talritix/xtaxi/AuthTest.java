/*
 * Tests sign-in by SMS code against the server behind ServerTestBase. authWithOrder sends an order
 * from the form as an unregistered user and opens the resulting AuthActivity. sendSms enters a
 * number, asks for the code and reads it back from the server's /sms/last endpoint. sentOrder then
 * checks that the app opened OffersActivity with the same order the server holds as current.
 * Further tests cover a refused number and code, a code filled in from an incoming SMS broadcast,
 * and the account sign-in call.
 */
package com.talritix.xtaxi;

import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.google.gson.JsonParser;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.views.auth.AuthActivity;
import com.talritix.xtaxi.views.create_order.CreateOrderActivity;
import com.talritix.xtaxi.views.offers.OffersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends ServerTestBase {
    private static final String PHONE = CreateOrderTest.PHONE; // +375 29 1234567

    /** An unregistered user's order from the form opens AuthActivity with it; waits for the prefixes. */
    private static AuthActivity authWithOrder() throws Exception {
        CreateOrderActivity form = CreateOrderTest.open(53.9023, 27.5619);
        ((CheckBox) form.findViewById(R.id.basic)).setChecked(true);
        form.onCallTaxi(null);
        Intent auth = TestUtil.waitForStartedActivity();
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        // Waiting for the "+375" prefix keeps the test from typing a number before the prefixes
        // have arrived.
        TestUtil.waitFor(() -> "+375".equals(((TextView) a.findViewById(R.id.prefix)).getText().toString()));
        return a;
    }

    /** Enters the number, asks for the SMS and returns the code the stand-in sent. */
    private static String sendSms(AuthActivity a, String number) throws Exception {
        ((EditText) a.findViewById(R.id.number)).setText(number);
        a.onContinue(null);
        // The code-entry part becomes visible only once the server has accepted the number and
        // sent an SMS.
        TestUtil.waitFor(() -> a.findViewById(R.id.alternative_content).getVisibility() == View.VISIBLE);
        // The full phone is "37529" plus the typed digits, so "1234567" gives 375291234567.
        return TestUtil.http("/sms/last?phone=37529" + number, null, null);
    }

    private static Order sentOrder() throws Exception {
        Intent next = TestUtil.waitForStartedActivity();
        assertEquals(OffersActivity.class.getName(), next.getComponent().getClassName());
        Order order = (Order) next.getSerializableExtra(BaseActivity.ORDER_KEY);
        // The id in the intent must match the order the server stores as current for the signed-in
        // phone, proving the order was really sent.
        String stored = TestUtil.http("/api/v2/orders/current", null, TestUtil.signIn(PHONE));
        assertEquals(JsonParser.parseString(stored).getAsJsonObject().get("id").getAsLong(), order.getId());
        return order;
    }

    @Test
    public void unregisteredUserConfirmsCodeAndOrderIsSent() throws Exception {
        AuthActivity a = authWithOrder();
        ((EditText) a.findViewById(R.id.code)).setText(sendSms(a, "1234567"));
        a.onAcceptCode(null);
        assertEquals(PHONE, sentOrder().getCustomer());
        // A correct code also leaves the user marked as registered.
        assertTrue(BaseApp.getUserDataHolder().isUserRegistered());
    }

    @Test
    public void shortNumberAndWrongCodeAreRefused() throws Exception {
        AuthActivity a = authWithOrder();
        ((EditText) a.findViewById(R.id.number)).setText("123456");
        a.onContinue(null);
        CreateOrderTest.waitForMessage(R.string.error_wrong_number);

        String code = sendSms(a, "1234567");
        ((EditText) a.findViewById(R.id.code)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        a.onAcceptCode(null);
        CreateOrderTest.waitForMessage(R.string.error_wrong_code);
        assertFalse(BaseApp.getUserDataHolder().isUserRegistered());
    }

    @Test
    public void smsFromSenderFillsAndSubmitsCode() throws Exception {
        AuthActivity a = authWithOrder();
        String code = sendSms(a, "1234567");
        // The receiver takes broadcasts only from holders of BROADCAST_SMS, as the phone's SMS service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
        // The sender must be the app's SMS display address; the body carries the code after some
        // text.
        RuntimeEnvironment.getApplication().sendBroadcast(sms(BaseApp.getSmsDisplayAddress(), "Your code: " + code));
        // Reaching OffersActivity shows that the code was both filled in and submitted without
        // onAcceptCode being called.
        sentOrder();
        assertEquals(code, ((EditText) a.findViewById(R.id.code)).getText().toString());
    }

    /** An SMS_RECEIVED intent with one GSM SMS-DELIVER PDU from an alphanumeric sender. */
    private static Intent sms(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The packed form starts with a septet-count byte, which is skipped when the sender is
        // written.
        byte[] sender = GsmAlphabet.stringToGsm7BitPacked(from);
        // no SMSC, SMS-DELIVER, sender length in semi-octets, alphanumeric type, sender
        pdu.write(new byte[]{0, 4, (byte) ((from.length() * 7 + 3) / 4), (byte) 0xD0}, 0, 4);
        pdu.write(sender, 1, sender.length - 1);
        // protocol 0, 7-bit alphabet, time stamp 2024-01-21 00:00 UTC, then length and text
        pdu.write(new byte[]{0, 0, 0x42, 0x10, 0x12, 0, 0, 0, 0}, 0, 9);
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        // The body is written whole, and its leading count byte serves as the length field before
        // the text.
        pdu.write(text, 0, text.length);
        // The PDUs go in the "pdus" extra as an array of byte arrays, with the "3gpp" format,
        // which is how Android's SMS parsing reads an SMS_RECEIVED intent.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void accountSignInSendsNameAndPasswordAsTyped() throws Exception {
        String[] result = {null};
        // The name and password contain +, &, = and %, which change a form body's meaning if not
        // encoded; the success callback's second argument is the HTTP status.
        BaseApp.api.auth("dispatch+1", "a&b=c%d", args -> result[0] = "success " + args[1], args -> result[0] = "error " + args[1], null);
        TestUtil.waitFor(() -> result[0] != null);
        assertEquals("success 200", result[0]);
    }
}
