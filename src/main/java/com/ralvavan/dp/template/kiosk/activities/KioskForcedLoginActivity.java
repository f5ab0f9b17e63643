package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.template.kiosk.settings.panels.login.LoginFragment;
import com.ralvavan.dp.template.kiosk.support.AppSettings;

import java.util.Map;

/**
 * The login screen shown before the main screen when the login is forced or suggested and the
 * device is not linked: the account panel, then the main screen once the device is linked. A
 * suggested login is left with the back key, to the main screen.
 */
public class KioskForcedLoginActivity extends AppCompatActivity implements KioskKitConnectionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		KioskKitController.getInstance(this).addKioskKitConnectionListener(this);
	}

	@Override
	protected void onPause() {
		KioskKitController.getInstance(this).removeKioskKitConnectionListener(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (AppSettings.isLoginPopupSuggested(this)) {
			startMainActivity();
		} else {
			super.onBackPressed();
		}
	}

	private void startMainActivity() {
		startActivity(new Intent(this, KioskMainTabActivity.class).putExtras(getIntent()));
		finish();
	}

	@Override
	public void onAccountLinked(KioskKitController sender, String login, ConnectionError connectionError) {
		if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
			startMainActivity();
		}
	}

	@Override
	public void onAccountUnlinked(KioskKitController sender, ConnectionError connectionError) {
	}

	@Override
	public void onAccountCreated(KioskKitController sender, ConnectionError connectionError) {
	}

	@Override
	public void onAccountFounded(KioskKitController sender, boolean founded) {
	}

	@Override
	public void onForgottenParswordRequestSent(KioskKitController sender, ConnectionError connectionError) {
	}

	@Override
	public void onAdvantageNumberTested(KioskKitController sender, ConnectionError connectionError) {
	}

	@Override
	public void onInformationsGot(KioskKitController sender, ConnectionError connectionError, Map<String, String> informations) {
	}
}
