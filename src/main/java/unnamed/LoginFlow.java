/*
 * Drives the login screens by swapping a fragment into the activity's login container: step 1
 * shows the credentials fragment, and any other step shows the URL fragment. Each fragment gets
 * this flow as its TaskCallback, whose onStart moves the flow to step 1.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class LoginFlow implements TaskCallback {
	protected AppCompatActivity activity;

	protected AccountConfig config;

	private final boolean isNewAccount;

	protected int imageRes;

	protected int tabletImageRes;

	protected int logoRes;

	public LoginFlow(final AppCompatActivity activity, final AccountConfig config, final boolean isNewAccount, final int imageRes, final int tabletImageRes, final int logoRes) {
		this.activity = activity;
		this.config = config;
		this.isNewAccount = isNewAccount;
		this.imageRes = imageRes;
		this.tabletImageRes = tabletImageRes;
		this.logoRes = logoRes;
	}

	public void showStep(final int step) {
		this.showFragment(step);
	}

	@Override
	public void onStart() {
		this.showFragment(1);
	}

	@Override
	public void onFinish() {
	}

	/**
	 * Gives each fragment the flow's images, config and itself as navigator before the
	 * transaction. The fragment replaces whatever was in the container and is tagged with its step
	 * number as text.
	 */
	private void showFragment(final int step) {
		final FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
		SetupFragmentBase fragment = new LoginUrlFragment();
		if (step == 1) {
			fragment = new CredentialsFragment();
		}
		fragment.imageResId = this.imageRes;
		fragment.tabletImageResId = this.tabletImageRes;
		fragment.logoResId = this.logoRes;
		fragment.accountSettings = this.config;
		fragment.navigator = this;
		transaction.replace(R.id.loginContainer, fragment, String.valueOf(step));
		transaction.commit();
	}
}
