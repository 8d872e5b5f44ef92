// Stand-in for the Firebase sessions library's SessionSubscriber: the Crashlytics classes name it, and the JVM
// resolves it when it loads FirebaseCrashlytics.
package com.google.firebase.sessions.api;

public interface SessionSubscriber {
}
