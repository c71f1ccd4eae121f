/*
 * Runs the pass lock screen in two modes: mode 0 shows the digit input view and mode 1 shows a
 * password field with a button. The listeners wired in bindViews route a filled digit code to
 * processInput and a typed password to checkPassword. After that, showResetDialog, refreshUi and
 * updateMenuItems bring the UI in line with the new mode and stage. State shared across calls is
 * the mode and stage pair, the first entry held between stages 0 and 1, and the failed-attempt
 * count in AppPreferences, which picks the starting mode and triggers the reset dialog. Subclasses
 * supply the title, the stored password and the launch intent.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbefen.preference.screen.PassLockActivity;
import com.pelbefen.preference.screen.PassLockInputFragment;
import com.pelbefen.view.PassCodeInputView;

/**
 * Controller for the pass lock screen: sets, confirms, changes or removes
 * the passcode.
 */

public abstract class BasePassCodeController {
	/**
	 * 0 selects the digit view and 1 the password field; init picks the starting value from the
	 * attempt count, and showResetDialog or checkPassword can switch it later.
	 */
	public int mode;
	/**
	 * In the settings flow, 0 enters a new code, 1 confirms it, 2 checks the original code before
	 * clearing it, and 3 checks it before a new one is entered; a wrong code at app start sets 4,
	 * which no stage switch handles.
	 */
	public int stage;
	/**
	 * Not set in this class; when true, a success starts the launch intent (unless another
	 * activity asked for a result) and finishes the host activity instead of going back.
	 */
	public boolean launchedAtAppStart;
	public String originalPasscode;

	private LinearLayout passwordLayout;
	private TextView attemptsLeftView;
	private TextView titleView;
	private EditText passwordField;
	private Button passwordButton;
	private PassCodeInputView passCodeView;
	private AppPreferences passCodeStore;
	/**
	 * Holds the code accepted in stage 0 so that stage 1 can require the same digits before
	 * storing it.
	 */
	private String firstPasscode;

	/**
	 * Starts true; at app start with a stored code of at most four characters, a correct entry
	 * clears it, which reveals fields five and six and sends the user through stages 0 and 1 to
	 * set a longer code.
	 */
	private boolean useFourDigit = true;
	private MenuItem changeMenuItem;
	private MenuItem removeMenuItem;
	/**
	 * Set when PinValidator rejects a new code, so updateAttempts leaves that validation message
	 * visible instead of hiding the attempts view.
	 */
	private boolean wrongEntry = false;

	private final PassLockInputFragment preferenceFragment;
	protected Context context;
	protected PassLockActivity hostActivity;

	protected abstract String getTitle();

	protected abstract String getStoredPasscode();

	protected abstract Intent getLaunchIntent();

	/**
	 * Each constructor sets exactly one of hostActivity and preferenceFragment and nulls the
	 * other. init must run before refreshUi, because refreshUi uses the views and the store that
	 * init creates, and mode is whatever init chose.
	 */
	public BasePassCodeController(PassLockActivity activity, final int stage, String originalPasscode) {
		this.context = this.hostActivity = activity;
		this.preferenceFragment = null;
		this.stage = stage;
		this.originalPasscode = originalPasscode;

		init();
		refreshUi(mode, stage);
	}

	public BasePassCodeController(PassLockInputFragment fragment, final int stage,
			String originalPasscode) {
		this.context = fragment.getActivity();
		this.hostActivity = null;
		this.preferenceFragment = fragment;
		this.stage = stage;
		this.originalPasscode = originalPasscode;

		init();
		refreshUi(mode, stage);
	}

	/**
	 * Expects at least two items, with index 1 used as the change item and index 0 as the remove
	 * item. The change item stays enabled only while the attempt count read for mode 0 is above
	 * zero.
	 */
	public void setupMenu(Menu menu) {
		if (menu.size() > 0) {
			changeMenuItem = menu.getItem(1);
			if (changeMenuItem != null)
				changeMenuItem.setTitle(LocalizedStrings.getString(context, 13));

			removeMenuItem = menu.getItem(0);
			if (removeMenuItem != null)
				removeMenuItem.setTitle(LocalizedStrings.getString(context, 12));

			setMenuEnabled(AppPreferences.getAttemptsLeft(context, 0) > 0);
		}
	}

