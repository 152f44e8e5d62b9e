/*
 * Reads one localStorage value that a Crosswalk runtime left on disk and returns it to the Cordova
 * JavaScript side. execute handles only "getLocalStorageValue". It first calls lookForXwalk, which
 * derives the app data root from the files directory, checks for app_xwalkcore/Default and stores
 * that root in appRoot. execute then builds XWalkRoot and XWalkLocalStorageDir from appRoot, and
 * getLocalStoreValue depends on both, so that order must hold. The reply is a key/value JSON
 * object, a "NotFound" success when Crosswalk is absent, or a "NotFound" error on any exception.
 */
package ugen.co.za.plugins.xwalkstore;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XwalkStore extends CordovaPlugin {
  private static String modernWebviewDir = "app_webview";
  private static String oldLocalStorageDir = "Local Storage";
  private static String modernLocalStorageDir = "Local Storage";
  private static String XwalkPath = "app_xwalkcore/Default";

  private File webviewRoot;
  private File XWalkRoot;
  private File appRoot;
  private File webviewLocalStorageDir;
  private File XWalkLocalStorageDir;

  private Activity activity;
  private Context context;

  private boolean isModernAndroid;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Any other action returns false, so Cordova treats it as not handled.
    if (action.equals("getLocalStorageValue")) {
      this.activity = cordova.getActivity();
      this.context = this.activity.getApplicationContext();

      try {
        if (this.lookForXwalk(context.getFilesDir())) {
          String key = args.getString(0);
          // appRoot is only set when lookForXwalk returns true, so these paths are built only
          // after that check.
          this.XWalkRoot = this.constructFilePaths(this.appRoot, XwalkPath);
          this.XWalkLocalStorageDir = this.constructFilePaths(this.XWalkRoot, modernLocalStorageDir);
          JSONObject returnObj = new JSONObject();
          returnObj.put("key", key);
          // When no row matches, the value is null, and org.json's put then leaves "value" out of
          // the object.
          returnObj.put("value", getLocalStoreValue(key));
          callbackContext.success(returnObj);
        } else {
          callbackContext.success("NotFound");
        }
      } catch (Exception e) {
        // A missing argument and a failure to open or query the database both end here with the
        // same text.
        callbackContext.error("NotFound");
      }
      return true;
    }
    return false;
  }

  private boolean lookForXwalk(File files) {
    File couldBe = this.getStorageRootFromFiles(files);
    // For example, "/data/data/pkg/files" gives a root of "/data/data/pkg", and the test checks
    // "/data/data/pkg/app_xwalkcore/Default".
    boolean XwalkFound = this.testFileExists(couldBe, XwalkPath);

    if (XwalkFound) {
      this.appRoot = couldBe;
    }
    return XwalkFound;
  }

  private File constructFilePaths(File root, File path) {
    return constructFilePaths(root.getAbsolutePath(), path.getAbsolutePath());
  }

  private File constructFilePaths(File root, String path) {
    return constructFilePaths(root.getAbsolutePath(), path);
  }

  private File constructFilePaths(String root, String path) {
    File newPath;

    // A path that already starts with the root is taken as a full path; otherwise the two
    // are joined with "/", e.g. "/data/data/pkg" and "app_xwalkcore/Default" give
    // "/data/data/pkg/app_xwalkcore/Default".
    if (path.startsWith(root)) {
      newPath = new File(path);
    } else {
      newPath = new File(root + "/" + path);
    }
    return newPath;
  }

  private File getStorageRootFromFiles(File files) {
    // Removes the trailing "/files", e.g. "/data/data/pkg/files" becomes "/data/data/pkg".
    String filesDirCouldBeRoot = files.getAbsolutePath().replaceAll("/files$", "");
    return new File(filesDirCouldBeRoot);
  }

  private boolean testFileExists(File root, String path) {
    boolean fileExists = false;
    // An empty path gives false without touching the disk.
    if (!path.equals("")) {
      File fl = constructFilePaths(root.toString(), path);
      fileExists = fl.exists();
    }
    return fileExists;
  }

  private String getLocalStoreValue(String key) {
    String returnValue = null;
    Cursor cursor = null;
    SQLiteDatabase db = null;

    try {
      File storeDB = this.constructFilePaths(this.XWalkLocalStorageDir, "file__0.localstorage");
      storeDB.setWritable(true);
      db = SQLiteDatabase.openDatabase(storeDB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
      // The key is bound as a parameter, so its text is never spliced into the SQL.
      cursor = db.rawQuery("SELECT value FROM ItemTable WHERE key=?", new String[]{key});

      cursor.moveToFirst();
      // If several rows match, the last one read wins; if none match, null is returned.
      while (!cursor.isAfterLast()) {
        byte[] blobValue = cursor.getBlob(0);
        // The blobs are decoded as UTF-16 little-endian bytes.
        returnValue = new String(blobValue, Charset.forName("UTF-16LE"));
        cursor.moveToNext();
      }
      return returnValue;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null)
        db.close();
    }
  }
}
