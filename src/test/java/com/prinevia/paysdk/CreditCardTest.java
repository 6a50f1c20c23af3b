/*
 * Drives the SDK's card payment screen under Robolectric against the backend set up by
 * SdkTestSupport. Each test places an order and reaches CreditCardFragmentActivity, either through
 * the channel dialog or directly. It then types into the screen's views and checks which step
 * fragment fills credit_container and what the backend recorded. setUp leaves a single card
 * channel, so the dialog always has exactly one icon to click. openCardScreen must run before
 * screen, type, click or step, because they all read the cards field it sets. The field main holds
 * the SDK activity that the card activity's result is handed back to.
 */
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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.sdk.SdkPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreditCardTest extends SdkTestSupport {

	/**
	 * Card number that most tests bind to the user or type into the form; the in-dialog test
	 * compares against this exact String object.
	 */
	private static final String CARD = "4111111111111111";

	private PrineViaMainActivity main;
	private CreditCardFragmentActivity cards;
	/**
	 * Backend id of merchant user u1, under which tests bind cards and later read them back.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		// Only the card channel stays listed, so the channel dialog shows one icon and
		// openCardScreen can always click index 0.
		backend.getChannels().clear();
		// Its channel id "card" is what the payment result's channel id must equal after a card
		// payment.
		backend.addChannel(BackendStandIn.channel("65", "card", "Credit card", 1));
		user = BackendStandIn.userOf("u1");
	}

	/**
	 * The SDK's stored preferences, read to check which user is logged in and whether that user is
	 * still temporary.
	 */
	private static SdkPreferences preferences() {
		return SdkPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Pays on the card channel: the SDK hands over to the card payment activity, at once when the
	 * card paid the user's last order.
	 */
	private void openCardScreen() {
		PrineVia.pay(host, SdkTestSupport.order());
		main = launch(host, PrineViaMainActivity.class);
		// If the channel dialog tagged "payment" is showing, the card icon must be clicked. If it
		// is absent, the SDK has already started the card activity itself, so there is nothing to
		// click.
		DialogFragment channels = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
		if (channels != null) {
			View dialog = channels.getDialog().getWindow().getDecorView();
			((LinearLayout) view(dialog, "com_prinevia_paysdk_channels_1")).getChildAt(0).performClick();
			idle();
		}
		// Robolectric only records startActivityForResult. The card activity is built from the
		// recorded intent, so each call takes the next intent that main started.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		cards = Robolectric.buildActivity(CreditCardFragmentActivity.class, intent).setup().get();
		// Lets posted work run so the first step fragment is attached before step() reads it.
		idle();
	}

	private View screen() {
		return cards.getWindow().getDecorView();
	}

	/**
	 * setText changes the field without focus or key events, so only the field's text watchers
	 * react.
	 */
	private void type(String id, String text) {
		((EditText) view(screen(), id)).setText(text);
	}

	/**
	 * Idles after the click so that request callbacks and fragment swaps finish before the caller
	 * asserts.
	 */
	private void click(String id) {
		view(screen(), id).performClick();
		idle();
	}

	/**
	 * Returns the fragment currently placed in credit_container; its id is looked up by name at
	 * runtime, and tests compare its simple class name.
	 */
	private Fragment step() {
		return cards.getSupportFragmentManager().findFragmentById(
				cards.getResources().getIdentifier("credit_container", "id", cards.getPackageName()));
	}

	@Test
	public void aNewCardPaysAndBackCancels() throws Exception {
		// The card is bound, but no user is logged in here, so the new-card form shows rather than
		// the saved-card list.
		backend.addCard(user, CARD, "123456", 3);
		openCardScreen();
		assertEquals("CreditCardFormFragment", step().getClass().getSimpleName());

		// A click with empty fields must leave the activity open.
		click("com_prinevia_paysdk_buy");
		assertFalse(cards.isFinishing());
		type("com_prinevia_paysdk_cc", "4111 1111 1111 1111");
		type("com_prinevia_paysdk_cvv", "123");
		// The order is marked paid before buy, so the status check that follows the click finds it
		// paid.
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		click("com_prinevia_paysdk_buy");

		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(cards).getResultCode());
		handBack(cards, main);
		assertEquals("card", paidResult(main).getChannel().getChannelId());

		// The user's last order was paid by card, so this second open skips the channel dialog and
		// goes straight to the card screen.
		openCardScreen();
		cards.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(
				android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		idle();
		// The back key ends the screen with the error code, and the cause is stored as
		// USER_CANCELED under the "ec" extra.
		assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, shadowOf(cards).getResultCode());
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(cards).getResultIntent().getSerializableExtra("ec"));
	}

	/** The merchant's user u1 has an account and is logged in. */
	private void loggedIn() {
		backend.addUser("u1", "secret1");
		preferences().setTempUser(false);
	}

	private android.widget.Spinner cardSpinner() {
		return (android.widget.Spinner) view(screen(), "com_prinevia_prinevia_paysdk_spinner");
	}

	@Test
	public void aSavedCardPaysWithItsPasswordAndAskedForOneShowsTheArea() throws Exception {
		loggedIn();
		backend.addCard(user, CARD, "123456", 3);
		backend.addCard(user, "5555555555554444", "654321", 2);
		openCardScreen();
		// A logged-in user with saved cards starts on the saved-card step, and its spinner lists
		// one row per bound card.
		assertEquals("CreditCardSecondFragment", step().getClass().getSimpleName());
		assertEquals(2, cardSpinner().getAdapter().getCount());

		// the 30-minute card is not asked for first: the server asks
		cardSpinner().setSelection(1);
		// Idling lets the spinner's selection listener run before the password area is checked.
		idle();
		assertEquals(View.GONE, view(screen(), "com_prinevia_paysdk_pwd_area").getVisibility());
		click("com_prinevia_paysdk_buy");
		assertEquals(View.VISIBLE, view(screen(), "com_prinevia_paysdk_pwd_area").getVisibility());
		assertEquals("Please enter your payment password", text(screen(), "com_prinevia_paysdk_text_errmsg"));

		// 654321 is the password bound with the second card at the start of this test.
		type("com_prinevia_paysdk_pwd", "654321");
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		click("com_prinevia_paysdk_buy");
		handBack(cards, main);
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}

	@Test
	public void withoutSavedCardsTheFormShows() {
		// Logged in but with no bound card, the form is shown instead of the saved-card list.
		loggedIn();
		openCardScreen();
		assertEquals("CreditCardFormFragment", step().getClass().getSimpleName());
	}

	/** A user's saved card listed, its delete icon touched. */
	private void touchASavedCardsDelete() {
		loggedIn();
		backend.addCard(user, CARD, "123456", 3);
		openCardScreen();
		// Builds the drop-down row for the first card straight from the adapter instead of opening
		// the spinner popup.
		View row = cardSpinner().getAdapter().getDropDownView(0, null, cardSpinner());
		// Only a touch-down is sent. What it opens appears later, which is why callers wait with
		// idleFor(200).
		view(row, "com_prinevia_paysdk_cc_del").dispatchTouchEvent(
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void aSavedCardIsUnboundWithItsPassword() {
		touchASavedCardsDelete();
		SdkTestSupport.idleFor(200);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();

		((EditText) view(root, "com_prinevia_paysdk_edit_pwd")).setText("000000");
		view(root, "com_mobogenie_mimo_btn_ok").performClick();
		idle();
		assertEquals("Wrong payment password", text(root, "com_prinevia_paysdk_text_errmsg"));

		((EditText) view(root, "com_prinevia_paysdk_edit_pwd")).setText("123456");
		view(root, "com_mobogenie_mimo_btn_ok").performClick();
		idle();
		assertTrue(backend.getCards(user).isEmpty());
	}

	@Test
	public void aDeleteTouchedJustBeforeLeavingTheCardListOpensNothing() {
		touchASavedCardsDelete();
		// The user moves to the add-card form before the delayed reaction to the touch runs; after
		// the wait, the form must still be the step shown.
		click("com_prinevia_paysdk_add_cc");
		SdkTestSupport.idleFor(200);
		assertEquals("CreditCardFormFragment", step().getClass().getSimpleName());
	}

	@Test
	public void aNewCardOfNoAccountSignsUpAndBindsIt() throws Exception {
		// No login and no bound card: after payment, a card that belongs to no account leads to
		// the sign-up-and-bind step.
		openCardScreen();
		type("com_prinevia_paysdk_cc", "4242424242424242");
		type("com_prinevia_paysdk_cvv", "321");
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		click("com_prinevia_paysdk_buy");
		assertEquals("BindCardSignUpFragment", step().getClass().getSimpleName());
		assertTrue(text(screen(), "com_prinevia_mimopay_phone_tip_tv_number").startsWith("Bind card BT-"));

		// the rules: 3-15 letters or digits, passwords alike, 6-20
		type("com_prinevia_paysdk_edit_usrname", "no");
		click("com_prinevia_paysdk_btn_create_usr");
		assertEquals(View.GONE, view(screen(), "remember_linear").getVisibility());
		type("com_prinevia_paysdk_edit_usrname", "newbie");
		type("com_prinevia_paysdk_edit_pwd", "abc123");
		type("com_prinevia_paysdk_edit_re_pwd", "abc123");
		((android.widget.CheckBox) view(screen(), "com_prinevia_paysdk_agree")).setChecked(true);
		// Valid entries with the terms box checked. The first click reveals remember_linear, and
		// the second creates the account.
		click("com_prinevia_paysdk_btn_create_usr");
		assertEquals(View.VISIBLE, view(screen(), "remember_linear").getVisibility());
		click("com_prinevia_paysdk_btn_create_usr");

		String newbie = backend.getUser("newbie").cyUserId;
		// The new account holds the paid card, and its sign-up password became the card's payment
		// password.
		assertEquals("4242424242424242", backend.getCards(newbie).get(0).number);
		assertEquals("abc123", backend.getCards(newbie).get(0).password);
		handBack(cards, main);
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}

	@Test
	public void aCardOfAnotherAccountLogsInAndAttachesTheUser() throws Exception {
		backend.registerApp(APP_ID, APP_SECRET, true);
		String alice = backend.addUser("alice", "alice1");
		// The card typed below is already bound to alice's account, so paying with it leads to a
		// login instead of sign-up.
		backend.addCard(alice, CARD, "123456", 3);
		openCardScreen();
		// a card the temporary user bound elsewhere moves with it to the account
		backend.addCard(user, "4000056655665556", "654321", 3);
		type("com_prinevia_paysdk_cc", CARD);
		type("com_prinevia_paysdk_cvv", "123");
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		click("com_prinevia_paysdk_buy");
		assertEquals("LoginFragment", step().getClass().getSimpleName());

		type("com_prinevia_paysdk_edit_usrname", "alice");
		// A wrong password must keep the screen open for another try.
		type("com_prinevia_paysdk_edit_pwd", "wrong1");
		click("com_prinevia_paysdk_btn_login");
		assertFalse(cards.isFinishing());
		type("com_prinevia_paysdk_edit_pwd", "alice1");
		click("com_prinevia_paysdk_btn_login");

		// Logging in switches the SDK's stored user to alice and clears the temporary-user flag.
		assertEquals(alice, preferences().getUserId());
		assertFalse(preferences().isTempUser());
		// 2 counts alice's own card plus the card the temporary user had bound.
		assertEquals(2, backend.getCards(alice).size());
		handBack(cards, main);
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}

	@Test
	public void theCardsPaymentPasswordIsResetWithItsMissingDigits() {
		loggedIn();
		backend.addCard(user, "4242424242424242", "123456", 3);
		openCardScreen();
		click("com_prinevia_paysdk_forgot_pwd");
		assertEquals("ForgotPasswordFragment", step().getClass().getSimpleName());

		// The forgot-password step spells out the card number, with some digits left as EditText
		// boxes for the user to fill.
		LinearLayout digits = (LinearLayout) view(screen(), "com_prinevia_paysdk_card_layout");
		StringBuilder shown = new StringBuilder();
		java.util.List<EditText> boxes = new java.util.ArrayList<EditText>();
		for (int i = 0; i < digits.getChildCount(); i++) {
			View digit = digits.getChildAt(i);
			if (digit instanceof EditText) {
				boxes.add((EditText) digit);
			} else {
				shown.append(((android.widget.TextView) digit).getText());
			}
		}
		assertEquals(5, boxes.size());
		// each digit typed moves on to the next box
		for (int blank = 0; blank < boxes.size(); blank++) {
			// Fills the boxes one character each from "42424"; each typed digit must move focus to
			// the next box.
			boxes.get(blank).setText(String.valueOf("42424".charAt(blank)));
			if (blank + 1 < boxes.size()) {
				assertTrue(boxes.get(blank + 1).isFocused());
			}
		}
		// The new payment password is typed twice; after submit it replaces the card's password,
		// and the saved-card step returns.
		type("com_prinevia_paysdk_edit_pwd", "newpw1");
		type("com_prinevia_paysdk_edit_re_pwd", "newpw1");
		click("com_prinevia_paysdk_buy");

		assertEquals("newpw1", backend.getCards(user).get(0).password);
		assertEquals("CreditCardSecondFragment", step().getClass().getSimpleName());
	}

	@Test
	public void theInDialogCardFormPaysAtOnceOrReentersTheCardScreenToBind() throws Exception {
		// With checkType set to 1, the channel dialog carries its own card form, as the visibility
		// check below confirms.
		backend.getChannels().get(0).put("checkType", 1);
		backend.addCard(user, CARD, "123456", 3);
		// The loop overwrites main on its second pass, so first keeps the activity of the first
		// payment for the result check.
		PrineViaMainActivity first = null;
		for (String number : new String[] { CARD, "4242424242424242" }) {
			if (main != null) {
				first = main;
			}
			// another buyer second, whose last order the card did not pay
			Order order = SdkTestSupport.order();
			// == compares references. It holds here only because number iterates over an array
			// that contains this very constant.
			order.setCpUserId(number == CARD ? "u1" : "u2");
			PrineVia.pay(host, order);
			main = launch(host, PrineViaMainActivity.class);
			View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment"))
					.getDialog().getWindow().getDecorView();
			assertEquals(View.VISIBLE, view(dialog, "com_prinevia_paysdk_credit_card").getVisibility());
			((EditText) view(dialog, "com_prinevia_paysdk_cc")).setText(number);
			((EditText) view(dialog, "com_prinevia_paysdk_cvv")).setText("123");
			// Assumes the backend numbers orders CY1000 and CY1001 in the order they are placed,
			// so each pass marks its own order paid.
			backend.markPaid("CY" + (1000 + (number == CARD ? 0 : 1)), BackendStandIn.FULL);
			view(dialog, "com_prinevia_paysdk_buy").performClick();
			idle();
		}
		// the user's own card pays at once
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(first).getResultCode());
		// the second card belongs to no account: the card screen opens at sign-up and bind
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		// The card activity started for the second card carries tag 5, and the activity built from
		// that intent opens at sign-up and bind.
		assertEquals(5, next.getIntExtra("tag", -1));
		cards = Robolectric.buildActivity(CreditCardFragmentActivity.class, next).setup().get();
		idle();
		assertEquals("BindCardSignUpFragment", step().getClass().getSimpleName());
	}

	/** Pays on the card form inside the channel dialog. */
	private void payInTheDialog(String number) {
		View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment"))
				.getDialog().getWindow().getDecorView();
		((EditText) view(dialog, "com_prinevia_paysdk_cc")).setText(number);
		((EditText) view(dialog, "com_prinevia_paysdk_cvv")).setText("123");
		view(dialog, "com_prinevia_paysdk_buy").performClick();
		idle();
	}

	@Test
	public void aRememberedCardPaidWhileItsCheckFailsStillReturnsThePayment() throws Exception {
		loggedIn();
		backend.getChannels().get(0).put("checkType", 1);
		// The new-card check fails on the server, but the order was already marked paid, so the
		// payment still ends in full.
		backend.failPath("/api/creditCard/verifyNewCard.htm");
		PrineVia.pay(host, SdkTestSupport.order());
		main = launch(host, PrineViaMainActivity.class);
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		payInTheDialog("4242424242424242");
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}

	@Test
	public void aRotationDuringTheInDialogCardPaymentChargesTheCardOnce() throws Exception {
		backend.getChannels().get(0).put("checkType", 1);
		PrineVia.pay(host, SdkTestSupport.order());
		// The controller is kept so that recreate can simulate a configuration change after the
		// card was submitted.
		org.robolectric.android.controller.ActivityController<PrineViaMainActivity> screen = SdkTestSupport.start(host,
				PrineViaMainActivity.class);
		main = screen.get();
		payInTheDialog(CARD);
		screen.recreate();
		idle();
		// The card was charged once even though the activity was recreated after submission.
		assertEquals(1, backend.lastOrder().cardPayments);
	}

	@Test
	public void aNewCardAddedByAUserIsBoundWithAPaymentPassword() throws Exception {
		loggedIn();
		backend.addCard(user, CARD, "123456", 3);
		openCardScreen();
		// From the saved-card list, add_cc opens the form for another card; a logged-in user is
		// then sent to the bind step, not sign-up.
		click("com_prinevia_paysdk_add_cc");
		type("com_prinevia_paysdk_cc", "4242424242424242");
		type("com_prinevia_paysdk_cvv", "321");
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		click("com_prinevia_paysdk_buy");
		assertEquals("BindCardFragment", step().getClass().getSimpleName());

		// The agreement link opens a terms dialog, which must be dismissed before the bind form
		// can be filled.
		click("com_prinevia_paysdk_cc_agree");
		android.app.Dialog terms = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(text(terms.getWindow().getDecorView(), "com_prinevia_paysdk_cc_agree").startsWith("Terms of use"));
		terms.dismiss();

		type("com_prinevia_paysdk_pwd", "999999");
		((android.widget.RadioButton) view(screen(), "com_prinevia_paysdk_never")).setChecked(true);
		((android.widget.CheckBox) view(screen(), "com_prinevia_paysdk_agree")).setChecked(true);
		click("com_prinevia_paysdk_submit");

		// Index 1, since CARD was bound first at index 0. Choosing "never" is recorded as bindType
		// 1.
		BackendStandIn.Card bound = backend.getCards(user).get(1);
		assertEquals("4242424242424242", bound.number);
		assertEquals(1, bound.bindType);
		handBack(cards, main);
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}
}
