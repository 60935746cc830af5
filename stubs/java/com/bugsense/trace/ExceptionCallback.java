/*
 * Stand-in for the BugSense crash reporting library (com.bugsense.trace), which is not rebuilt: the
 * callback interface BaseActivity implements. Nothing calls it, as no crashes are reported.
 */
package com.bugsense.trace;

public interface ExceptionCallback {
    void lastBreath(Exception e);
}