	public void refresh() {
		this.updateMenuItems(mode, stage);
		this.refreshUi(mode, stage);
	}

	public void enterLockMode() {
		mode = 1;
	}

	public void enterUnlockMode(){
		mode = 0;
	}

	public void setMenuEnabled(boolean enabled) {
		if (changeMenuItem != null) {
			changeMenuItem.setEnabled(enabled);
		}
	}

	protected void clearState() {
		AppPreferences.clearAttemptsLeft(context);
	}

	protected void hideKeyboard(IBinder lastFocusedWindowToken) {
		UiUtils.hideKeyboard((Activity) this.context, lastFocusedWindowToken, 0);
	}

	/**
	 * Both branches report RESULT_CANCELED with the same extra before backing out. An
	 * IllegalStateException, for example from requireActivity on a detached fragment, is logged
	 * rather than rethrown.
	 */
	protected void goBack() {
		try {
			if(this.hostActivity != null) {
				this.hostActivity.setResult(Activity.RESULT_CANCELED,
						new Intent().putExtra("cameFromPasslockActivity", true));
				this.hostActivity.onBackPressed();
			} else {
				this.preferenceFragment.requireActivity().setResult(Activity.RESULT_CANCELED,
						new Intent().putExtra("cameFromPasslockActivity", true));
                this.preferenceFragment.requireActivity().onBackPressed();
			}
		} catch (IllegalStateException e) {
			DebugLog.logDebug(getClass().getName(), "Error when going back: " + e);
		}
	}

	/** Set result, finish. */
	private void finishWithResult() {
		// Uses the same result and extra as goBack, so the caller sees the same reply whether the
		// screen went back or finished.
		hostActivity.setResult(Activity.RESULT_CANCELED,
				new Intent().putExtra("cameFromPasslockActivity", true));
		hostActivity.finish();
	}

	/**
	 * The title is set only at app start; otherwise the fragment is told the state changed. Mode 0
	 * hides fields five and six only while a four-character code is stored and useFourDigit is
	 * still true. Any mode other than 0 or 1 only updates the title and button texts. The attempt
	 * line is refreshed only when no access token exists.
	 */
	protected void refreshUi(int mode, int stage) {
		if (this.launchedAtAppStart)
			((Activity) context).setTitle(getTitle());
		else if (preferenceFragment != null)
			preferenceFragment.notifyStateChanged();

		switch (mode) {
		case 0:
			this.passwordLayout.setVisibility(View.GONE);
			this.passwordButton.setVisibility(View.GONE);
			this.passCodeView.setVisibility(View.VISIBLE);
			if (this.passCodeStore.getPassCode().length() == 4 && useFourDigit) {
				this.passCodeView.findViewById(R.id.linearLayoutPass5).setVisibility(View.GONE);
				this.passCodeView.findViewById(R.id.linearLayoutPass6).setVisibility(View.GONE);
			}
			UiUtils.hideKeyboard((Activity) this.context, this.passwordField.getWindowToken(), 0);
			break;
		case 1:
			this.passwordLayout.setVisibility(View.VISIBLE);
			this.passwordButton.setVisibility(View.VISIBLE);
			this.passCodeView.setVisibility(View.GONE);
			this.attemptsLeftView.setVisibility(View.INVISIBLE);
			UiUtils.showKeyboard(this.context, this.passwordField);
			break;
		default:
			break;
		}

		titleView.setText(this.getTitleText());
		passwordButton.setText(LocalizedStrings.getString(this.context, 81));

		if (!new AccountAuthenticator(this.getContext(), this.getAccountConfig()).hasAccessToken())
			this.updateAttempts(mode, stage);
	}

