package com.smart.tools.utils;

import android.content.Context;

/**
 * Только для разработчика а не пользователей.
 * Пример:
 * В Application в OnCreate пишется:
 * Bean.appContext(this);
 * в Activity в OnCreate
 * Bean.context(this);
 *
 */
public final class Bean {
  /**
   * Both fields stay null until their setters run. The getters return whatever was set last, with
   * no checks.
   */
  private static Context localContext;
  private static Context applicationContext;

  public static Context context(){
    return localContext;
  }
  /**
   * Meant to be set from an Activity's onCreate, so later calls replace the earlier value.
   */
  public static void context(Context localContext) {
    Bean.localContext = localContext;
  }

  public static Context appContext() {
    return applicationContext;
  }

  public static void appContext(Context applicationContext) {
    Bean.applicationContext = applicationContext;
  }

}
