/*
 * Serializable sync state of one device: creation and last sync times, a numeric state, the
 * sign-in Authentication and two tokens. Each with method returns a new instance with one value
 * replaced and leaves the receiver unchanged.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class DeviceState implements Serializable {
    public Timestamp createdTime;
    Timestamp lastSyncedTime;
    public int state;
    public Authentication authentication;
    public ColornoteToken token;
    String rtsToken;

    public DeviceState(Timestamp createdTime, Timestamp lastSyncedTime, int state,
            Authentication authentication, ColornoteToken token, String rtsToken) {
        this.createdTime = createdTime;
        this.lastSyncedTime = lastSyncedTime;
        this.state = state;
        this.authentication = authentication;
        this.token = token;
        this.rtsToken = rtsToken;
    }

    /**
     * Starts from zero timestamps, state 0 and no tokens, as readV2 and readV1 in
     * AccountCursorReader use when only the sign-in method is known.
     */
    public static DeviceState fromAuthentication(Authentication authentication) {
        return new DeviceState(new Timestamp(0), new Timestamp(0), 0, authentication, null, null);
    }

    public DeviceState withAuthentication(Authentication authentication) {
        return new DeviceState(createdTime, lastSyncedTime, state, authentication, token, rtsToken);

    }
    public DeviceState withToken(ColornoteToken newToken) {
        return new DeviceState(createdTime, lastSyncedTime, state, authentication, newToken, rtsToken);
    }

    /**
     * Shows only whether each token is present, never its value.
     */
    @Override
    public String toString() {
        return String.format("DeviceState(created=%s lastSynced=%s" +
                        " state=%s authentication=%s token=%s rtsToken=%s)",
                createdTime, lastSyncedTime, state, authentication,
                (token != null ? "yes" : "null"),
                (rtsToken == null ? "null" : "yes"));
    }
}
