/*
 * Declares an activity whose layout id is 0 and whose view hooks do nothing.
 */
package com.pelvevik.mobile.activity;

public class PersonalRegisterEmailActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void findView() {

	}

	@Override
	protected void setView() {

	}

}
