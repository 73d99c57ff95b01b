// Stand-in for Salesforce's REST API: a small in-memory server for running and testing the
// connector. It is not the real service. This file holds the error it answers in Salesforce's shape.
package salesforce;

/** An error answered as [{"message":...,"errorCode":...}] with an HTTP status. */
final class ApiError extends RuntimeException {
    final int status;
    final String errorCode;

    ApiError(int status, String errorCode, String message) {
        super(message, null, false, false);
        this.status = status;
        this.errorCode = errorCode;
    }

    static ApiError notFound() {
        return new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
    }

    static ApiError malformed(String message) {
        return new ApiError(400, "MALFORMED_QUERY", message);
    }
}