	/**
	 * At app start in mode 0 the start text is used, except that stage 1 shows the confirm text
	 * and stage 0 shows the new-code text once the four-digit code has been accepted. Stage 4
	 * keeps the start text at app start but yields an empty string in the settings flow, as does
	 * any mode other than 0 or 1.
	 */
	public String getTitleText() {
		String text = "";
		switch (this.mode) {
			case 0:
				if (this.launchedAtAppStart) {
					text = LocalizedStrings.getString(this.context, 10);
					if (!this.useFourDigit && this.stage == 0)
						text = LocalizedStrings.getString(this.context, 6);
					else if (this.stage == 1)
						text = LocalizedStrings.getString(this.context, 7);
				} else {
					switch (this.stage) {
						case 0:
							text = LocalizedStrings.getString(this.context, 6);
							break;
						case 1:
							text = LocalizedStrings.getString(this.context, 7);
							break;
						case 2:
						case 3:
							text = LocalizedStrings.getString(this.context, 8);
							break;
					}
				}
				break;
			case 1:
				text = LocalizedStrings.getString(this.context, 9);
				break;
		}

		return text;
	}

	/**
	 * Does nothing until setupMenu has found both items. The change item is visible only in mode
	 * 1. In mode 0 the remove item shows at app start when a stored password exists, and in the
	 * settings flow only in stages 2 and 3.
	 */
	protected void updateMenuItems(int mode, int stage) {
		if (changeMenuItem == null || removeMenuItem == null)
			return;

		switch (mode) {
			case 0:
				if (this.launchedAtAppStart) {
					this.changeMenuItem.setVisible(false);
					this.removeMenuItem.setVisible(!this.getStoredPasscode().isEmpty());
				} else {
					switch (stage) {
					case 0:
					case 1:
						this.changeMenuItem.setVisible(false);
						this.removeMenuItem.setVisible(false);
						break;
					case 2:
					case 3:
						this.changeMenuItem.setVisible(false);
						this.removeMenuItem.setVisible(true);
						break;
					}
				}
				break;
			case 1:
				this.changeMenuItem.setVisible(true);
				this.removeMenuItem.setVisible(false);
				break;
		}
	}

	/** Briefly flash the password layout background. */
	protected void playErrorAnimation() {
		// Requires the layout background to be a TransitionDrawable. It runs forward for 250 ms,
		// and the reverse posted after 250 ms returns it to its first layer. The no-argument
		// Handler needs a looper thread, so this is called from the UI thread.
		TransitionDrawable background = (TransitionDrawable) this.passwordLayout.getBackground();
		background.startTransition(250);

		new Handler().postDelayed(() -> reverseFlash(background), 250);
	}

	private void init() {
		// A count of zero or below means the digit attempts were used up, so the screen opens on
		// the password field instead.
		if (AppPreferences.getAttemptsLeft(context, 0) <= 0) {
			enterLockMode();
		} else {
			enterUnlockMode();
		}

		// Created before bindViews and before refreshUi, which reads the stored code from it.
		this.passCodeStore = new AppPreferences(this.context);

		bindViews();
	}

	/** Bind Resources */
	private void bindViews() {
		// Every view is looked up on the Activity behind context, so in the fragment variant these
		// ids must exist in the fragment's host activity.
		titleView = ((Activity) this.context).findViewById(R.id.passLockTitle);
		attemptsLeftView = ((Activity) this.context).findViewById(R.id.passLockAttemptsLeft);
		attemptsLeftView.setVisibility(View.INVISIBLE);
		passwordLayout = ((Activity) this.context)
				.findViewById(R.id.passLockPasswordLayout);
		passCodeView = ((Activity) this.context).findViewById(R.id.passCode);
		passCodeView.setOnPassCodeFilledListener(createFilledListener());
		passwordField = ((Activity) this.context).findViewById(R.id.passLockPassword);
		passwordField.setOnEditorActionListener(createEditorListener());
		passwordButton = ((Activity) this.context).findViewById(R.id.passLockPasswordButton);
		passwordButton.setOnClickListener(createClickListener());
	}

