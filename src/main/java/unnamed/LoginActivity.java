package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.Window;

public class LoginActivity extends AuthenticatorActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_LEFT_ICON must be requested before setContentView, which is why the order here
        // matters for the left icon.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        final AccountConfig config = this.createConfig();
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, config.getLockIconRes());
        this.setContentView(R.layout.login);
        // Not a new account. The zero resource ids are passed on to the fragments as they stand.
        final LoginFlow flow = new LoginFlow(this, config, false, 0, 0, 0);
        // Step 0 shows the URL fragment.
        flow.showStep(0);
    }
    
    protected AccountConfig createConfig() {
        return new AccountConfig(this.getPackageName());
    }
}
