/*
 * Drives the XwalkStore plug-in through a real Cordova PluginManager that is built from
 * plugin.xml's own entries, so each call goes in by service name and action just as the JavaScript
 * bridge would send it. joinHost must run first. It wires the manager to a mocked web view and
 * fixes the data directory where the plug-in looks for Crosswalk's store. Each test shapes that
 * directory on disk, calls exec, and reads the single PluginResult captured for that call's
 * callback id.
 */
package ugen.co.za.plugins.xwalkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Runs the plug-in as a Cordova app joins it: through plugin.xml's feature and the host's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class XwalkStoreTest {
  private CordovaWebView webView;
  private PluginManager pluginManager;
  private File xwalkDefault;
  private int calls;

  @Before
  public void joinHost() throws Exception {
    // The PluginManager is fed from plugin.xml itself, so the "XwalkStore" service resolves only
    // if that file declares the feature and class.
    ConfigXmlParser parser = new ConfigXmlParser();
    try (FileReader pluginXml = new FileReader("plugin.xml")) {
      XmlPullParser xml = Xml.newPullParser();
      xml.setInput(pluginXml);
      parser.parse(xml);
    }
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    webView = mock(CordovaWebView.class);
    // A bare mock would return null preferences, so a real, empty CordovaPreferences is handed to
    // the plug-ins instead.
    when(webView.getPreferences()).thenReturn(new CordovaPreferences());
    pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    xwalkDefault = new File(activity.getDataDir(), "app_xwalkcore/Default");
  }

  @Test
  public void getLocalStorageValueReadsTheCrosswalkStore() throws Exception {
    // The non-ASCII value checks that the UTF-16LE bytes decode exactly, and the second pair
    // checks that only the asked key's row is read.
    writeStore("greeting", "héllo wörld ✓", "other", "something else");

    PluginResult result = exec("getLocalStorageValue", "[\"greeting\"]");

    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    JSONObject answer = new JSONObject(result.getMessage());
    assertEquals("greeting", answer.getString("key"));
    assertEquals("héllo wörld ✓", answer.getString("value"));
  }

  @Test
  public void answersEachCaseOfTheStoreAndTheAction() throws Exception {
    // With no app_xwalkcore/Default directory, the plug-in answers OK with "NotFound".
    PluginResult noCrosswalk = exec("getLocalStorageValue", "[\"greeting\"]");
    assertEquals(PluginResult.Status.OK.ordinal(), noCrosswalk.getStatus());
    assertEquals("NotFound", noCrosswalk.getStrMessage());

    // The mkdirs must return true, which shows each test starts with a fresh data directory.
    assertTrue(xwalkDefault.mkdirs());
    // Once the directory exists but holds no database, the same "NotFound" text comes back with
    // ERROR status.
    PluginResult noStore = exec("getLocalStorageValue", "[\"greeting\"]");
    assertEquals(PluginResult.Status.ERROR.ordinal(), noStore.getStatus());
    assertEquals("NotFound", noStore.getStrMessage());

    // With a store that lacks the key, the answer is OK JSON that carries the key but no value
    // field.
    writeStore("other", "something else");
    PluginResult notStored = exec("getLocalStorageValue", "[\"greeting\"]");
    assertEquals(PluginResult.Status.OK.ordinal(), notStored.getStatus());
    JSONObject answer = new JSONObject(notStored.getMessage());
    assertEquals("greeting", answer.getString("key"));
    assertFalse(answer.has("value"));

    // Any action other than getLocalStorageValue must give INVALID_ACTION.
    PluginResult unknown = exec("setLocalStorageValue", "[\"greeting\"]");
    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.getStatus());
  }

  /** Writes keys and values, in pairs, as Crosswalk keeps them: UTF-16LE blobs in ItemTable. */
  private void writeStore(String... keysAndValues) {
    File store = new File(xwalkDefault, "Local Storage/file__0.localstorage");
    store.getParentFile().mkdirs();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(store, null);
    try {
      // There is no IF NOT EXISTS, so a second writeStore call in one test would fail on the
      // existing table.
      db.execSQL("CREATE TABLE ItemTable (key TEXT UNIQUE ON CONFLICT REPLACE PRIMARY KEY NOT NULL, value BLOB NOT NULL ON CONFLICT FAIL)");
      // Arguments go in as pairs: ("a","b","c","d") gives i = 0 and 2. An odd count runs past the
      // end of the array.
      for (int i = 0; i < keysAndValues.length; i += 2) {
        db.execSQL("INSERT INTO ItemTable (key, value) VALUES (?, ?)",
            new Object[]{keysAndValues[i], keysAndValues[i + 1].getBytes(StandardCharsets.UTF_16LE)});
      }
    } finally {
      db.close();
    }
  }

  private PluginResult exec(String action, String rawArgs) {
    // Each call gets its own id, for example "XwalkStore4" on a test's fourth call, so verify
    // below matches only this call's result.
    String callbackId = "XwalkStore" + ++calls;
    pluginManager.exec("XwalkStore", action, callbackId, rawArgs);
    ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
    // The verify expects exactly one result for this id, already sent by the time exec returns.
    verify(webView).sendPluginResult(result.capture(), eq(callbackId));
    return result.getValue();
  }
}
