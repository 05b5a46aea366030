/*
 * Converts a JsonRpcRequest to and from its map form.
 */
package com.sylalor.colornote.sync.jsonrpc;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class JsonRpcRequestCodec extends MapBasedConverter<JsonRpcRequest> {

	@Override
	public void fill(JsonRpcRequest entity, Map<String, Object> map) {
		// The version marker is always written on encode, but decode neither reads nor checks it.
		putRaw(map, "jsonrpc", "2.0");
		putRaw(map, "id", entity.id);
		putRaw(map, "method", entity.method);
		putRaw(map, "params", entity.params);
	}

	@Override
	public JsonRpcRequest decode(Map<String, Object> map) throws SyncException2 {
		// id, method and params are all required. method must be a String, while id and params may
		// be any value.
		Object id = require(map, "id");
		String method = requireTyped(map, "method", String.class);
		Object params = require(map, "params");
		return new JsonRpcRequest(id, method, params);
	}

}
