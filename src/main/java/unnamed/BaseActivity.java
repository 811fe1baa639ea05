package unnamed;

import android.app.Activity;

/** Base of the app's screens: a plain platform Activity. */
public class BaseActivity extends Activity {
}
