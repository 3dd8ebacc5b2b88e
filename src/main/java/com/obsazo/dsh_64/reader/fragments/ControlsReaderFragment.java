/*
 * Inflates the reader-controls layout without attaching it, because the framework adds the
 * returned view itself. The root then goes to findViewsAndSetListeners, whose body is empty, so no
 * views are looked up and no listeners are set.
 */
package com.obsazo.dsh_64.reader.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsazo.dsh_64.R;

public class ControlsReaderFragment extends Fragment {

    //** OVERRIDDEN METHODS *****************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_controls_reader, container, false);
        findViewsAndSetListeners(vRoot);
        return vRoot;
    }

    //** PRIVATE METHODS ********************************************************

    private void findViewsAndSetListeners(View vRoot) {

    }
}
