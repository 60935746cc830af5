/*
 * Turns the panel into a pickup-address editor: the header shows the street address, the alternate
 * header the city, and the options hold landmark, house and porch fields. It shows a geocoding
 * placeholder until setAddress or setAddressError replaces it. getAdditionalInfo joins the filled
 * fields into one labelled string.
 */
package com.talritix.xtaxi.views.create_order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.talritix.xtaxi.R;

public class StartPosOptions extends ExpandOptionsView {

    private EditText landmark, home, porch;


    public StartPosOptions(Context context) {
        super(context, R.layout.expand_opt_position);
        init();
    }

    public StartPosOptions(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.expand_opt_position);
        init();
    }

    /**
     * Each non-blank field adds its hint label, a space, its text and a trailing space. For
     * landmark park, house empty and porch 2, the result is the orient label, park, then the porch
     * label and 2, ending in a space.
     */
    public String getAdditionalInfo(){
        return notEmptyAppend(landmark, R.string.create_order_hint_orient)
                + notEmptyAppend(home, R.string.create_order_hint_home)
                + notEmptyAppend(porch, R.string.create_order_hint_porch);
    }

    /**
     * city must not be null, since it is trimmed. The city prefix is added only when the trimmed
     * city does not already start with it, so a prefixed city passes through unchanged.
     */
    public void setAddress(String address, String city, String houseNumber){
        setHeader(address);
        String cityPrefix = getContext().getString( R.string.city_prefix );
        setAltHeader( !city.trim().startsWith(cityPrefix) ? cityPrefix+city : city );

        home.setText( houseNumber );
    }

    public void setAddress(String address, String city, String home, String landmark, String porch){
        setHeader( address );
        String cityPrefix = getContext().getString( R.string.city_prefix );
        setAltHeader( !city.trim().startsWith(cityPrefix) ? cityPrefix+city : city );

        this.home.setText( home );
        this.landmark.setText( landmark );
        this.porch.setText( porch );
    }

    public void setAddressError(String city){
        setHeader( R.string.create_order_geocoding_err );
        String cityPrefix = getContext().getString( R.string.city_prefix );
        setAltHeader( !city.trim().startsWith(cityPrefix) ? cityPrefix+city : city );
    }

    /**
     * A blank field's text is returned as it is, so an empty field adds an empty string.
     */
    private String notEmptyAppend(TextView src, int resId){
       String text = src.getText().toString();
       if( !text.trim().equals("") ) {
           text = getContext().getString(resId) + " " + text + " ";
       }

        return text;
    }

    private void initView(){
        landmark = (EditText) getOptionsView().findViewById( R.id.landmark );
        home = (EditText) getOptionsView().findViewById( R.id.home );
        porch = (EditText) getOptionsView().findViewById( R.id.porch );
    }

    public String getLandmark() {
        return landmark.getText().toString();
    }

    public String getHome() {
        return home.getText().toString();
    }

    public String getPorch() {
        return porch.getText().toString();
    }

    public void setLandmark(String landmark) {
        this.landmark.setText(landmark);
    }

    public void setHome(String home) {
        this.home.setText(home);
    }

    public void setPorch(String porch) {
        this.porch.setText(porch);
    }

    /**
     * Hides the options with GONE on top of the collapsed state from the superclass. The field
     * lookup comes last, so the getters and setters work only once the constructor finishes.
     */
    private void init(){
        getOptionsView().setVisibility( GONE );
        setIcon(R.drawable.ic_pos);

        setHeader( R.string.create_order_geocoding );
        setAltHeader( R.string.create_order_geocoding_alt );

        initView();
    }
}
