/*
 * Callback reporting an outcome through success() or failure().
 */
package com.smart.tools.listeners;

public interface OnSuccessOrFailure {
  void success();
  void failure();
}
