/*
 * Immutable, serializable value holding four strings exactly as the caller passes them, with no
 * checks for null or format.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * What the server is told about the client: platform, screen type, app version and user agent.
 */
public class ClientInfo implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable for as long as the set of fields
     * stays the same.
     */
    private static final long serialVersionUID = 1L;

    public final String platform;
    public final String type;
    public final String colornoteVersion;
    public final String userAgent;

    public ClientInfo(String platform, String type, String colornoteVersion, String userAgent) {
        this.platform = platform;
        this.type = type;
        this.colornoteVersion = colornoteVersion;
        this.userAgent = userAgent;
    }
}
