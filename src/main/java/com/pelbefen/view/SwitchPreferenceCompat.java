/*
 * A checkbox preference that keeps its checked-state behaviour but is drawn from the app's
 * preference_switch layout, which is set at construction.
 */
package com.pelbefen.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.pelbefen.tasks.coda.R;

public class SwitchPreferenceCompat extends CheckBoxPreference {

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setLayoutResource(R.layout.preference_switch);
    }
}
