package com.pelbefen.preference.screen;

import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import unnamed.BaseToolbarActivity;
import unnamed.DebugLog;
import unnamed.FileHelper;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

public class AboutActivityThirdPartyLicenses extends BaseToolbarActivity{

    private TextView followingText;
    private TextView policyLink;
    private String thirdPartyPolicyFilePath;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation Config
        setRequestedOrientation(UiUtils.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle(getText(R.string.third_party).toString());

        followingText = (TextView) findViewById(R.id.thirdPartyFollowingText);
        policyLink = (TextView) findViewById(R.id.thirdPartyPolicyLink);
        thirdPartyPolicyFilePath = getIntent() != null ? getIntent().getStringExtra("thirdPartyPolicyFilePath") : null;

        // Only a non-null path makes the link clickable, so the click handler never reads a null
        // path.
        if (thirdPartyPolicyFilePath != null) {
            showPolicyLink();
        }
        else {
            showCopyrightLink();
        }

        // Runs after either branch, so the terms text is set whatever layout was chosen.
        updateCopyrightText();
    }

    @Override
    protected int getToolbarMenuId() {
        // The layout resource returned here is the screen's content, though the method's name
        // refers to a menu.
        return R.layout.activity_about_third_party_licenses;
    }

    @Override
    public Class<?> getParentClass() {
        // Up navigation and pass-lock relaunches elsewhere build their intent from this class.
        return PassLockActivity.class;
    }

    private void showPolicyLink() {
        if (policyLink != null) {
            followingText.setVisibility(View.VISIBLE);
            policyLink.setText(
                    getResources().getString(R.string.view_third_party_report));
            // ORs the underline bit into the existing paint flags, so other flags already set stay
            // on.
            policyLink.setPaintFlags(
                    policyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            policyLink.setGravity(Gravity.CENTER);
            policyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPolicyLinkClicked(view);
                }
            });
        }
    }

    /**
     * The clicked view is ignored; only the stored asset path matters.
     */
    private void onPolicyLinkClicked(final View view) {
        showLicenses(thirdPartyPolicyFilePath);
    }

    private void showCopyrightLink() {
        if (policyLink != null) {
            followingText.setVisibility(View.GONE);
            policyLink.setGravity(Gravity.LEFT);
            policyLink.setText(
                    getResources().getString(R.string.copyright_link));
            UiUtils.setTextAppearanceCompat(policyLink, R.style.Unit4Body2);
        }
    }

    /**
     * Reads the whole asset as one string before the dialog is built, with the screen title reused
     * as the dialog title.
     */
    private void showLicenses(String filePath) {
        String licensesText = FileHelper.readAssetText(this, filePath);

        UiUtils.createFullscreenDialog(this, getText(R.string.third_party).toString(), licensesText).show();
    }

    /**
     * A NullPointerException, for example from a layout without the licenses text view, is logged
     * and swallowed instead of crashing onCreate.
     */
    private void updateCopyrightText() {
        try {
            TextView thirdPartyLicenses = (TextView) findViewById(R.id.thirdPartyLicensesText);
            thirdPartyLicenses.setText(String.format(getString(R.string.copyright_terms), 2023));
        }
        catch (NullPointerException e) {
            DebugLog.logDebug(this.getClass().getName(), "Error when updating Strings: " + e);
        }
    }

}
