package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Account setup step: the server address form. A pending reload continues on its own
 * (auto login); a chosen client certificate comes back through onActivityResult.
 */
public class AccountSetupFragment extends SetupFragmentBase implements CertificateListener {
    public boolean pendingReload;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_url, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new LoginFormScreen(getActivity(), view, accountSettings, this, appComponent, navigator,
                imageResId, tabletImageResId, logoResId, pendingReload, redirectScheme);
        presenter.initialize();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((LoginFormScreen) presenter).onCertificateResult(requestCode, resultCode, data);
    }

    @Override
    public void onCertificateCleared() {
        // The server asks for a client certificate: let the user pick one.
        ((LoginFormScreen) presenter).requestCertificate(this);
    }
}
