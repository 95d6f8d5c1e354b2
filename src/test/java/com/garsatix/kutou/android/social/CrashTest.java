/*
 * Feeds an uncaught exception on the main thread to the installed default handler. It checks that
 * the handler kills the process and starts the index screen again in a new, cleared task, which
 * opens on the home tab.
 */
package com.garsatix.kutou.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.garsatix.kutou.android.DefaultExceptionHandler;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class CrashTest extends SocialTest {

    @Test
    public void anUncaughtExceptionOnTheMainThreadStartsIndexAgain() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof DefaultExceptionHandler);
        // as the runtime does with an uncaught exception
        handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent restart = check(IndexActivity.class, started());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only these two flags are required; the mask lets the intent carry others.
        assertEquals(flags, restart.getFlags() & flags);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, restart).setup().get();
        assertTrue(((RadioButton) index.findViewById(R.id.tab_home)).isChecked());
    }
}
