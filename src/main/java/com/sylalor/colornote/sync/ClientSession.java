/*
 * Pairs a device id token with the client description; the package-private constructor limits
 * creation to this package.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class ClientSession implements Serializable {
    public final String token;
    public final ClientInfo clientInfo;

    ClientSession(String token, ClientInfo clientInfo) {
        this.token = token;
        this.clientInfo = clientInfo;
    }
}
