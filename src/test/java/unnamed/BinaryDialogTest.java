/*
 * Checks the two-button dialog that UiUtils.createDialog builds, shown over a plain
 * AppCompatActivity that Robolectric sets up: title, message and button texts land in their views,
 * each button calls its listener, and an empty title or null content view hides that part while a
 * null negative listener dismisses the dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbefen.tasks.coda.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two-button dialog the app builds through UiUtils.createDialog. */
@RunWith(RobolectricTestRunner.class)
public class BinaryDialogTest {
    /**
     * An instance field, so JUnit gives each test a freshly set-up activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Looks the view up by id in the dialog's inflated view; the cast requires a TextView there.
     */
    private static String text(BaseDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTextsAndCallsBackOnEachButton() {
        // Records calls in order, so the assertion checks both that each listener ran and that
        // they ran in click order.
        List<String> calls = new ArrayList<>();
        BaseDialog dialog = UiUtils.createDialog(activity, "Log out", "Do you want to log out?", null,
                "Yes", "No", v -> calls.add("positive"), v -> calls.add("negative"));
        dialog.show();

        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Log out", text(dialog, R.id.title));
        assertEquals("Do you want to log out?", text(dialog, R.id.dialog_message));
        assertEquals("Yes", dialog.getPositiveButton().getText().toString());
        assertEquals("No", dialog.getNegativeButton().getText().toString());

        dialog.getPositiveButton().performClick();
        dialog.getNegativeButton().performClick();
        assertEquals(List.of("positive", "negative"), calls);
    }

    @Test
    public void missingPartsAreHiddenAndNegativeCancelsByDefault() {
        // Empty title, null content view and null listeners for both buttons.
        BaseDialog dialog = UiUtils.createDialog(activity, "", "Message only", null, "OK", "Cancel", null, null);
        dialog.show();

        assertEquals(View.GONE, dialog.getView().findViewById(R.id.title).getVisibility());
        // The content view is hidden because null was passed for it.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.dialog_content_view).getVisibility());
        dialog.getNegativeButton().performClick();
        // With no negative listener, the negative button dismisses the dialog.
        assertFalse(dialog.getDialog().isShowing());
    }
}
