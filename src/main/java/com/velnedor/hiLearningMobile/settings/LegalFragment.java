/*
 * Shows fixed terms of use: onCreateView only inflates legal_fragment against the container
 * without attaching it, and holds no state or handlers.
 */
package com.velnedor.hiLearningMobile.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnedor.hiLearningMobile.R;

/**
 * The terms of use, shown over the settings.
 */
public class LegalFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.legal_fragment, container, false);
    }
}
