/*
 * Builds a numeric text-entry dialog for a preference: it is titled from localized string 174 with
 * the current summary and prefilled with that summary, its positive button stores the text under
 * the preference key when the change listener accepts it, and both buttons close it.
 */
package unnamed;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import androidx.preference.Preference;

public class PreferenceDialogFactory {

    public static EditTextDialog createPickerDialog(Context context, final Preference preference) {
        // Calls toString on the summary, so the preference must have a non-null summary.
        final EditTextDialog dialog = new EditTextDialog(context, RecentsStore.getLocalizedString(context, 174, preference.getSummary()), preference.getSummary().toString());
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceDialogFactory.onPositiveClick(preference, dialog, view);
            }
        });
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceDialogFactory.onNegativeClick(dialog, view);
            }
        });
        dialog.create();
        return dialog;
    }

    private static void onPositiveClick(Preference preference, EditTextDialog dialog, View v) {
        // The listener decides only whether the value is stored; the summary on the next step
        // shows the typed text either way.
        if (preference.callChangeListener(dialog.getText())) {
            preference.getPreferenceManager().getSharedPreferences().edit().putString(preference.getKey(), dialog.getText()).apply();
        }
        preference.setSummary(dialog.getText());
        dialog.cancel();
    }

    private static void onNegativeClick(EditTextDialog dialog, View v) {
        dialog.cancel();
    }
}
