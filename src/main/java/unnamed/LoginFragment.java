/*
 * Shows the login step, keeping one presenter across view recreations and stopping any running
 * authorization when paused.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public class LoginFragment extends CredentialsFragment {

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        if (presenter == null) {
            presenter = new LoginStepPresenter(getActivity(), view, accountSettings, navigator, rememberMe,
                    username, imageResId, tabletImageResId, logoResId, appComponent, redirectScheme);
        } else {
            ((LoginStepPresenter) presenter).rootView = view;
        }
        presenter.initialize();
    }

    @Override
    public void onPause() {
        super.onPause();
        AuthManager.getInstance().cancelAuthorization();
    }
}
