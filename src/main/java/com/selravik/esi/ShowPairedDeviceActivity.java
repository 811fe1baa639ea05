/*
 * Shows one text view holding the stored name, the stored code and the last box message. The text
 * is read once when the screen is created and is not refreshed while the screen is open.
 */
package com.selravik.esi;

import android.os.Bundle;
import android.widget.TextView;

import unnamed.AppConfig;
import unnamed.BaseActivity;

/** Shows the paired box: its name, its code and the last message it sent. */
public class ShowPairedDeviceActivity extends BaseActivity {
    public TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoText = new TextView(this);
        infoText.setText(getString(R.string.device_name_hint) + ": " + AppConfig.deviceName + "\n"
                + getString(R.string.device_code_hint) + ": " + AppConfig.deviceCode + "\n"
                + SensorInterface.lastMessage);
        setContentView(infoText);
    }
}
