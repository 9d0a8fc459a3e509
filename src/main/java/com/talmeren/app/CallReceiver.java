package com.talmeren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Fires on every phone-state change. A call is only reported when it rang out
// un-answered.
public class CallReceiver extends BroadcastReceiver {

  /**
   * Called for every phone-state broadcast. The RINGING → OFFHOOK → IDLE sequence is tracked
   * across calls in SharedPreferences, because each broadcast gets a fresh receiver.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;

    SharedPreferences prefs = CallWatcherPlugin.prefs(context);
    // A null url means the watcher is off. disable clears every key, so this is the on/off switch.
    if (prefs.getString("url", null) == null) return; // watcher is off

    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
      SharedPreferences.Editor ed = prefs.edit();
      // Don't let a second RINGING event reset a ring that is already in
      // progress — track it per ring.
      boolean isNewRing = !prefs.getBoolean("ringing", false);
      if (isNewRing) {
        // A new ring clears answered and any number left from the last call, so neither leaks into
        // this one.
        ed.putBoolean("ringing", true).putBoolean("answered", false)
          .putLong("ringAt", System.currentTimeMillis())
          .remove("number");
      }
      // The number may arrive with a later RINGING event, so a ring already in
      // progress can still learn its caller. Without a number, the CallLog
      // lookup is used as a fallback.
      if (number != null && !number.isEmpty()) {
        ed.putString("number", number);
      }
      ed.apply();
    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
      // Answered (or outgoing). Only mark it answered when a ring was seen,
      // so an outgoing call never pollutes the state.
      if (prefs.getBoolean("ringing", false)) {
        prefs.edit().putBoolean("answered", true).apply();
      }
    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
      if (!prefs.getBoolean("ringing", false)) return; // a call we never saw ring — ignore
      boolean unanswered = !prefs.getBoolean("answered", false);
      final String callerNumber = prefs.getString("number", null);
      // If ringAt is missing, the current time is used. The CallLog window and the CallSid are
      // then based on the idle moment.
      final long ringAt = prefs.getLong("ringAt", System.currentTimeMillis());
      // Ring state is reset before the answered check, so answered calls are cleared too and the
      // next ring starts fresh.
      prefs.edit().putBoolean("ringing", false).remove("number").apply();

      if (!unanswered) return; // answered call — nothing to report

      // Async: the CallLog lookup sleeps and the upload blocks, and a
      // broadcast must return fast.
      final PendingResult pending = goAsync();
      final Context app = context.getApplicationContext();
      new Thread(() -> {
        try {
          String from = callerNumber;
          // Only an unanswered ring with no known caller falls back to CallLog. If the lookup also
          // fails, nothing is queued, but older entries are still flushed.
          if (from == null) from = lastMissedFromLog(app, ringAt);
          if (from != null) queue(app, from, ringAt);
          flush(app);
        } finally {
          pending.finish();
        }
      }).start();
    }
  }

  /** Fallback when the phone-state broadcast didn't carry a number: the most
      recent missed call in CallLog from up to a minute before the ring. */
  private static String lastMissedFromLog(Context context, long ringAt) {
    // Retry a few times: a missed call's CallLog row can land seconds after
    // the line goes idle.
    for (int attempt = 0; attempt < 3; attempt++) {
      try {
        // The sleep runs before every query, including the first. Three attempts mean up to 4.5 s
        // of waiting.
        Thread.sleep(1500);
      } catch (InterruptedException e) {
        return null;
      }
      try (Cursor c = context.getContentResolver().query(
          CallLog.Calls.CONTENT_URI,
          new String[] { CallLog.Calls.NUMBER },
          CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ?",
          new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), String.valueOf(ringAt - 60000L) },
          CallLog.Calls.DATE + " DESC"
        )) {
        if (c != null && c.moveToFirst()) return c.getString(0);
      } catch (SecurityException e) {
        // Without READ_CALL_LOG the query throws, and retrying would not help.
        return null;
      }
    }
    return null;
  }

  /** Persist the miss. Synchronized so concurrent events can't lose updates. */
  private static synchronized void queue(Context context, String number, long ringAt) {
    SharedPreferences prefs = CallWatcherPlugin.prefs(context);
    try {
      JSONArray q = new JSONArray(prefs.getString("queue", "[]"));
      JSONObject call = new JSONObject();
      call.put("From", number);
      // ringAt is used as the id, so a miss queued twice for the same ring gets the same CallSid.
      call.put("CallSid", "phone-" + ringAt);
      q.put(call);
      while (q.length() > 50) q.remove(0); // bounded while the app is offline
      prefs.edit().putString("queue", q.toString()).apply();
    } catch (Exception e) {
      prefs.edit().remove("queue").apply(); // clear a corrupt queue
    }
  }

  /** Send every queued miss; keep what failed on network or server errors. */
  static synchronized void flush(Context context) {
    SharedPreferences prefs = CallWatcherPlugin.prefs(context);
    String url = prefs.getString("url", null);
    String agent = prefs.getString("agent", null);
    if (url == null || agent == null) return;

    // Never tie up the main thread with blocking network I/O — this is also
    // called from the plugin's enable. Hop to a worker.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      final Context app = context.getApplicationContext();
      new Thread(() -> flush(app)).start();
      return;
    }

    JSONArray keep = new JSONArray();
    try {
      JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
      for (int i = 0; i < queue.length(); i++) {
        JSONObject call = queue.getJSONObject(i);
        // The agent is attached at send time, so entries queued earlier carry the current agent.
        call.put("agent", agent);
        int code = post(url, call.toString());
        // Only -1 and 5xx responses are kept. 2xx and 4xx responses are dropped from the queue.
        if (code == -1 || code >= 500) keep.put(call); // network/server trouble — retry later
      }
    } catch (Exception e) {
    }
    // The survivors replace the whole queue. This method and queue share the class lock, so no
    // append can land between the read and this write.
    prefs.edit().putString("queue", keep.toString()).apply();
  }

  /** Returns the HTTP status code, or -1 if the request failed. */
  private static int post(String url, String body) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      // Each post can block for up to 10 s to connect plus 15 s to read, so one flush can take a
      // while.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(15000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.getBytes(StandardCharsets.UTF_8));
      }
      return conn.getResponseCode();
    } catch (Exception e) {
      return -1;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
