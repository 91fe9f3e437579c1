/*
 * Runs the registration form. onCreate binds the phone, password, confirmation and captcha fields.
 * It wires the captcha image and refresh text, the submit button and the login link to
 * RegisterClickListener with 0, 1 and 2, then asks for a first captcha. requestCaptcha throttles
 * itself to one request per five seconds and clears the previous captchaToken. It also disables
 * both captcha controls and schedules enableCaptchaTask five seconds later on whichever captcha
 * view exists.
 */
package com.lanvonia.oldchat.ui;

import android.arch.lifecycle.DelayedScreenTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.RegisterClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;
import app.compat.CompositeHelper;

import com.lanvonia.oldchat.re.R;

import api.ApiClient;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity {

    public EditText phoneInput;
    public EditText passwordInput;
    public EditText passwordConfirmInput;
    public EditText captchaInput;
    public ImageView captchaImageView;
    public TextView captchaRefreshView;
    public ActionDispatcher accountHelper;
    /**
     * Final, so requestCaptcha can remove this same instance from a view's queue before posting it
     * again; it is posted 5000 ms after each accepted request.
     */
    public final DelayedScreenTask enableCaptchaTask = new DelayedScreenTask(11, this);
    /**
     * Milliseconds of the last accepted captcha request. It starts at 0, so the first call from
     * onCreate always passes the throttle.
     */
    public long lastCaptchaTime;
    /**
     * Cleared to null at each accepted request, so no token from an earlier captcha remains once a
     * new one is asked for.
     */
    public String captchaToken;
    /** The same view as captchaImageView. */
    public ImageView captchaImage;
    public static final int defaultCode = 0;

    public final void requestCaptcha() {
        long now = System.currentTimeMillis();
        // Refuses a new captcha within five seconds of the last one
        if (now - lastCaptchaTime < 5000L) {
            Toast.makeText(this, R.string.captcha_too_fast, Toast.LENGTH_SHORT).show();
            return;
        }
        // The time is stamped only after the check, so refused taps do not push the window
        // forward. For example, with the last request at 10000 ms, a tap at 13000 ms is refused
        // and one at 15000 ms is accepted.
        lastCaptchaTime = now;
        captchaToken = null;
        // The controls are disabled here, and the delayed task is posted with the same 5000 ms as
        // the throttle.
        setCaptchaEnabled(false);
        if (captchaImageView != null) {
            // Any pending enableCaptchaTask is removed before posting, so only one is queued. It
            // goes on the image view if there is one, otherwise on the refresh text.
            captchaImageView.removeCallbacks(enableCaptchaTask);
            captchaImageView.postDelayed(enableCaptchaTask, 5000L);
        } else if (captchaRefreshView != null) {
            captchaRefreshView.removeCallbacks(enableCaptchaTask);
            captchaRefreshView.postDelayed(enableCaptchaTask, 5000L);
        }
        // The request body is an empty map, and the call is made only after the controls are
        // disabled and the task is queued.
        ApiClient.post("captcha/register", new HashMap<String, String>(), new CompositeHelper(29),
                new ActionDispatcher(25, this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        accountHelper = new ActionDispatcher(this);
        phoneInput = (EditText) findViewById(R.id.register_phone);
        passwordInput = (EditText) findViewById(R.id.register_password);
        passwordConfirmInput = (EditText) findViewById(R.id.register_password_confirm);
        captchaInput = (EditText) findViewById(R.id.register_captcha);
        captchaImageView = (ImageView) findViewById(R.id.register_captcha_image);
        captchaImage = captchaImageView;
        captchaRefreshView = (TextView) findViewById(R.id.register_captcha_refresh);
        Button submitButton = (Button) findViewById(R.id.register_submit);
        TextView loginLink = (TextView) findViewById(R.id.register_to_login);

        // A single listener built with 0 serves both the image and the refresh text, so tapping
        // either has the same effect.
        RegisterClickListener onClick = new RegisterClickListener(this, 0);
        if (captchaImageView != null) {
            captchaImageView.setOnClickListener(onClick);
        }
        if (captchaRefreshView != null) {
            captchaRefreshView.setOnClickListener(onClick);
        }
        submitButton.setOnClickListener(new RegisterClickListener(this, 1));
        loginLink.setOnClickListener(new RegisterClickListener(this, 2));
        // Called after every view is bound, since requestCaptcha reads captchaImageView and
        // captchaRefreshView.
        requestCaptcha();
    }

    /**
     * Each control is optional and skipped when null. Disabled controls are drawn at 0.6 alpha and
     * enabled ones at full opacity.
     */
    public final void setCaptchaEnabled(boolean enabled) {
        if (captchaImageView != null) {
            captchaImageView.setEnabled(enabled);
            captchaImageView.setAlpha(enabled ? 1.0f : 0.6f);
        }
        if (captchaRefreshView != null) {
            captchaRefreshView.setEnabled(enabled);
            captchaRefreshView.setAlpha(enabled ? 1.0f : 0.6f);
        }
    }
}
