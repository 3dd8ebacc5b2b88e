/*
 * Stores the last progress in a field, so a value set before the view exists is still shown once
 * onCreateView inflates the bar.
 */
package com.evtetec.id.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Progress shown over the lightbox while its page loads.
 */
public class DIDProgress extends Fragment {

    private int progress;

    public DIDProgress() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.did_progress_layout, container, false);
        ((ProgressBar) view.findViewById(R.id.did_progress_bar)).setProgress(progress);
        return view;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // getView is null before onCreateView and after the view is destroyed. In those cases only
        // the field changes, and the next view created picks the value up.
        View view = getView();
        if (view != null) {
            ((ProgressBar) view.findViewById(R.id.did_progress_bar)).setProgress(progress);
        }
    }
}
