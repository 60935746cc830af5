/*
 * Expandable create-order option that holds a free-text comment. As the user types, the header
 * switches between the 'comment available' and 'not available' strings. getComments passes the
 * text on for order and favourite building, with blank input turned into null.
 */
package com.talritix.xtaxi.views.create_order;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talritix.xtaxi.R;

public class CommentsOptions extends ExpandOptionsView {
    /**
     * Set by initViews from the inflated options layout during construction; every other method
     * relies on it being non-null.
     */
    private EditText comments;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    public CommentsOptions(Context context) {
        super(context, R.layout.expand_opt_comments);
        init();
    }

    public CommentsOptions(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.expand_opt_comments);
        init();
    }

    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    public String getComments () {
        String res = comments.getText().toString();
        // Whitespace-only text counts as no comment, so callers get null rather than, for example,
        // "  ". Otherwise the untrimmed text is returned.
        if (res.trim().equals("")) res = null;
        return res;
    }

    //**********************************************************************************************
    // INITS
    //**********************************************************************************************

    private void init() {
        setIcon(R.drawable.ic_bubble);
        // There is no secondary header. The main header starts as the 'not available' string
        // because the field starts empty.
        setAltHeader(null);
        setHeader(R.string.create_order_comment_not_available);
        initViews();
    }

    public void setComments(String text) {
        // Setting text on the EditText also runs the text watcher, so the header follows the
        // restored comment.
        comments.setText(text);
    }

    //**********************************************************************************************
    // PRIVATE METHODS
    //**********************************************************************************************

    private void initViews() {
        comments = (EditText) getOptionsView().findViewById(R.id.text);
        comments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same blank test as getComments, so the header reads 'available' exactly
                // when getComments would return non-null.
                setHeader((s.toString().trim().equals("")) ?
                        R.string.create_order_comment_not_available :
                        R.string.create_order_comment_available);
            }
        });
    }
}
