/*
 * Handles taps on the login screen. Action 0 reads the phone and password fields and starts a
 * login request. Action 1 opens registration. The target is stored as a KeyEvent.Callback and cast
 * to LoginActivity on each tap, so a target of another type throws ClassCastException on click.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ScreenHelpers;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.LoginActivity;
import com.lanvonia.oldchat.ui.RegisterActivity;

import api.ApiClient;
import app.ui.AccountRequestCallback;

/**
 * The login screen's click listener. action 0 and 1 expect a LoginActivity target, and any
 * other value does nothing.
 */
public final class LoginClickListener implements View.OnClickListener
{
  public final int action;
  public final android.view.KeyEvent.Callback target;

  public LoginClickListener(android.view.KeyEvent.Callback target, int action)
  {
    this.action = action;
    this.target = target;
  }

  @Override
  public final void onClick(View view)
  {
    int currentAction = this.action;
    android.view.KeyEvent.Callback callback = this.target;
    String phone;
    String password;
    switch(currentAction)
    {
      case 0:
        LoginActivity activity = (LoginActivity)callback;
        phone = ScreenHelpers.trimmedText(activity.phoneInput);
        password = ScreenHelpers.trimmedText(activity.passwordInput);
        // An empty phone or password only shows a toast and sends no request.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password))
        {
          Toast.makeText(activity, R.string.error_input, Toast.LENGTH_SHORT).show();
          return;
        }

        // The dialog cannot be cancelled by the user, so it stays until the login callback
        // dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.login_loading), true, false);
        activity.session.loadProfile();
        // The dialog goes to the callback together with the entered phone and password, so the
        // reply handler is what closes it and has the credentials at hand.
        ApiClient.login(activity, phone, password, new AccountRequestCallback(activity, progressDialog, phone, password, 6));
        return;
      case 1:
        Context context = (LoginActivity)callback;
        // Registration starts on top of the login screen, and the login screen is not finished
        // here.
        context.startActivity(new Intent(context, RegisterActivity.class));
        return;
      default:
        return;
    }
  }
}
