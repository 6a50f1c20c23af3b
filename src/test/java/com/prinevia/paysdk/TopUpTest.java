package com.prinevia.paysdk;

import static com.prinevia.paysdk.SdkTestSupport.idle;
import static com.prinevia.paysdk.SdkTestSupport.launch;
import static com.prinevia.paysdk.SdkTestSupport.text;
import static com.prinevia.paysdk.SdkTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.sdk.SdkPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest extends SdkTestSupport {

	private String user;
	private UserCenterActivity centre;
	private TopUpFragmentActivity topUp;

	@Before
	public void setUp() {
		user = BackendStandIn.userOf("u1");
		backend.addUser("u1", "secret1");
		backend.setBalance(user, 100);
	}

	/** Opens the top-up from the user centre's charge tile, the centre opened from the channel dialog. */
	private void openFromUserCentre() {
		PrineVia.pay(host, SdkTestSupport.order());
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);
		// The user-centre tile inside the "payment" dialog opens UserCenterActivity from the main
		// activity.
		view(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment")).getDialog()
				.getWindow().getDecorView(), "com_prinevia_paysdk_user_center_layout").performClick();
		idle();
		centre = launch(main, UserCenterActivity.class);
		view(centre.getWindow().getDecorView(), "charge_iv").performClick();
		idle();
		// The centre starts the top-up for a result, so the intent is taken from the for-result
		// queue and the activity is built by hand.
		Intent intent = shadowOf(centre).getNextStartedActivityForResult().intent;
		topUp = Robolectric.buildActivity(TopUpFragmentActivity.class, intent).setup().get();
		idle();
	}

	private View screen() {
		return topUp.getWindow().getDecorView();
	}

	private ListView products() {
		return (ListView) view(screen(), "com_prinevia_paysdk_topup_product_list");
	}

	@Test
	public void aProductIsBoughtThroughTheDirectPaymentAndFillsTheWallet() throws Exception {
		openFromUserCentre();
		LinearLayout channels = (LinearLayout) view(screen(), "com_prinevia_paysdk_channels_1");
		assertEquals(1, channels.getChildCount());
		assertEquals("Web page", channels.getChildAt(0).getContentDescription());
		assertEquals(3, products().getAdapter().getCount());
		View second = products().getAdapter().getView(1, null, products());
		assertEquals("500 Genies", text(second, "com_prinevia_paysdk_product_name"));
		assertEquals("5.0 USD", text(second, "com_prinevia_paysdk_amount"));
		// The wallet amount shows the starting balance of 100.
		assertEquals("100", text(screen(), "com_prinevia_paysdk_amount"));

		// Position 1 is the second product: 500 tokens for 5.0 USD.
		products().performItemClick(second, 1, 1);
		Intent direct = shadowOf(topUp).getNextStartedActivityForResult().intent;
		// action_code 4 is the direct payment, and it carries the product as an Order.
		assertEquals(4, direct.getIntExtra("action_code", -1));
		Order order = (Order) direct.getSerializableExtra("order");
		assertEquals(5.0, order.getAmount(), 0.001);
		// The product detail holds the channel id "web", the 500 tokens and token set 2 as JSON.
		JSONObject detail = new JSONObject(order.getProductDetail());
		assertEquals("web", detail.getString("channelId"));
		assertEquals(500, detail.getInt("cyToken"));
		assertEquals(2, detail.getInt("cytokenSetId"));

		// the direct payment pays the channel at once, here on its web page
		PrineViaMainActivity pay = Robolectric.buildActivity(PrineViaMainActivity.class, direct).setup().get();
		idle();
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		// The web payment page is whichever fragment's view is a WebView.
		WebView page = null;
		for (Fragment fragment : pay.getSupportFragmentManager().getFragments()) {
			if (fragment.getView() instanceof WebView) {
				page = (WebView) fragment.getView();
			}
		}
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, backend.getBaseUrl() + "/checkout/return.htm");
		idle();
		handBack(pay, topUp);
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(topUp).getResultCode());
		handBack(topUp, centre);
		assertEquals("Top-up successful", text(ShadowToast.getLatestToast().getView(), "com_prinevia_paysdk_toast_content"));
		assertEquals(600, backend.getBalance(user));
		assertEquals("600", text(centre.getWindow().getDecorView(), "com_prinevia_paysdk_amount"));
	}

	@Test
	public void aFailedPaymentStaysAndBackCancels() {
		openFromUserCentre();
		products().performItemClick(products().getAdapter().getView(0, null, products()), 0, 0);
		Intent failed = new Intent().putExtra("ec", PaymentErrorCode.PAYMENT_FAILED);
		// Simulates the direct payment ending with 201 and PAYMENT_FAILED.
		shadowOf(topUp).receiveResult(shadowOf(topUp).getNextStartedActivityForResult().intent, 201, failed);
		idle();
		assertEquals("Top-up failed", text(ShadowToast.getLatestToast().getView(), "com_prinevia_paysdk_toast_content"));
		// A failed payment shows a toast and keeps the top-up open so the user can pick again.
		assertFalse(topUp.isFinishing());

		// Back after a failure ends the top-up with USER_CANCELED.
		topUp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PaymentErrorCode.USER_CANCELED, errorOf(topUp));
	}

	@Test
	public void aFailedChannelCallEndsWithAConnectionError() {
		Order order = SdkTestSupport.order();
		// With no country the channel request fails, and the top-up ends with CONNECTION_ERROR.
		order.setCountry(null);
		Intent intent = new Intent(host, TopUpFragmentActivity.class).putExtra("action_code", 3).putExtra("order", order);
		topUp = Robolectric.buildActivity(TopUpFragmentActivity.class, intent).setup().get();
		idle();
		assertEquals(PaymentErrorCode.CONNECTION_ERROR, errorOf(topUp));
	}

	@Test
	public void anOrderOfAmountZeroFetchesTheUserTokenFirst() {
		Order order = SdkTestSupport.order();
		// With an amount of 0 the user's token is fetched first: preferences receive the user id
		// and name, and the wallet shows 100.
		order.setAmount(0);
		Intent intent = new Intent(host, TopUpFragmentActivity.class).putExtra("action_code", 3).putExtra("order", order);
		topUp = Robolectric.buildActivity(TopUpFragmentActivity.class, intent).setup().get();
		idle();
		SdkPreferences preferences = SdkPreferences.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(user, preferences.getUserId());
		assertEquals("u1", preferences.getUserName());
		assertEquals("100", text(screen(), "com_prinevia_paysdk_amount"));
	}
}
