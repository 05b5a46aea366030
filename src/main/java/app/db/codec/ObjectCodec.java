/*
 * Encodes any object by its toString and decodes text by parsing a single JSON value with
 * JSONTokener.
 */
package app.db.codec;

import com.sylalor.colornote.sync.SyncException2;

import org.json.JSONException;
import org.json.JSONTokener;

public class ObjectCodec extends BaseCodec<Object> {
    /**
     * Shared instance; the codec keeps no state.
     */
    public final static ObjectCodec instance = new ObjectCodec();

    @Override
    public String encode(Object v) {
        return v.toString();
    }

    @Override
    public Object decode(String e) throws SyncException2 {
        JSONTokener tokener = new JSONTokener(e);
        try {
            // nextValue returns the first JSON value, such as a JSONObject, JSONArray, String,
            // Boolean, Number or JSONObject.NULL, and ignores any text after it.
            return tokener.nextValue();
        } catch (JSONException e1) {
            throw new SyncException2(e1);
        }
    }
}
