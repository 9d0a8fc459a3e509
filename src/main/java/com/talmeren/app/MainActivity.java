/*
 * Registers CallWatcherPlugin before super.onCreate builds the Capacitor bridge, so the page can
 * call it.
 */
package com.talmeren.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(CallWatcherPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
