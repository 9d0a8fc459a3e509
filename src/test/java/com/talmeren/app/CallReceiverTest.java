/*
 * Tests the receiver's handling of phone-state broadcasts. A ring that goes to idle without going
 * off-hook counts as a miss, posted with the agent and a CallSid of "phone-" plus the saved ring
 * time. A ring with no number takes the number of a later ring or, failing that, the newest missed
 * call in the call log within the last minute. Posts go through the "queue" key, which is emptied
 * on success or a client error, kept on a server error or no connection, and capped at 50.
 */
package com.talmeren.app;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

// Phone-state broadcasts reach the CallReceiver that the manifest registers.
public class CallReceiverTest extends AppTest {

  /** The phone's call log, for authority "call_log": it answers queries in SQL, as the phone does. */
  public static class CallLogProvider extends ContentProvider {
    /**
     * Created per provider instance, so each test starts with an empty calls table.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
      // A null path makes an in-memory database that disappears with the provider.
      db = SQLiteDatabase.create(null);
      // Only the three columns that logCall fills.
      db.execSQL("CREATE TABLE calls (number TEXT, type INTEGER, date INTEGER)");
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Denying READ_CALL_LOG makes the query throw SecurityException, as the phone does, so the
      // receiver's no-permission path runs.
      if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("READ_CALL_LOG");
      }
      // Selection, args and order go straight to SQLite, so the receiver's own filter and sort
      // decide which row comes first.
      return db.query("calls", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Returns the uri as given, with no row id appended.
      db.insert("calls", null, values);
      return uri;
    }

    /**
     * Type, delete and update return neutral values; nothing is removed or changed.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private void phone(String state, String number) {
    // A null number stands for a ring whose number the broadcast does not carry.
    activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
      .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    // Idling makes onReceive run before the next state is sent, so transitions arrive in order.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String report(String from, String agent) {
    // Reads ringAt when called, so it must come after the ring was saved; gives "phone-0" if none
    // was saved.
    return "application/json {\"From\":\"" + from + "\",\"CallSid\":\"phone-" + prefs.getLong("ringAt", 0) + "\",\"agent\":\"" + agent + "\"}";
  }

  private void logCall(String number, int type, long date) {
    ContentValues row = new ContentValues();
    row.put(Calls.NUMBER, number);
    row.put(Calls.TYPE, type);
    row.put(Calls.DATE, date);
    activity.getContentResolver().insert(Calls.CONTENT_URI, row);
  }

  /** The watcher on, the call log there, and a ring without a number; returns the ring time. */
  private long ringWithoutNumber() throws Exception {
    // Registers the provider under authority "call_log", the authority Calls.CONTENT_URI points
    // at.
    Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
    enable("a1");
    phone(EXTRA_STATE_RINGING, null);
    return prefs.getLong("ringAt", 0);
  }

  @Test
  public void aCallThatRangOutIsPostedWithTheNumberOfALaterRinging() throws Exception {
    long ringAt = ringWithoutNumber();
    // The pause gives a later ring a different time; ringAt staying equal shows the second ring
    // lent its number without restarting the miss.
    Thread.sleep(5);
    phone(EXTRA_STATE_RINGING, "+1555");
    phone(EXTRA_STATE_IDLE, null);
    assertEquals(ringAt, prefs.getLong("ringAt", 0));
    assertEquals(report("+1555", "a1"), nextPost());
    // A successful post leaves the queue as the empty array "[]".
    assertEquals("[]", prefs.getString("queue", null));
  }