	private PassCodeInputView.PassCodeFilledListener createFilledListener() {
		return () -> this.onPasscodeFilled();
	}

	/**
	 * processInput may change stage or mode first, so the later calls see the new values.
	 * scheduleClear only posts the clearing, so showResetDialog still reads the entered digits.
	 * Example: in settings stage 2 a wrong code keeps stage 2, isAllowed(2, 0) is true, and one
	 * attempt is counted. A valid code in stage 0 moves to stage 1, where isAllowed(1, 0) is false
	 * and nothing is counted.
	 */
	private void onPasscodeFilled() {
		this.processInput(this.stage);
		this.scheduleClear();
		this.showResetDialog(this.mode, this.stage);
		this.refreshUi(this.mode, this.stage);
		this.updateMenuItems(this.mode, this.stage);
	}

	private TextView.OnEditorActionListener createEditorListener() {
		return (textView, actionId, keyEvent) -> this.onEditorAction(textView, actionId, keyEvent);
	}

	private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		this.checkPassword(textView, this.stage);

		// Returning false lets the framework still run its default handling for the editor action;
		// this path does not call showResetDialog or refreshUi, unlike the button.
		return false;
	}

	private View.OnClickListener createClickListener() {
		return view -> this.onButtonClick(view);
	}

	private void onButtonClick(View view) {
		this.checkPassword(this.passwordField, this.stage);
		this.showResetDialog(this.mode, this.stage);
		this.refreshUi(this.mode, this.stage);
	}

	private void processInput(int stage) {
		// At app start the branch depends on the stored code: longer than four characters means
		// plain unlock, a four-character code still in use means verifying it before choosing a
		// longer one, and otherwise the new code is entered and confirmed.
		if (this.launchedAtAppStart) {
			if (this.passCodeStore.getPassCode().length() > 4) {
				if (this.passCodeStore.getPassCode().compareTo(this.passCodeView.getPassCode())
				        == 0) {
					if (this.launchedAtAppStart && !this.isCalledFromOther())
						this.context.startActivity(this.getLaunchIntent());

					AppPreferences.setTimePaused(this.context);
					AppPreferences.clearAttemptsLeft(context);
					this.finishWithResult();
				} else {
					passCodeView.animateFieldsFlash();
					this.scheduleClear();
					this.stage = 4;
				}
			} else if (this.useFourDigit) {
				if (this.passCodeStore.getPassCode().compareTo(this.passCodeView.getPassCode())
				        == 0) {
					this.useFourDigit = false;
					// The new code is entered from the first stage, also after a wrong try.
					this.stage = 0;

					this.passCodeView.findViewById(R.id.linearLayoutPass5).setVisibility(View.VISIBLE);
					this.passCodeView.findViewById(R.id.linearLayoutPass6).setVisibility(View.VISIBLE);
					AppPreferences.clearAttemptsLeft(context);
				} else {
					passCodeView.animateFieldsFlash();
					this.scheduleClear();
					this.stage = 4;
				}
			} else {

				// Same stage 0 and 1 logic as the settings flow below, except that a confirmed
				// code finishes the activity instead of going back.
				switch (stage) {
				case 0:
					if (PinValidator.isValid(passCodeView.getPassCode())) {
						this.firstPasscode = passCodeView.getPassCode();
						this.stage = 1;
						this.wrongEntry = false;
					} else {
						this.attemptsLeftView.setVisibility(View.VISIBLE);
						this.attemptsLeftView.setText(LocalizedStrings.getString(this.context, 165));
						this.wrongEntry = true;
					}
					break;
				case 1:
					if (this.firstPasscode.compareTo(this.passCodeView.getPassCode()) == 0) {
						this.passCodeStore.setPassCode(firstPasscode);

						if (this.launchedAtAppStart) {
							if (!this.isCalledFromOther())
								this.context.startActivity(this.getLaunchIntent());
						}

						AppPreferences.setTimePaused(this.context);
						AppPreferences.clearAttemptsLeft(context);
						this.finishWithResult();
					} else
						passCodeView.animateFieldsFlash();
					break;
				default:
					break;
				}
			}
		} else {
			// In stages 2 and 3 the entry is compared with originalPasscode. Stage 2 clears the
			// stored code and leaves, while stage 3 returns to stage 0 so that a new code is
			// entered and confirmed.
			switch (stage) {
				case 0:
					if (PinValidator.isValid(passCodeView.getPassCode())) {
						this.firstPasscode = passCodeView.getPassCode();
						this.stage = 1;
						this.wrongEntry = false;
					} else {
						this.attemptsLeftView.setVisibility(View.VISIBLE);
						this.attemptsLeftView.setText(LocalizedStrings.getString(this.context, 165));
						this.wrongEntry = true;
					}
					break;
				case 1:
					if (this.firstPasscode.compareTo(this.passCodeView.getPassCode()) == 0) {
						this.passCodeStore.setPassCode(firstPasscode);
						AppPreferences.clearAttemptsLeft(context);
						this.goBack();
					} else
						passCodeView.animateFieldsFlash();
					break;
				case 2:
					if (this.originalPasscode.compareTo(this.passCodeView.getPassCode()) == 0) {
						this.passCodeStore.clearPassCode();
						AppPreferences.clearAttemptsLeft(context);
						this.goBack();
					} else
						passCodeView.animateFieldsFlash();
					break;
				case 3:
					if (this.originalPasscode.compareTo(this.passCodeView.getPassCode()) == 0) {
						this.stage = 0;
						AppPreferences.clearAttemptsLeft(context);
					} else
						passCodeView.animateFieldsFlash();
					break;
				default:
					break;
				}
		}
	}

	/**
	 * Compare the entered password with the stored one and continue
	 * according to the current stage.
	 */
	private void checkPassword(TextView textView, int stage) {
		// A null stored password is handled as a mismatch. A mismatch clears the field and
		// flashes, and counting the failure is left to showResetDialog on the button path. In the
		// settings flow only stages 2 and 3 act: 2 removes the code, and 3 switches to the digit
		// view at stage 0.
		if (getStoredPasscode() != null
		        && getStoredPasscode().compareTo(textView.getText().toString()) == 0) {
			this.clearState();
			if ((this.launchedAtAppStart)) {
				this.hideKeyboard(this.passwordField.getWindowToken());
				if (!this.isCalledFromOther())
					this.context.startActivity(this.getLaunchIntent());
				this.finishWithResult();
			} else {
				this.clearState();
				switch (stage) {
				case 2:
					this.passCodeStore.clearPassCode();
					this.hideKeyboard(this.passwordField.getWindowToken());
					this.goBack();
					break;
				case 3:
					this.mode = 0;
					this.stage = 0;
					this.passCodeView.clear();

					this.refreshUi(this.mode, this.stage);
					this.updateMenuItems(this.mode, this.stage);
					break;
				}
			}
		} else {
			textView.setText("");
			this.playErrorAnimation();
		}
	}

	/**
	 * getCallingActivity is null unless the screen was started for a result, so this is true only
	 * when a different component asked for a result; the launch intent is then skipped and that
	 * caller continues instead.
	 */
	private boolean isCalledFromOther() {
		return this.hostActivity.getCallingActivity() != null
				&& !this.hostActivity.getCallingActivity().equals(this.hostActivity.getComponentName());
	}

	private void scheduleClear() {
		// Even with a 1 ms delay, the clearing runs only after the current handler returns, so the
		// rest of the current input pass still reads the entered code.
		new Handler().postDelayed(() -> this.clearPassCode(), 1);
	}

	private void clearPassCode() {
		passCodeView.clear();
	}

	/**
	 * Display the remaining attempts when three or fewer are left.
	 */
	private void updateAttempts(int mode, int stage) {
		if (!wrongEntry) {
			this.attemptsLeftView.setVisibility(View.INVISIBLE);
		}

		// Example: with 3 attempts left in an allowed mode and stage the count is shown; with 4
		// left the view stays hidden unless wrongEntry kept it visible.
		if (this.isValidMode(mode) && isAllowed(stage, mode)) {
			int attemptsLeft = AppPreferences.getAttemptsLeft(context, mode);
			if (attemptsLeft <= 3) {
				this.attemptsLeftView.setVisibility(View.VISIBLE);
				this.attemptsLeftView.setText(LocalizedStrings.getString(this.context, 126, attemptsLeft));
			}
		}
	}

	/** Count a failed attempt and show the dialog once no attempts are left. */
	private void showResetDialog(int mode, int stage) {
		// Returns early when no password is stored, or the mode or stage is not counted.
		if (TextUtils.isEmpty(this.getStoredPasscode()) || !this.isValidMode(mode) 
				|| !this.isAllowed(stage, mode))
			return;

		// A failure is counted only when the digit view differs from the stored code and no access
		// token exists. When the count reaches zero from mode 0, the screen switches to the
		// password field and the change item is disabled. From mode 1, app data is reset and the
		// dialog keeps only its positive button, which starts the launch intent. Example: mode 0,
		// stage 2, 1 left and a wrong entry gives 0, so the next refreshUi shows the password
		// field.
		if (this.passCodeStore.getPassCode().compareTo(this.passCodeView.getPassCode()) != 0
				&& !new AccountAuthenticator(this.getContext(), this.getAccountConfig()).hasAccessToken()
		) {
			AppPreferences.decrementAttemptsLeft(this.context, mode);
			if (AppPreferences.getAttemptsLeft(this.context, mode) <= 0) {
				final int newMode = mode == 0 ? 1 : 0;
				final BaseDialog resetDialog = UiUtils.createHtmlDialog(this.context,
						LocalizedStrings.getString(this.context, 103),
						LocalizedStrings.getString(this.context, newMode == 0 ? 164 : 127));
				if (newMode == 0) {
					this.resetAppData();
					resetDialog.getNegativeButton().setVisibility(View.GONE);

					resetDialog.getPositiveButton().setOnClickListener(
							view -> this.onResetClick(resetDialog, view));

				} else {
					this.enterLockMode();
					this.setMenuEnabled(false);
				}

				resetDialog.create();
				resetDialog.show();
				this.attemptsLeftView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void onResetClick(BaseDialog resetDialog, View view) {
		this.launchIntent();
		resetDialog.cancel();
	}

	private void launchIntent() {
		this.context.startActivity(this.getLaunchIntent());
	}

	/** Log out, clear local data and remove the account. */
	private void resetAppData() {
		// Logs out, clears the DCIM folder, sets the forced-logout flag, then removes the account
		// registered under the app title.
		new AppPreferences(this.getContext()).logOut();
		FileHelper.clearDcimDir(this.getContext());
		AppPreferences.setForceLogout(this.context, true);

		AccountAuthenticator accountAuthenticator = new AccountAuthenticator(this.context, getAccountConfig());
		accountAuthenticator.removeAccount(accountAuthenticator.getAppTitle());
	}

	/**
	 * The fragment's context wins when both are present, and the result is null when neither is
	 * set or the fragment is detached.
	 */
	private Context getContext() {
		Context context = null;

		if (preferenceFragment != null) {
			context = preferenceFragment.getContext();
		} else if (hostActivity != null) {
			context = hostActivity;
		}

		return context;
	}

	protected AccountConfig getAccountConfig() {
		return new AccountConfig(this.context.getPackageName());
	}

	private static void reverseFlash(TransitionDrawable background) {
		background.reverseTransition(250);
	}

	private boolean isValidMode(int mode) {
		return mode == 0 || mode == 1;
	}

	/**
	 * Since && binds tighter than ||, this is true for any stage in mode 1, and in mode 0 only for
	 * stages other than 0 and 1: (3, 0) is true, (0, 0) is false and (0, 1) is true.
	 */
	private boolean isAllowed(int stage, int mode) {
		return (stage != 1 && stage != 0) && mode == 0 || mode == 1;
	}
}
