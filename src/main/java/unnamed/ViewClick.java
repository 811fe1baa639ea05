/*
 * Click listener that opens the given activity's options menu whenever the view it is set on is
 * clicked.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/** A click on the main view opens the options menu. */
public class ViewClick implements View.OnClickListener {
    private final Activity activity;

    public ViewClick(Activity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openOptionsMenu();
    }
}
