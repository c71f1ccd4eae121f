/*
 * Settings tile showing whether a passcode is stored, with a switch and a change button that both
 * open the pass lock fragment. Each action passes a status and the saved passcode as fragment
 * arguments: 0 when the switch is turned on, 2 when it is turned off, and 3 for the change button.
 * The fragment is shown only if a fragmentListener has been set.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelbefen.preference.screen.PassLockInputFragment;

public class PassCodeSettingsTile {
    public String savedPasscode;
    public FragmentListener fragmentListener;
    protected Context context;
    protected TextView titleView;
    protected SwitchCompat passcodeSwitch;
    protected Button changeButton;

    private final PassLockInputFragment preferenceFragment;

    public PassCodeSettingsTile(final Activity activity, String savedPasscode, final PassLockInputFragment prefFragment) {
        this.context = activity;
        this.savedPasscode = savedPasscode;

        this.preferenceFragment = prefFragment;
        bindViews(activity);
        updateLabels();
        // Listeners are attached after bindViews sets the switch, so that initial setChecked does
        // not open the pass lock.
        setListeners();
    }

    private void bindViews(final Activity activity) {
        titleView = activity.findViewById(R.id.passcode_tile);
        this.passcodeSwitch = activity.findViewById(R.id.passcode_switch);
        this.passcodeSwitch.setChecked(savedPasscode != null && !savedPasscode.isEmpty());
        changeButton = activity.findViewById(R.id.passcode_button_change);
        // Enabled from the switch state at construction only; toggling the switch later does not
        // update it.
        changeButton.setEnabled(this.passcodeSwitch.isChecked());
    }

    private void setListeners() {
        this.passcodeSwitch.setOnCheckedChangeListener(createSwitchListener());
        this.changeButton.setOnClickListener(createChangeListener());
    }

    private void onSwitchChanged(CompoundButton compoundButton, boolean isOn) {
        this.openPassLock(isOn ? 0 : 2);
    }

    private CompoundButton.OnCheckedChangeListener createSwitchListener() {
        return (compoundButton, isOn) -> onSwitchChanged(compoundButton, isOn);
    }

    private void onChangeClick(View view) {
        this.openPassLock(3);
    }

    private View.OnClickListener createChangeListener() {
        return view -> this.onChangeClick(view);
    }

    private void openPassLock(int status) {
        Bundle args = new Bundle();
        args.putInt("passLockPreferenceStatus", status);
        args.putString("oldPassLockValue", savedPasscode);
        // The arguments are replaced on every call, so the fragment sees only the latest status.
        this.preferenceFragment.setArguments(args);

        if (this.fragmentListener != null)
            this.fragmentListener.onFragmentAdded(this.preferenceFragment, "PassLockFragment");
    }

    public void updateLabels() {
        try {
            boolean isOn = this.passcodeSwitch.isChecked();
            titleView.setText(LocalizedStrings.getString(this.context, (isOn ? 144 : 145)));
            changeButton.setText(LocalizedStrings.getString(this.context, 5));
        } catch (NullPointerException e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
    }
}
