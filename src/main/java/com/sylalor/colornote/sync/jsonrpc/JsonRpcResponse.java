/*
 * JSON-RPC response that holds either a result or an error. Because the constructor is private,
 * the two factories are the only way to build one, and each sets the other field to null, so
 * result and error are never both set.
 */
package com.sylalor.colornote.sync.jsonrpc;

public class JsonRpcResponse {
	public final Object id;
	public final Object result;
	public final JsonRpcErrorException error;
	
	
	private JsonRpcResponse(Object id, Object result, JsonRpcErrorException error) {
		this.id = id;
		this.result = result;
		this.error = error;
	}
	
	public static JsonRpcResponse ofError(Object id, JsonRpcErrorException error) {
		return new JsonRpcResponse(id, null, error);
	}
	
	public static JsonRpcResponse ofResult(Object id, Object result) {
		return new JsonRpcResponse(id, result, null);
	}
	
}
