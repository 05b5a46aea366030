/*
 * Converts a JsonRpcResponse to and from its map form and delegates the error member to
 * JsonRpcErrorCodec.
 */
package com.sylalor.colornote.sync.jsonrpc;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class JsonRpcResponseCodec extends MapBasedConverter<JsonRpcResponse> {
	private final JsonRpcErrorCodec errorCodec = new JsonRpcErrorCodec();

	@Override
	public void fill(JsonRpcResponse entity, Map<String, Object> map) {
		putRaw(map, "id", entity.id);
		// Exactly one of result or error is written, chosen by whether the error field is null.
		if (entity.error == null) {
			putRaw(map, "result", entity.result);
		} else {
			putConverted(map, "error", entity.error, errorCodec);
		}
	}

	@Override
	public JsonRpcResponse decode(Map<String, Object> map)
			throws SyncException2 {
		Object id = require(map, "id");
		// error is optional and is checked first. result becomes required only when error is
		// absent, so a map with id and error but no result still decodes.
		JsonRpcErrorException error = getConverted(map, "error", errorCodec);
		if (error != null) {
			return JsonRpcResponse.ofError(id, error);
		} else {
			Object result = require(map, "result");
			return JsonRpcResponse.ofResult(id, result);
		}
	}

}
