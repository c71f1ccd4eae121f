package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.SessionPreferenceFragment;

/**
 * Session page of the tablet settings (log out).
 */
public class TasksSessionPreferenceFragment extends SessionPreferenceFragment {
}
