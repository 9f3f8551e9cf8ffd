package com.pelvevik.mobile.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmProductActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelvevik.mobile.AppTestRunner;

import standin.StandIns;

@RunWith(AppTestRunner.class)
public class SignInTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** 1.5 then the intro's try button: the main screen opens signed in. */
	@Test
	public void introLeadsToMainScreen() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		assertNotNull(main);
	}

	/** 1.4, 1.5: entry screen → Login → typed mobile and password → the product intro of a first login. */
	@Test
	public void manualLoginReachesMainScreen() throws Exception {
		App.launch(PersonalMobileActivity.class);
		Activity show = App.follow(5000);
		show.findViewById(R.id.btn_show_login).performClick();
		Activity login = App.follow(5000);
		assertTrue(login instanceof PersonalLoginActivity);
		((EditText) login.findViewById(R.id.username)).setText("13800138001");
		((EditText) login.findViewById(R.id.pwd)).setText("alice123");
		login.findViewById(R.id.btnlogin).performClick();
		Activity next = App.follow(20000);
		assertNotNull(next);
		assertTrue(next.getClass().getName(), next instanceof EmProductActivity);
	}
}
