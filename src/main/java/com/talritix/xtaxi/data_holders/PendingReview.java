/*
 * Serializable pair of a review and the id of its order that can schedule itself to be sent
 * through OnAlarmReceiver one hour later, with itself and the send-review task as intent extras.
 */
package com.talritix.xtaxi.data_holders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talritix.xtaxi.json_models.Review;
import com.talritix.xtaxi.receivers.OnAlarmReceiver;

import java.io.Serializable;

public class PendingReview implements Serializable
{
    private int orderId;
    private Review review;

    public PendingReview(Review review, int orderId)
    {
        this.review = review;
        this.orderId = orderId;
    }

    public int getOrderId()
    {
        return orderId;
    }

    public void setOrderId(int orderId)
    {
        this.orderId = orderId;
    }

    public Review getReview()
    {
        return review;
    }

    public void setReview(Review review)
    {
        this.review = review;
    }

    public void scheduleSending(Context context)
    {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, OnAlarmReceiver.class);
        i.putExtra(OnAlarmReceiver.REVIEW_KEY, this);
        i.putExtra(OnAlarmReceiver.TASK, OnAlarmReceiver.TASK_SEND_REVIEW);
        // Fires 60 * 60 * 1000 = 3,600,000 ms after the call. Request code 1 keeps this
        // PendingIntent apart from LastOrderInfo's code 0, and a new call replaces any earlier
        // pending-review alarm.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public String toString()
    {
        return "PendingReview{" + "orderId=" + orderId + ", review=" + review + '}';
    }
}
