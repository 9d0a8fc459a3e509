/*
 * Exposes status, enable and disable to the web page, each resolving with the same state object.
 * Enable checks url and agent, asks for phone-state and call-log permission when missing, and on
 * grant writes both into the preferences file CallReceiver reads, then flushes its queued misses.
 * A stored url is what switches the watcher on.
 */
package com.talmeren.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Bridges the web app to CallReceiver: stores the endpoint + agent where the
// receiver can read them, flips the watcher on and off, and reports
// runtime-permission state back to the page.
@CapacitorPlugin(
  name = "CallWatcher",
  permissions = {
    @Permission(alias = "calls", strings = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG })
  }
)
public class CallWatcherPlugin extends Plugin {

  // Shared with CallReceiver; renaming it leaves the receiver reading an empty file, so it never
  // reports.
  static final String PREFS = "talmeren_call_watcher";

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private JSObject state() {
    SharedPreferences p = prefs(getContext());
    JSObject out = new JSObject();
    out.put("available", true);
    // Mirrors the receiver's own on/off test, which looks only at url.
    out.put("enabled", p.getString("url", null) != null);
    out.put("granted", getPermissionState("calls") == PermissionState.GRANTED);
    return out;
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(state());
  }

  @PluginMethod
  public void enable(PluginCall call) {
    String url = call.getString("url");
    String agent = call.getString("agent");
    if (url == null || !url.startsWith("http") || agent == null) {
      call.reject("Missing settings");
      return;
    }
    if (getPermissionState("calls") != PermissionState.GRANTED) {
      // The call is parked and resumed in callsPermission, which saves from the same call's url
      // and agent.
      requestPermissionForAlias("calls", call, "callsPermission");
      return;
    }
    save(call);
  }

  @PermissionCallback
  private void callsPermission(PluginCall call) {
    if (getPermissionState("calls") == PermissionState.GRANTED) {
      save(call);
    } else {
      call.reject("Permission denied", "DENIED");
    }
  }

  private void save(PluginCall call) {
    prefs(getContext())
      .edit()
      .putString("url", call.getString("url"))
      .putString("agent", call.getString("agent"))
      .apply();
    // Send anything still queued right away rather than on the next missed call.
    CallReceiver.flush(getContext());
    // flush hops to a worker when on the main thread, so this resolves without waiting on uploads.
    call.resolve(state());
  }

  @PluginMethod
  public void disable(PluginCall call) {
    // Clears everything, including queued misses and any ring in progress.
    prefs(getContext()).edit().clear().apply();
    call.resolve(state());
  }
}
