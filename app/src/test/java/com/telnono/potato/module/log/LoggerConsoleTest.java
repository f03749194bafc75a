/*
 * Exercises the shared Logger's on-screen console inside a JumpActivity. The first test covers the
 * whole flow: show attaches the log views under cl_root, the iv_log icon reveals the panel, i()
 * lines reach the list, iv_clear empties it and hide conceals the control. The second test reads
 * Logger's private mObserverList by reflection and checks that destroying the activity drops what
 * show registered. The third switches BUILD_MODE to release and checks that getDataSize does not
 * grow. Each test calls TestInput.functions() before doing anything else.
 */
package com.telnono.potato.module.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.telnono.potato.R;
import com.telnono.potato.TestInput;
import com.telnono.potato.module.home.JumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The in-app log console (debug mode: the manifest's BUILD_MODE is "dev"). */
@RunWith(RobolectricTestRunner.class)
public class LoggerConsoleTest {

    /**
     * Reads the newest line, which sits at the end of the adapter; on an empty list the index
     * would be -1.
     */
    private static String lastLine(ListView list) {
        return (String) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    @Test
    public void showPutsTheConsoleOverTheScreenAndPrintedLinesAppear() throws Exception {
        TestInput.functions();
        Activity activity = Robolectric.buildActivity(JumpActivity.class).setup().get();
        // Right after show, the control is visible but the log panel stays INVISIBLE until iv_log
        // is clicked.
        Logger.Companion.getInstance().show(activity);
        View log = activity.findViewById(R.id.ll_log);
        View control = activity.findViewById(R.id.df_log);
        assertEquals(activity.findViewById(R.id.cl_root), log.getParent());
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals(View.INVISIBLE, log.getVisibility());

        activity.findViewById(R.id.iv_log).performClick();
        assertEquals(View.VISIBLE, log.getVisibility());
        // Each stored line ends in " tag: message" and a newline after some leading text, so the
        // check matches only the tail.
        Logger.Companion.getInstance().i("JavaScript", "first line");
        Logger.Companion.getInstance().i("JavaScript", "second line");
        ListView list = activity.findViewById(R.id.lv_log);
        assertTrue(lastLine(list), lastLine(list).endsWith(" JavaScript: second line\n"));

        // iv_clear empties the adapter outright. hide then makes the control INVISIBLE, not GONE.
        activity.findViewById(R.id.iv_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        Logger.Companion.getInstance().hide(activity);
        assertEquals(View.INVISIBLE, control.getVisibility());
    }

    @Test
    public void aClosedScreensConsoleIsNoLongerKept() throws Exception {
        TestInput.functions();
        ActivityController<JumpActivity> screen = Robolectric.buildActivity(JumpActivity.class).setup();
        // The count is taken before show, so the check holds whatever earlier tests left
        // registered in the singleton.
        int before = ((List<?>) ReflectionHelpers.getField(Logger.Companion.getInstance(), "mObserverList")).size();
        Logger.Companion.getInstance().show(screen.get());
        // Running the activity through pause, stop and destroy must remove the entry that show
        // added.
        screen.pause().stop().destroy();
        assertEquals(before, ((List<?>) ReflectionHelpers.getField(Logger.Companion.getInstance(), "mObserverList")).size());
    }

    @Test
    public void outsideDebugModeNothingIsRecorded() throws Exception {
        TestInput.functions();
        // With BUILD_MODE release nothing is kept, so the data size must stay at the value read
        // just before.
        TestInput.meta("BUILD_MODE", "release");
        int before = Logger.Companion.getInstance().getDataSize();
        Logger.Companion.getInstance().i("JavaScript", "hidden");
        assertEquals(before, Logger.Companion.getInstance().getDataSize());
    }
}
