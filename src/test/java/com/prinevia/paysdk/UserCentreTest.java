/*
 * Drives the SDK's user centre through its screens under Robolectric, against the in-memory
 * backend that SdkTestSupport provides as backend. Each test first seeds that backend with users,
 * a balance or FAQ entries. It then starts a payment so the channel dialog appears and opens
 * UserCenterActivity from that dialog. Private helpers click views and fill fields looked up by
 * resource name, press back, and call idle() after each action. Checks read which fragment fills
 * the container, what the screen shows, and what reached the backend or SdkPreferences.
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.sdk.SdkPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest extends SdkTestSupport {

	private PrineViaMainActivity main;
	private UserCenterActivity centre;
	private String user;

	@Before
	public void setUp() {
		// userOf("u1") gives "cy-u1", the same id that addUser("u1", ...) later gives the account,
		// so this balance of 100 is the one the menu shows.
		user = BackendStandIn.userOf("u1");
		backend.setBalance(user, 100);
	}

	private static SdkPreferences preferences() {
		return SdkPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The merchant's user u1 has an account and is logged in. */
	private void loggedIn() {
		backend.addUser("u1", "secret1");
		// The log-in test skips this call and expects isTempUser() to stay true after a refused
		// log-in.
		preferences().setTempUser(false);
	}

	private View channelDialog() {
		// The channel dialog is the DialogFragment tagged "payment"; its views live in the
		// dialog's own window, so they are looked up from that window's decor view rather than the
		// activity's.
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment")).getDialog()
				.getWindow().getDecorView();
	}

	/** Opens the user centre from the channel dialog's user row. */
	private void openFromChannelDialog() {
		PrineVia.pay(host, SdkTestSupport.order());
		// The channel dialog exists only after the main activity is launched, and the user centre
		// is launched from main only after the click has been followed by idle().
		main = launch(host, PrineViaMainActivity.class);
		view(channelDialog(), "com_prinevia_paysdk_user_center_layout").performClick();
		idle();
		centre = launch(main, UserCenterActivity.class);
	}

	private View screen() {
		return centre.getWindow().getDecorView();
	}

	private String top() {
		// The container id is resolved by name at run time, and the result is compared by simple
		// class name, so tests name fragments such as "UserCenterFragment" without importing them.
		Fragment top = centre.getSupportFragmentManager().findFragmentById(
				centre.getResources().getIdentifier("usercenter_container", "id", centre.getPackageName()));
		return top.getClass().getSimpleName();
	}

	private void click(String id) {
		view(screen(), id).performClick();
		idle();
	}

	private void type(String id, String text) {
		((EditText) view(screen(), id)).setText(text);
	}

	private void back() {
		// Back goes to the activity's onKeyDown as a KEYCODE_BACK key-down, so whatever the
		// activity does for that key, popping a screen or finishing, is what each test checks
		// after idle().
		centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void theMenuShowsTheUserAndBalanceAndEachTileOpensItsScreen() {
		loggedIn();
		openFromChannelDialog();
		assertEquals("UserCenterFragment", top());
		assertEquals("u1", text(screen(), "com_prinevia_paysdk_user_name"));
		assertEquals("100", text(screen(), "com_prinevia_paysdk_amount"));

		// Each pair is a tile's view id and the fragment it must show; both the transaction and
		// the charge-detail tiles open TransactionSearchFragment.
		String[][] tiles = { { "transaction_iv", "TransactionSearchFragment" },
				{ "chargedetail_iv", "TransactionSearchFragment" }, { "prinevia_service", "CustomServiceFragment" },
				{ "question_iv", "FaqFragment" }, { "manage_amount_iv", "SecurityCenterFragment" } };
		for (String[] tile : tiles) {
			click(tile[0]);
			assertEquals(tile[1], top());
			// Going back after each tile must restore the menu, so every tile is clicked from the
			// same state.
			back();
			assertEquals("UserCenterFragment", top());
		}
		// One more back at the menu itself finishes the activity.
		back();
		assertTrue(centre.isFinishing());
	}

	@Test
	public void logInChecksTheAccountAndOpensTheSecurityCentre() {
		backend.addUser("u1", "secret1");
		openFromChannelDialog();
		click("manage_amount_iv");
		// This test never calls loggedIn(), so the security tile shows the log-in screen instead
		// of SecurityCenterFragment.
		assertEquals("ManageAccountFragment", top());

		// With both fields empty, the click leaves the log-in screen in place.
		click("login_btn");
		assertEquals("ManageAccountFragment", top());
		type("username_edt", "u1");
		type("password_edt", "wrong1");
		click("login_btn");
		assertEquals("Wrong user name or password", toastText());
		assertTrue(preferences().isTempUser());

		type("password_edt", "secret1");
		click("login_btn");
		assertFalse(preferences().isTempUser());
		assertEquals(user, preferences().getUserId());
		assertEquals("SecurityCenterFragment", top());
		// the password travels in the request's body: no log of URLs holds it
		for (String request : backend.getAccessLog()) {
			assertFalse(request, request.contains("loginBind") && request.contains("password"));
		}
	}

	@Test
	public void logInAskedForByTheInsufficientBalanceReturnsToThePayment() {
		backend.addUser("u1", "secret1");
		// A zero wallet makes the balance row lead to the insufficient-balance dialog that
		// openLogInFromInsufficientBalance clicks through.
		backend.setBalance(user, 0);
		PrineVia.pay(host, SdkTestSupport.order());
		main = launch(host, PrineViaMainActivity.class);
		// back from the log-in returns to the payment's channel list
		openLogInFromInsufficientBalance();
		back();
		// The result code is read from the activity's shadow before handBack is called, and the
		// payment dialog must still be visible afterwards.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(centre).getResultCode());
		handBack(centre, main);
		assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment")).isVisible());

		// The same route is opened a second time to check the successful log-in, which must end
		// with RESULT_OK.
		openLogInFromInsufficientBalance();
		type("username_edt", "u1");
		type("password_edt", "secret1");
		click("login_btn");
		assertEquals(Activity.RESULT_OK, shadowOf(centre).getResultCode());
		handBack(centre, main);
		assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment")).isVisible());
	}

	private void openLogInFromInsufficientBalance() {
		view(channelDialog(), "com_prinevia_paysdk_banlance_root").performClick();
		idle();
		// getLatestDialog returns the dialog shown most recently, here the one that the
		// balance-row click just opened.
		View insufficient = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		view(insufficient, "com_mobogenie_mimo_btn_login").performClick();
		idle();
		centre = launch(main, UserCenterActivity.class);
		// Entered this way, the user centre opens straight on the log-in screen, not on the menu.
		assertEquals("ManageAccountFragment", top());
	}

	@Test
	public void registerChecksTheFormAndRefusesATakenName() {
		backend.addUser("taken", "secret1");
		openFromChannelDialog();
		click("manage_amount_iv");
		click("regist_linear");

		// "ab" has two characters, one under the minimum that the expected message names.
		type("username", "ab");
		click("submit_btn");
		assertEquals("User name must be 3–15 letters or digits", toastText());
		type("username", "taken");
		type("password", "abc123");
		// The confirmation differs from the password only in its last digit.
		type("confirm_pwd", "abc124");
		click("submit_btn");
		assertEquals("The two passwords do not match", toastText());
		type("confirm_pwd", "abc123");
		click("submit_btn");
		// "taken" was registered above, so the backend refuses the name with error 4003, whose
		// message the toast shows.
		assertEquals("This user name is taken", toastText());

		type("username", "newbie");
		type("email", "newbie@example.com");
		click("submit_btn");
		assertEquals("newbie@example.com", backend.getUser("newbie").email);
		// The backend keeps a password only if it decrypts with its private key, so a match here
		// shows the SDK sent the typed password encrypted with the public key.
		assertEquals("abc123", backend.getUser("newbie").password);
		assertFalse(preferences().isTempUser());
	}

	@Test
	public void theSecurityCentreBindsAnEmailChangesThePasswordAndFindsIt() {
		loggedIn();
		// The backend finds the account for the e-mail and password calls by user name, and
		// loggedIn() sets only the temp-user flag.
		preferences().setUserName("u1");
		openFromChannelDialog();
		click("manage_amount_iv");

		click("reset_pwd");
		type("old_password", "secret1");
		type("new_password", "secret2");
		type("reenter_password", "secret2");
		click("update_btn");
		assertEquals("secret2", backend.getUser("u1").password);

		click("find_pwd");
		type("email_edt", "u1@example.com");
		click("bind_btn");
		assertEquals("u1@example.com", backend.getUser("u1").email);

		click("find_pwd");
		// Once an e-mail is bound, reopening find-password shows that address; the backend's
		// findPassword accepts only an address that matches the bound one.
		assertEquals("u1@example.com", text(screen(), "email_tv"));
		click("find_pwd_btn");
		assertEquals("E-mail sent, please check your inbox", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transactionsListTheUsersOrdersAndOpenTheirDetail() {
		loggedIn();
		openFromChannelDialog();
		click("transaction_iv");
		click("search_btn");

		ListView list = (ListView) view(screen(), "data_list");
		// The payment started in openFromChannelDialog is the only order placed for cy-u1, so the
		// list has one row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("100 Gems", text(row, "goodsname"));
		list.performItemClick(row, 0, 0);
		idle();
		assertEquals("TransactionDetailFragment", top());
		// lastOrder() is the order placed most recently, which is the one that row shows.
		assertEquals(backend.lastOrder().orderId, text(screen(), "orderid_tv"));
	}

	@Test
	public void theFaqListsTheBackendsAnswers() throws Exception {
		backend.addFaq("How do I pay?", "Pick a channel and follow it.");
		backend.addFaq("Where is my item?", "It arrives once the payment is confirmed.");
		loggedIn();
		openFromChannelDialog();
		click("question_iv");
		ListView list = (ListView) view(screen(), "data_list");
		// The backend lists FAQ entries in the order they were added, so the first row is the
		// first entry.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("How do I pay?", text(list.getAdapter().getView(0, null, list), "question_tv"));
	}

	@Test
	public void aQuestionSentToCustomServiceIsListed() throws Exception {
		loggedIn();
		openFromChannelDialog();
		click("prinevia_service");
		click("submit_btn");
		assertEquals("Please enter your question", toastText());

		type("question_edt", "Where are my gems?");
		click("submit_btn");
		assertEquals("Submitted successfully", toastText());
		// answerQuestion fills the oldest unanswered question, so only "Where are my gems?" gets
		// this answer.
		backend.answerQuestion(user, "They are on their way.");
		type("question_edt", "And my coins?");
		click("submit_btn");
		click("my_question_relayout");
		ListView list = (ListView) view(screen(), "questions_list");
		assertEquals(View.VISIBLE, list.getVisibility());
		View answered = list.getAdapter().getView(0, null, list);
		// The backend stores the submit date in each entry's question field, so the row's question
		// text ends with a line break followed by the question itself.
		assertTrue(text(answered, "question_tv").endsWith("\nWhere are my gems?"));
		assertEquals("They are on their way.", text(answered, "answer_tv"));
		// the answered question's row, scrolled out and reused, shows no answer for the open one
		View reused = list.getAdapter().getView(1, answered, list);
		assertTrue(text(reused, "question_tv").endsWith("\nAnd my coins?"));
		// The adapter must write an empty answer into the reused view, or the first row's answer
		// would still show here.
		assertEquals("", text(reused, "answer_tv"));
	}
}
