/*
 * Immutable pair of a throwable's class name and message; fromThrowable captures both from an
 * exception.
 */
package app.crash;

public class ErrorInfo {
    public final String className;
    public final String message;

    public ErrorInfo(String className, String message) {
        this.className = className;
        this.message = message;
    }

    public static ErrorInfo fromThrowable(Throwable e) {
        String cname = e.getClass().getName();
        // getMessage may return null, so message can be null here.
        String msg = e.getMessage();
        return new ErrorInfo(cname, msg);
    }
}
