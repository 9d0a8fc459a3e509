/*
 * Base class for Robolectric tests that drive the app end to end. Each test starts a local HTTP
 * endpoint and launches the activity, then talks to the CallWatcher plugin through the bridge's
 * JavaScript interface. send builds a bridge message with a fresh callback id, and answer idles
 * the main looper until the WebView has evaluated a fromNative call with that id; call chains the
 * two. The endpoint records every request in posts and replies with the current status, so tests
 * can choose success or failure.
 */
package com.talmeren.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// Launches MainActivity as Android does and calls CallWatcher as the page does: through the
// bridge's JS entry "androidBridge", reading the answer the bridge evaluates in its WebView.
// The endpoint is a small HTTP server on 127.0.0.1 that records each post.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  /** A miss queued before, and its post once agent a1 is saved. */
  static final String QUEUED = "[{\"From\":\"+1000\",\"CallSid\":\"phone-1\"}]";
  /**
   * Recorded form is the Content-Type, one space, then the queued object with "agent":"a1" added
   * after its own keys.
   */
  static final String SENT = "application/json {\"From\":\"+1000\",\"CallSid\":\"phone-1\",\"agent\":\"a1\"}";
  /**
   * Tests grant or deny these together, and the permission request is expected to hold exactly
   * this set.
   */
  static final String[] CALLS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG };

  MainActivity activity;
  SharedPreferences prefs;
  HttpServer server;
  String url;
  /**
   * Volatile because the server's handler thread reads it while the test thread changes it between
   * steps; 200 unless a test sets another code.
   */
  volatile int status = 200;
  /** Each post the endpoint got, as "Content-Type body". */
  final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
  /**
   * Starts at 0 in each test instance, so the first message gets id "1" and every later one a
   * distinct id that answer can match.
   */
  private int callbackId;

  @Before
  public void launch() throws Exception {
    // Port 0 lets the OS pick a free port; the real port is read back after start to build url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The context "/" catches every path, so the "/calls" path in url is recorded too.
    server.createContext("/", exchange -> {
      posts.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
        + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      // Length -1 sends no body; status is read per request, so a test can change it between
      // posts.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/calls";
    // The device's WebView package, which Robolectric leaves unset.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    // Registered before setupActivity, so it is already in place when the activity and its bridge
    // are created.
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.setupActivity(MainActivity.class);
    // Uses the plugin's own accessor, so tests read and write the same store the plugin and
    // receiver use.
    prefs = CallWatcherPlugin.prefs(activity);
  }

  @After
  public void stopServer() {
    // Delay 0 stops the endpoint at once, so no server thread outlives the test.
    server.stop(0);
  }

  /** Posts CallWatcher.method(options) from the page; returns its callback id. */
  String send(String method, String options) {
    String id = String.valueOf(++callbackId);
    // Posting to this interface is the path the page's JavaScript uses to reach native code.
    MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    // Options is inserted as raw JSON text, so callers must pass a valid JSON object such as "{}".
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"CallWatcher\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Waits for what window.Capacitor.fromNative hands the page for the call with this id. */
  JSONObject answer(String id) throws Exception {
    // Up to 1000 rounds of 10 ms, about 10 s, before giving up.
    for (int i = 0; i < 1000; i++) {
      // Idling runs queued main-thread work, including the bridge's evaluation of the result
      // script.
      shadowOf(Looper.getMainLooper()).idle();
      // Only the most recently evaluated script is visible, so this waits until the answer is the
      // latest one.
      String js = shadowOf(webView()).getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
        // The first '(' is the one after fromNative, and the last character is the closing ')';
        // "window.Capacitor.fromNative({...})" yields "{...}".
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        // Answers for other callback ids are skipped and polling continues.
        if (answer.getString("callbackId").equals(id)) return answer;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to call " + id);
  }

  JSONObject call(String method, String options) throws Exception {
    return answer(send(method, options));
  }

  /** The user has granted both permissions, and the page switches the watcher on. */
  JSONObject enable(String agent) throws Exception {
    // Granting on the application shadow makes permission checks pass, so enable answers without a
    // permission dialog.
    shadowOf(activity.getApplication()).grantPermissions(CALLS);
    return call("enable", "{\"url\":\"" + url + "\",\"agent\":\"" + agent + "\"}");
  }

  /**
   * The next post the endpoint gets, or null after 10 s; then waits for the flush that sent it,
   * which holds CallReceiver's lock, to write the queue back.
   */
  String nextPost() throws InterruptedException {
    String post = posts.poll(10, SECONDS);
    // The block only waits: the post is returned as polled, once no other thread holds this lock.
    synchronized (CallReceiver.class) {
      return post;
    }
  }

  private WebView webView() {
    // Looked up from the activity's bridge on every call rather than kept in a field.
    return activity.getBridge().getWebView();
  }
}
