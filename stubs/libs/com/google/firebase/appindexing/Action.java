// Stand-in for Firebase App Indexing's Action (com.google.firebase:firebase-appindexing is not
// served by the registry here): the app-action status report that AssistActionBuilder builds.
package com.google.firebase.appindexing;

public class Action {
    private final String actionToken;
    private final String actionStatus;

    public Action(String actionToken, String actionStatus) {
        this.actionToken = actionToken;
        this.actionStatus = actionStatus;
    }

    public String getActionToken() {
        return actionToken;
    }

    public String getActionStatus() {
        return actionStatus;
    }
}
