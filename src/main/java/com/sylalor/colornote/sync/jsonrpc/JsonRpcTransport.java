package com.sylalor.colornote.sync.jsonrpc;

/**
 * Delivers one JSON-RPC request and returns the matching response; the type parameter carries
 * per-call extras such as credentials.
 */
public interface JsonRpcTransport<TransportData> {
	
	/**
	 * Sends JSON-RPC request and returns JSON-RPC response.
	 *  
	 * @throws RuntimeException to indicate that an attempt to retry is futile.
	 */
	public JsonRpcResponse send(JsonRpcRequest payload, TransportData info);

}
