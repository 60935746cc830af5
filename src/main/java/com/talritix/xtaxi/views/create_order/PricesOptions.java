/*
 * Turns the expandable panel into a vehicle-class filter of three checkboxes, with a header that
 * summarizes the selection. Each checkbox change rebuilds the header, and getPrices reports the
 * checked classes as string keys.
 */
package com.talritix.xtaxi.views.create_order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talritix.xtaxi.R;

import java.util.LinkedList;
import java.util.List;

public class PricesOptions extends ExpandOptionsView {

    private CheckBox universal, basic, minivan;

    /**
     * The superclass constructor inflates the prices layout before init looks up the checkboxes in
     * it.
     */
    public PricesOptions(Context context) {
        super(context, R.layout.expand_opt_prices);
        init();
    }

    public PricesOptions(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.expand_opt_prices);
        init();
    }

    /**
     * Keys come in the fixed order universal, basic, minivan. With basic and minivan checked the
     * result is [basic, minivan]; with nothing checked it is empty.
     */
    public String[] getPrices(){
        List<String> res = new LinkedList<>();

        if( universal.isChecked() )res.add( "universal" );
        if( basic.isChecked() )res.add( "basic" );
        if( minivan.isChecked() )res.add( "minivan" );

        return res.toArray(new String[res.size()]);
    }

    private void setListener(CheckBox box){
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                initHeader();
            }
        });
    }

    /**
     * initViews must run before initHeader, since the header reads the checkbox fields; a null
     * alternate header hides that line.
     */
    private void init(){
        initViews();
        setIcon( R.drawable.ic_coin );

        initHeader();
        setAltHeader( null );
    }

    private void initHeader(){
        // resId ends as the string of the last checked box but is used only when exactly one is
        // checked. Only basic checked gives cntr 1, so the header is the one-price text, a space,
        // then the basic text. Two or three checked give the many-prices text.
        int cntr = 0, resId = -1;

        if( universal.isChecked() ){ cntr++; resId = R.string.create_order_price_universal;}
        if( basic.isChecked() ) { cntr++; resId = R.string.create_order_price_basic;}
        if( minivan.isChecked() ) { cntr++; resId = R.string.create_order_price_minivan;}

        switch( cntr ){
            case 0:
                setHeader( R.string.create_order_price_empty );
                break;
            case 1:
                setHeader( getContext().getString(R.string.create_order_price_one) + " " + getContext().getString(resId));
                break;
            default:
                setHeader( R.string.create_order_price_many );
        }
    }

    private void initViews(){

        minivan = (CheckBox) getOptionsView().findViewById( R.id.minivan );
        basic = (CheckBox) getOptionsView().findViewById( R.id.basic );
        universal = (CheckBox) getOptionsView().findViewById( R.id.universal );

        setListener( minivan );
        setListener( basic );
        setListener( universal );
    }
}
