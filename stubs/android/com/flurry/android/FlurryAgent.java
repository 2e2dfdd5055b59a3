// Stand-in for the Flurry analytics SDK's FlurryAgent (not on any registry here), with the members that
// com/flurry/android/StartSessionTask.java calls. It sends nothing; it keeps the agent's
// state: whether it has started, and how many sessions it has begun.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    /** True once the agent has started (StartSessionTask starts it only while this is false). */
    boolean u_2;
    /** The application context the agent was started with. */
    Context appContext;
    /** Whether a session is open, and how many sessions have been begun. */
    boolean sessionOpen;
    int sessionCount;

    FlurryAgent() {
    }

    /** Starts the agent. */
    static void access$2400(FlurryAgent agent, Context context) {
        agent.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        agent.u_2 = true;
    }

    /** Begins a session when newSession is true or none is open; otherwise the open session continues. */
    static void access$2700(FlurryAgent agent, Context context, boolean newSession) {
        if (newSession || !agent.sessionOpen) {
            agent.sessionCount++;
            agent.sessionOpen = true;
        }
    }
}
