/*
 * Acts as a merchant app in a single Robolectric test, starting the SDK and printing what it shows
 * instead of asserting. run starts a backend, initialises the SDK and follows the ad screen, then
 * a web page payment, then the user centre. Each step builds the activity the previous one
 * started, so the three calls must stay in this order. The backend is stopped in a finally block,
 * even when no ad screen appears.
 */
package com.prinevia.paysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.advertisement.AdvertisementActivity;
import com.prinevia.backend.BackendStandIn;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The merchant app, played under Robolectric against the backend stand-in (started as the tests
 * start it): it starts the SDK and
 * prints what the SDK then shows: the ad screen, a payment on the web page channel, the user centre. Run it with: mvn -q test -Dtest=MerchantAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample {

	/** The merchant's own screen. */
	public static class HostActivity extends Activity {
	}

	@Test
	public void run() throws Exception {
		// Must be stopped on every path, which the finally block below does.
		BackendStandIn backend = SdkTestSupport.startBackend();
		backend.addAd(new BackendStandIn.Ad("welcome", "Welcome", "Your first top-up is free: ", "http://shop.example/free"));
		backend.addAd(new BackendStandIn.Ad("weekend", "Weekend", "Double tokens on Sunday: ", "http://shop.example/sunday"));
		try {
			HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
			PrineVia.init(host);
			// Idling lets the SDK's startup requests finish; if that produced no started activity,
			// there is no ad screen and the run stops early.
			shadowOf(Looper.getMainLooper()).idle();

			Intent next = shadowOf(host).getNextStartedActivity();
			if (next == null) {
				System.out.println("The SDK showed no ad screen.");
				return;
			}
			printAds(next);
			// The payment and the user centre both read the next activity started by host, so they
			// run after the ad screen has been taken.
			pay(backend, host);
			openUserCentre(backend, host);
		} finally {
			backend.stop();
		}
	}

	private static void printAds(Intent next) {
		AdvertisementActivity ads = Robolectric.buildActivity(AdvertisementActivity.class, next).setup().get();
		// Rows are built straight from the list adapter, one per ad added at the start of run.
		ListView list = ads.findViewById(id(ads, "ads_lv"));
			ListAdapter adapter = list.getAdapter();
			System.out.println("Ad screen (closes after " + next.getStringExtra("showtime") + " s):");
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				System.out.println("  " + text(ads, row, "index") + ". [" + text(ads, row, "adv_label") + "] "
						+ text(ads, row, "adv_content"));
			}
	}

	/** Pays an order on the web page channel; the stand-in is told the page took the money. */
	private static void pay(BackendStandIn backend, HostActivity host) {
		// 150 is short of the 1.99 order, so no wallet question comes before the channel dialog.
		backend.setBalance(BackendStandIn.userOf("player-7"), 150);
		Order order = new Order();
		order.setOrderID("example-order-1");
		order.setProductName("100 Gems");
		order.setAmount(1.99);
		order.setCurrency("USD");
		order.setCountry("TH");
		order.setCpUserId("player-7");
		order.setCpOrderTime(PrineVia.DATE_FORMAT.format(new Date()));
		order.setAppSecret(SdkTestSupport.APP_SECRET);
		// setIsCpDeal(true) marks the order as the merchant's own deal.
		order.setIsCpDeal(true);
		PrineVia.pay(host, order);
		PrineViaMainActivity main = Robolectric.buildActivity(PrineViaMainActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		DialogFragment channels = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
		LinearLayout icons = channels.getDialog().findViewById(id(main, "com_prinevia_paysdk_channels_1"));
		System.out.println("Channel dialog: " + text(main, channels.getDialog().getWindow().getDecorView(),
				"com_prinevia_paysdk_product_name") + ", " + icons.getChildCount() + " channel(s): "
				+ icons.getChildAt(0).getContentDescription());
		// Clicks the first channel icon; the backend serves the web page channel there.
		icons.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WebView page = null;
		// Finds the fragment whose view is a WebView; if there are several, the last one wins.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment.getView() instanceof WebView) {
				page = (WebView) fragment.getView();
			}
		}
		System.out.println("Web page payment opens " + shadowOf(page).getLastLoadedUrl());
		// The order is marked paid before the return is simulated, so the SDK's status check finds
		// it paid.
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		// Calls the page's WebViewClient directly with the return URL, as if the page had
		// navigated there after payment.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				backend.getBaseUrl() + "/checkout/return.htm");
		shadowOf(Looper.getMainLooper()).idle();

		int code = shadowOf(main).getResultCode();
		Intent data = shadowOf(main).getResultIntent();
		// On success the result is a PaymentResult under "result"; otherwise the error sits under
		// "ec".
		if (code == PrineVia.RESULT_PAY_CODE_SUCCESS) {
			PaymentResult result = (PaymentResult) data.getSerializableExtra("result");
			System.out.println("Result 200: " + result.getPaymentState() + ", order " + result.getCyOrderId() + ", "
					+ result.getRealAmount() + " " + result.getRealCurrency());
		} else {
			System.out.println("Result " + code + ": " + data.getSerializableExtra("ec"));
		}
	}

	/**
	 * Resolves a view id by name from the activity's package resources; it gives 0 if the name is
	 * missing.
	 */
	private static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String text(Activity activity, View row, String name) {
		return ((TextView) row.findViewById(id(activity, name))).getText().toString();
	}

	/** Opens the user centre from the channel dialog's user row and prints its header. */
	private static void openUserCentre(BackendStandIn backend, HostActivity host) {
		// u1 also gets 150, which is short of the order, so the channel dialog shows directly.
		backend.setBalance(BackendStandIn.userOf("u1"), 150);
		PrineVia.pay(host, SdkTestSupport.order());
		PrineViaMainActivity main = Robolectric.buildActivity(PrineViaMainActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment channels = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
		// The user row in the channel dialog starts UserCenterActivity from main, which is built
		// from that recorded intent.
		channels.getDialog().findViewById(id(main, "com_prinevia_paysdk_user_center_layout")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = centre.getWindow().getDecorView();
		System.out.println("User centre: " + text(centre, screen, "title_tv") + ", balance "
				+ text(centre, screen, "com_prinevia_paysdk_amount") + " "
				+ text(centre, screen, "com_prinevia_paysdk_currency"));
	}
}
