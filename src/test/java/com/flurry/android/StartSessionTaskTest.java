/*
 * Runs StartSessionTask twice against one agent. The first run, with false, must set u_2, keep the
 * application context and count one session. The second run, with true, must count another session
 * without setting the context again.
 */
package com.flurry.android;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** StartSessionTask (its members are package-private, hence this package) against the FlurryAgent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartSessionTaskTest {

    @Test
    public void startsTheAgentOnlyOnceAndASessionEveryTime() {
        Context app = RuntimeEnvironment.getApplication();
        FlurryAgent agent = new FlurryAgent();
        new StartSessionTask(agent, app, false).run();
        assertTrue(agent.u_2);
        assertSame(app, agent.appContext);
        assertEquals(1, agent.sessionCount);

        // Clearing the context makes a second start detectable, because any new start would store
        // the context again.
        agent.appContext = null;
        new StartSessionTask(agent, app, true).run();
        assertNull("an agent already started is not started again", agent.appContext);
        assertEquals(2, agent.sessionCount);
    }
}
