// Stand-in for the host platform: an exception that carries the HTTP status to answer with.
package z9.webserver;

public class HttpStatusCodeException extends RuntimeException {
    private final int statusCode;

    public HttpStatusCodeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
