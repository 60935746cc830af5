/*
 * Persists the signed-in user's state in the private users_data preferences file: phone, token,
 * registration and waiting flags, card number, selected company, favorite locations, per-order
 * info and one pending review. Plain values are stored directly and objects as Gson JSON. Every
 * write uses commit(), so the change is on disk before the method returns.
 */
package com.talritix.xtaxi.data_holders;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talritix.xtaxi.json_models.FavoriteLocDesc;

public class UserDataHolder
{
    private static final String PREFS_NAME = "users_data";
    private static final String TOKEN_KEY = "token";
    private static final String REGISTERED_KEY = "registered";
    private static final String WAITING_FOR_CAR = "waiting_for_car";
    /**
     * The absence of this key is what AutoLoginWrapper treats as needing to log in again.
     */
    private static final String PHONE_KEY = "user_phone";
    private static final String CREDIT_NUMBER_KEY = "credit_number";
    private static final String FAVORITE_LOCATIONS_KEY = "favorite_locations";
    private static final String SELECTED_COMPANY_KEY = "select_company";
    private static final String LAST_ORDER_INFO_KEY = "last_order_info";
    private static final String PENDING_REVIEW_KEY = "pending_review";
    private static final String NOTIFICATION_ID_KEY = "notification_id";
    private static final String DEF_STR = "none";

    private SharedPreferences prefs;
    private Gson serializer = new Gson();

    public UserDataHolder(Context context)
    {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUserPhone()
    {
        return prefs.getString(PHONE_KEY, null);
    }

    public long getNotificationId()
    {
        // Returns the stored counter and stores the next value, so ids run 1, 2, 3 across calls
        // and app restarts.
        long res = prefs.getLong(NOTIFICATION_ID_KEY, 1);
        prefs.edit().putLong(NOTIFICATION_ID_KEY, res + 1).commit();
        return res;
    }

    public FavoriteLocDesc[] getFavoriteLocations()
    {
        String fromPrefs = prefs.getString(FAVORITE_LOCATIONS_KEY, null);
        // If nothing was saved, this returns an empty array rather than null.
        return fromPrefs == null ? new FavoriteLocDesc[] {} : serializer.fromJson(fromPrefs, FavoriteLocDesc[].class);
    }

    public void saveFavoriteLocations(FavoriteLocDesc[] locations)
    {
        String toPrefs = serializer.toJson(locations, FavoriteLocDesc[].class);
        prefs.edit().putString(FAVORITE_LOCATIONS_KEY, toPrefs).commit();
    }

    public boolean isUserRegistered()
    {
        return prefs.getBoolean(REGISTERED_KEY, false);
    }

    public void putPendingReview(PendingReview review)
    {
        // Only one pending-review slot exists, so putting another overwrites it.
        String toPrefs = serializer.toJson(review, PendingReview.class);
        prefs.edit().putString(PENDING_REVIEW_KEY, toPrefs).commit();
    }

    public void putCreditNumber(String number)
    {
        prefs.edit().putString(CREDIT_NUMBER_KEY, number).commit();
    }

    public void putUserPhone(String phone)
    {
        prefs.edit().putString(PHONE_KEY, phone).commit();
    }

    public void putSelectedCompany(int comId)
    {
        prefs.edit().putInt(SELECTED_COMPANY_KEY, comId).commit();
    }

    public void putToken(String token)
    {
        prefs.edit().putString(TOKEN_KEY, token).commit();
    }

    public void putLastOrderInfo(LastOrderInfo info)
    {
        String toPrefs = serializer.toJson(info, LastOrderInfo.class);
        // Each order gets its own key, so order 42 is stored under last_order_info42 and several
        // orders can be kept at once; getLastOrderInfo and removeLastOrderInfo build the same key.
        prefs.edit().putString(LAST_ORDER_INFO_KEY + info.getId(), toPrefs).commit();
    }

    public void setWaitingForCar(boolean val)
    {
        prefs.edit().putBoolean(WAITING_FOR_CAR, val).commit();
    }

    public LastOrderInfo getLastOrderInfo(int orderId)
    {
        String fromPrefs = prefs.getString(LAST_ORDER_INFO_KEY + orderId, null);
        // Null when nothing was stored for this order.
        return fromPrefs != null ? serializer.fromJson(fromPrefs, LastOrderInfo.class) : null;
    }

    public PendingReview getPendingReview()
    {
        String fromPrefs = prefs.getString(PENDING_REVIEW_KEY, null);
        return fromPrefs != null ? serializer.fromJson(fromPrefs, PendingReview.class) : null;
    }

    public String getToken()
    {
        // Null until putToken has stored a value.
        return prefs.getString(TOKEN_KEY, null);
    }

    public String getCreditNumber()
    {
        return prefs.getString(CREDIT_NUMBER_KEY, null);
    }

    public int getSelectedCompany()
    {
        // Returns 0 when no company has been selected.
        return prefs.getInt(SELECTED_COMPANY_KEY, 0);
    }

    public void setUserRegistered(boolean isRegistered)
    {
        prefs.edit().putBoolean(REGISTERED_KEY, isRegistered).commit();
    }

    public boolean isWaitingForCar()
    {
        return prefs.getBoolean(WAITING_FOR_CAR, false);
    }

    public void removeUserPhone()
    {
        // Only the phone is removed; the token stays stored.
        prefs.edit().remove(PHONE_KEY).commit();
    }

    public void removeLastOrderInfo(int orderId)
    {
        prefs.edit().remove(LAST_ORDER_INFO_KEY + orderId).commit();
    }

    public void removePendingReview()
    {
        prefs.edit().remove(PENDING_REVIEW_KEY).commit();
    }

    public void removeToken()
    {
        prefs.edit().remove(TOKEN_KEY).commit();
    }

    public void clear()
    {
        // Removes every key in this file, including all per-order entries and the notification
        // counter, which then restarts at 1.
        prefs.edit().clear().commit();
    }
}
