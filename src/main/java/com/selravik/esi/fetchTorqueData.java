/*
 * Binds to the Torque remote service when SensorInterface reports it installed, then lists every
 * value name with its current value as one text block. The text starts as the not-available
 * message and is cleared once binding is accepted. It is filled when the service connects, and
 * reset on disconnect or on a remote failure. onDestroy releases the binding only if one was made.
 */
package com.selravik.esi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.TextView;

import org.prowl.torque.remote.ITorqueService;

import unnamed.BaseActivity;

/** Lists each value that Torque holds, by name. */
public class fetchTorqueData extends BaseActivity implements ServiceConnection {
    public TextView valuesText;
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valuesText = new TextView(this);
        valuesText.setText(R.string.torque_not_available_msg);
        setContentView(valuesText);
        Intent bindIntent = new Intent().setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
        // bindService is tried only when torqueInstalled is true; flag 0 means this bind does not
        // create the service by itself, and the result is kept so onDestroy unbinds only a binding
        // that was accepted.
        bound = SensorInterface.torqueInstalled && bindService(bindIntent, this, 0);
        if (bound) {
            valuesText.setText("");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ITorqueService torque = ITorqueService.Stub.asInterface(binder);
        // A null interface is handled like a disconnect, so the screen shows the not-available
        // message.
        if (torque == null) {
            onServiceDisconnected(name);
            return;
        }
        try {
            StringBuilder values = new StringBuilder();
            // Each name costs one more remote call for its value, and a RemoteException partway
            // through discards the partial list.
            for (String valueName : torque.getNames()) {
                values.append(valueName).append(": ").append(torque.getValue(valueName)).append('\n');
            }
            valuesText.setText(values);
        } catch (RemoteException e) {
            valuesText.setText(R.string.torque_not_available_msg);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        valuesText.setText(R.string.torque_not_available_msg);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(this);
        }
        super.onDestroy();
    }
}
