/*
 * Checks the grid layout manager's column count against screen orientation and view width, the
 * recycler view that drops its adapter when detached, and the single Glide module declared in the
 * manifest. The columns helper sets device qualifiers, builds an activity, lays out a grid view at
 * a given width before attaching it, and returns the span count the manager settled on. The tests
 * compare that count for landscape and portrait screens and for a view that only gets its width
 * after it is attached.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Attaches a grid view of the given width (0: not laid out yet) starting from the given
     * column count, and gives the count it ends with.
     */
    static int columns(String qualifiers, int columns, int width) {
        // Qualifiers are set before the activity is built, so its configuration uses them.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, columns);
        view.setLayoutManager(layoutManager);
        // Laying out before setContentView gives the manager its width at the moment of attach; a
        // width of 0 leaves the view unsized.
        view.layout(0, 0, width, 10);
        activity.setContentView(view);
        return layoutManager.getSpanCount();
    }

    @Test
    public void landscapeWidensTheColumnCountTowardsTheTargetWidth() {
        String landscape = "w1920dp-h1080dp-land-mdpi";
        // Target width 1920 / 3 = 640: 1800 wide keeps 3 (600), 3000 wide takes 5 (600)
        assertEquals(3, columns(landscape, 3, 1800));
        assertEquals(5, columns(landscape, 3, 3000));
        // Portrait keeps the requested 3 even at 3000 px, so widening applies only in landscape.
        assertEquals(3, columns("w1080dp-h1920dp-port-mdpi", 3, 3000));
    }

    @Test
    public void aViewWithoutWidthRecalculatesAfterLayout() {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A plain RecyclerView attached with no layout, so the manager keeps 3 while it has no
        // width.
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        activity.setContentView(view);
        assertEquals(3, layoutManager.getSpanCount());
        view.layout(0, 0, 3000, 10);
        // Dispatching global layout makes the manager look again at the new 3000 px width, which
        // in landscape yields 5, as in the test above.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void aDetachedViewHasNoAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter() {
        });
        // The view is attached, then detached; detaching must clear the adapter.
        frame.addView(view);
        frame.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndItPrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        final DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // ManifestParser lists the Glide modules declared in the app manifest; exactly one must be
        // found.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        // Applying its options must set ARGB_8888, which the overriding builder captures.
        modules.get(0).applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
