/*
 * Maps a JSON-RPC error to and from a map with the keys code, message and data.
 */
package com.sylalor.colornote.sync.jsonrpc;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class JsonRpcErrorCodec extends MapBasedConverter<JsonRpcErrorException> {

	@Override
	public void fill(JsonRpcErrorException entity, Map<String, Object> map) {
		putRaw(map, "code", entity.code);
		putRaw(map, "message", entity.errorMessage);
		putRaw(map, "data", entity.data);
	}

	@Override
	public JsonRpcErrorException decode(Map<String, Object> map)
			throws SyncException2 {
		// code and message are required. code accepts any Number and is narrowed to int, so 4.0
		// decodes as 4. data is optional and stays raw.
		int code = requireTyped(map, "code", Number.class).intValue();
		String message = requireTyped(map, "message", String.class);
		Object data = getRaw(map, "data");
		return new JsonRpcErrorException(code, message, data);
	}

}
