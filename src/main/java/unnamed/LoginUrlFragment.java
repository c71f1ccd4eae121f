/*
 * Shows the login_url layout and attaches a BaseAccountSetup presenter to it. Its step, server,
 * token and event callbacks are all empty, so only the form itself is active. The presenter is
 * created in onViewCreated, once the view exists, and initialized at once.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoginUrlFragment extends SetupFragmentBase {

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_url, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view callbacks are left empty, so loading, errors and messages show nothing on this
        // screen. initialize() on the next step builds the form.
        presenter = new BaseAccountSetup(getActivity(), view, accountSettings, navigator, imageResId, tabletImageResId, logoResId) {
            @Override
            public void startCredentialsCheck() {
            }

            @Override
            public void onIdsParametersResult(Object result) {
            }

            @Override
            public void onStepStatus(String status) {
            }

            @Override
            public void requestHybridFlowSettings(boolean hasAccessToken) {
            }

            @Override
            public void onServerChecked() {
            }

            @Override
            public void onHybridFlowSettingsResult(Object response) {
            }

            @Override
            public void clearTokens() {
            }

            @Override
            public void onGlobalEvent(String eventType) {
            }
        };

        // Assigned to the presenter field, so the presenter lives as long as the fragment keeps
        // it.
        presenter.initialize();
    }

}
