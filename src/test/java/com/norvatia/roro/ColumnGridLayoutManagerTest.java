/*
 * Checks how ColumnGridLayoutManager sets its span count under Robolectric screen qualifiers. On a
 * normal screen it keeps the requested 3. On a large screen it switches to the count whose column
 * width in pixels comes closest to the screen width divided by 3. showGrid covers both attach
 * orders: setting the manager before the first layout, or after the view already has a width.
 */
package com.norvatia.roro;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows a RecyclerView of that width and sets the grid on it, before or after layout. */
    private static ColumnGridLayoutManager showGrid(int width, boolean laidOutFirst) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        if (!laidOutFirst) {
            recyclerView.setLayoutManager(grid);
        }
        activity.setContentView(recyclerView,
            new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout pass, so that in the late-attach case the RecyclerView already
        // has its width when the manager is set.
        shadowOf(Looper.getMainLooper()).idle();
        if (laidOutFirst) {
            recyclerView.setLayoutManager(grid);
        }
        return grid;
    }

    @Test
    @Config(qualifiers = "w640dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheRequestedCount() {
        // Even with room for many more columns, a normal screen leaves the requested count
        // unchanged.
        assertEquals(3, showGrid(2000, false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h800dp-large-mdpi")
    public void largeScreenPicksTheCountOnceTheViewHasAWidth() {
        // 640 / 3 = 213 px wanted; 2000 / 9 = 222 px is the nearest.
        assertEquals(9, showGrid(2000, false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h800dp-large-mdpi")
    public void largeScreenPicksTheCountOnAttachWhenLaidOut() {
        // 1000 / 5 = 200 px is nearer 213 px than 1000 / 4 = 250 px.
        assertEquals(5, showGrid(1000, true).getSpanCount());
    }
}
