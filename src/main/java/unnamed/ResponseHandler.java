/*
 * Receives the outcome of an HTTP GET: the status code, the caller's request id and the body text
 * or null.
 */
package unnamed;

public interface ResponseHandler {
	public void response(int responseCode, int requestId, String response);
}
