package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.advertisement.AdvertisementActivity;
import com.prinevia.backend.BackendStandIn;
import com.prinevia.sdk.AnalyticsManager;
import com.prinevia.sdk.ApiRequest;
import com.prinevia.sdk.PaymentOrder;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PrineViaInitTest {

	private BackendStandIn backend;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		backend = new BackendStandIn();
		ApiRequest.apiBaseUrl = backend.getBaseUrl();
		// the SDK's background requests run at once, their results on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Calls init and returns the activity it started, or null. */
	private Intent initAndGetAdScreen() {
		PrineVia.init(host);
		// Without draining the looper the request's result is never delivered and no activity is
		// started, even when ads exist.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes the next started intent off the shadow's queue, so a second init reports
		// only what that init started, or null.
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void initShowsTheAdsOnTheirOwnScreen() throws Exception {
		backend.addAd(new BackendStandIn.Ad("s1", "Sale", "Half price: ", "http://shop.example/a"));
		backend.addAd(new BackendStandIn.Ad("s2", "News", "Read more: ", "http://shop.example/b"));
		// The second limit comes back as the showtime extra "5"; the first caps how often an ad is
		// listed, as the cap test shows with 1.
		backend.setAdLimits(3, 5);

		Intent intent = initAndGetAdScreen();

		assertEquals(AdvertisementActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("5", intent.getStringExtra("showtime"));
		// Robolectric does not launch activities from startActivity, so the screen is built by
		// hand from the captured intent.
		AdvertisementActivity screen = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
		ListView list = screen.findViewById(screen.getResources().getIdentifier("ads_lv", "id", screen.getPackageName()));
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second ad added, "s2": the content is its text followed by its link, and
		// the index is shown counting from 1, so "2".
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("News", text(screen, row, "adv_label"));
		assertEquals("Read more: http://shop.example/b", text(screen, row, "adv_content"));
		assertEquals("2", text(screen, row, "index"));

		screen.findViewById(screen.getResources().getIdentifier("close_icon", "id", screen.getPackageName())).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Resolves the view id by name at runtime and reads the TextView's text.
	 */
	private static String text(Activity activity, android.view.View row, String id) {
		return ((TextView) row.findViewById(activity.getResources().getIdentifier(id, "id",
				activity.getPackageName()))).getText().toString();
	}

	@Test
	public void adScreenClosesItselfAfterItsShowTime() {
		ArrayList<PaymentOrder> ads = new ArrayList<PaymentOrder>();
		PaymentOrder ad = new PaymentOrder();
		ad.setSerialId("t1");
		ad.setChannelId("Sale");
		ad.setDeviceId("Text ");
		ad.setReturnUrl("http://shop.example/");
		ads.add(ad);
		Intent intent = new Intent().putExtra("ads", ads).putExtra("showtime", "2");
		AdvertisementActivity screen = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
		// A showtime of "2" closes the screen after 2000 ms: at 1900 ms it is still open, and
		// after a further 200 ms (2100 ms in total) it is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
		assertTrue(!screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anAdIsNoLongerListedOnceItsCapIsReached() throws Exception {
		backend.addAd(new BackendStandIn.Ad("cap1", "Once", "Only once: ", "http://shop.example/c"));
		backend.setAdLimits(1, 5);

		// With a cap of 1, the first init lists the ad and uses up its cap, so the second gets no
		// ads and starts nothing.
		assertNotNull(initAndGetAdScreen());
		assertNull(initAndGetAdScreen());
	}

	@Test
	public void initFromTheApplicationStartsTheAdScreenInATaskOfItsOwn() throws Exception {
		backend.addAd(new BackendStandIn.Ad("a1", "Sale", "Half price: ", "http://shop.example/a"));
		Application app = RuntimeEnvironment.getApplication();
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, which
		// the assertion checks.
		PrineVia.init(app);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AdvertisementActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void noScreenWhenTheReplyHasNoAds() throws Exception {
		assertNull(initAndGetAdScreen());
	}

	@Test
	public void anUnreachableBackendCachesTheDeviceLogForTheNextStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Stopping first makes init's request fail, which leaves exactly one cache file holding
		// the device log.
		backend.stop();
		PrineVia.init(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AnalyticsManager.listCacheFiles(app).length);
		// The cached text is kept so the test can later find the same text on the backend.
		String cached = new String(java.nio.file.Files.readAllBytes(AnalyticsManager.listCacheFiles(app)[0].toPath()));

		backend = new BackendStandIn();
		ApiRequest.apiBaseUrl = backend.getBaseUrl();
		PrineVia.init(app);
		shadowOf(Looper.getMainLooper()).idle();
		// After a successful start the cache file is gone and its exact contents reached the
		// backend's logs.
		assertEquals(0, AnalyticsManager.listCacheFiles(app).length);
		assertTrue(backend.getLogs().contains(cached));
	}
}
