/*
 * Checks that ColumnGridLayoutManager, created with 2 spans, raises the span count to 3 on a
 * display 1080dp wide and 720dp high, and keeps 2 on a display 720dp wide and 1080dp high. The
 * wide case also checks that the raised count survives detaching and re-attaching the
 * RecyclerView.
 */
package com.alvaza.laguninokuyaoffline.donate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Builds a fully set-up Activity and hosts a RecyclerView in it with the manager and twelve
     * blank item views. It then idles the main looper so the first layout pass has run before the
     * span count is read.
     */
    private static ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        activity.setContentView(recyclerView);
        ServiceDriver.idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w1080dp-h720dp")
    public void aWideDisplayGetsMoreColumnsAfterTheFirstLayout() {
        ColumnGridLayoutManager layoutManager = layOut();
        assertEquals(3, layoutManager.getSpanCount());

        // detached and attached again, as when the screen is left and reopened
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        // After re-attaching and laying out again, the span count must stay at 3 and not fall back
        // to 2.
        ServiceDriver.idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w720dp-h1080dp")
    public void aPortraitDisplayKeepsTheDefaultColumns() {
        assertEquals(2, layOut().getSpanCount());
    }
}
