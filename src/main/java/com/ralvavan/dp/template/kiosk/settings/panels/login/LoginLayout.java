/*
 * Builds the account panel from the settings_login_layout resource and wires its controls to a
 * LoginListener, which receives every user action; the panel itself does no linking. The owner
 * calls updateLayout whenever the connection or link state changes, to choose between the form and
 * the linked panel and to enable the buttons. It calls setErrorMessage to show or hide the error
 * line. The remember-me box reports each toggle as it happens.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.support.KioskDrawables;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.codesrousseau.codesrousseau.R;

/**
 * The account panel: the e-mail and password fields with the remember-me box and the link button
 * while the device is not linked, the linked account with the unlink button once it is, and an
 * error line.
 */
@SuppressLint("ViewConstructor")
public class LoginLayout extends LinearLayout {

	public interface LoginListener {
		void onLogin(String email, String password);

		void onUnlink();

		void onRememberMeChanged(boolean checked);

		void onOpenUrl(String url);
	}

	private final LoginListener loginListener;
	/**
	 * After updateLayout without animation, exactly one of these two panels is visible.
	 */
	private final View loginForm;
	private final View linkedPanel;
	private final EditText emailField;
	private final EditText passwordField;
	private final TextView linkedAccountView;
	private final TextView errorView;
	private final TextView offlineView;
	private final View loginButton;
	private final View unlinkButton;

	/**
	 * The layout is inflated into this view itself (attachToRoot true), so each findViewById below
	 * searches the children just added. The listener is used by the click handlers without a null
	 * check, so it must not be null.
	 */
	public LoginLayout(Context context, LoginListener loginListener) {
		super(context);
		this.loginListener = loginListener;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.settings_login_layout, this, true);

		loginForm = findViewById(R.id.settings_login_form_linearlayout);
		linkedPanel = findViewById(R.id.settings_login_linked_linearlayout);
		emailField = (EditText) findViewById(R.id.settings_login_email_edittext);
		passwordField = (EditText) findViewById(R.id.settings_login_password_edittext);
		linkedAccountView = (TextView) findViewById(R.id.settings_login_linked_account_textview);
		errorView = (TextView) findViewById(R.id.settings_login_error_textview);
		offlineView = (TextView) findViewById(R.id.settings_login_offline_textview);
		loginButton = findViewById(R.id.settings_login_link_button);
		unlinkButton = findViewById(R.id.settings_login_unlink_button);
		emailField.setBackgroundDrawable(KioskDrawables.getLoginEditTextBackground(context));
		passwordField.setBackgroundDrawable(KioskDrawables.getLoginEditTextBackground(context));

		CheckBox rememberMe = (CheckBox) findViewById(R.id.settings_login_remember_me_checkbox);
		rememberMe.setButtonDrawable(KioskDrawables.getLoginCheckboxBackground(context));
		// Boolean.valueOf ignores case, so the box shows only when the resource text reads "true";
		// any other text hides it.
		rememberMe.setVisibility(Boolean.valueOf(context.getString(R.string.afdptek_public_login_remember_me_checkbox_enable)) ? VISIBLE : GONE);
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LoginLayout.this.loginListener.onRememberMeChanged(isChecked);
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The e-mail is trimmed but the password is passed exactly as typed, so leading or
				// trailing spaces in a password are kept.
				LoginLayout.this.loginListener.onLogin(emailField.getText().toString().trim(), passwordField.getText().toString());
			}
		});
		unlinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginLayout.this.loginListener.onUnlink();
			}
		});
	}

	/**
	 * Shows the form or the linked account; without a connection neither button works.
	 */
	public void updateLayout(boolean internetAvailable, boolean accountLinked, boolean animate) {
		View shown = accountLinked ? linkedPanel : loginForm;
		View hidden = accountLinked ? loginForm : linkedPanel;
		// The cross-fade runs only when animation is asked for and the panel to show is not
		// already visible, so repeated calls with an unchanged state do not replay it. Otherwise
		// both visibilities are set at once.
		if (animate && shown.getVisibility() != VISIBLE) {
			ViewUtils.crossFade(getContext(), shown, hidden);
		} else {
			shown.setVisibility(VISIBLE);
			hidden.setVisibility(GONE);
		}
		if (accountLinked) {
			linkedAccountView.setText(getContext().getString(R.string.afdptek_login_linked_to, KioskKitController.getInstance(getContext()).getLinkedLogin()));
			// Once the account is linked, the password is cleared so that the hidden form no
			// longer holds it.
			passwordField.setText("");
		}
		// The choice of panel does not depend on the connection. Offline, the chosen panel still
		// shows, but both buttons are disabled and the offline line appears.
		offlineView.setVisibility(internetAvailable ? GONE : VISIBLE);
		loginButton.setEnabled(internetAvailable);
		unlinkButton.setEnabled(internetAvailable);
	}

	/**
	 * Shows the message on the error line, or hides the line.
	 */
	public void setErrorMessage(boolean visible, String message) {
		// The text is replaced even when the line is being hidden.
		errorView.setText(message);
		errorView.setVisibility(visible ? VISIBLE : GONE);
	}
}
