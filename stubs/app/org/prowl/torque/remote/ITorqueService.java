// Stand-in for the interface of Torque's remote service, with only the calls this app makes.
// Stub.asInterface returns the service object that Torque's binder carries.
package org.prowl.torque.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITorqueService extends IInterface {
    String DESCRIPTOR = "org.prowl.torque.remote.ITorqueService";

    void setValue(String name, float value) throws RemoteException;

    String[] getNames() throws RemoteException;

    float getValue(String name) throws RemoteException;

    abstract class Stub extends Binder implements ITorqueService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITorqueService asInterface(IBinder binder) {
            // A binder from another process gives null here, while generated AIDL code would wrap
            // it in a Proxy.
            return binder == null ? null : (ITorqueService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
