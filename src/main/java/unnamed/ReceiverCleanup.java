/*
 * Runnable that marks a serial receiver's service as stopped and stops its connection, if one was
 * ever assigned.
 */
package unnamed;

/** Stops a serial receiver's link once more, after the screen let go of it. */
public class ReceiverCleanup implements Runnable {
    private final DataReceiver receiver;

    public ReceiverCleanup(int index, DataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.serviceRunning = false;
        if (receiver.connection != null) {
            receiver.connection.stop();
        }
    }
}
