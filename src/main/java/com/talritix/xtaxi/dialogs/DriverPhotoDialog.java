/*
 * Shows one drawable in a full-screen translucent dialog with no title, and closes when the
 * container view is tapped.
 */
package com.talritix.xtaxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.talritix.xtaxi.R;

public class DriverPhotoDialog extends Dialog {
    public DriverPhotoDialog(Context context, Drawable image) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        init(image);
    }

    private void init(Drawable image){
        // The content view must be set before the findViewById calls below, which search it.
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.driver_photo_dialog, null, false));
        ((ImageView)findViewById(R.id.photo)).setImageDrawable(image);
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
