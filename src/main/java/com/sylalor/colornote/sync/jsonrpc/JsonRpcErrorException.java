/*
 * Checked exception that holds a JSON-RPC error's code, message and optional data. Its exception
 * message joins code and text, so code 5 with "x" reads "5 x".
 */
package com.sylalor.colornote.sync.jsonrpc;

import java.util.Arrays;

public class JsonRpcErrorException extends Exception {
	private static final long serialVersionUID = -1031309747423635409L;

	final int code;
	final String errorMessage;
	final Object data;
	
	public JsonRpcErrorException(int code, String errorMessage, Object data) {
		super(code + " " + errorMessage);
		this.code = code;
		this.errorMessage = errorMessage;
		this.data = data;
	}
	
	public int getCode() {
		return code;
	}
	
	public Object getData() {
		return data;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof JsonRpcErrorException)) {
			return false;
		}
		JsonRpcErrorException other = (JsonRpcErrorException) obj;
		try {
			// deepEquals includes the runtime class, so subclasses with equal fields are unequal.
			// Array-valued data is compared by content. A RuntimeException thrown from a data
			// element's equals counts as not equal.
			return Arrays.deepEquals(
					new Object[] { getClass(), code, errorMessage, data },
					new Object[] { other.getClass(), other.code, other.errorMessage, other.data });
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
