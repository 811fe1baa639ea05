/*
 * Tracks the binding to Torque's remote service. On connect it wraps the binder as an
 * ITorqueService, raises the activity's running flag and sets the app-wide torqueEnabled flag. On
 * disconnect it clears the service and lowers running, but it leaves torqueEnabled as it is.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selravik.esi.SensorInterface;

import org.prowl.torque.remote.ITorqueService;

/** The binding to Torque's service; while it holds, readings go to Torque. */
public class TorqueServiceConnection implements ServiceConnection {
    private final SensorInterface activity;
    /**
     * Null until the binding connects and again after a disconnect, so readers must check it
     * before each call.
     */
    public ITorqueService service;

    public TorqueServiceConnection(SensorInterface activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ITorqueService.Stub.asInterface(binder);
        activity.running.set(true);
        AppConfig.torqueEnabled = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        activity.running.set(false);
    }
}
