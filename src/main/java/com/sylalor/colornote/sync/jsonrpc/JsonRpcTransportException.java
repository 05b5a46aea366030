package com.sylalor.colornote.sync.jsonrpc;

/**
 * Thrown to indicate that received response claims to be a valid JSON-RPC response, 
 * but doesn't look like one.
 */
public class JsonRpcTransportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JsonRpcTransportException(String message) {
		super(message);
	}

	public JsonRpcTransportException(Throwable cause) {
		// The cause's message is copied up so logs show it without unwrapping.
		super(cause.getMessage(), cause);
	}

}
