package com.pelvevik.mobile.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmProductActivity;
import com.pelvevik.mobile.activity.PersonalAccountSetActivity;
import com.pelvevik.mobile.activity.PersonalCodeActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.activity.PersonalPolicyActivity;
import com.pelvevik.mobile.activity.PersonalPwdActivity;
import com.pelvevik.mobile.activity.PersonalRegisterPhoneActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Registration, password reset and the phone logins through the registration gateway stand-in. */
@RunWith(AppTestRunner.class)
public class RegisterTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Launch → entry screen → Login → the login screen with this name typed. */
	static Activity loginScreen(String name) throws Exception {
		App.launch(PersonalMobileActivity.class);
		App.follow(5000).findViewById(R.id.btn_show_login).performClick();
		Activity login = App.follow(5000);
		((EditText) login.findViewById(R.id.username)).setText(name);
		return login;
	}

	/** Types the number on the phone screen and presses next; returns the screen that opens. */
	static Activity sendNumber(Activity phone, String mobile) throws Exception {
		((EditText) phone.findViewById(R.id.et_personal_phoneNo)).setText(mobile);
		phone.findViewById(R.id.btn_personal_next).performClick();
		return App.follow(15000);
	}

	/** Types the code the gateway sent by SMS and presses next; returns the screen that opens after the login. */
	static Activity enterCode(Activity code, String mobile) throws Exception {
		assertTrue(code.getClass().getName(), code instanceof PersonalCodeActivity);
		((EditText) code.findViewById(R.id.et_personal_code)).setText(StandIns.smsCode(mobile));
		code.findViewById(R.id.btn_code_next).performClick();
		return App.follow(20000);
	}

	/** Avatar: photo button → picker → gallery picture → the vCard goes up and the avatar is kept. */
	static void pickAvatar(Activity account) throws Exception {
		account.findViewById(R.id.btn_account_photo).performClick();
		android.content.Intent toPicker = shadowOf(account).getNextStartedActivityForResult().intent;
		Activity picker = App.follow(5000);
		picker.findViewById(R.id.scr_image_gallery).performClick();
		android.content.Intent toGallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// The URI only needs to match the one registered below, whose supplier returns the PNG
		// bytes.
		android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
		shadowOf(picker.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
		shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, new android.content.Intent().setData(uri));
		// The picker finishes on its own once the gallery result arrives.
		assertTrue(picker.isFinishing());
		// The picker's result is handed to the account screen under the intent that started the
		// picker.
		shadowOf(account).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The avatar counts as kept once it is stored for the signed-in user's jid, within 10 s.
		assertTrue(App.waitFor(() -> IndividualSetting.getInstance().getAvatar(com.pelvevik.mobile.util.EmNetManager.getInstance().getUserJid()) != null, 10000));
	}

	/** Login → Register → new number → SMS code → nickname → intro → main screen. */
	@Test
	public void registerNewNumberThenNicknameReachesMainScreen() throws Exception {
		// An empty name, since a new number is registered.
		Activity login = loginScreen("");
		login.findViewById(R.id.rl_personal_login_register).performClick();
		Activity phone = App.follow(5000);
		assertTrue(phone instanceof PersonalRegisterPhoneActivity);
		Activity account = enterCode(sendNumber(phone, "13900139000"), "13900139000");
		assertTrue(String.valueOf(account), account instanceof PersonalAccountSetActivity);
		// The account screen gets the mobile as its name extra.
		assertEquals("13900139000", account.getIntent().getStringExtra("name"));
		pickAvatar(account);
		((EditText) account.findViewById(R.id.et_personal_nickname)).setText("Nina");
		account.findViewById(R.id.btn_nickname_next).performClick();
		Activity intro = App.follow(15000);
		assertTrue(String.valueOf(intro), intro instanceof EmProductActivity);
		intro.findViewById(R.id.btn_try).performClick();
		EmMainActivity main = (EmMainActivity) App.follow(5000);
		assertEquals("13900139000", main.getIntent().getStringExtra("name"));
		String jid = EmNetManager.getInstance().getUserJid();
		assertEquals("Nina", IndividualSetting.getInstance().getNick(jid));
		// The nickname is saved and the account is marked as set.
		assertTrue(IndividualSetting.getInstance().isAccountSet(jid));
	}

	/** Login → Forgot password → the typed mobile is prefilled; terms and Back keep the reset → SMS code → signed in with the new password. */
	@Test
	public void forgotPasswordSignsInWithNewPassword() throws Exception {
		// The mobile typed on the login screen is prefilled on the reset screen.
		Activity login = loginScreen("13800138002");
		login.findViewById(R.id.rl_personal_forget_pwd).performClick();
		Activity phone = App.follow(5000);
		assertEquals("13800138002", ((EditText) phone.findViewById(R.id.et_personal_phoneNo)).getText().toString());
		phone.findViewById(R.id.tv_personal_clause).performClick();
		Activity terms = App.follow(5000);
		// Back from the terms page; the screen that opens next is the reset screen, passed to
		// sendNumber.
		terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity next = enterCode(sendNumber(App.follow(5000), "13800138002"), "13800138002");
		// Either screen is accepted, depending on whether the account was set up before.
		assertTrue(String.valueOf(next), next instanceof PersonalAccountSetActivity || next instanceof EmMainActivity);
		assertEquals("13800138002", next.getIntent().getStringExtra("name"));
		String saved = IndividualSetting.getInstance().getDefaultPassword("13800138002@chatserver.example");
		// The stored password must be non-empty and no longer the old "bob123".
		assertTrue(saved.length() > 0 && !saved.equals("bob123"));
	}

	/** Registering a number that already has an account opens the password login; a short password is refused, the right one signs in. */
	@Test
	public void registeredNumberGoesToPasswordLogin() throws Exception {
		Activity login = loginScreen("");
		login.findViewById(R.id.rl_personal_login_register).performClick();
		Activity pwd = sendNumber(App.follow(5000), "13800138003");
		assertTrue(String.valueOf(pwd), pwd instanceof PersonalPwdActivity);
		EditText field = (EditText) pwd.findViewById(R.id.et_personal_pwd);
		// "car" is too short and is refused with a toast; "carol123" signs in.
		field.setText("car");
		pwd.findViewById(R.id.btn_personal_login).performClick();
		assertEquals(pwd.getString(R.string.personal_limit_pwd), ShadowToast.getTextOfLatestToast());
		field.setText("carol123");
		pwd.findViewById(R.id.btn_personal_login).performClick();
		Activity next = App.follow(20000);
		assertTrue(String.valueOf(next), next instanceof EmProductActivity || next instanceof EmMainActivity);
	}

	/** The password screen's code login sends a reset code; the code screen signs in with the new password. */
	@Test
	public void codeLoginFromPasswordScreen() throws Exception {
		Activity login = loginScreen("");
		login.findViewById(R.id.rl_personal_login_register).performClick();
		Activity pwd = sendNumber(App.follow(5000), "13800138004");
		// The code-login link on the password screen sends a reset code.
		pwd.findViewById(R.id.tv_personal_phone_verify).performClick();
		Activity next = enterCode(App.follow(15000), "13800138004");
		assertTrue(String.valueOf(next), next instanceof PersonalAccountSetActivity || next instanceof EmMainActivity);
	}

	/** Without the time page: the code login still sends the code and opens the code screen, with the time-page toast. */
	@Test
	public void codeLoginWithoutTimePage() throws Exception {
		Activity login = loginScreen("");
		login.findViewById(R.id.rl_personal_login_register).performClick();
		Activity pwd = sendNumber(App.follow(5000), "13800138004");
		java.lang.reflect.Field http = StandIns.class.getDeclaredField("http");
		http.setAccessible(true);
		((standin.HttpServer) http.get(null)).stop();
		pwd.findViewById(R.id.tv_personal_phone_verify).performClick();
		Activity code = App.follow(15000);
		assertTrue(String.valueOf(code), code instanceof PersonalCodeActivity);
		String tip = pwd.getString(R.string.personal_failure_code_tip);
		// showedToast checks every toast shown, not only the latest.
		assertTrue(App.waitFor(() -> ShadowToast.showedToast(tip), 10000));
	}

	/** Checks: a number that is no mobile, a short code, a wrong code, a blank nickname. */
	@Test
	public void registrationInputChecks() throws Exception {
		App.launch(PersonalMobileActivity.class);
		App.follow(5000).findViewById(R.id.btn_show_register).performClick();
		Activity phone = App.follow(5000);
		((EditText) phone.findViewById(R.id.et_personal_phoneNo)).setText("12345");
		phone.findViewById(R.id.btn_personal_next).performClick();
		assertEquals(phone.getString(R.string.personal_error_phoneNo_tip), ShadowToast.getTextOfLatestToast());

		Activity code = sendNumber(phone, "13900139077");
		EditText field = (EditText) code.findViewById(R.id.et_personal_code);
		// A three-digit code is refused as too short.
		field.setText("123");
		code.findViewById(R.id.btn_code_next).performClick();
		assertEquals(code.getString(R.string.personal_error_code_tip), ShadowToast.getTextOfLatestToast());
		String sent = StandIns.smsCode("13900139077");
		// The typed code always differs from the sent one: "111111" if the sent code is "000000",
		// otherwise "000000".
		field.setText(sent.equals("000000") ? "111111" : "000000");
		code.findViewById(R.id.btn_code_next).performClick();
		String wrong = code.getString(R.string.personal_error_code);
		// The wrong-code toast arrives after a round trip; String.valueOf keeps a missing toast
		// from throwing.
		assertTrue(App.waitFor(() -> wrong.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));

		// The right code on the same screen still works after the failed attempt.
		Activity account = enterCode(code, "13900139077");
		((EditText) account.findViewById(R.id.et_personal_nickname)).setText("   ");
		account.findViewById(R.id.btn_nickname_next).performClick();
		assertEquals(account.getString(R.string.personal_blank_nickname), ShadowToast.getTextOfLatestToast());
	}

	/** The terms link opens the terms page; Back returns to the register screen. */
	@Test
	public void termsPageAndBack() throws Exception {
		App.launch(PersonalMobileActivity.class);
		App.follow(5000).findViewById(R.id.btn_show_register).performClick();
		Activity phone = App.follow(5000);
		phone.findViewById(R.id.tv_personal_clause).performClick();
		Activity terms = App.follow(5000);
		assertTrue(terms instanceof PersonalPolicyActivity);
		// Back on the terms page returns to the register screen, taken up as the next screen.
		terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity back = App.follow(5000);
		assertNotNull(back);
		assertTrue(String.valueOf(back), back instanceof PersonalRegisterPhoneActivity);
	}
}
