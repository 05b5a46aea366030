/*
 * Immutable JSON-RPC request made of an id, a method name and parameters already converted to raw
 * form.
 */
package com.sylalor.colornote.sync.jsonrpc;

public class JsonRpcRequest {
	public final Object id;
	public final String method;
	public final Object params;

	public JsonRpcRequest(Object id, String method, Object encodedParameters) {
		this.method = method;
		this.id = id;
		this.params = encodedParameters;
	}
	
}
