/*
 * Shows the column-fitting grid layout manager, the recycler view that drops its adapter and the
 * Glide configuration by printing what each does under Robolectric. On a landscape screen a grid
 * 3000 px wide, asked for 3 columns, is laid out, attached and its span count printed; removing it
 * prints its adapter; last, each Glide module found in the manifest is handed a builder that
 * prints the decode format it is given.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of the library parts: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() {
        // A 3000 px wide grid on a 1920 px wide landscape screen, asked for 3 columns
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        DetachingRecyclerView grid = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        // An empty adapter, present only so there is one to lose on detach.
        grid.setAdapter(new RecyclerView.Adapter() {
        });
        // Laid out before it is attached, so the manager already has a width when the view joins
        // the window.
        grid.layout(0, 0, 3000, 600);
        frame.addView(grid);
        System.out.println("ColumnGridLayoutManager: 3 columns asked, " + layoutManager.getSpanCount() + " used");

        frame.removeView(grid);
        // Prints null when detaching dropped the adapter, the outcome aDetachedViewHasNoAdapter
        // asserts.
        System.out.println("DetachingRecyclerView: adapter once detached: " + grid.getAdapter());

        // Glide finds GlideConfiguration in the manifest and hands it its builder
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                System.out.println("GlideConfiguration: decode format " + decodeFormat);
                return super.setDecodeFormat(decodeFormat);
            }
        };
        for (GlideModule module : new ManifestParser(activity).parse()) {
            module.applyOptions(activity, builder);
        }
    }
}
