/*
 * Shows one car's driver details, price list and reviews in a full-screen translucent dialog,
 * reading everything from a CarsInfoHolder by car id. The constructor builds the views only when
 * the holder has a car for that id, and show() checks again, showing a "not available" toast
 * instead of the dialog if the car is missing. init sets the content, finds the views, wires the
 * buttons, then fills the fields, prices and reviews; finding the views must come first because
 * every later step uses those fields. When acceptable is true, the accept button is shown and
 * reports the car id to the listener from setOnOfferAcceptListener; when it is false, the phone
 * row is shown instead.
 */
package com.talritix.xtaxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.data_holders.CarsInfoHolder;
import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.Price;
import com.talritix.xtaxi.json_models.PriceType;
import com.talritix.xtaxi.json_models.Review;
import com.talritix.xtaxi.utils.Utils;
import com.smart.tools.utils.UDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarInfoDialog extends Dialog {

    /**
     * Merged price list that collectPrices rebuilds and initPrices turns into rows.
     */
    private ArrayList<Price> prices;
    private RatingBar ratingBar;
    private CarsInfoHolder carsInfoHolder;

    /**
     * Currency label taken from the current city's country and appended after every money value in
     * the price rows.
     */
    private String unit;
    private String hour;
    private String km;

    private TextView model;
    private TextView color;
    private TextView number;
    private TextView name;
    private TextView driverPhone;

    private TextView approxDeliveryTime;

    private Button acceptBtn;
    private ImageButton closeBtn;
    private ImageView photo;
    private LinearLayout pricesContainer;
    private LinearLayout reviewsContainer;
    private LinearLayout phoneContainer;
    private TextView reviewHeader;

    /**
     * Key for every lookup in carsInfoHolder, and the id passed to the accept listener.
     */
    private int carId;
    private boolean acceptable;
    private boolean reviewEnabled;
    /**
     * Maps a price type code to its descriptions; addPrice shows the "ru" description, or the raw
     * code when the type is not in the map.
     */
    private HashMap<String, PriceType> priceTypes;
    private OnOfferAcceptClickListener listener;

    /**
     * Returns this, so it can be chained with setApproxDeliveryTime before show().
     */
    public CarInfoDialog setOnOfferAcceptListener(OnOfferAcceptClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnOfferAcceptClickListener {
        void onOfferAccept(int carId);
    }

    /**
     * The currency and km labels are read before init because addPrice uses them. With no car for
     * carId, init is skipped and the view fields stay null.
     */
    public CarInfoDialog(Context context, CarsInfoHolder carsInfoHolder, int carId, boolean acceptable, boolean reviewEnabled) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.unit = BaseApp.getCities().getCountry().getCurrency().getRu();
        this.hour = BaseApp.context.getString(R.string.hour);
        this.km = BaseApp.context.getString(R.string.km);
        this.carsInfoHolder = carsInfoHolder;
        this.carId = carId;
        this.acceptable = acceptable;
        this.reviewEnabled = reviewEnabled;
        if (carsInfoHolder.getCar(carId) != null) init(context);
    }

    /**
     * A null value leaves the row at its layout visibility; 15 gives "<prefix> 15 <minutes>".
     * Returns this for chaining.
     */
    public CarInfoDialog setApproxDeliveryTime(Integer date) {
        if (date != null) {
            approxDeliveryTime.setVisibility(View.VISIBLE);
            String prefix = getContext().getString(R.string.drv_info_approx_delivery_at);
            String postfix = getContext().getString(R.string.minutes);
            approxDeliveryTime.setText(prefix + " " + date + " " + postfix);
        }
        return this;
    }

    @Override
    public void show() {
        // The car is checked again at show time, so a dialog built while the car was missing shows
        // a toast instead of empty views.
        if (carsInfoHolder.getCar(carId) != null) super.show();
        else {
            Toast.makeText(getContext(), R.string.toast_not_available, Toast.LENGTH_SHORT).show();
        }
    }


    private void init(Context context) {
        // The content must be set before initInstanceViewFields, because findViewById searches
        // this inflated layout.
        setContentView(LayoutInflater.from(context).inflate(R.layout.driver_info_dialog, null, false));

        initInstanceViewFields();
        initAcceptBtn();
        initCloseBtn();
        initMainFieldsValues();
        initPrices();
        initReviews();
    }


    /**
     * A null review array gives the "not yet" stub, an empty array gives the "empty reviews" stub,
     * and otherwise there is one item per review; the container is cleared first, so the stub or
     * the items are its only children.
     */
    private void initReviews() {

        if (!reviewEnabled) {
            reviewsContainer.setVisibility(View.GONE);
            reviewHeader.setVisibility(View.GONE);
        } else {
            Review[] reviews = carsInfoHolder.getReviews(carId);
            clearAllReviews();
            if (reviews == null) {
                addStubItem(R.string.not_yet);
            } else if (reviews.length == 0) {
                addStubItem(R.string.drv_info_empty_reviews);
            } else {
                for (Review review : reviews) addReviewItem(review);
            }
        }

    }

    private void clearAllReviews() {
        reviewsContainer.removeAllViews();
    }

    /**
     * Collect company and driver prices; driver prices replace company prices of the same type.
     */
    private void collectPrices() {

        // With no company, the car's own prices are used alone; both branches copy into a new
        // ArrayList, so later removals and additions change only this dialog's list.
        if (carsInfoHolder.getCompany(carId) == null) {
            prices = new ArrayList<Price>(carsInfoHolder.getCar(carId).getPrices());
        } else {
            prices = new ArrayList<Price>(carsInfoHolder.getCompany(carId).getPrices());
            List<Price> carPrices = carsInfoHolder.getCar(carId).getPrices();

            for (Price carPrice : carPrices) {
                for (int i = 0; i < prices.size(); i++) {
                    if (carPrice.getType().equals(prices.get(i).getType())) prices.remove(i);
                }
                // Each car price goes to the end of the list, so with company prices [A, B] and
                // car prices [B'], the result is [A, B'].
                prices.add(carPrice);
            }
        }
    }

    private void addPrice(Price p) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.prices_list_item, null, false);

        // The label is the "ru" description of the type when the map has that code, otherwise the
        // raw type code.
        String s = priceTypes.containsKey(p.getType()) ? priceTypes.get(p.getType()).getDescription().get("ru") : p.getType();

        setText(v, R.id.price_name, s, "");
        setText(v, R.id.per_time, p.getPerHour(), unit);
        setText(v, R.id.per_dist, p.getPerKm(), unit);
        // The minimum distance is stored in meters and shown in km as a float: 2500 becomes "2.5
        // <km>".
        setText(v, R.id.min_dist, p.getMinMeters()/1000f, km);
        setText(v, R.id.min_price, p.getMinVal(), unit);

        pricesContainer.addView(v);
    }

    private void addPriceMessage(int messageId) {
        // Inflating with pricesContainer as the root and attachToRoot true adds the item directly
        // and returns the container, so the text lookup runs on the container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.review_item, pricesContainer, true);
        ((TextView)view.findViewById(R.id.text)).setText(messageId);
    }

    private void initPrices() {

        // The merge must run before the empty check below, and priceTypes must be set before
        // addPrice reads it.
        collectPrices();

        priceTypes = carsInfoHolder.getPriceTypes();

        pricesContainer.removeAllViews();
        if(prices.isEmpty()) addPriceMessage(R.string.not_available);
        else for(Price p : prices) addPrice(p);
    }

    /**
     * Initialize main fields with available values(if theirs are not available - use default
     * message).
     */
    private void initMainFieldsValues() {

        Car car = carsInfoHolder.getCar(carId);

        setText(name, car.getDriverName());
        setText(model, car.getModel());
        setText(color, car.getColor());
        setNumber(number, car.getNumber());
        // The phone row is shown only for non-acceptable dialogs; a null or whitespace-only phone
        // shows "not available", and any other value is formatted by Utils.formatPhone.
        if (!acceptable) {
            phoneContainer.setVisibility(View.VISIBLE);
            driverPhone.setText(car.getPhone() == null || car.getPhone().trim().equals("") ?
                    getContext().getString(R.string.not_available) : Utils.formatPhone(car.getPhone()));
        }

        // The holder loads the photo into the view; the click listener checks at tap time whether
        // the photo is there.
        carsInfoHolder.setDriverPhoto(photo, carId);
        ratingBar.setRating(car.getRating().floatValue());
        // Disabled, so the driver rating is display only and cannot be changed by touch.
        ratingBar.setEnabled(false);
        photo.setOnClickListener(new OnPhotoClickListener());
    }

    private void initCloseBtn() {
        this.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void initAcceptBtn() {
        // GONE also frees the button's space in the layout, not only hides it.
        acceptBtn.setVisibility(acceptable ? View.VISIBLE : View.GONE);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open after the callback; with no listener set, a tap does
                // nothing.
                if (listener != null) listener.onOfferAccept(carId);
            }
        });
    }


    private void initInstanceViewFields() {
        this.reviewsContainer = (LinearLayout) findViewById(R.id.reviews_container);
        this.phoneContainer = (LinearLayout) findViewById(R.id.phone_row);
        this.ratingBar = (RatingBar) findViewById(R.id.rating);
        this.closeBtn = (ImageButton) findViewById(R.id.close_btn);
        this.acceptBtn = (Button) findViewById(R.id.accept_btn);
        this.photo = (ImageView) findViewById(R.id.photo);
        this.driverPhone = (TextView) findViewById(R.id.driver_phone);
        this.reviewHeader = (TextView) findViewById(R.id.reviews_header);
        this.name = (TextView) findViewById(R.id.name);
        this.model = (TextView) findViewById(R.id.model);
        this.color = (TextView) findViewById(R.id.color);
        this.number = (TextView) findViewById(R.id.number);
        this.approxDeliveryTime = (TextView) findViewById(R.id.approx_delivery_time);
        this.pricesContainer = (LinearLayout) findViewById(R.id.prices_container);
    }

    /**
     * Null shows "not available"; an empty string is shown as it is.
     */
    private void setText(TextView view, String text) {
        view.setText(text == null ? getContext().getString(R.string.not_available) : text);
    }

    /**
     * A non-null value shows as "value postfix", for example 120 with the currency label gives
     * "120 <unit>"; the name row passes "", which leaves a trailing space; null shows "not
     * available".
     */
    private void setText(View v, int textViewId, Object value, String postFix) {
        ((TextView)v.findViewById(textViewId)).setText(value != null ?
                value + " " + postFix : getContext().getString(R.string.not_available));
    }

    private class OnPhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Checks run in order: a missing car or a photo not yet in the holder gives the "not
            // loaded" toast, a car without a photo URL gives the "not available" toast, and
            // otherwise the loaded drawable opens in DriverPhotoDialog.
            if (carsInfoHolder.getCar(carId) == null || carsInfoHolder.getDriverPhoto(carId) == null) {
                BaseApp.toast(R.string.toast_not_loaded_photo);
            } else if (carsInfoHolder.getCar(carId).getDriverPhotoUrl() == null) {
                BaseApp.toast(R.string.toast_not_available_photo);
            } else {
                Drawable image = carsInfoHolder.getDriverPhoto(carId);
                new DriverPhotoDialog(getContext(), image).show();
            }
        }
    }

    /**
     * Shows the car number without the prefix up to the first '_'.
     */
    private void setNumber(TextView view, String number) {

        if (number == null) view.setText(getContext().getString(R.string.not_available));
        else {
            // "AB_123" becomes "123"; a number without '_' is shown unchanged, and a trailing '_'
            // leaves an empty text.
            int idx = number.indexOf('_');
            if (idx != -1) {
                number = number.substring(idx + 1);
            }
            view.setText(number);
        }
    }

    /**
     * The customer phone is masked before it is formatted, and the date is shown as day-month-year
     * with a 24-hour time.
     */
    private void addReviewItem(Review review) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.review_item, null, false);
        ((TextView) view.findViewById(R.id.review)).setText(review.getComment());
        ((RatingBar) view.findViewById(R.id.rating)).setRating(review.getRating());
        ((TextView) view.findViewById(R.id.phone)).setText(Utils.formatPhone(maskPhone(review.getCustomer())));
        ((TextView) view.findViewById(R.id.date)).setText(UDate.format(review.getDate(), UDate.FORMAT_DMY_HMS_24));
        reviewsContainer.addView(view);
    }

    /**
     * Uses the same item layout as a review, but hides the rating, phone and date, so only the
     * message text shows.
     */
    private void addStubItem(int resId) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.review_item, null, false);
        ((TextView) view.findViewById(R.id.review)).setText(resId);
        view.findViewById(R.id.rating).setVisibility(View.GONE);
        view.findViewById(R.id.phone).setVisibility(View.GONE);
        view.findViewById(R.id.date).setVisibility(View.GONE);
        reviewsContainer.addView(view);
    }

    /**
     * Masks up to four characters before the last two with '*'.
     */
    private String maskPhone(String phone) {

        // For "+79161234567" (length 12), i runs from 9 down to 6, which gives "+79161****67"; the
        // i > 0 bound keeps the first character, so "abcde" becomes "a**de".
        StringBuilder res = new StringBuilder(phone);

        for (int i = phone.length() - 3; i > 0 && i > phone.length() - 7; i--)
            res.replace(i, i + 1, "*");

        return res.toString();
    }

}
