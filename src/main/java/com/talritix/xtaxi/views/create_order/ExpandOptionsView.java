/*
 * Builds a collapsible panel: a header row (icon, header, alternate header, arrow) inflated from a
 * fixed layout, followed by an options view that expands or collapses with a height animation when
 * the arrow or either header is tapped. The boolean expanded is the only state flag. expand and
 * collapse flip it before animating, so listeners receive the new state in both callbacks.
 * Subclasses pass their own options layout to the constructor and find their widgets through
 * getOptionsView after the superclass init has run. A panel linked with setCollapseOnExpand is
 * collapsed once this one finishes expanding, so linked panels act like an accordion.
 */
package com.talritix.xtaxi.views.create_order;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritix.xtaxi.R;
import com.tjerkw.slideexpandable.library.ExpandCollapseAnimation;

public class ExpandOptionsView extends LinearLayout{

    /**
     * Both callbacks fire only for animated changes made by expand and collapse; expandState and
     * collapseState never call them.
     */
    public static interface OnStateChangeListener{
        /**
         * @param expanded new state of option view
         */
        public void onStateChangeStart( boolean expanded );

        /**
         * @param expanded new state of option view
         */
        public void onStateChangeEnd( boolean expanded );
    }

    /**
     * True while the options are shown or being shown; init forces the collapsed look to match the
     * initial false.
     */
    private boolean expanded = false;

    private LinearLayout base;
    private LinearLayout options;
    private ImageView icon;
    private TextView header, altHeader;
    private ImageButton arrow;
    /**
     * Panel to collapse after this one finishes expanding; null means no partner.
     */
    private ExpandOptionsView collapseOnExpand;
    private OnStateChangeListener listener;

    /**
     * A resource id of 0 gives an empty LinearLayout as the options area, as the attribute-only
     * constructor does.
     */
    public ExpandOptionsView(Context context, int layoutOptionsResId) {
        super(context);
        init( layoutOptionsResId );
    }

    public ExpandOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( 0 );
    }

    public ExpandOptionsView(Context context, AttributeSet attrs, int layoutOptionsResId) {
        super(context, attrs);
        init( layoutOptionsResId );
    }

    public void setHeader(String txt){
        header.setText( txt );
    }

    public void setHeader(int resId){
        header.setText( resId );
    }

    /**
     * Null, empty or whitespace-only text hides the alternate header instead of leaving a blank
     * line; the resource-id overload always shows it.
     */
    public void setAltHeader(String txt){
        if( txt !=  null && !txt.trim().equals("") ) {
            altHeader.setVisibility( VISIBLE );
            altHeader.setText(txt);
        }else{
            altHeader.setVisibility( GONE );
        }
    }

    public void setAltHeader(int resId){
        altHeader.setText( resId );
        altHeader.setVisibility( VISIBLE );
    }

    public String getHeader(){
        return header.getText().toString();
    }

    public String getAltHeader(){
        return altHeader.getText().toString();
    }

    public void setIcon(int resId){
        icon.setImageResource( resId );
    }

    public void setIcon(Drawable icon){
        this.icon.setImageDrawable(icon);
    }

    public View getOptionsView(){
        return options;
    }

    public void setCollapseOnExpand(ExpandOptionsView optionsView){
        this.collapseOnExpand = optionsView;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener){
        this.listener = listener;
    }

    private void init( int layoutOptionsResId ){
        setOrientation( VERTICAL );

        int padding = (int) getResources().getDimension(R.dimen.padding_large);
        setPadding( padding, padding, padding, padding );

        LayoutInflater inflater = LayoutInflater.from( getContext() );

        // With attachToRoot true, inflate returns the root, so base is this view itself and the
        // header widgets become its first children.
        base = (LinearLayout) inflater.inflate(R.layout.expand_options_base, this, true);
        if( layoutOptionsResId == 0 ){
            options = new LinearLayout( getContext() );
        }else{
            // Inflated without a parent and added afterwards, so it sits below the header row.
            options = (LinearLayout) inflater.inflate(layoutOptionsResId, null, false);
        }
        addView( options );

        // Order matters: widgets must be looked up before listeners are attached and before
        // collapseState sets the arrow icon. Collapsing without callbacks gives every panel a
        // collapsed start.
        initViews();
        initClickListeners();
        collapseState();
    }

    private void initClickListeners(){
        View.OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the current flag; only the arrow and both headers are wired, not the
                // icon.
                if( expanded ){
                    collapse();
                }else{
                    expand();
                }
            }
        };

        arrow.setOnClickListener(listener);
        header.setOnClickListener(listener);
        altHeader.setOnClickListener(listener);
    }

    private void setBg(boolean active){
        setBackgroundColor( getResources().getColor( active ?
                R.color.exp_op_active_bg :
                R.color.empty ));
    }

    protected void expand(){
        // No-op when already expanded, so repeated taps or calls do not restart the animation.
        if( !expanded ){
            expanded = true;
            arrow.setImageResource( R.drawable.ic_arrow_up );
            animateView(options, ExpandCollapseAnimation.EXPAND);
        }
    }

    protected void collapse(){
        if( expanded ){
            expanded = false;
            arrow.setImageResource( R.drawable.ic_arrow_down );
            animateView(options, ExpandCollapseAnimation.COLLAPSE);

            //hide keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The options can hold text fields, such as the address fields, whose keyboard would
            // otherwise stay open after they fold away.
            imm.hideSoftInputFromWindow(options.getWindowToken(), 0);
        }
    }

    /**
     * Sets the state through the near-instant instantiate, so there are no listener events and no
     * partner collapse.
     */
    protected void expandState(){
        expanded = true;
        arrow.setImageResource( R.drawable.ic_arrow_up );
        instantiate(options, ExpandCollapseAnimation.EXPAND);
    }

    protected void collapseState(){
        expanded = false;
        arrow.setImageResource( R.drawable.ic_arrow_down );
        instantiate(options, ExpandCollapseAnimation.COLLAPSE);
    }


    private void animateView(View view, int type) {
        Animation anim = new ExpandCollapseAnimation(view, type);
        anim.setDuration(200);
        anim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if( listener != null ){
                    listener.onStateChangeStart( expanded );
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if( listener != null ){
                    listener.onStateChangeEnd( expanded );
                }

                // Reads expanded when the animation ends, so a collapse started during the expand
                // skips the partner; the partner's own guard makes this a no-op if it is already
                // collapsed.
                if( collapseOnExpand != null && expanded ){
                    collapseOnExpand.collapse();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }

    protected void instantiate(View view, int type) {
        Animation anim = new ExpandCollapseAnimation(view, type);

        // A 1 ms run applies the animation's end state almost at once, and the empty listener
        // keeps state callbacks silent.
        anim.setDuration( 1 );
        anim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }

    private void initViews(){
        icon = (ImageView) base.findViewById(R.id.icon);
        header = (TextView) base.findViewById(R.id.header);
        altHeader = (TextView) base.findViewById(R.id.alt);
        arrow = (ImageButton) base.findViewById(R.id.more_btn);
    }
}
