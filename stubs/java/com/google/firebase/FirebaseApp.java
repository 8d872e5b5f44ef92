// Stand-in for the Firebase core library's FirebaseApp (the library's dependency tree is not in the build):
// as in an app with no Firebase configuration, no default app is ever initialised.
package com.google.firebase;

/**
 * The default app of a process that has no Firebase configuration: {@link #getInstance()} throws, as the real one
 * does then, so {@code FirebaseCrashlytics.getInstance()} throws an IllegalStateException that the callers catch.
 */
public class FirebaseApp {

    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }
}
