/*
 * Shows a fixed offline notice. onCreateView inflates the layout and finds the title and body text
 * views, and onViewCreated then fills both with localized strings, so the text is set only once
 * those references exist.
 */
package com.obsazo.dsh_64.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.LocalizationManager;

public class OfflineFragment extends Fragment {

    private View m_rootView;
    private TextView m_TitleView;
    private TextView m_BodyView;

    public OfflineFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.fragment_offline, container, false);

        m_TitleView = (TextView) m_rootView.findViewById(R.id.offline_title);
        m_BodyView = (TextView) m_rootView.findViewById(R.id.offline_body);

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The text is fetched from the LocalizationManager singleton each time the view is
        // created, so a recreated view picks up the strings current at that moment.
        m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OFFLINE_MODULE_TITLE));
        m_BodyView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OFFLINE_MODULE_MESSAGE));

    }
}
