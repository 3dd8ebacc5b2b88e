/*
 * Displays a titled, horizontally scrolling list of product bundles and keeps single rows in step
 * with ContentManager notifications. newInstance packs the title, description and bundle list into
 * the arguments, and onCreate unpacks them. onViewCreated turns each bundle into a
 * ProductBundleCell, registers it as its own listener and hands the cells to an
 * HProductBundleAdapter. While resumed, the fragment also listens itself, and notify uses the
 * id-to-position map built in setupCells to redraw one row, or the whole adapter when no data
 * comes with the notification.
 */
package com.obsazo.dsh_64.fragments;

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
import com.obsazo.dsh_64.adapters.HProductBundleAdapter;
import com.obsazo.dsh_64.cells.ProductBundleCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.ProductBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductBundleFragment extends Fragment implements ContentManager.NotificationListener {

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    /**
     * These argument keys are written by newInstance and read back by onCreate, so both sides must
     * use the same strings.
     */
    public static final String KEY_PRODUCT_BUNDLES = "product_bundles";

    public final String TAG = this.getClass().getName();

    private View m_rootView;
    private TextView m_TitleView;
    private TextView m_DescriptionView;
    private RecyclerView m_ListView;
    private RecyclerView.Adapter<?> m_Adapter;

    private String m_Title;
    private String m_Description;
    private ArrayList<ProductBundle> m_ProductBundles;

    /**
     * Maps each bundle's getId() to its index in the cell list. setupCells fills it and notify
     * reads it to choose the row for notifyItemChanged; if two bundles share an id, the later
     * index wins.
     */
    private HashMap<String, Integer> m_HashBookIdPosition;

    public ProductBundleFragment()
    {
    }

    /**
     * onCreate reads getArguments() without a null check, so instances need these arguments,
     * normally supplied by this factory; the list is stored as a Serializable.
     */
    public static ProductBundleFragment newInstance(String i_Title, String i_Description, ArrayList<ProductBundle> i_ProductBundles) {
        ProductBundleFragment _fragment = new ProductBundleFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, i_Title);
        args.putString(KEY_DESCRIPTION, i_Description);
        args.putSerializable(KEY_PRODUCT_BUNDLES, i_ProductBundles);
        _fragment.setArguments(args);
        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_HashBookIdPosition = new HashMap<>();
        m_Title = getArguments().getString(KEY_TITLE);
        m_Description = getArguments().getString(KEY_DESCRIPTION);
        m_ProductBundles = (ArrayList<ProductBundle>) getArguments().getSerializable(KEY_PRODUCT_BUNDLES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.fragment_product_bundle, container, false);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.fragment_pb_title);
        m_DescriptionView = (TextView) m_rootView.findViewById(R.id.fragment_pb_desc);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.fragment_pb_list);
        m_TitleView.setText(m_Title);
        m_TitleView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_DescriptionView.setText(m_Description);

        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TitleView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_DescriptionView, getContext());

        // Turning off change animations makes notifyItemChanged redraw a row in place instead of
        // cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = m_ListView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }

        // The progress bar starts hidden; onViewCreated shows it only when the bundle list is
        // empty.
        setProgressBarVisibility(View.INVISIBLE);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (m_ProductBundles != null) {
            ArrayList<ProductBundleCell> _list = setupCells(m_ProductBundles);
            fillList(_list);

            // A non-null but empty list shows the progress bar. A null list creates no adapter,
            // and the bar stays hidden.
            if(_list.size() == 0) {
                setProgressBarVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered only between onResume and onPause, so notifications sent
        // while the fragment is paused do not update the list.
        ContentManager.addNotificationListener(this);
        m_ListView.setAlpha(1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cells may hold open popovers, and each one is dismissed before the fragment leaves the
        // foreground.
        if (m_Adapter != null) {
            ArrayList<ProductBundleCell> list = ((HProductBundleAdapter)m_Adapter).getSource();

            for (int i = 0; i < list.size(); i++) {
                ProductBundleCell cell = list.get(i);
                cell.dismissPopoverIfNeeded();
            }
        }

        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onDestroyView() {
        if (m_Adapter != null) {
            ArrayList<ProductBundleCell> list = ((HProductBundleAdapter)m_Adapter).getSource();
            for (int i = 0; i < list.size(); i++) {
                ContentManager.removeNotificationListener(list.get(i));
            }
        }
        super.onDestroyView();
    }

    public void setProgressBarVisibility(int visibility)
    {
        // The bar is looked up on each call, so this works only after onCreateView has set
        // m_rootView.
        ProgressBar _progressBar = (ProgressBar) m_rootView.findViewById(R.id.fragment_pb_progressBar);
        _progressBar.setVisibility(visibility);
    }

    protected ArrayList<ProductBundleCell> setupCells(List<ProductBundle> i_ProductBundles) {
        ArrayList<ProductBundleCell> _list = new ArrayList<>();
        for (int i = 0; i < i_ProductBundles.size(); i++) {
            ProductBundleCell _newCell = new ProductBundleCell(i_ProductBundles.get(i));
            // Each cell registers itself with ContentManager here, and onDestroyView removes the
            // same cells through the adapter's getSource().
            ContentManager.addNotificationListener(_newCell);
            _list.add(i, _newCell);
            m_HashBookIdPosition.put(i_ProductBundles.get(i).getId(), i);
        }

        return _list;
    }

    protected void fillList(final ArrayList<ProductBundleCell> i_ProductBundleCells) {
        m_Adapter = new HProductBundleAdapter(i_ProductBundleCells);
        final RecyclerView.LayoutManager _layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) _layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);

        // Activity.runOnUiThread runs the block at once when already on the UI thread, as it is
        // from onViewCreated; otherwise it posts the block to that thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_ListView.setAdapter(m_Adapter);
                m_ListView.setLayoutManager(_layoutManager);
            }
        });
    }

    @Override
    public void notify(int i_NotificationType, final HashMap<String, Object> i_Data) {
        switch (i_NotificationType)
        {
            case 813:
            {
                // Example: data {"product_bundle_id": "b7"}, with "b7" at index 2, redraws only
                // row 2. A missing key or an id not in the map does nothing.
                if (i_Data != null) {
                    if (i_Data.containsKey("product_bundle_id")) {
                        final String id = (String) i_Data.get("product_bundle_id");
                        if (m_HashBookIdPosition.containsKey(id)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
                                ((HProductBundleAdapter) m_Adapter).refresh();
                            }
                        }
                    });
                }
            }
            default:
                break;
        }
    }
}
