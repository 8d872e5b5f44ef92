// Stand-in for the Play services tasks library's Continuation: the Crashlytics classes name it, and the JVM
// resolves it when it loads FirebaseCrashlytics.
package com.google.android.gms.tasks;

public interface Continuation {
}
