/*
 * Shows a titled, horizontal list of promoted apps, plus a localized "more apps" link that opens a
 * referral store after an alert. newInstance stores the title and app list as arguments, which
 * onCreate reads back. onViewCreated builds one PromoAppCell per app, registers each with
 * ContentManager and hands them to an HPromoAppAdapter. The fragment listens to ContentManager
 * only while resumed and uses the app-id-to-position map from setupCells to redraw a single row,
 * or the whole adapter when a notification carries no data. The alert's callback launches
 * DMNReferralStoreActivity.
 */
package com.obsazo.dsh_64.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.HPromoAppAdapter;
import com.obsazo.dsh_64.cells.PromoAppCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DMOManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.PromoApp;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromoAppFragment extends Fragment implements ContentManager.NotificationListener, Serializable, View.OnClickListener {

    public static final String KEY_TITLE = "title";
    public static final String KEY_PROMO_APPS = "promo_apps";

    public final String TAG = this.getClass().getName();
    private final int CELL_LAYOUT = R.layout.item_promo_app;

    private View m_rootView;
    private TextView m_TitleView;
    private TextView m_MoreAppsTextView;
    private RecyclerView m_ListView;
    private RecyclerView.Adapter<?> m_Adapter;

    private String m_Title;
    private ArrayList<PromoApp> m_PromoApps;

    /**
     * Maps getAppId() of each promo app to its cell index. setupCells fills it and notify reads
     * it; a repeated app id keeps the last index.
     */
    private HashMap<String, Integer> m_HashBookIdPosition;

    public PromoAppFragment()
    {
    }

    /**
     * onCreate reads getArguments() unchecked, so instances need these arguments, normally
     * supplied by this factory.
     */
    public static PromoAppFragment newInstance(String i_Title, ArrayList<PromoApp> i_PromoApps) {
        PromoAppFragment _fragment = new PromoAppFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, i_Title);
        args.putSerializable(KEY_PROMO_APPS, i_PromoApps);
        _fragment.setArguments(args);
        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_HashBookIdPosition = new HashMap<>();
        m_Title = getArguments().getString(KEY_TITLE);
        // This is an unchecked cast of the Serializable back to ArrayList<PromoApp>; a null value
        // means no list or adapter is built.
        m_PromoApps = (ArrayList<PromoApp>) getArguments().getSerializable(KEY_PROMO_APPS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.fragment_promo_app, container, false);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.fragment_pa_title);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.fragment_pa_list);
        m_MoreAppsTextView = (TextView) m_rootView.findViewById(R.id.fragment_pa_more_apps);
        m_TitleView.setText(m_Title);
        // The title and the link both use the primary color parsed from DSHContentHelper.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        m_TitleView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        m_MoreAppsTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_APPS_MORE));
        m_MoreAppsTextView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        // This fragment is the link's click listener, and onClick routes the click by view id.
        m_MoreAppsTextView.setOnClickListener(this);

        RecyclerView.ItemAnimator itemAnimator = m_ListView.getItemAnimator();
        // Disabling change animations lets notifyItemChanged refresh a row without the default
        // cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }

        // The bar starts hidden and is shown only when a non-null app list yields zero cells.
        setProgressBarVisibility(View.INVISIBLE);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (m_PromoApps != null) {
            ArrayList<PromoAppCell> _list = setupCells(m_PromoApps);
            fillList(_list);

            if(_list.size() == 0) {
                setProgressBarVisibility(View.VISIBLE);
            }
        }

        // Fonts are applied here, after onCreateView has already found both text views.
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TitleView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_MoreAppsTextView, getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because removal happens in onPause, notify receives notifications only between onResume
        // and onPause.
        ContentManager.addNotificationListener(this);
        m_ListView.setAlpha(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onDestroyView() {
        // Cells registered in setupCells are unregistered together with their view.
        if (m_Adapter != null) {
            for (PromoAppCell _cell : ((HPromoAppAdapter) m_Adapter).getSource()) {
                ContentManager.removeNotificationListener(_cell);
            }
        }
        super.onDestroyView();
    }

    public void setProgressBarVisibility(int visibility)
    {
        // The bar is fetched on every call, so m_rootView must already be inflated.
        ProgressBar _progressBar = (ProgressBar) m_rootView.findViewById(R.id.fragment_pa_progressBar);
        _progressBar.setVisibility(visibility);
    }

    protected ArrayList<PromoAppCell> setupCells(List<PromoApp> i_PromoApps) {
        ArrayList<PromoAppCell> _list = new ArrayList<>();
        for (int i = 0; i < i_PromoApps.size(); i++) {
            PromoAppCell _newCell = new PromoAppCell(i_PromoApps.get(i));
            // Each cell is registered so it can react to ContentManager itself, and onDestroyView
            // unregisters these same cells through getSource().
            ContentManager.addNotificationListener(_newCell);
            _list.add(i, _newCell);
            m_HashBookIdPosition.put(i_PromoApps.get(i).getAppId(), i);
        }

        return _list;
    }

    protected void fillList(final ArrayList<PromoAppCell> i_PromoAppCells) {
        m_Adapter = new HPromoAppAdapter(i_PromoAppCells, getContext());
        final RecyclerView.LayoutManager _layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) _layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);

        // The block runs at once when called on the UI thread; otherwise it is queued to that
        // thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_ListView.setAdapter(m_Adapter);
                m_ListView.setLayoutManager(_layoutManager);
            }
        });
    }

    /**
     * A new listener is built for each alert. When the dialog invokes it, it vibrates, logs an ad
     * action through DMOManager and starts DMNReferralStoreActivity from this fragment's activity.
     * The id argument is not checked, so any dialog button that triggers it opens the store.
     */
    private DialogInterface.OnClickListener getReferralStoreDialogCallback()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                VibrationManager.vibrate();
                DMOManager.getInstance().logAdAction();
                Intent intent = new Intent(getActivity(), DMNReferralStoreActivity.class);
                startActivity(intent);
            }
        };
    }

    /******************* CONTENT MANAGER NOTIFICATION *************/
    @Override
    public void notify(int i_NotificationType, final HashMap<String, Object> i_Data)
    {
        switch (i_NotificationType)
        {
            case 814:
            {
                // Example: {"promo_app_id": "app3"}, with "app3" at index 1, calls
                // notifyItemChanged(1). A missing key or an unknown id is ignored.
                if (i_Data != null) {
                    if (i_Data.containsKey("promo_app_id")) {
                        final String id = (String) i_Data.get("promo_app_id");
                        if (m_HashBookIdPosition.containsKey(id)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is checked inside the runnable because it stays
                                    // null when onViewCreated found no app list.
                                    if (m_Adapter != null) {
                                        m_Adapter.notifyItemChanged(m_HashBookIdPosition.get(id));
                                    }
                                }
                            });
                        }
                    }
                }
                else // if data is null, we need a full refresh because we do not know what has changed
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (m_Adapter != null) {
                                ((HPromoAppAdapter) m_Adapter).refresh();
                            }
                        }
                    });
                }
            }
            default:
                break;
        }
    }

    /******************* ON CLICK *********************************/
    @Override
    public void onClick(View view)
    {
        // Every click delivered here vibrates, before the id check.
        VibrationManager.vibrate();
        switch (view.getId()) {
            case R.id.fragment_pa_more_apps:
            {
                // The store is not opened directly: it opens only when AlertManager invokes the
                // callback from getReferralStoreDialogCallback.
                AlertManager.getInstance().show(AlertManager.ALERT_TYPE.OPEN_EXTERNAL_LINK, getReferralStoreDialogCallback(), getContext());
                break;
            }
            default:
                break;
        }
    }

}
