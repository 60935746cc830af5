/*
 * Serializable record of one order (id, car, name, date and next notification time) that can
 * schedule an alarm to OnAlarmReceiver, carrying itself as the payload together with the
 * raise-notification task.
 */
package com.talritix.xtaxi.data_holders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.receivers.OnAlarmReceiver;

import java.io.Serializable;

public class LastOrderInfo implements Serializable
{
    private int id;
    private int carId;
    private String name;
    private long date;
    /**
     * Epoch milliseconds for the alarm; scheduleNotification may move it forward.
     */
    private long nextTime;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public long getNextTime()
    {
        return nextTime;
    }

    public void setNextTime(long nextTime)
    {
        this.nextTime = nextTime;
    }

    public int getCarId()
    {
        return carId;
    }

    public void setCarId(int carId)
    {
        this.carId = carId;
    }

    public void scheduleNotification(Context context)
    {
        BaseApp.log("Schedule notification: " + this);
        // A time already in the past is pushed to 15 seconds from now, so nextTime 0 becomes now +
        // 15000. The field itself changes, so the serialized extra carries the new value.
        if(nextTime < System.currentTimeMillis()) nextTime = System.currentTimeMillis() + 15000;
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, OnAlarmReceiver.class);
        i.putExtra(OnAlarmReceiver.ORDER_INFO_KEY, this);
        i.putExtra(OnAlarmReceiver.TASK, OnAlarmReceiver.TASK_RAISE_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new schedule
        // replaces the previous notification alarm and its extras rather than adding a second one.
        mgr.set(AlarmManager.RTC_WAKEUP, nextTime, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public String toString()
    {
        return "LastOrderInfo{" +
                "id=" + id +
                ", carId=" + carId +
                ", name='" + name + '\'' +
                ", date=" + date +
                ", nextTime=" + nextTime +
                '}';
    }
}
