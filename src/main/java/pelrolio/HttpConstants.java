/*
 * Worker implements this interface so that it can use these codes unqualified in the status lines
 * it writes.
 */
package pelrolio;

/**
 * HTTP status codes that the web server answers with.
 */
interface HttpConstants {

    public static final int HTTP_OK = 200;
    public static final int HTTP_NO_CONTENT = 204;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_BAD_METHOD = 405;
}
