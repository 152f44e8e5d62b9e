// Stand-in, not the real class: AndroidX AppCompat's AppCompatActivity, which Cordova's
// CordovaInterface.getActivity() returns and which no reachable Maven registry serves.
// A plain Activity subclass is all the plug-in and its host need from it here.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly with an empty body, whereas AndroidX's AppCompatActivity extends
 * FragmentActivity and adds the AppCompat delegate and theming.
 */
public class AppCompatActivity extends Activity {
}
