/*
 * Converts ErrorInfo to and from a string-keyed map under the keys className and message.
 */
package app.crash;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class ErrorInfoMapper extends MapBasedConverter<ErrorInfo> {

    @Override
    public void fill(ErrorInfo v, Map<String, Object> result) {
        result.put("className", v.className);
        result.put("message", v.message);
    }

    @Override
    public ErrorInfo decode(Map<String, Object> m) throws SyncException2 {
        // className is mandatory: a missing, null or non-String value throws SyncException2.
        String className = requireTyped(m, "className", String.class);
        // message is optional: absence or a wrong type yields null, which matches fromThrowable's
        // possibly null message.
        String message = getTyped(m, "message", String.class);
        return new ErrorInfo(className, message);
    }

}
