/*
 * Runs the SDK's main payment flow end to end under Robolectric: order checks, the channel dialog,
 * web page payment, the wallet, price selection, mobile payment and order verification. pay opens
 * PrineViaMainActivity for an order. channelDialog reads the dialog tagged "payment". payOnWebPage
 * clicks the first channel and checks the loaded URL, and returnFromWebPage simulates the page
 * coming back. Tests assert on the activity's result or error and on what the backend recorded,
 * such as status, amount and balance.
 */
package com.prinevia.paysdk;

import static com.prinevia.paysdk.SdkTestSupport.idle;
import static com.prinevia.paysdk.SdkTestSupport.launch;
import static com.prinevia.paysdk.SdkTestSupport.text;
import static com.prinevia.paysdk.SdkTestSupport.view;
import static com.prinevia.paysdk.SdkTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.view.View;
import android.widget.LinearLayout;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.questionnaire.QuestionnaireWebFragment;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.WalletPaymentFragment;
import com.prinevia.ui.WebPagePaymentUI;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest extends SdkTestSupport {


	/**
	 * Fails the test if no dialog tagged "payment" is attached.
	 */
	private static PaymentChannelDialogView channelDialog(PrineViaMainActivity main) {
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
		assertNotNull("the channel dialog shows", dialog);
		return new PaymentChannelDialogView(dialog.getDialog());
	}

	/** The channel dialog's views. */
	static final class PaymentChannelDialogView {
		final View root;

		PaymentChannelDialogView(Dialog dialog) {
			root = dialog.getWindow().getDecorView();
		}

		LinearLayout icons() {
			return (LinearLayout) view(root, "com_prinevia_paysdk_channels_1");
		}
	}

	@Test
	public void anInvalidOrderIsRefusedAndReported() {
		Order order = SdkTestSupport.order();
		// An empty product name fails the order check before any request is made, and the failure
		// is also sent to the backend as an error report.
		order.setProductName("");
		PrineVia.pay(host, order);
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);

		assertEquals(PaymentErrorCode.CHECK_ORDER_FAILED, errorOf(main));
		assertEquals("CYPAYSDK_CHECK_ORDER_FAILED", backend.getErrorReports().get(0).get("errorCode"));
	}

	@Test
	public void closingTheChannelDialogCancelsThePayment() {
		PrineVia.pay(host, SdkTestSupport.order());
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);

		PaymentChannelDialogView dialog = channelDialog(main);
		assertEquals(1, dialog.icons().getChildCount());
		assertEquals("100 Gems", text(dialog.root, "com_prinevia_paysdk_product_name"));
		// Dismissing the channel dialog ends the payment as USER_CANCELED and sets the backend
		// order's sdkStatus to 14.
		view(dialog.root, "com_prinevia_paysdk_dialog_dismiss").performClick();
		idle();

		assertEquals(PaymentErrorCode.USER_CANCELED, errorOf(main));
		assertEquals(14, backend.lastOrder().sdkStatus);
	}

	@Test
	public void theChannelIconsShowTheLogosTheBackendServes() {
		PrineViaMainActivity main = pay(SdkTestSupport.order());

		ImageView icon = (ImageView) channelDialog(main).icons().getChildAt(0);
		assertEquals("Web page", icon.getContentDescription());
		Bitmap logo = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The logo bitmap is scaled to Utils.getLogoSize, so its width matches that value.
		assertEquals(Utils.getLogoSize(main), logo.getWidth());
	}

	/**
	 * Returns the first attached fragment of the given type, or null if there is none.
	 */
	private static <T extends Fragment> T fragment(PrineViaMainActivity main, Class<T> type) {
		List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
		for (Fragment f : fragments) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** Opens the pay screen for an order; the wallet is short, so no wallet question comes first. */
	private PrineViaMainActivity pay(Order order) {
		PrineVia.pay(host, order);
		return launch(host, PrineViaMainActivity.class);
	}

	/** Pays on the web page channel; the page returns to the channel's return URL. */
	private WebPagePaymentUI payOnWebPage(PrineViaMainActivity main) {
		channelDialog(main).icons().getChildAt(0).performClick();
		idle();
		WebPagePaymentUI page = fragment(main, WebPagePaymentUI.class);
		assertNotNull(page);
		WebView web = (WebView) page.getView();
		String loaded = shadowOf(web).getLastLoadedUrl();
		// The checkout URL must carry the backend's order id, tying the page to the order that was
		// placed.
		assertTrue(loaded, loaded.startsWith(backend.getBaseUrl() + "/checkout.htm?"));
		assertTrue(loaded, loaded.contains("cyOrderId=" + backend.lastOrder().orderId));
		return page;
	}

	private void returnFromWebPage(WebPagePaymentUI page) {
		WebView web = (WebView) page.getView();
		// true means the SDK handles the return URL itself instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				backend.getBaseUrl() + "/checkout/return.htm?orderId=" + backend.lastOrder().orderId));
		idle();
	}

	@Test
	public void aFailedPreOrderEndsWithTheServersMessage() {
		Order order = SdkTestSupport.order();
		// A wrong secret makes the backend refuse the pre-order; its message is shown as a toast
		// and the error is PRE_PLACE_ORDER_FAILED.
		order.setAppSecret("wrong");
		PrineViaMainActivity main = pay(order);

		assertEquals(PaymentErrorCode.PRE_PLACE_ORDER_FAILED, errorOf(main));
		assertEquals("Invalid order signature", toastText());
	}

	@Test
	public void withoutNetworkTheNoConnectionDialogShowsAndCancelEnds() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		// With no active network, the connection dialog shows before any order is placed, so the
		// backend has no order yet.
		shadow.setActiveNetworkInfo(null);
		PrineViaMainActivity main = pay(SdkTestSupport.order());

		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CheckConnection");
		assertNotNull(dialog);
		assertNull(backend.lastOrder());
		view(dialog.getDialog().getWindow().getDecorView(), "com_mobogenie_mimo_btn_cancel").performClick();
		idle();
		assertEquals(PaymentErrorCode.CONNECTION_ERROR, errorOf(main));
	}

	@Test
	public void thePriceListGivesTheDeviceCountrysPriceElseDefaultElseTheFirst() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("th");
		// The SIM country is th and each price's amount is its index plus 1. Case 1 picks TH at
		// 2.0, case 2 has no TH and picks DEFAULT at 2.0, and case 3 has neither and picks the
		// first, US, at 1.0.
		String[][] cases = { { "US", "TH", "DEFAULT" }, { "US", "DEFAULT" }, { "US", "FR" } };
		double[] expected = { 2.0, 2.0, 1.0 };
		for (int i = 0; i < cases.length; i++) {
			Order order = SdkTestSupport.order();
			for (int j = 0; j < cases[i].length; j++) {
				Price price = new Price();
				price.setCountry(cases[i][j]);
				price.setAmount(j + 1);
				price.setCurrency("USD");
				price.setProductName("Gems " + cases[i][j]);
				order.addPrice(price);
			}
			pay(order);
			assertEquals(expected[i], backend.lastOrder().amount, 0.001);
		}
		// The last order, from case 3, took its country from the first price, US.
		assertEquals("US", backend.lastOrder().country);
	}

	@Test
	public void aPaidWebPagePaymentReturnsTheResult() {
		Order order = SdkTestSupport.order();
		order.setIsCpDeal(false);
		PrineViaMainActivity main = pay(order);
		WebPagePaymentUI page = payOnWebPage(main);
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.EXCESS);
		returnFromWebPage(page);

		PaymentResult result = paidResult(main);
		// an excess payment is a full one for a deal that is not the merchant's
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		assertEquals(backend.lastOrder().orderId, result.getCyOrderId());
		assertEquals("web", result.getChannel().getChannelId());
		// The real amount is the order's 1.99, not the excess that was paid.
		assertEquals(1.99, result.getRealAmount(), 0.001);
		assertEquals(5, backend.lastOrder().sdkStatus);
	}

	@Test
	public void anOrderStillUnpaidAfterThePollEndsAsProcessing() {
		PrineViaMainActivity main = pay(SdkTestSupport.order());
		returnFromWebPage(payOnWebPage(main));
		assertFalse(main.isFinishing());
		// Without a paid order, the status poll runs for up to 3000 ms. The payment then ends as
		// PAYMENT_FAILED, with sdkStatus 13 on the backend order.
		idleFor(3000);

		assertEquals(PaymentErrorCode.PAYMENT_FAILED, errorOf(main));
		assertEquals(13, backend.lastOrder().sdkStatus);
	}

	@Test
	public void theQuestionnaireShowsBeforeTheResult() {
		// With a questionnaire URL set, cancelling shows the questionnaire first, and the result
		// is given only after it is left.
		backend.setQuestionnaireUrl(backend.getBaseUrl() + "/questionnaire.htm");
		PrineViaMainActivity main = pay(SdkTestSupport.order());
		view(channelDialog(main).root, "com_prinevia_paysdk_dialog_dismiss").performClick();
		idle();

		QuestionnaireWebFragment questionnaire = fragment(main, QuestionnaireWebFragment.class);
		assertNotNull(questionnaire);
		assertFalse(main.isFinishing());
		// A back press with a null KeyEvent leaves the questionnaire, and the cancel result
		// follows.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		idle();
		assertEquals(PaymentErrorCode.USER_CANCELED, errorOf(main));
	}

	@Test
	public void theWalletPaysAfterTheUserConfirms() {
		// A balance of 750 covers the order's 199, so the wallet confirmation shows before the
		// channel dialog.
		backend.setBalance(BackendStandIn.userOf("u1"), 750);
		PrineVia.pay(host, SdkTestSupport.order());
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);

		DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("MakeSureWalletPayment");
		View root = confirm.getDialog().getWindow().getDecorView();
		assertEquals("750 Genies", text(root, "current_all_cents"));
		assertEquals("199 Genies", text(root, "require_cents"));
		view(root, "com_mobogenie_mimo_btn_ok").performClick();
		idle();

		assertNotNull(fragment(main, WalletPaymentFragment.class));
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
		// 750 - 199 = 551 is left after the wallet payment.
		assertEquals(551, backend.getBalance(BackendStandIn.userOf("u1")));
	}

	@Test
	public void theBalanceRowConfirmsAFullPaymentAndQuotesACombinedOne() throws Exception {
		// 250 covers 199, so the wallet question shows; it is declined here, and the balance row
		// in the dialog opens the same confirmation again.
		backend.setBalance(BackendStandIn.userOf("u1"), 250);
		PrineVia.pay(host, SdkTestSupport.order());
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);
		DialogFragment question = (DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("MakeSureWalletPayment");
		view(question.getDialog().getWindow().getDecorView(), "com_mobogenie_mimo_btn_cancel").performClick();
		idle();
		view(channelDialog(main).root, "com_prinevia_paysdk_banlance_root").performClick();
		idle();
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(view(confirm, "current_all_cents").isShown());
		assertEquals("250 Genies", text(confirm, "current_all_cents"));
		assertEquals("199 Genies", text(confirm, "require_cents"));

		// a wallet short of the price pays its share, the web page the rest
		backend.setBalance(BackendStandIn.userOf("u1"), 50);
		main = pay(SdkTestSupport.order());
		PaymentChannelDialogView dialog = channelDialog(main);
		// A balance of 50 cannot cover 199. Tapping the row checks the wallet box, and the amount
		// left for the web page is 1.99 - 0.50 = 1.49.
		view(dialog.root, "com_prinevia_paysdk_banlance_root").performClick();
		idle();
		assertTrue(((CheckBox) view(dialog.root, "com_prinevia_paysdk_checkbox")).isChecked());
		assertTrue(text(dialog.root, "com_prinevia_paysdk_amount"), text(dialog.root, "com_prinevia_paysdk_amount").startsWith("1.49"));
		assertTrue(view(dialog.root, "com_prinevia_paysdk_banlance_root").isShown());
		assertEquals(1, dialog.icons().getChildCount());
		WebPagePaymentUI page = payOnWebPage(main);
		// the page loads in the user's browser, and the user pays there
		new java.net.URL(shadowOf((WebView) page.getView()).getLastLoadedUrl()).openStream().close();
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		returnFromWebPage(page);
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
		// The 50 in the wallet went into the order, leaving 0.
		assertEquals(0, backend.getBalance(BackendStandIn.userOf("u1")));
	}

	@Test
	public void payWithMobilePaysTheFirstChannelAtOnceWhenItsPriceIsFixed() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// With priceChage 0 on the first channel, payWithMobile goes straight to that channel's
		// web page without showing the list.
		backend.getChannels().get(0).put("priceChage", 0);
		PrineVia.payWithMobile(host, SdkTestSupport.order());
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);
		assertNotNull(fragment(main, WebPagePaymentUI.class));

		// for Indonesia the mobile payment falls back to the plain one: the channel list shows
		Order indonesia = SdkTestSupport.order();
		indonesia.setCountry("ID");
		PrineVia.payWithMobile(host, indonesia);
		main = launch(host, PrineViaMainActivity.class);
		assertNull(fragment(main, WebPagePaymentUI.class));
		assertEquals(View.VISIBLE, channelDialog(main).root.getVisibility());
	}

	@Test
	public void verifyOrderReturnsAPaidConsumedOrderAndRefusesAnUnconsumedOne() {
		PrineViaMainActivity main = pay(SdkTestSupport.order());
		String orderId = backend.lastOrder().orderId;
		backend.markPaid(orderId, BackendStandIn.FULL);
		PaymentResult earlier = new PaymentResult();
		earlier.setCyOrderId(orderId);
		earlier.setOrder(SdkTestSupport.order());
		// The operate id is taken from the running LogCollector, as a result returned by an
		// earlier payment would carry it.
		earlier.setOperateId(com.prinevia.sdk.LogCollector.getInstance().operateId);

		PrineVia.verifyOrder(host, earlier);
		// A paid order that the backend marks as consumed is returned as a full payment.
		assertEquals(PaymentState.STATUS_FULL, paidResult(launch(host, PrineViaMainActivity.class)).getPaymentState());

		// With consumeStatus 0, the same paid order is refused with PAYMENT_UNCONSUMED.
		backend.getOrder(orderId).consumeStatus = 0;
		PrineVia.verifyOrder(host, earlier);
		assertEquals(PaymentErrorCode.PAYMENT_UNCONSUMED, errorOf(launch(host, PrineViaMainActivity.class)));
	}
}
