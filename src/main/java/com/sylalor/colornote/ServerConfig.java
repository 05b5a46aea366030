/*
 * Holds the one mutable base URI for sync calls. It is read once from a system property when the
 * class loads, with a built-in default when the property is absent.
 */
package com.sylalor.colornote;

import java.net.URI;

/**
 * Where the sync server is. Only scheme, host and port count: every call resolves an absolute
 * path against it. The system property colornote.server overrides the default, and a test may
 * set BASE_URI to a server it started.
 */
public class ServerConfig {
    public static URI BASE_URI = URI.create(
            System.getProperty("colornote.server", "https://api.notes-server.example"));
}
