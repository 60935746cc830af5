package com.smart.tools.listeners;

/**
 * CALLBACK метод, вызываемый после исполнения чего то.
 */
public interface OnFinish {
  /**
   * Called once the awaited work is done. It carries no result.
   */
  void doIt();
}
