// Stand-in for the host platform: a domain object that cannot be converted for the device.
package z9.drivers;

public class UnconvertableDomainObjectException extends Exception {
    public UnconvertableDomainObjectException(String message) {
        super(message);
    }
}
