// Stand-in for Firebase App Indexing's FirebaseUserActions (the service is not here): end(Action)
// records the ended action in this process instead of sending it to Google.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    private final List<Action> ended = new ArrayList<Action>();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    /**
     * Firebase's end returns a Task; here it returns nothing and only records the action.
     */
    public synchronized void end(Action action) {
        ended.add(action);
    }

    /** The actions ended so far, oldest first. */
    public synchronized List<Action> getEndedActions() {
        return new ArrayList<Action>(ended);
    }
}
