package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Credentials step of the login flow. Its view callbacks are all no-ops.
 */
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
    
    private void bindForm(final View view) {
        // The fragment's resource fields hold the image, the tablet image and the logo, in the
        // order the presenter takes them.
        this.loginSettings = new CredentialsFormPresenter(this.getActivity(), view, this.accountSettings, this.titleResId, this.iconResId, this.layoutResId) {
            @Override
            public void showLoading() {
            }
            
            @Override
            public void showData(final Object content) {
            }
            
            @Override
            public void showMessage(final String message) {
            }
            
            @Override
            public void setBusy(final boolean active) {
            }
            
            @Override
            public void hideLoading() {
            }
            
            @Override
            public void showError(final Object error) {
            }
            
            @Override
            public void showEmpty() {
            }
        };
        // Clears the form once it is bound, so a newly shown step starts out empty.
        this.loginSettings.clearData();
    }
}
