/*
 * Reports a parse failure as an IOException whose message ends with the line and column, e.g. "bad
 * tag @3:7", and prints the wrapped cause's trace after its own.
 */
package unnamed;

import java.io.IOException;

public class ParseException extends IOException {

    public Exception cause;

    public ParseException(String msg, Exception cause, int line, int col) {
        super((msg == null ? "ParseException" : msg) + " @" + line + ":" + col);
        this.cause = cause;
    }

    public void printStackTrace() {
        super.printStackTrace();                
        if (cause != null) {
            cause.printStackTrace();
        }
    }
}
