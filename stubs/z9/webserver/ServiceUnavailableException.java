// Stand-in for the host platform: answered as 503 Service Unavailable.
package z9.webserver;

public class ServiceUnavailableException extends HttpStatusCodeException {
    public ServiceUnavailableException(String message) {
        super(503, message);
    }
}
