/*
 * Shows the credentials step of login. It inflates the credentials layout and, once the view
 * exists, attaches a form presenter built from the account settings, images and logo that the flow
 * set on the fragment.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CredentialsFragment extends SetupFragmentBase {
    public String username;
    public boolean rememberMe;
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_credentials, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindForm(view);
    }
    
    /**
     * Every presenter callback is overridden with an empty body, so the credential checks, server
     * checks, hybrid-flow settings and token clearing the presenter asks for do nothing here; only
     * initialize runs. The inherited fields passed in must be set before the fragment is shown, as
     * LoginFlow does.
     */
    private void bindForm(final View view) {
        this.presenter = new CredentialsFormPresenter(this.getActivity(), view, this.accountSettings, this.imageResId, this.tabletImageResId, this.logoResId) {
            @Override
            public void startCredentialsCheck() {
            }
            
            @Override
            public void onIdsParametersResult(final Object result) {
            }
            
            @Override
            public void onStepStatus(final String status) {
            }
            
            @Override
            public void requestHybridFlowSettings(final boolean hasAccessToken) {
            }
            
            @Override
            public void onServerChecked() {
            }
            
            @Override
            public void onHybridFlowSettingsResult(final Object response) {
            }
            
            @Override
            public void clearTokens() {
            }
        };
        this.presenter.initialize();
    }
}
