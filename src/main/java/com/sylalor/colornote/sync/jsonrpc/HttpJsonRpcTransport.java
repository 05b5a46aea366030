/*
 * Sends a JSON-RPC request by HTTP POST to one fixed endpoint and turns the reply into a
 * JsonRpcResponse. The request goes through JsonRpcRequestCodec into a map, then through JsonCodec
 * into JSON text, then through JsonBody into a request body. The reply travels back through
 * JsonCodec and JsonRpcResponseCodec. A reply that is not a JSON-RPC response surfaces as
 * JsonRpcTransportException, and HTTP failures surface as IOException.
 */
package com.sylalor.colornote.sync.jsonrpc;

import com.sylalor.colornote.sync.ColornoteToken;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.http.HttpRequest;
import com.sylalor.colornote.sync.http.HttpResponse;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.http.JsonBody;
import com.sylalor.colornote.sync.http.RequestBody;
import com.sylalor.colornote.sync.json.JsonCodec;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import lombok.SneakyThrows;

public class HttpJsonRpcTransport implements JsonRpcTransport<ColornoteToken> {

    private final HttpTransport httpClient;
    private final URI endpoint;
    private final JsonBody jsonEncoder = new JsonBody();
    private final JsonCodec jsonDecoder = new JsonCodec(true);

    private final JsonRpcRequestCodec requestCodec = new JsonRpcRequestCodec();
    private final JsonRpcResponseCodec responseCodec = new JsonRpcResponseCodec();

    public HttpJsonRpcTransport(HttpTransport httpClient, URI endpoint) {
        this.httpClient = httpClient;
        this.endpoint = endpoint;
    }

    @SneakyThrows
    @Override
    public JsonRpcResponse send(JsonRpcRequest payload, ColornoteToken info) {
        Map<String, Object> requestData = requestCodec.encode(payload);
        String text = jsonDecoder.encode(requestData);

        RequestBody param = jsonEncoder.create(text);

        HttpRequest request = new HttpRequest("POST", endpoint, "application/json",
                param);
        // Without a token the request carries no auth header. With one, the header value is
        // computed for this exact method and endpoint, so both must match the request being sent.
        if (info != null) {
            request.addHeader(info.getHeaderName(), info.getToken("POST", endpoint));
        }
        HttpResponse response = this.httpClient.execute(request);

        int status = response.getStatusCode();
        // Any 4xx or 5xx status aborts before the body is read. For example, 401 and 503 both
        // become an IOException whose message is the status line.
        if (status >= 400) {
            throw new IOException("" + response.statusLine);
        }
        String responseContent = response.readText("UTF-8");
        Object responseObject;
        try {
            responseObject = jsonDecoder.decode(responseContent);
        } catch (SyncException2 ex) {
            throw new JsonRpcTransportException(ex);
        }
        Map responseMap;
        try {
            // A JSON array or scalar at top level fails this cast and is reported as a malformed
            // response.
            responseMap = (Map) responseObject; 
        } catch (ClassCastException ex) {
            throw new JsonRpcTransportException(ex);
        }
        if (responseMap == null) {
            throw new JsonRpcTransportException("JSON-RPC response is null");
        }
        try {
            return responseCodec.decode(responseMap);
        } catch (SyncException2 ex) {
            throw new JsonRpcTransportException(ex);
        }
    }

}
