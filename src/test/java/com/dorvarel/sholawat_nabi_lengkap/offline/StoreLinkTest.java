/*
 * Robolectric tests of the store link. In the first test, the main screen's menu opens a market:
 * link and logs it through Analytics. When no app handles market links, it falls back to the web
 * page. The second test wraps the app in a context whose link string is swapped for each case and
 * whose startActivity refuses market links. It then checks the web addresses that GooglePlayLink
 * opens and what MarketHelper.extractPackageName returns.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    static final String WEB_PAGE = "http://play.google.com/store/apps/details?id=com.dorvarel.sholawat_nabi_lengkap.offline";
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().serve();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theMenuOpensTheStorePageAndLogsIt() {
        Audioplayer_Main screen = host.start(Audioplayer_Main.class).get();
        // An item id equal to SCREENS.length is the one the test expects to open the store.
        screen.onOptionsItemSelected(new RoboMenuItem(Audioplayer_Main.SCREENS.length));
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dorvarel.sholawat_nabi_lengkap.offline", market.getDataString());
        // The Analytics stub logs "category: action" and adds " (label)" only when a label is
        // given, so this message shows that the label was null.
        assertEquals("Market: market://details?id=com.dorvarel.sholawat_nabi_lengkap.offline",
                ShadowLog.getLogsForTag("Analytics").get(0).msg);

        // With no app for market links, the web page opens
        shadowOf(host.app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PAGE)), browser);
        screen.onOptionsItemSelected(new RoboMenuItem(Audioplayer_Main.SCREENS.length));
        assertEquals(WEB_PAGE, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * A context whose store link is the given one and where no app opens market links.
     */
    static Context linkedTo(final String sublink, final List<String> opened) {
        final Context app = org.robolectric.RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the sublink string is replaced; every other id falls through to the real
                // resources.
                return id == R.string.Googleplay_1596785525_91d7da94be_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself means that code which switches to the application context still
                // gets the swapped resources and the refusing startActivity.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public void startActivity(Intent intent) {
                // Refusing market links forces GooglePlayLink onto its web fallback. Every other
                // address is recorded in opened, in call order.
                if ("market".equals(intent.getData().getScheme())) throw new ActivityNotFoundException();
                opened.add(intent.getDataString());
            }
        };
    }

    @Test
    public void theWebPageDependsOnTheLinkAndThePackageComesFromItsId() {
        List<String> opened = new ArrayList<>();
        for (String link : new String[]{"details?id=a.b", "developer?id=Maker", "dev?id=42", "search?q=audio"}) {
            new GooglePlayLink().runIntent(linkedTo(link, opened));
        }
        assertEquals(Arrays.asList("http://play.google.com/store/apps/details?id=a.b",
                "http://play.google.com/store/apps/developer?id=Maker", "https://play.google.com/store/apps/dev?id=42",
                "http://play.google.com/store/search?q=audio"), opened);

        // The id value stops at "&", so "details?id=a.b&hl=en" gives "a.b". A link that is not a
        // details link gives an empty string.
        assertEquals("a.b", MarketHelper.extractPackageName("details?id=a.b&hl=en"));
        assertEquals("", MarketHelper.extractPackageName("developer?id=Maker"));
    }
}
