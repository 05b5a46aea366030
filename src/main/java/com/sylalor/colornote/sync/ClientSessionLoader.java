/*
 * Builds a ClientSession from the current device id and freshly built client info. Implementing
 * Callable lets it run on an executor, with call delegating to load, and nothing is cached between
 * calls.
 */
package com.sylalor.colornote.sync;

import java.util.concurrent.Callable;

public class ClientSessionLoader implements Callable<ClientSession> {

    private final DeviceIdProvider tokenProvider;
    private final ClientInfoProvider clientInfoProvider;

    public ClientSessionLoader(DeviceIdProvider p, ClientInfoProvider c) {
        this.tokenProvider = p;
        this.clientInfoProvider = c;
    }

    @Override
    public ClientSession call() {
        return load();
    }

    public ClientSession load() {
        String token = tokenProvider.getDeviceId();
        ClientInfo info = clientInfoProvider.buildClientInfo();
        return new ClientSession(token, info);
    }
}
