/*
 * Plain holder of a dialog's title, message, list items, choice state, and button texts with their
 * listeners. Callers fill it and DialogBuilder.create reads it.
 */
package unnamed;

import android.content.DialogInterface;

/** What a DialogBuilder puts into its dialog. */
public class AlertParams {
    public CharSequence title;
    public CharSequence message;
    public boolean cancelable = true;
    public CharSequence[] items;
    public DialogInterface.OnClickListener onClickListener;
    /**
     * -1 leaves no row preselected in a single-choice list.
     */
    public int checkedItem = -1;
    public boolean isSingleChoice;
    CharSequence positiveText;
    DialogInterface.OnClickListener positiveListener;
    CharSequence negativeText;
    DialogInterface.OnClickListener negativeListener;
}
