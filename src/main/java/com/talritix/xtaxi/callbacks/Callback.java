/*
 * One varargs method lets a single type serve as success, error and complete callback.
 */
package com.talritix.xtaxi.callbacks;

/**
 * The app's callback: API results arrive as (data, code), errors as (message, code), and complete
 * callbacks get no arguments.
 */
public interface Callback
{
    void call(Object... args);
}
