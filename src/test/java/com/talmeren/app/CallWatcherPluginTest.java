/*
 * Tests the plugin methods the page calls: status, enable and disable. enable asks for both call
 * permissions when they are missing and rejects with code DENIED if they are refused. It rejects
 * "Missing settings" for a missing url, an ftp url or a missing agent. Otherwise it saves url and
 * agent and flushes the queue. disable clears every key. Permission dialogs are simulated by
 * waiting for Robolectric's recorded request and feeding a result to onRequestPermissionsResult.
 */
package com.talmeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class CallWatcherPluginTest extends AppTest {

  /**
   * Compared as text, so the key order in the plugin's answer must match.
   */
  private static final String ON = "{\"available\":true,\"enabled\":true,\"granted\":true}";
  private static final String OFF = "{\"available\":true,\"enabled\":false,\"granted\":false}";

  @Test
  public void startBringsUpTheBridgeWithCallWatcher() throws Exception {
    // Any answer shows the bridge loaded the plugin; a fresh install reports OFF.
    JSONObject answer = call("status", "{}");
    assertTrue(answer.getBoolean("success"));
    assertEquals(OFF, answer.getJSONObject("data").toString());
  }

  @Test
  public void enableAsksForBothPermissionsThenSavesAndSendsTheQueue() throws Exception {
    prefs.edit().putString("queue", QUEUED).apply();
    String id = send("enable", "{\"url\":\"" + url + "\",\"agent\":\"a1\"}");
    // Without granted permissions, enable requests them instead of answering at once.
    PermissionsRequest request = awaitPermissionRequest();
    // Granted in the shadow before the result is delivered, so the plugin's later check sees them
    // as granted.
    shadowOf(activity.getApplication()).grantPermissions(CALLS);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

    JSONObject answer = answer(id);
    assertTrue(answer.getBoolean("success"));
    assertEquals(ON, answer.getJSONObject("data").toString());
    assertEquals(url, prefs.getString("url", null));
    assertEquals("a1", prefs.getString("agent", null));
    // The queued miss is posted with the newly saved agent a1.
    assertEquals(SENT, nextPost());
    assertEquals("[]", prefs.getString("queue", null));
  }

  @Test
  public void enableOnDenyRejectsAndStaysOff() throws Exception {
    String id = send("enable", "{\"url\":\"" + url + "\",\"agent\":\"a1\"}");
    PermissionsRequest request = awaitPermissionRequest();
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });

    JSONObject answer = answer(id);
    assertFalse(answer.getBoolean("success"));
    assertEquals("Permission denied", answer.getJSONObject("error").getString("message"));
    assertEquals("DENIED", answer.getJSONObject("error").getString("code"));
    // Nothing is saved when the request is refused.
    assertNull(prefs.getString("url", null));
  }

  @Test
  public void enableRejectsMissingSettingsAndSavesNothing() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(CALLS);
    // Three cases: no url, an ftp url, and no agent.
    for (String options : new String[] {
        "{\"agent\":\"a1\"}", "{\"url\":\"ftp://127.0.0.1/\",\"agent\":\"a1\"}", "{\"url\":\"" + url + "\"}" }) {
      JSONObject answer = call("enable", options);
      assertFalse(options, answer.getBoolean("success"));
      assertEquals(options, "Missing settings", answer.getJSONObject("error").getString("message"));
    }
    // Every case is rejected before anything is written.
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void disableClearsEveryKey() throws Exception {
    enable("a1");
    // Fills every key the plugin and receiver use, so the check below covers them all.
    prefs.edit().putString("queue", QUEUED)
      .putBoolean("ringing", true).putLong("ringAt", 1L).putString("number", "+1555").apply();
    JSONObject answer = call("disable", "{}");
    // granted stays true because the permissions remain granted; only enabled turns off.
    assertEquals("{\"available\":true,\"enabled\":false,\"granted\":true}", answer.getJSONObject("data").toString());
    assertTrue(prefs.getAll().isEmpty());
  }

  private PermissionsRequest awaitPermissionRequest() throws InterruptedException {
    // Polls up to about 10 s, idling the main looper so the plugin's request reaches the shadow
    // activity.
    for (int i = 0; i < 1000 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Compared as sets, so order does not matter, but both permissions and no others must be asked
    // for.
    assertEquals(Set.of(CALLS), Set.of(request.requestedPermissions));
    return request;
  }
}
