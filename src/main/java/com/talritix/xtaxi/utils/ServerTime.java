/*
 * Estimates the offset between the server clock and the device clock and converts times between
 * the two. init asks the server in a chain: each success keeps the smallest server value minus
 * client value seen so far and calls init again. The third success marks the object ready and
 * reports true, while any failure reports false and ends the chain. Every conversion throws
 * NotInit until the object is ready.
 */
package com.talritix.xtaxi.utils;

import com.talritix.xtaxi.api.UserTaxiUzApi;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.json_models.ServerTimeResponse;

import java.util.Date;

public class ServerTime {

    public interface OnInitEndListener {
        void onInitEnd(boolean success);
    }

    private UserTaxiUzApi api;
    private long difference;
    private int times;
    private OnInitEndListener listener;
    private boolean init;


    public ServerTime(UserTaxiUzApi api) {
        // Starts at Long.MAX_VALUE so the first sample always replaces it under Math.min.
        difference = Long.MAX_VALUE;
        times = 0;
        init = false;
        this.api = api;
    }

    public void init() {
        // Once three samples are in, later init calls just report success again without asking the
        // server.
        if(times == 3) {
            init = true;
            callListener(true);
        }else {
            api.getServerTime(System.currentTimeMillis(), new Success(), new Callback() {
                @Override
                public void call(Object... args) {
                    callListener(false);
                }
            }, null);
        }
    }

    public void setListener(OnInitEndListener listener) {
        this.listener = listener;
    }

    public Date getServerDate() {
        return new Date(getServerTime());
    }
    public Date toServerDate(Date clientDate) {
        return new Date(toServerTime(clientDate.getTime()));
    }
    public Date toClientDate(Date serverDate) {
        return new Date(toClientTime(serverDate.getTime()));
    }


    public long getServerTime() {
        checkInit();
        // For example, samples of 520, 500 and 510 leave a difference of 500, so a device clock of
        // 1000000 maps to server time 1000500, and toClientTime reverses this.
        return System.currentTimeMillis() + difference;
    }
    public long toServerTime(long clientTime) {
        checkInit();
        return difference + clientTime;
    }
    public long toClientTime(long serverTime) {
        checkInit();
        return serverTime - difference;
    }


    private void callListener(boolean success) {
        if(listener != null) listener.onInitEnd(success);
    }

    private void checkInit() {
        if(!init) throw new NotInit();
    }


    private class Success implements Callback {
        @Override
        public void call(Object... args) {
            try {
                ServerTimeResponse res = (ServerTimeResponse)args[0];
                // A wrong or missing first argument falls into the catch and reports failure.
                difference = Math.min(difference, res.getValue() - res.getClientValue());
                times++;
                init();
            }catch(Exception e) {
                e.printStackTrace();
                callListener(false);
            }
        }
    }


    public class NotInit extends RuntimeException {
        NotInit() {
            super("ServerTime not init!!!");
        }
    }
}
