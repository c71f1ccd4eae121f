package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Login screen fragment that inflates the login URL layout.
 */
public class LoginUrlFragment extends SetupFragmentBase {

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_url, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view callbacks are left empty, so loading, errors and messages show nothing on this
        // screen. clearData() on the next step builds the form.
        loginSettings = new BaseAccountSetup(getActivity(), view, accountSettings, navigator, titleResId, iconResId, layoutResId) {
            @Override
            public void showLoading() {
            }

            @Override
            public void showData(Object data) {
            }

            @Override
            public void showMessage(String msg) {
            }

            @Override
            public void setBusy(boolean isBusy) {
            }

            @Override
            public void hideLoading() {
            }

            @Override
            public void showError(Object e) {
            }

            @Override
            public void showEmpty() {
            }

            @Override
            public void onGlobalEvent(String eventType) {
            }
        };

        loginSettings.clearData();
    }

}
