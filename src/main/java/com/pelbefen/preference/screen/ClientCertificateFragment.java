/*
 * Settings fragment for choosing a client certificate. The view logic lives in
 * CertificatePreferenceView, which is created with each view. This fragment forwards activity
 * results to it and reloads its texts and alias on resume. Each pause reinitializes SSL pinning.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.CertificateListener;
import unnamed.CertificatePreferenceView;
import unnamed.FragmentCounter;
import unnamed.LocalizedStrings;
import com.pelbefen.tasks.coda.R;
import unnamed.SslPinning;

public class ClientCertificateFragment extends BaseFragment implements CertificateListener {
    private CertificatePreferenceView certificateHelper;
    private FragmentCounter navigator;

    @Override
    protected void onContextReady(final Context context) {
        bindHostContext(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.client_certificate_layout, container, false);
        // Recreated with each view, so onResume and onActivityResult rely on onCreateView having
        // run.
        certificateHelper = new CertificatePreferenceView(getActivity(), view, this, new AppPreferences(getActivity()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same title-counter pattern as the other settings fragments, with a different localized
        // index.
        navigator.setCount(LocalizedStrings.getString(getActivity(), 32), navigator.getCount(this));
        certificateHelper.refreshTexts();
        // Reloaded on every resume so a certificate picked elsewhere shows up.
        certificateHelper.reloadAlias();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is forwarded, and super is not called.
        certificateHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reinitialized on every pause, after the user may have changed the certificate.
        SslPinning.init(getActivity());
    }

    private void bindHostContext(final Context context) {
        navigator = (FragmentCounter) context;
    }

    @Override
    public void onCertificateCleared() {
        certificateHelper.requestCertificate(this);
    }
}
