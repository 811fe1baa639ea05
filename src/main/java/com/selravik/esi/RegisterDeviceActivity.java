/*
 * Builds a three-control form in code. On save it trims both inputs, writes them to the app's
 * shared preference file and closes the screen. If either input is blank, it keeps the screen open
 * and shows a short message.
 */
package com.selravik.esi;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import unnamed.BaseActivity;
import unnamed.PrefsUtil;

/** Registers the ESI box: its name and its code, both needed, are stored as device_name and device_code. */
public class RegisterDeviceActivity extends BaseActivity {
    public EditText nameField;
    public EditText codeField;
    public Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(this);
        nameField.setHint(R.string.device_name_hint);
        codeField = new EditText(this);
        codeField.setHint(R.string.device_code_hint);
        saveButton = new Button(this);
        saveButton.setText(R.string.save_text);
        // The listener calls save, which reads both fields at click time rather than when the
        // screen was built.
        saveButton.setOnClickListener(v -> save());
        layout.addView(nameField);
        layout.addView(codeField);
        layout.addView(saveButton);
        setContentView(layout);
    }

    private void save() {
        String name = nameField.getText().toString().trim();
        String code = codeField.getText().toString().trim();
        // Trimming comes first, so input of only spaces such as "  " counts as empty and nothing
        // is written.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.fill_both_fields_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both keys go through one editor so they are applied together; apply writes in the
        // background, and finish runs without waiting for it.
        PrefsUtil.getPreferences(this).edit().putString("device_name", name).putString("device_code", code).apply();
        finish();
    }
}
