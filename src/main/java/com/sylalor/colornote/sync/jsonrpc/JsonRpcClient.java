/*
 * Performs one typed JSON-RPC call: it converts the parameters to raw form, sends them through the
 * transport with a fresh id, and converts the raw result back.
 */
package com.sylalor.colornote.sync.jsonrpc;

import app.db.convert.TwoWayConverter;

import java.util.concurrent.atomic.AtomicInteger;

public class JsonRpcClient<TransportData> {
	
	private final JsonRpcTransport<TransportData> transport;
	
	/**
	 * Counter shared by all calls on this client. addAndGet makes each id unique even across
	 * threads, and the first id is 1.
	 */
	private final AtomicInteger requestIds = new AtomicInteger();
	
	public JsonRpcClient(JsonRpcTransport<TransportData> transport) {
		this.transport = transport;
	}
	
	public <Params, Result> Result call(String method, Params params, TransportData transportInfo, 
			TwoWayConverter<Object, Params> parameterConverter,
			TwoWayConverter<Object, Result> resultConverter) throws JsonRpcErrorException {
		Object encodedParameters = parameterConverter.toRaw(params);
		JsonRpcRequest request = new JsonRpcRequest(requestIds.addAndGet(1), method, encodedParameters);
		JsonRpcResponse response = transport.send(request, transportInfo);
		// A server-side error is rethrown as the checked exception decoded from the reply, so the
		// result converter only sees successful results.
		if (response.error != null) {
			throw response.error;
		}
		return resultConverter.fromRaw(response.result);
	}
	
}
