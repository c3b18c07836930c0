// Stand-in for the host platform: the door is not online.
package z9.drivers;

public class DoorOfflineException extends Exception {
    public DoorOfflineException(String message) {
        super(message);
    }
}
