package com.misazo.ui;

/**
 * An instance of this class can be refreshed.
 */
interface Refreshable
{
  /**
   * Takes no arguments, so implementations must obtain current state on their own.
   */
  public void refresh();
}
