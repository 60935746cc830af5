package com.talritix.xtaxi;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * osmdroid's MapView builds a ZoomButtonsController; listing this empty shadow lets the real framework code run.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
}
