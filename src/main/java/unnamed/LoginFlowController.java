/*
 * Drives a login sequence inside the activity's login container: step 0 is account setup, step 1
 * login and step 2 an extra step. Each step adds a new fragment on the shared back stack and
 * records its number in currentStep, which goBack uses to pop one entry and move the counter back.
 * Every fragment gets the same images, account settings, component, redirect scheme and this
 * controller as navigator.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

public class LoginFlowController extends LoginFlow {

    private final String redirectScheme;
    private final BaseAppComponent module;
    private final boolean isFirstAccount;
    /**
     * goBack relies on this number matching the top of the back stack.
     */
    private int currentStep;
    public AppPreferences preferences;

    public LoginFlowController(androidx.appcompat.app.AppCompatActivity activity, AccountConfig config, boolean isFirstAccount, BaseAppComponent module, int imageRes, int tabletImageRes, int logoRes,
                               final String redirectScheme) {
        super(activity, config, isFirstAccount,  imageRes, tabletImageRes,
                logoRes);
        this.redirectScheme = redirectScheme;
        this.module = module;
        this.isFirstAccount = isFirstAccount;
        this.preferences = new AppPreferences(activity);
    }

    public void goBack() {
        // At step 0 nothing is popped.
        if (currentStep == 1) {
            activity.getSupportFragmentManager().popBackStack(); // pop back to the account setup step
            currentStep = 0;
        } else if (currentStep == 2) {
            activity.getSupportFragmentManager().popBackStack(); // pop back to login step
            currentStep = 1;
        }
    }

    @Override
    public void showStep(final int step) {
        // Step 1 through showStep shows an account setup fragment marked for reload, not the login
        // fragment.
        showFragment(step, step == 1);
    }

    @Override
    public void onStart() {
        showFragment(1, false); // 1:login screen
    }

    @Override
    public void onFinish() {
        showFragment(2, true);
    }

    private void showFragment(final int step, final boolean newStep) {
        final androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        SetupFragmentBase fragment = new AccountSetupFragment(); // account setup step by default
        // Any step other than 1 or 2 ends as a plain account setup fragment at step 0; for example
        // showFragment(1, true) gives an account setup fragment with pendingReload and currentStep
        // 1.
        currentStep = 0;

        if (step == 1) { // login screen
            if (newStep) {
                ((AccountSetupFragment)fragment).pendingReload = true;
            } else {
                fragment = new LoginFragment();
                ((LoginFragment)fragment).rememberMe = isFirstAccount;
                ((LoginFragment)fragment).redirectScheme = redirectScheme;
            }
            currentStep = 1;
        } else if (step == 2) {
            fragment = new LoginExtraStepFragment();
            currentStep = 2;
        }

        fragment.imageResId = imageRes;
        fragment.tabletImageResId = tabletImageRes;
        fragment.logoResId = logoRes;
        fragment.accountSettings = config;
        fragment.appComponent = module;
        fragment.navigator = this;
        // This overwrites redirectScheme for every fragment type, including the value already set in
        // the login branch.
        fragment.redirectScheme = redirectScheme;
        transaction.add(R.id.loginContainer, fragment);
        transaction.addToBackStack("loginStack");
        // The commit still goes through after the activity has saved its state, though that change
        // can be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
