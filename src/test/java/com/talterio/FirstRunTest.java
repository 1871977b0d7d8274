/*
 * Runs the launcher's first run under Robolectric against a local StoreServer, whose URL goes into
 * preferences before each test and which is stopped after it. The main test installs six apps and
 * drives LoadingActivity until it starts home. It then reads the saved pages back through
 * PageDataManager to check which folder each package landed in. The other tests check the store
 * genre lookup with the server up and then down, the terms and privacy links, and how
 * fillPagesWithApps splits apps into pages of a fixed cell count.
 */
package com.talterio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.talterio.category.StoreCategoryFetcher;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.store.StoreServer;
import com.talterio.ui.activities.LoadingActivity;
import com.talterio.ui.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * A fresh server for every test; tearDown stops it, and the second test stops it early on
     * purpose.
     */
    private StoreServer store;

    @Before
    public void setUp() throws Exception {
        store = new StoreServer();
        // The lookups depend on this server: the second test gets a store genre while it runs and
        // Others once it is stopped.
        PreferenceUtils.putResourceValue(R.string.key_store_url, store.url());
        // This field is static and outlives a test, so it is cleared here; otherwise an earlier
        // test's wallpaper would pass the wallpaper wait below at once.
        TestApps.RecordingWallpaperManager.wallpaper = null;
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void firstRunSortsTheAppsIntoFoldersAndOpensHomeOnce() throws Exception {
        // The trailing notes give the source of each package's category and the folder it must end
        // in; the folder asserts at the end of this test check exactly this grouping.
        TestApps.install("com.whatsapp", "WhatsApp");               // asset m: Social
        TestApps.install("com.skype.raider", "Skype");              // asset m: Social
        TestApps.install("com.king.candycrushsaga", "Candy Crush"); // asset m: Games
        TestApps.install("com.example.notes", "Notes");             // store: Productivity -> Tools
        TestApps.install("com.example.puzzle", "Puzzle");           // store: Puzzle -> Games
        TestApps.install("com.example.unknown", "Unknown");         // store: not found -> Others

        // After setup() the Go button gets its click listener only later, so the loop polls up to
        // 100 times, idling 100 each round, before it asserts the button is shown and clicks it.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, TestApps.launcherIntent())
                .setup().get();
        View go = loading.findViewById(R.id.initBtnGo);
        for (int i = 0; i < 100 && !go.hasOnClickListeners(); i++) {
            TestApps.idle(100);
        }
        assertTrue(go.isShown());
        go.performClick();

        // The watcher is attached after the click, so the text showing at that moment is stored
        // first; every later change appends the new text, and the whole list must equal the
        // loading_msgs array in order.
        TextView message = loading.findViewById(R.id.loading_msg);
        final List<String> messages = new ArrayList<>(List.of(message.getText().toString()));
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
        Intent home = null;
        // Polls up to 400 rounds of idle(50) plus a real 20 ms sleep, so wall-clock time also
        // passes, until LoadingActivity has started an activity.
        for (int i = 0; i < 400 && home == null; i++) {
            TestApps.idle(50);
            Thread.sleep(20);
            home = shadowOf(loading).getNextStartedActivity();
        }
        assertNotNull("home opens", home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // With more idle time no second start may appear; a repeated home intent fails here.
        TestApps.idle(2000);
        assertNull("home opens once", shadowOf(loading).getNextStartedActivity());
        assertTrue(loading.isFinishing());
        assertEquals(List.of(loading.getResources().getStringArray(R.array.loading_msgs)), messages);
        // Nothing is started when the wallpaper is set, so this waits up to 100 × 20 ms for the
        // recorder to hold it.
        for (int i = 0; i < 100 && TestApps.RecordingWallpaperManager.wallpaper == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("wallpaper set", TestApps.RecordingWallpaperManager.wallpaper);

        assertTrue(PreferenceUtils.getBooleanResource(R.string.key_install_finished, false));
        // In the saved pages page 0 starts with Phone, page 1 with Messages, and page 2 holds the
        // folders; empty groups are skipped so only filled folders enter the map.
        ArrayList<ArrayList<AppGroup>> pages = PageDataManager.loadAll();
        assertEquals("Phone", pages.get(0).get(0).items.get(0).packageName);
        assertEquals("Messages", pages.get(1).get(0).items.get(0).packageName);
        Map<String, Set<String>> folders = new HashMap<>();
        for (AppGroup group : pages.get(2)) {
            Set<String> packages = new HashSet<>();
            for (AppItem item : group.items) {
                packages.add(item.packageName);
            }
            if (!packages.isEmpty()) {
                folders.put(group.getName(), packages);
            }
        }
        assertEquals(Set.of("com.whatsapp", "com.skype.raider"), folders.get("Social"));
        assertEquals(Set.of("com.king.candycrushsaga", "com.example.puzzle"), folders.get("Games"));
        assertEquals(Set.of("com.example.notes"), folders.get("Tools"));
        assertEquals(Set.of("com.example.unknown"), folders.get("Others"));
    }

    @Test
    public void theStoreLookupMapsTheGenreAndEndsAsOthersWithoutTheStore() throws Exception {
        // The Notes genre from the store maps to Tools; after the server stops, the same lookup
        // must still call back, now with Others.
        assertEquals("Tools", lookUp("com.example.notes"));
        store.stop();
        assertEquals("Others", lookUp("com.example.notes"));
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, TestApps.launcherIntent())
                .setup().get();
        TextView terms = loading.findViewById(R.id.init_terms_text);
        // The terms text must carry exactly two URL spans. They are clicked in order, and each
        // intent must resolve to WebViewActivity, whose WebView must load the matching entry of
        // pages.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(2, links.length);
        String[] pages = {"http://legal.example/light/terms.php", "http://legal.example/light/policy.php"};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(terms);
            Intent intent = shadowOf(loading).getNextStartedActivity();
            ResolveInfo target = loading.getPackageManager().resolveActivity(intent, 0);
            assertEquals(WebViewActivity.class.getName(), target.activityInfo.name);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            WebView webView = page.findViewById(R.id.webview);
            assertEquals(pages[i], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void eachAppsPageHoldsExactlyTheCellCount() {
        List<ResolveInfo> apps = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.app" + i;
            info.activityInfo.name = "Main";
            info.nonLocalizedLabel = "App " + i;
            apps.add(info);
        }
        ArrayList<ArrayList<AppGroup>> pages = new ArrayList<>();
        // 8 apps with 6 cells a page: page 0 starts with a Shuffle entry and so holds app0 to
        // app4. app5 to app7 fill indexes 0 to 2 of page 1, and indexes 3 to 5 stay empty, yet
        // each page still has exactly 6 groups.
        PageDataManager.fillPagesWithApps(RuntimeEnvironment.getApplication(), apps, pages, 6);
        assertEquals(2, pages.size());
        assertEquals(6, pages.get(0).size());
        assertEquals("Shuffle", pages.get(0).get(0).items.get(0).packageName);
        assertEquals(6, pages.get(1).size());
        assertEquals("com.example.app7", pages.get(1).get(2).items.get(0).packageName);
        assertTrue(pages.get(1).get(3).items.isEmpty());
    }

    /**
     * Calls run() on the test thread, so any callback has fired before the return; if none fires
     * the result is null.
     */
    private static String lookUp(String packageName) throws Exception {
        final String[] category = new String[1];
        new StoreCategoryFetcher(packageName, new StoreCategoryFetcher.CategoryCallback() {
            @Override
            public void onCategory(String name, String found) {
                category[0] = found;
            }
        }).run();
        return category[0];
    }
}
