/*
 * Builder for platform AlertDialogs: callers fill the public params directly or through the button
 * setters, then call create or show. Only parts that were set are applied: items when not null,
 * and each button when its text is not null. Title, message and cancelable are always passed on.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Collects a dialog's parts in {@link #params}; builds it with the platform's AlertDialog. */
public class DialogBuilder {
    public final AlertParams params = new AlertParams();
    private final Context context;
    private final int theme;

    public DialogBuilder(Context context) {
        // Theme 0 uses the context's default dialog theme.
        this(context, 0);
    }

    public DialogBuilder(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveText = text;
        params.positiveListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.negativeText = text;
        params.negativeListener = listener;
        return this;
    }

    public Dialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme)
                .setTitle(params.title)
                .setMessage(params.message)
                .setCancelable(params.cancelable);
        if (params.items != null) {
            // In a single-choice list, checkedItem picks the preselected row; -1 leaves none
            // checked. A plain list uses the same click listener.
            if (params.isSingleChoice) {
                builder.setSingleChoiceItems(params.items, params.checkedItem, params.onClickListener);
            } else {
                builder.setItems(params.items, params.onClickListener);
            }
        }
        if (params.positiveText != null) {
            builder.setPositiveButton(params.positiveText, params.positiveListener);
        }
        if (params.negativeText != null) {
            builder.setNegativeButton(params.negativeText, params.negativeListener);
        }
        return builder.create();
    }

    public Dialog show() {
        Dialog dialog = create();
        // Each call builds a new dialog, so calling show twice shows two dialogs.
        dialog.show();
        return dialog;
    }
}
