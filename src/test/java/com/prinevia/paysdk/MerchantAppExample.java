package com.prinevia.paysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.advertisement.AdvertisementActivity;
import com.prinevia.backend.BackendStandIn;
import com.prinevia.sdk.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The merchant app, played under Robolectric against the backend stand-in: it starts the SDK and
 * prints what the SDK then shows. Run it with: mvn -q test -Dtest=MerchantAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample {

	/** The merchant's own screen. */
	public static class HostActivity extends Activity {
	}

	@Test
	public void run() throws Exception {
		BackendStandIn backend = new BackendStandIn();
		backend.addAd(new BackendStandIn.Ad("welcome", "Welcome", "Your first top-up is free: ", "http://shop.example/free"));
		backend.addAd(new BackendStandIn.Ad("weekend", "Weekend", "Double tokens on Sunday: ", "http://shop.example/sunday"));
		ApiRequest.apiBaseUrl = backend.getBaseUrl();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
			PrineVia.init(host);
			shadowOf(Looper.getMainLooper()).idle();

			Intent next = shadowOf(host).getNextStartedActivity();
			if (next == null) {
				System.out.println("The SDK showed no ad screen.");
				return;
			}
			AdvertisementActivity ads = Robolectric.buildActivity(AdvertisementActivity.class, next).setup().get();
			ListView list = ads.findViewById(id(ads, "ads_lv"));
			ListAdapter adapter = list.getAdapter();
			System.out.println("Ad screen (closes after " + next.getStringExtra("showtime") + " s):");
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				System.out.println("  " + text(ads, row, "index") + ". [" + text(ads, row, "adv_label") + "] "
						+ text(ads, row, "adv_content"));
			}
		} finally {
			backend.stop();
		}
	}

	private static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String text(Activity activity, View row, String name) {
		return ((TextView) row.findViewById(id(activity, name))).getText().toString();
	}
}
