/*
 * Builds the shop screen: it splits the configured product bundles into subscription, token and
 * pack lists, then places a child fragment for each non-empty list, plus promo apps, into a fixed
 * series of containers. ShopManager must finish its init (onShopInitDone) before the lists exist.
 * initData fills the lists and asks ShopManager for store products. setupBanners then decides
 * whether the user is a subscriber and calls initBanners to commit the child fragments.
 * ContentManager notifications refresh the subscriber banner image or rerun the banner and section
 * setup, and a promo dialog may be shown each time the fragment starts.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.ShopManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.PromoDialog;
import com.evtetec.Banner;
import com.evtetec.Product;
import com.evtetec.ProductBundle;
import com.evtetec.PromoApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopFragment extends Fragment implements ContentManager.NotificationListener, ShopManager.EventListener, View.OnClickListener
{
    private final String TAG = this.getClass().getName();

    private ArrayList<PromoApp> m_PromoAppList;
    /**
     * Used as a set of the bundle ids listed in the three visible-item parameters; only the keys
     * are read, and each value is true.
     */
    private HashMap<String, Boolean> m_VisibleBundleMap;

    private ArrayList<ProductBundle> m_SubscriptionList;
    private ArrayList<ProductBundle> m_TokenList;
    private ArrayList<ProductBundle> m_PackList;

    private LinearLayout m_Header;

    private ImageView m_BannerView;
    private View m_rootView;

    private ProductBundleFragment m_SubscriptionsFragment;
    private ProductBundleFragment m_TokensFragment;
    private ProductBundleFragment m_PacksFragment;
    private PromoAppFragment m_PromoAppsFragment;
    private View []m_ShopSeparators;

    private boolean m_showSubscriptions;
    private boolean m_showTokens;
    private boolean m_showPacks;
    private boolean m_showPromoApps;
    private boolean m_showBanner;

    private TextView m_VersionExperience;

    /**
     * Four child containers in on-screen order; initBanners hands them out one by one to the
     * sections it shows.
     */
    private int[] m_PlaceholderArray;
    private List<String> m_ProductIdList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.m_PlaceholderArray = new int[] {R.id.shop_fragment_container0,
                                             R.id.shop_fragment_container1,
                                             R.id.shop_fragment_container2,
                                             R.id.shop_fragment_container3};

        this.m_ShopSeparators = new View[3];

        // ShopManager is initialised with the activity here, before any view exists, so that later
        // registerListener calls find it ready.
        ShopManager.getInstance().init(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_rootView = inflater.inflate(R.layout.pageview_shop, container, false);
        TextView titleLabel =(TextView)m_rootView.findViewById(R.id.shop_title);

        m_Header = (LinearLayout) m_rootView.findViewById(R.id.shop_fragment_header);
        m_BannerView = (ImageView)m_rootView.findViewById(R.id.shop_banner);
        m_VersionExperience = (TextView)m_rootView.findViewById(R.id.shop_version_experience);

        // The banner is the only view routed through onClick, which sends it to the help screen.
        m_BannerView.setOnClickListener(this);
        m_ShopSeparators[0] = m_rootView.findViewById(R.id.shop_separator0);
        m_ShopSeparators[1] = m_rootView.findViewById(R.id.shop_separator1);
        m_ShopSeparators[2] = m_rootView.findViewById(R.id.shop_separator2);



        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(titleLabel, getContext());
        DSHStyleHelper.applyMatterhornTo(m_VersionExperience, getContext());

        titleLabel.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_TITLE));

        return m_rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header colour is parsed from the primary colour string, so that string must be in a
        // form Color.parseColor accepts.
        m_Header.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        List<String> experienceNameList = FuseManager.getInstance().getListFrom(FuseManager.PARAMETER.EXPERIENCE_NAME.getValue());


        String versionExperienceText = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_VERSION_EXPERIENCE);
        // The first "%@" takes the version text and the second the first experience name; an empty
        // experience list leaves the second one blank.
        m_VersionExperience.setText(versionExperienceText.replaceFirst("%@", "2.2.1").replaceFirst("%@",experienceNameList.isEmpty() ? "" : experienceNameList.get(0)));


        // The listener is registered here and again in onStart; onStop removes it, so shop events
        // reach this fragment only while it is started.
        ShopManager.getInstance().registerListener(this);

        ContentManager.addNotificationListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ShopManager.getInstance().registerListener(this);
        // The promo check runs on every start, so the dialog can appear each time the shop comes
        // back to the foreground.
        showPromo();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ShopManager.getInstance().removeListener();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        m_rootView = null;
        // Besides detaching from ContentManager, this casts the current activity to
        // MainMenuActivity, so the shop is expected to live only under that activity.
        ContentManager.removeNotificationListener(this);
        ((MainMenuActivity)RefManager.getInstance().getCurrentActivity()).removeShopListener();
    }


    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
    {
        // Notification 200 carries a banner under the "banner" key, 807 reruns the whole banner
        // and section setup, and any other type is ignored.
        switch(i_NotificationType)
        {
            case 200:
            {
                if(i_Data != null && i_Data.containsKey("banner"))
                {
                    // The image is only updated for subscribers, matching setupBanners, which only
                    // shows the banner view for them.
                    if( DSHContentHelper.getCurrentUser().getSubscriber())
                    {
                        final Banner _receivedBanner = (Banner) i_Data.get("banner");
                        Map<String, String> _map = FuseManager.getInstance().getMapFrom(FuseManager.PARAMETER.BANNER_SHOP_SUB.getValue());
                        String bannerKey;
                        // The tablet resource flag chooses between the tablet and phone keys of
                        // the configured banner map, the same choice setupBanners makes.
                        if (getResources().getBoolean(R.bool.isTablet))
                        {
                            bannerKey = "banner-id-iPad";
                        }
                        else
                        {
                            bannerKey = "banner-id-iPhone";
                        }

                        if (_map != null && _map.containsKey(bannerKey))
                        {
                            // Only the banner whose id matches the configured one is applied, so
                            // thumbnails for other banners leave the view unchanged.
                            if (_receivedBanner.getId().contentEquals(_map.get(bannerKey)))
                            {
                                final byte[] _rawData = RefManager.getInstance().getBannerController().GetBannerThumbnail(_receivedBanner);
                                // Decoding and setting the bitmap are posted to the UI thread, so
                                // the ImageView is only touched from there whatever thread sent
                                // the notification.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_BannerView.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));
                                        m_BannerView.invalidate();

                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case 807:
                setupBanners();
                break;
        }
    }

    @Override
    public void onShopInitDone()
    {
        // Data must be built before setupBanners, because initBanners reads the lists and show
        // flags that initData sets.
        initData();
        setupBanners();
    }

    @Override
    public void onProductAvailable()
    {
        // Product availability is only forwarded as notification 651; this fragment does nothing
        // else with it.
        ContentManager.dispatchNotification(651, null);
    }

    private void initData()
    {
        // Every list and the visible-id set are rebuilt from scratch, so a repeated init does not
        // append to earlier results.
        m_VisibleBundleMap = new HashMap<String, Boolean>();
        m_PackList  = new ArrayList<ProductBundle>();
        m_TokenList  = new ArrayList<ProductBundle>();
        m_SubscriptionList  = new ArrayList<ProductBundle>();
        m_PromoAppList  = new ArrayList<PromoApp>();
        m_ProductIdList = new ArrayList<String>();
        m_showPacks = true;
        m_showTokens = true;
        m_showSubscriptions = true;
        m_showPromoApps = true;
        m_showBanner = false;
        m_showBanner = false;

        // The three parameters are merged into one set, so an id listed under more than one key is
        // still counted once.
        addVisibleItemsFromKey(FuseManager.PARAMETER.SHOP_VISIBLE_ITEM_1);
        addVisibleItemsFromKey(FuseManager.PARAMETER.SHOP_VISIBLE_ITEM_2);
        addVisibleItemsFromKey(FuseManager.PARAMETER.SHOP_VISIBLE_ITEM_3);

        List<ProductBundle> _productBundlesList = RefManager.getInstance().getProductController().GetProductBundles();

        // Bundles whose id is not in the visible set are dropped; the survivors keep the
        // controller's order until sortList runs.
        for (ProductBundle _bundle : _productBundlesList) {
            if (m_VisibleBundleMap.containsKey(_bundle.getId())) {
                sortProductBundle(_bundle);
            }
        }

        sortList(m_PackList);
        sortList(m_TokenList);
        sortList(m_SubscriptionList);


        m_PromoAppList = RefManager.getInstance().getProductController().GetPromoApps();

        // Each section is shown only if its list ended up non-empty; setupBanners may still turn
        // off the first three for subscribers.
        m_showTokens = m_TokenList.size()>0;
        m_showPacks = m_PackList.size()>0;
        m_showSubscriptions = m_SubscriptionList.size()>0;
        m_showPromoApps = m_PromoAppList.size()>0;
        // The request covers every visible bundle's store id, including bought bundles that
        // sortProductBundle left out of the lists.
        ShopManager.getInstance().requestProducts(m_ProductIdList);
    }

    private void addVisibleItemsFromKey(FuseManager.PARAMETER i_Param) {
        List<String> _visibleItems = FuseManager.getInstance().getListFrom(i_Param.getValue());
        for (String _itemId : _visibleItems) {
            m_VisibleBundleMap.put(_itemId, true);
        }
    }


    /**
     * Sends a bundle to exactly one list: the first product of type 3 sends it to subscriptions
     * and the first of type 1 to packs. If neither type is found, or the bundle has no products,
     * it goes to tokens. For example, products typed 2, 1, 3 stop at the 1 and land in packs.
     */
    private void sortProductBundle(ProductBundle i_ProductBundle) {
        // The store id is recorded before the bought check, so skipped bundles are still requested
        // from ShopManager.
        m_ProductIdList.add(i_ProductBundle.getGoogleProductId());

        // Already bought bundles are skipped, unless they are subscriptions.
        if (i_ProductBundle.getAlreadyBought() && !(i_ProductBundle.getProducts().size() > 0 &&
                i_ProductBundle.getProducts().get(0).getProductTypeId() == 3)) {
            return;
        }

        List<Product> _productList = i_ProductBundle.getProducts();
        for (Product _product : _productList) {
            switch (_product.getProductTypeId())
            {
                case 3:
                {
                    m_SubscriptionList.add(i_ProductBundle);
                    return;
                }

                case 1:
                {
                    m_PackList.add(i_ProductBundle);
                    return;
                }

                default:
                    break;
            }
        }
        m_TokenList.add(i_ProductBundle);


    }

    /**
     * Sorts by display order, smallest first; Collections.sort is stable, so ties keep their
     * earlier order. For example, orders 5, 2, 2 become 2, 2, 5.
     */
    private void sortList(ArrayList<ProductBundle> i_List) {
        Collections.sort(i_List, new Comparator<ProductBundle>() {
            @Override
            public int compare(ProductBundle lhs, ProductBundle rhs) {
                return lhs.getDisplayOrder() > rhs.getDisplayOrder() ? 1 : (lhs.getDisplayOrder() < rhs.getDisplayOrder()) ? -1 : 0;
            }
        });
    }

    private void setupBanners()
    {


        // If user is a subscriber, hide other fragments and show a banner.
        if(DSHContentHelper.getCurrentUser().getSubscriber())
        {
            m_showSubscriptions = false;
            m_showPacks = false;
            m_showTokens = false;
            m_showPacks = false;
            m_showTokens = false;

            m_showBanner = true;

            // The banner map is read from the same parameter as in notify, so the two paths agree
            // on which banner id belongs in the shop.
            Map<String, String> _map = FuseManager.getInstance().getMapFrom(FuseManager.PARAMETER.BANNER_SHOP_SUB.getValue());
            String _key;
            if(getResources().getBoolean(R.bool.isTablet))
            {
                _key = "banner-id-iPad";
            }
            else
            {
                _key = "banner-id-iPhone";
            }

            if(_map != null && _map.containsKey(_key))
            {
                Banner _banner = RefManager.getInstance().getBannerController().GetBanner(_map.get(_key));
                if(_banner != null)
                {
                    byte[] _rawData = RefManager.getInstance().getBannerController().GetBannerThumbnail(_banner);
                    // A cached thumbnail is shown at once. Otherwise a download is requested, and
                    // the notification 200 path applies a thumbnail whose banner id matches this
                    // configured id.
                    if(_rawData != null )
                    {
                        m_BannerView.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));
                    }
                    else
                    {
                        RefManager.getInstance().getBannerController().DownloadBannerThumbnail(_banner, _banner.getThumbnailUrl());
                    }
                }
            }
        }
        else
        {
            m_showBanner = false;
        }
        // The sections are rebuilt even when only the banner changed, because initBanners reads
        // all the show flags together.
        initBanners();
    }

    /**
     * Builds the visible sections in a single transaction. A counter hands each shown section the
     * next free container, so gaps never appear. A hidden section whose fragment already exists
     * has its view hidden and uses up a separator slot. For example, subscriptions shown, tokens
     * hidden after an earlier showing, and packs and promos shown give subscriptions container 0,
     * separator 1 hidden, packs container 2 and promos container 3.
     */
    private void initBanners()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        int i_PlaceHolder = 0;

        if(m_showBanner)
        {
            m_BannerView.setVisibility(View.VISIBLE);
        }
        else
        {
            m_BannerView.setVisibility(View.GONE);
        }

        if(m_showSubscriptions)
        {
            String subscriptionsTitle = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_SUB_TITLE);
            String subscriptionsDesc = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_SUB_DESC);
            m_SubscriptionsFragment = ProductBundleFragment.newInstance(subscriptionsTitle, subscriptionsDesc, m_SubscriptionList);
            transaction.replace(m_PlaceholderArray[i_PlaceHolder++], m_SubscriptionsFragment);
            m_ShopSeparators[0].setVisibility(View.VISIBLE);
        }
        else if(m_SubscriptionsFragment != null)
        {
            m_SubscriptionsFragment.getView().setVisibility(View.GONE);
            m_ShopSeparators[i_PlaceHolder++].setVisibility(View.GONE);
        }

        if(m_showTokens)
        {
            String tokensTitle = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_TOKENS_TITLE);
            String tokensDesc = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_TOKENS_DESC);
            m_TokensFragment = ProductBundleFragment.newInstance(tokensTitle, tokensDesc, m_TokenList);
            transaction.replace(m_PlaceholderArray[i_PlaceHolder++], m_TokensFragment);
            // The separator matches the container index just used, so a shown section turns on the
            // separator after its own slot.
            m_ShopSeparators[i_PlaceHolder-1].setVisibility(View.VISIBLE);
        }
        else if(m_TokensFragment != null)
        {
            m_TokensFragment.getView().setVisibility(View.GONE);
            m_ShopSeparators[i_PlaceHolder++].setVisibility(View.GONE);
        }

        if(m_showPacks)
        {
            String packsTitle = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_PACKS_TITLE);
            String packsDesc = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_PACKS_DESC);
            m_PacksFragment = ProductBundleFragment.newInstance(packsTitle, packsDesc, m_PackList);
            transaction.replace(m_PlaceholderArray[i_PlaceHolder++], m_PacksFragment);
            m_ShopSeparators[i_PlaceHolder-1].setVisibility(View.VISIBLE);
        }
        else if(m_PacksFragment != null)
        {
            m_PacksFragment.getView().setVisibility(View.GONE);
            m_ShopSeparators[i_PlaceHolder++].setVisibility(View.GONE);
        }

        if(m_showPromoApps)
        {
            String packsTitle = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_APPS_TITLE);
            m_PromoAppsFragment = PromoAppFragment.newInstance(packsTitle, m_PromoAppList);
            // Promo apps have no separator and always take the next free container after the other
            // sections.
            transaction.replace(m_PlaceholderArray[i_PlaceHolder++], m_PromoAppsFragment);
        }
        else if(m_PromoAppsFragment != null)
        {
            m_PromoAppsFragment.getView().setVisibility(View.GONE);
        }

        // Nothing is placed until this commit, so the replaces above take effect together.
        transaction.commit();
    }

    private void showPromo()
    {
        Map<String, String> _map = FuseManager.getInstance().getMapFrom(FuseManager.PARAMETER.POPUP_SHOP.getValue());


        if(_map != null)
        {
            // The config map is copied into a HashMap, the type PromoDialog.newInstance takes.
            HashMap<String, String> _fuseParam = new HashMap<String, String>(_map);

            // The dialog is shown only if the banner named by "banner-id" is known to the banner
            // controller.
            if( RefManager.getInstance().getBannerController().GetBanner(_fuseParam.get("banner-id")) != null && _fuseParam != null )
            {
                PromoDialog _promoDialog = PromoDialog.newInstance(_fuseParam);
                _promoDialog.show(getActivity().getSupportFragmentManager(), "PROMO");
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Every click vibrates first, even for a view id the switch does not handle.
        VibrationManager.vibrate();
        switch (v.getId()) {
            case R.id.shop_banner: {
                NavigationManager.getInstance().showHelp();
                break;
            }
        }
    }
}
