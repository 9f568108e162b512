/*
 * Provides a screen where the user types an 8-character activation code and sends it to
 * ActivationCodeManager, with a non-cancelable loading dialog shown while the promise runs. On
 * success a SuccessDialog is shown, and the activity finishes once the user confirms it. On
 * failure, buildErrorDialog maps the exception type and server status code to a message dialog, or
 * to a billing retry dialog when an entitlement is attached. After repeated rejected codes, a
 * 60-second countdown takes over the validate button's click handler. The countdown resumes after
 * recreation from saved state, and on a fresh launch from a timestamp kept in preferences.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog;

import tasks.ProgressDisplay;
import tasks.TaskProgress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.utils.Packages;

import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import billing.BillingDialogs;
import billing.BillingSettings;

import utils.Haptics;

import cache.CacheStore;

import app.ui.DialogHolder;

import links.LinkDialog;
import widgets.KeyboardWatcher;

/**
 * The type Activation code activity.
 */
public class ActivationCodeActivity
		extends AppCompatActivity
		implements LinkDialog.LinkClickListener, View.OnClickListener, TextView.OnEditorActionListener,
		           KeyboardWatcher.Listener {
	TextView htmlTextView;
	EditText codeInput;
	TextView countdownView;
	Button validateButton;
	View closeButton;
	KeyboardWatcher lifecycleHelper;
	/**
	 * Only used to drop any queued callbacks in onDestroy.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Counts ActivationException failures during this screen's life and survives recreation
	 * through the saved bundle. From the third failure on, each failure restarts the rate limit.
	 */
	int fakeCodeCount = 0;
	/**
	 * Fraction of the countdown already elapsed, or null when no countdown is running. It is
	 * written to the saved bundle so a recreated screen can resume at the same point.
	 */
	Float rateLimitFraction;
	AnalyticsLogger analytics;
	
	/**
	 * Launch.
	 *
	 * @param activity the activity
	 */
	public static final void launch(Activity activity) {
		Intent intent = new Intent(activity, ActivationCodeActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.activity_activation_code);
		analytics = AnalyticsLogger.getInstance(this);
		htmlTextView = findViewById(Ids.help_text);
		countdownView = findViewById(Ids.countdown_text);
		codeInput = findViewById(Ids.code_input);
		validateButton = findViewById(Ids.validate_button);
		closeButton = findViewById(Ids.close_button);
		closeButton.setOnClickListener(this);
		validateButton.setOnClickListener(this);
		htmlTextView.setMovementMethod(new LinkDialog(this, this));
		htmlTextView.setText(Html.fromHtml(getString(Strings.activation_code_help)));
		codeInput.setOnEditorActionListener(this);
		lifecycleHelper = new KeyboardWatcher(this);
		// Must run after the views are bound, since it fills codeInput and may start the
		// countdown, which touches countdownView and validateButton.
		restoreState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
	
	private CacheStore getPrefs() {
		// The same store name is opened directly in restoreState to read the rate-limit timestamp
		// written by startRateLimitTimer.
		return QcmMaker.preferences().open("active_c_aty");
	}
	
	@Override
	public void onKeyboardStateChanged(int newState) {
		if (newState == 0) {
			QcmMaker.postToMainDelayed((Runnable) () -> codeInput.clearFocus(), 500);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == validateButton) {
			submitActivationCode();
		} else if (v == closeButton) {
			finish();
		}
	}
	
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		submitActivationCode();
		// Every editor action submits. Returning false leaves the action unconsumed, so the
		// keyboard's default handling still runs.
		return false;
	}
	
	public void onLongClick(final String url) {
	}
	
	@Override
	public void onLinkClicked(String url, LinkDialog.LinkType type, String elementToScrollTo) {
		// The "#validate" target goes through performClick, so it uses whichever listener is
		// current; during a countdown that means the waiting toast, not a submission. Any other
		// target is parsed as a URI and opened with ACTION_VIEW.
		if ("#validate".equals(elementToScrollTo)) {
			validateButton.performClick();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(elementToScrollTo));
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		lifecycleHelper.stop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("debugging_fake_code_count", fakeCodeCount);
		if (rateLimitFraction != null) {
			outState.putFloat("current_rate_limit_animation_fraction", rateLimitFraction);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		lifecycleHelper.start(this);
	}
	
	private void restoreState(Bundle savedInstanceState) {
		// The intent extra pre-fills the field on every creation, including after recreation.
		String code = getIntent().getStringExtra("activation_code");
		if (code != null) {
			codeInput.setText(code);
		}
		if (savedInstanceState != null) {
			// Saved state takes priority over the preferences timestamp, because it holds the
			// exact fraction the animator had reached.
			fakeCodeCount = savedInstanceState.getInt("debugging_fake_code_count", 0);
			if (savedInstanceState.containsKey("current_rate_limit_animation_fraction")) {
				float fraction = savedInstanceState.getFloat(
						"current_rate_limit_animation_fraction");
				rateLimitFraction = fraction;
				startRateLimitTimer(fraction);
			}
		} else {
			// On a fresh start the countdown is resumed from the stored time. For example, a limit
			// applied 15000 ms ago gives 15000/60000 = 0.25, so the counter starts near 45.
			// Passing a non-null fraction keeps the timestamp from being rewritten.
			long time = QcmMaker.preferences().open("active_c_aty").getLong("last_time_rate_limit_applied", 0);
			if (time > 0) {
				long millis = System.currentTimeMillis() - time;
				if (millis < ANIMATION_DURATION) {
					startRateLimitTimer((float) millis / ANIMATION_DURATION);
				}
			}
		}
	}
	
	private void submitActivationCode() {
		final String code = codeInput.getText().toString();
		Haptics.hideSoftKeyboard(this);
		codeInput.clearFocus();
		// Checking for emptiness first gives the empty-code message precedence over the length
		// message. Both messages receive "8" as the required length.
		if (android.text.TextUtils.isEmpty(code)) {
			MessageDialog.showAlert(this, Drawables.ic_input_error,
					getString(Strings.empty_code_title),
					getString(Strings.empty_code_message,
							"8"));
		} else if (code.length() != 8) {
			MessageDialog.showAlert(this, Drawables.ic_input_error,
					getString(Strings.invalid_code_length_title),
					getString(Strings.invalid_code_length_message, "8"));
		} else {
			// Reused as the success handler of any billing retry, so a successful retry also ends
			// in the success dialog.
			final Promise.Callback onResult =
					(Promise.Callback) (result) -> showUpgradeDialog((Entitlement) result);
			com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager engine =
					com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.getInstance();
			// onFinally logs the outcome whatever the result. onError opens the error dialog, and
			// thenOn shows the success dialog.
			Promise operation = engine.activate(code).onFinally(
					(Promise.Callback) (result) -> logCodeSubmitted((Promise.PromiseResult) result)).onError(new Promise.Callback() {
						@Override
						public void onPromise(Object errorObj) {
							// Passes itself so a retry can report its own failure the same way.
							buildErrorDialog(code, (Throwable) errorObj, onResult, this);
						}
					}).thenOn(onResult);
			// The loading dialog cannot be dismissed by the user and stays attached to this
			// activity while the operation runs.
			new TaskProgress().setDisplay(new ProgressDisplay(new DialogHolder(MessageDialog.newLoadingDialog().makeNonCancelable()), null,
					null)).attach(this, operation);
		}
	}
	
	private static void logCodeSubmitted(Promise.PromiseResult result) {
		// The promise state is appended straight after the event prefix, with no separator.
		QcmMaker.getUserStorage().logSimpleEvent("licence_code_submitted" + result.getState());
	}
	
	private void showUpgradeDialog(Entitlement invoice) {
		widgets.SuccessDialog dialog = new widgets.SuccessDialog(this);
		dialog.show(confirmed -> finishIfConfirmed(dialog, confirmed));
	}
	
	private void finishIfConfirmed(widgets.SuccessDialog dialog, boolean confirmed) {
		if (confirmed) {
			dialog.dismiss();
			finish();
		}
	}
	
	/**
	 * A null value starts a new limit and stores the current time so restoreState can resume it
	 * later. A non-null value resumes an existing limit at that fraction.
	 */
	private void startRateLimitTimer(final Float pValue) {
		rateLimitFraction = pValue;
		if (pValue == null) {
			getPrefs().putLong("last_time_rate_limit_applied", System.currentTimeMillis());
		}
		countdownView.setVisibility(View.VISIBLE);
		// Counts linearly from 60 down to 0 over 60000 ms, so the animated value is roughly the
		// seconds left.
		ValueAnimator animator = ValueAnimator.ofInt((int) ANIMATION_DURATION / 1000, 0);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(ANIMATION_DURATION);
		animator.setStartDelay(0);
		if (pValue != null) {
			// Set before start so the animator skips ahead. For example, 0.5 makes the counter
			// begin near 30.
			animator.setCurrentFraction(pValue);
		}
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Also runs when onStop cancels the animator, because a cancelled ValueAnimator
				// still reports its end. Submission is restored and the fraction is cleared either
				// way.
				countdownView.setVisibility(View.GONE);
				validateButton.setOnClickListener(ActivationCodeActivity.this);
				rateLimitFraction = null;
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				rateLimitFraction = animation.getAnimatedFraction();
				countdownView.setText(
						getString(Strings.rate_limit_countdown, String.valueOf(animation.getAnimatedValue())));
			}
		});
		animator.start();
		getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onStop(LifecycleOwner owner) {
				animator.cancel();
			}
		});
		// Replaces the submit listener for the length of the countdown, so taps on the button only
		// vibrate and show the remaining seconds.
		validateButton.setOnClickListener(((View view) -> onCountdownTapped(animator, view)));
	}
	
	private void onCountdownTapped(ValueAnimator animator, View v) {
		Haptics.vibrate(this, 40);
		Toast.makeText(this, getString(Strings.rate_limit_wait_toast, String.valueOf(animator.getAnimatedValue())),
				Toast.LENGTH_SHORT).show();
	}
	
	private void startRateLimit() {
		startRateLimitTimer(null);
	}
	
	private static void handleMonetizerError(Throwable error, boolean cannotGoForward,
	                                         Entitlement invoice) {
		// The expiration is updated only when all four conditions hold. A null invoice or any
		// other error leaves it unchanged.
		if (invoice != null && error instanceof Monetizer.PurchaseException && !cannotGoForward &&
		    ((Monetizer.PurchaseException) error).hasReason(2)) {
			Monetizer.setExpiration(invoice.expiresAt);
		}
	}
	
	private static Promise buildRetryPromise(Entitlement invoice, Throwable error,
	                                         boolean cannotGoForward, Promise.Callback onSuccess,
	                                         Promise.Callback onFailure) {
		// The invoice is sent to restore as its encoded string form. The callback argument is cast
		// back to Entitlement.
		return Monetizer.restore(SecureStore.encodeObfuscated(invoice.toString()), null, null,
				(__) -> handleMonetizerError(error, cannotGoForward, (Entitlement) __))
				.thenOn(onSuccess).onError(onFailure);
	}
	
	private static Monetizer.PaymentOptions buildPaymentOptions(Entitlement invoice) {
		BillingSettings settings = BillingSettings.getInstance();
		Monetizer.PaymentOptions.Builder builder = settings.newPaymentOptionsBuilder();
		// Validity is set to -1 unless both bits of mask 6 are set in the bundle's flags.
		if ((invoice.getBundle().getInt("flags") & 6) != 6) {
			builder.setValidity(-1);
		}
		return builder.build();
	}
	
	private AlertDialogFragment2 buildErrorDialog(final String code,
	                                final Throwable error,
	                                final Promise.Callback onSuccess,
	                                final Promise.Callback onFailure) {
		// Used to format the dates in the 409 and 410 messages.
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		AlertDialogFragment2 dialog = null;
		String title = getString(Strings.activation_error_title), content = getString(Strings.activation_error_message);
		int icon = Drawables.ic_error;
		if (error instanceof com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationException) {
			
			// The counter is incremented before the comparison. The first two failures log
			// "try_fake_code"; the third and every later one log the piracy event and restart the
			// countdown.
			analytics.logSimpleEvent(++fakeCodeCount >= 3 ? "fake_code_piracy" : "try_fake_code");
			if (fakeCodeCount >= 3) {
				startRateLimit();
			}
			com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationException apiError =
					(com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationException) error;
			// Status codes returned by the activation server.
			switch (apiError.getCode()) {
				case 403:
					com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationCode ar =
							apiError.getPayloadAs(com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationCode.class);
					title = getString(Strings.code_rejected_title);
					// The code and the target app name are wrapped in HTML markup, which the
					// newline-to-break replacement at the end keeps consistent.
					content = getString(Strings.code_for_other_app_message, "<font color=\"#D6423F\">" + code + "</font>",
							"<a href=\"https://play.google.com/store/apps/details?id=" +
							ar.getTargetAppPackageName() + "\">" +
							Packages.getAppName(this, ar.getTargetAppPackageName()) + "</a>");
					icon = Drawables.ic_blocked;
					break;
				case -3:
					icon = Drawables.ic_blocked;
					title = getString(Strings.code_rejected_title);
					content = getString(Strings.code_rejected_message, code);
					break;
				case 409:
					com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.DeviceInfo cr =
							apiError.getPayloadAs(com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.DeviceInfo.class);
					icon = Drawables.ic_warning;
					title = getString(Strings.code_already_used_title);
					Date date = new Date(cr.getOwnedAt());
					// When the code was used on this device, the message depends on the package.
					// The same package gets the generic unknown-error text, and another package
					// gets the other-app message. A different device gets its name and the
					// ownership date.
					if (com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.matchesHashedId(cr.getDeviceIdHash())) {
						if(Objects.equals(cr.getAppPackageName(), getPackageName())) {
							content = getString(Strings.unknown_error_message);
						} else {
							content = getString(Strings.code_used_by_other_app_message, code,
									"<font color=\"#D6423F\">" +
									Packages.getAppName(this, cr.getAppPackageName()) + "</font>",
									"<font color=\"#D6423F\">" +
									format.format(date) + "</font>");
						}
					} else {
						content = getString(Strings.code_used_on_other_device_message, code,
								"<font color=\"#D6423F\">" +
								cr.getDeviceNameValue() + "</font>",
								"<font color=\"#D6423F\">" +
								format.format(date) + "</font>");
					}
					break;
				// Only the icon changes, so the generic title and message remain.
				case 502:
					icon = Drawables.ic_blocked;
					break;
				case 410:
					com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationCode vcgr =
							apiError.getPayloadAs(
									com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationCode.class);
					// Without an expiry date, the generic title and message are kept and only the
					// default icon applies.
					if (vcgr.getExpiryDate() != null) {
						String revocationDate =
								format.format(vcgr.getExpiryDate());
						icon = Drawables.ic_warning;
						title = getString(Strings.code_expired_title);
						content = getString(Strings.code_expired_message,
								"<font color=\"#D6423F\">" +
								revocationDate + "</font>");
					}
					break;
				// Only the icon changes, as with 502.
				case 404:
					icon = Drawables.ic_not_found;
					break;
				case 429:
					com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationCode rater =
							apiError.getPayloadAs(
									com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.ActivationCode.class);
					icon = Drawables.ic_warning;
					title = getString(Strings.too_many_requests_title);
					content = getString(Strings.too_many_requests_message,
							"<font color=\"#D6423F\">" + rater.getRetryDelay() + "</font>");
					break;
				default:
					icon = Drawables.ic_error;
					// The submitted code is appended to the title for unlisted status codes.
					title = getString(Strings.unknown_error_title) + ": (" + code + ")";
					content = getString(Strings.unknown_error_message);
			}
		} else if (error instanceof TimeoutException) {
			title = getString(Strings.timeout_title);
			content = getString(Strings.timeout_message);
			icon = Drawables.ic_warning;
		} else if (error instanceof SocketException) {
			title = getString(Strings.network_error_title);
			content = getString(Strings.network_error_message);
			icon = Drawables.ic_network_off;
		} else if (error instanceof Monetizer.PurchaseException || error instanceof Monetizer.InvoiceException) {
			Entitlement invoice = null;
			if (error instanceof Monetizer.PurchaseException) {
				invoice =
						((Monetizer.PurchaseException) error).getPayload(Entitlement.class);
			} else {
				invoice = ((Monetizer.InvoiceException) error).invoice;
			}
			// Without an invoice, no retry dialog is built, so the generic message dialog below is
			// shown instead.
			if (invoice != null) {
				final Entitlement _invoice = invoice;
				// Read once when the dialog is built, not when the retry later runs.
				boolean cannotGoForward =
						Monetizer.cannotGoForward();
				// The dialog receives suppliers, so a promise or payment options are built only
				// when the user acts. A failed retry calls the same onFailure, which opens another
				// error dialog.
				dialog = BillingDialogs.showRetryDialog(this, error,
						() -> buildRetryPromise(_invoice, error, cannotGoForward, onSuccess,
								onFailure), () -> buildPaymentOptions(_invoice));
				DialogActivity.register(this, dialog);
			}
		}
		// Reached by every path that did not build a retry dialog. Newlines become break tags to
		// match the HTML markup inserted above.
		if (dialog == null) {
			MessageDialog d = MessageDialog.create(this,
					icon, title, content.replaceAll(
							"\n", "<br/>"), new String[]{getString(
									Strings.ok)},
					null);
			d.showDialog(this);
			dialog = d;
		}
		return dialog;
	}
	
	private static final long ANIMATION_DURATION = 60000;
}
