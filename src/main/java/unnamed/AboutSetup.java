/*
 * Rebuilds the about_base page from a ModuleInfo. setup clears the page's LinearLayout, then adds
 * the icon and five text rows in a fixed order; the last row is an underlined link that opens
 * AboutActivityThirdPartyLicenses with the module's policy file path. setup must run after the
 * activity's layout is set, because it looks the container up by id and casts its first child.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbefen.preference.screen.AboutActivityThirdPartyLicenses;
import com.pelbefen.tasks.coda.R;

/**
 * Fills the about_base page with the module's icon, title, app version, description and copyright,
 * and a link to the third-party licences of the module's asset.
 */
public class AboutSetup {
    private final Activity activity;
    private final ModuleInfo moduleInfo;

    public AboutSetup(Activity activity, ModuleInfo moduleInfo) {
        this.activity = activity;
        this.moduleInfo = moduleInfo;
    }

    public void setup() {
        // about_base is the only child the toolbar layout adds to its container.
        ViewGroup container = activity.findViewById(R.id.container_layout);
        LinearLayout root = (LinearLayout) container.getChildAt(0);
        // Clearing first means a second call to setup replaces the rows instead of adding a
        // duplicate set.
        root.removeAllViews();

        ImageView icon = new ImageView(activity);
        icon.setImageResource(moduleInfo.getIconResId());
        root.addView(icon);

        addText(root, moduleInfo.getTitle(activity), R.style.Unit4Subheading1);
        addText(root, AppUtils.getAppVersion(activity), R.style.Unit4Body2);
        addText(root, moduleInfo.getDescription(activity), R.style.Unit4Body2);
        addText(root, String.format(activity.getString(R.string.copyright), 2023), R.style.Unit4Body2);

        TextView licences = addText(root, activity.getString(R.string.third_party), R.style.Unit4Body2Blue);
        licences.setPaintFlags(licences.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        licences.setOnClickListener(view -> openLicences());
    }

    /**
     * Returns the view so the caller can still adjust it, as the licence row does when it adds its
     * underline and click handler.
     */
    private TextView addText(LinearLayout root, String text, int style) {
        TextView textView = new TextView(activity);
        UiUtils.setTextAppearanceCompat(textView, style);
        textView.setText(text);
        root.addView(textView);
        return textView;
    }

    private void openLicences() {
        Intent intent = new Intent(activity, AboutActivityThirdPartyLicenses.class);
        intent.putExtra("thirdPartyPolicyFilePath", moduleInfo.getThirdPartyPolicyFile());
        activity.startActivity(intent);
    }
}
