/*
 * Wraps another JsonRpcTransport and retries a failed send at most once. A retry happens only when
 * three conditions hold: the first attempt threw an IOException, it failed within timeoutMillis of
 * starting, and isRetryable accepts the exception. Any other failure is rethrown unchanged.
 * isRetryable sorts IOException subtypes by class.
 */
package com.sylalor.colornote.sync.jsonrpc;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

public class RetryingTransport<TransportData> implements JsonRpcTransport<TransportData> {
	private final JsonRpcTransport<TransportData> send;
	/**
	 * Time limit in milliseconds for the first attempt. A failure that took this long or longer is
	 * not retried.
	 */
	private final long timeoutMillis;

	public RetryingTransport(JsonRpcTransport<TransportData> send, long timeoutMillis) {
		this.send = send;
		this.timeoutMillis = timeoutMillis;
	}
	
	@Override
	public JsonRpcResponse send(JsonRpcRequest payload, TransportData info) {
		// The clock is read before the first attempt, so the elapsed time covers only that
		// attempt.
		long startedAt = System.currentTimeMillis();
		try {
			return send.send(payload, info);
		} catch (Exception ex) {
			// transports throw IOException without declaring it
			if (ex instanceof IOException && System.currentTimeMillis() - startedAt < timeoutMillis) {
				if (isRetryable((IOException) ex)) {
					// The second attempt is not wrapped in a try, so its exception propagates
					// directly and no third attempt is made.
					return send.send(payload, info);
				}
			}
			// This compiles without a throws clause because ex is effectively final and the try
			// block throws only unchecked types, so Java's precise rethrow applies.
			throw ex; 
		}
	}

	@SuppressWarnings("unused")
	boolean isRetryable(IOException throwable) {
		if (throwable instanceof UnknownHostException) {
			return true;
		}
		if (throwable instanceof SSLException) {
			if (throwable instanceof SSLHandshakeException) {
				return true;
			}
			if (throwable instanceof SSLProtocolException) {
				return false;
			}
			if (throwable instanceof SSLKeyException) {
				return false;
			}
			if (throwable instanceof SSLPeerUnverifiedException) {
				return false;
			}
			return false;
		}
		if (throwable instanceof SocketException) {
			if (throwable instanceof BindException) {
				return false;
			}
			if (throwable instanceof ConnectException) {
				return false;
			}
			if (throwable instanceof NoRouteToHostException) {
				return false;
			}
			if (throwable instanceof PortUnreachableException) {
				return false;
			}
			return false;
		}
		if (throwable instanceof InterruptedIOException) {
			if (throwable instanceof SocketTimeoutException) {
				return false;
			}
			if (throwable instanceof ConnectTimeoutException) {
				return false;
			}
			return false;
		}
		if (throwable instanceof EOFException) {
			return false;
		}
		return false;
	}
}
