/*
 * Callback reporting a load's outcome through success() or error().
 */
package com.smart.tools.listeners;

public interface OnCertLoad {
  void success();
  void error();
}