  @Test
  public void answeredOutgoingAndWatcherOffReportNothing() throws Exception {
    enable("a1");
    // Ring then off-hook is answered, and off-hook without a ring is outgoing; only the +1003 ring
    // that goes straight to idle is a miss.
    phone(EXTRA_STATE_RINGING, "+1001");
    phone(EXTRA_STATE_OFFHOOK, null);
    phone(EXTRA_STATE_IDLE, null);
    phone(EXTRA_STATE_OFFHOOK, null);
    phone(EXTRA_STATE_IDLE, null);
    phone(EXTRA_STATE_RINGING, "+1003");
    phone(EXTRA_STATE_IDLE, null);
    assertEquals(report("+1003", "a1"), nextPost());
    // No further post: the answered and outgoing calls sent nothing.
    assertTrue(posts.isEmpty());

    call("disable", "{}");
    phone(EXTRA_STATE_RINGING, "+1004");
    phone(EXTRA_STATE_IDLE, null);
    // With the watcher off, the miss writes nothing, not even ring state.
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void withoutANumberTheNewestMissedCallOfTheLastMinuteIsPosted() throws Exception {
    long ringAt = ringWithoutNumber();
    // Of these rows, +1001 (50 s before) and +1002 (10 s before) are missed calls inside the
    // minute, and +1003 is incoming; the newest missed one, +1002, is expected.
    logCall("+1001", Calls.MISSED_TYPE, ringAt - 50000);
    logCall("+1002", Calls.MISSED_TYPE, ringAt - 10000);
    logCall("+1003", Calls.INCOMING_TYPE, ringAt);
    phone(EXTRA_STATE_IDLE, null);
    assertEquals(report("+1002", "a1"), nextPost());
  }

  @Test
  public void noCallFoundOrNoCallLogPermissionStillSendsTheQueue() throws Exception {
    long ringAt = ringWithoutNumber();
    // 61 s before the ring falls outside the minute and +1002 is incoming, so no number is found
    // and only the queued miss is posted.
    logCall("+1001", Calls.MISSED_TYPE, ringAt - 61000);
    logCall("+1002", Calls.INCOMING_TYPE, ringAt);
    prefs.edit().putString("queue", QUEUED).apply();
    phone(EXTRA_STATE_IDLE, null);
    assertEquals(SENT, nextPost());

    // Now the provider throws on query; the queue is still flushed.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
    logCall("+1003", Calls.MISSED_TYPE, ringAt);
    prefs.edit().putString("queue", QUEUED).apply();
    phone(EXTRA_STATE_RINGING, null);
    phone(EXTRA_STATE_IDLE, null);
    assertEquals(SENT, nextPost());
    // Neither numberless miss produced a post of its own.
    assertTrue(posts.isEmpty());
    assertEquals("[]", prefs.getString("queue", null));
  }

  @Test
  public void aServerErrorKeepsTheMissUntilALaterEnableAndAClientErrorDropsIt() throws Exception {
    // A 503 keeps the miss queued, so the queue below still holds one entry.
    status = 503;
    enable("a1");
    phone(EXTRA_STATE_RINGING, "+1555");
    phone(EXTRA_STATE_IDLE, null);
    assertEquals(report("+1555", "a1"), nextPost());
    assertEquals(1, new JSONArray(prefs.getString("queue", null)).length());

    // A 404 drops the miss once it has been posted.
    status = 404;
    enable("a2");
    // The kept miss goes out with agent a2, so the agent is attached at post time from the saved
    // setting.
    assertEquals(report("+1555", "a2"), nextPost());
    assertEquals("[]", prefs.getString("queue", null));
  }

  @Test
  public void anUnreachableEndpointKeepsAtMostFiftyMisses() throws Exception {
    enable("a1");
    // Stopped after enable, so every later post fails to connect.
    server.stop(0);
    JSONArray queue = new JSONArray();
    // Fills the queue with "+0" through "+49", the cap.
    for (int i = 0; i < 50; i++) queue.put(new JSONObject().put("From", "+" + i).put("CallSid", "phone-" + i));
    prefs.edit().putString("queue", queue.toString()).apply();
    phone(EXTRA_STATE_RINGING, "+1555");
    phone(EXTRA_STATE_IDLE, null);
    // Waits up to about 10 s for the new miss to be written back to prefs.
    for (int i = 0; i < 1000 && !prefs.getString("queue", "").contains("+1555"); i++) Thread.sleep(10);
    synchronized (CallReceiver.class) {
      queue = new JSONArray(prefs.getString("queue", null));
    }
    assertEquals(50, queue.length());
    // 50 kept plus the new miss make 51; the oldest, "+0", is dropped from the front, leaving "+1"
    // first and "+1555" at index 49.
    assertEquals("+1", queue.getJSONObject(0).getString("From"));
    assertEquals("+1555", queue.getJSONObject(49).getString("From"));
  }
}
