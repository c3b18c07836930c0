// Stand-in for the host platform: a domain object that is skipped rather than converted.
package z9.drivers;

public class SkipDomainObjectException extends UnconvertableDomainObjectException {
    public SkipDomainObjectException(String message) {
        super(message);
    }
}
