/*
 * Builds an alert dialog that asks the user to rate the driver of the order held in a
 * LastOrderInfo. The constructor inflates the layout, finds the views, attaches the title and
 * buttons, then fills in the name and date; initViews must run first because both later steps use
 * its fields. Send turns the form into a PendingReview, drops the last-order info, stores the
 * pending review and posts it. Cancel with the remember box ticked saves the info with a new time
 * two hours ahead and schedules a notification.
 */
package com.talritix.xtaxi.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.data_holders.LastOrderInfo;
import com.talritix.xtaxi.data_holders.PendingReview;
import com.talritix.xtaxi.json_models.Review;
import com.talritix.xtaxi.utils.TimeConverter;

import java.util.Date;

public class MarkDriverDialogBuilder extends AlertDialog.Builder {
    private LastOrderInfo info;
    private Context context;
    private View rootView;
    private CheckBox remember;
    private TextView name;
    private TextView date;
    private RatingBar rating;
    private EditText comment;



    public MarkDriverDialogBuilder(Context context, LastOrderInfo info) {
        super(context);
        this.info = info;
        this.context = context;
        this.rootView = LayoutInflater.from(context).inflate(R.layout.mark_driver_dialog, null, false);
        initViews();
        initDialog();
        fillContent();
    }

    private void fillContent() {
        name.setText(info.getName());
        date.setText(TimeConverter.toDateTime(info.getDate()));
    }

    private void initDialog() {
        this.setView(rootView).setTitle(R.string.mark_driver_title)
                .setPositiveButton(R.string.mark_driver_positive, new OnSendListener())
                .setNegativeButton(R.string.cancel, new OnCancelListener());
    }

    private void initViews() {
        remember = (CheckBox) rootView.findViewById(R.id.remember);
        name = (TextView) rootView.findViewById(R.id.name);
        date = (TextView) rootView.findViewById(R.id.date);
        rating = (RatingBar) rootView.findViewById(R.id.rating);
        // A step of 1 allows only whole stars, so the int cast in collectReview loses nothing; the
        // form starts at 5.
        rating.setStepSize(1);
        rating.setRating(5);
        comment = (EditText) rootView.findViewById(R.id.comment);
    }


    private PendingReview collectReview() {
        Review review = new Review();
        review.setCarId(info.getCarId());
        // The review is signed with the current user's phone and stamped with the current time.
        review.setCustomer(BaseApp.getUserDataHolder().getUserPhone());
        review.setDate(new Date());
        review.setRating((int) rating.getRating());
        review.setComment(comment.getText().toString());
        // Pairs the review with the order id, which the send request and any later retry use.
        return new PendingReview(review, info.getId());
    }

    private class OnCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if(remember.isChecked()) {
                // 1000 * 60 * 60 * 2 = 7,200,000 ms, two hours, which fits in int. The info is
                // stored again so the new time is kept. With the box unticked, the dialog just
                // closes and nothing is saved.
                info.setNextTime(System.currentTimeMillis() + 1000 * 60 * 60 * 2);
                info.scheduleNotification(context);
                BaseApp.getUserDataHolder().putLastOrderInfo(info);
            }
        }
    }

    private class OnSendListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            final PendingReview review = collectReview();
            // The pending review is stored before the request starts. Success shows a toast and
            // removes the pending review; failure hands the review to scheduleSending for a later
            // attempt.
            BaseApp.getUserDataHolder().removeLastOrderInfo(info.getId());
            BaseApp.getUserDataHolder().putPendingReview(review);
            BaseApp.toast(R.string.mark_driver_sending);
            BaseApp.api.createUpdateReview(review.getOrderId(), review.getReview(),
                    new Callback() {
                        @Override
                        public void call(Object... data) {
                            BaseApp.toast(R.string.mark_driver_sent);
                            BaseApp.getUserDataHolder().removePendingReview();
                        }
                    },
                    new Callback() {
                        @Override
                        public void call(Object... data) {
                            review.scheduleSending(context);
                        }
                    },
                    null);
        }
    }
}
