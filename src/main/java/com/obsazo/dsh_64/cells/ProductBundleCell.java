/*
 * Presents one purchasable product bundle in the shop list: its name, its price from store SKU
 * details, and a thumbnail read from the product controller's cache or downloaded on the first
 * miss. A click opens a detail popover when any product in the bundle has a book id, and otherwise
 * starts the purchase directly. SKU details are captured at construction and reloaded on
 * notification 651. After 650 for this bundle, or after a 651 reload, the cell dispatches 813 with
 * the bundle id.
 */
package com.obsazo.dsh_64.cells;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.obsazo.dsh_64.adapters.HProductBundleAdapter;
import com.obsazo.dsh_64.inappbilling.SkuDetails;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.ShopManager;
import com.obsazo.dsh_64.modals.PopoverShopInfo;
import com.obsazo.dsh_64.modals.PopoverView;
import com.evtetec.Product;
import com.evtetec.ProductBundle;

import java.io.Serializable;
import java.util.HashMap;

public class ProductBundleCell implements ContentManager.NotificationListener, Serializable {

    private final String                TAG = getClass().getName();
    private ProductBundle               m_ProductBundle;
    /**
     * Set on the first cache miss and never cleared in this class, so each cell requests at most
     * one icon download.
     */
    private boolean                     m_IsDownloading;
    private SkuDetails m_SkuDetails;
    /**
     * Lets dismissPopoverIfNeeded close the last popover shown; it stays null until
     * showPopupDetail runs.
     */
    private PopoverView                 m_PopoverView;
    private PopoverShopInfo m_ContainerView;

    /**
     * Fixed pixel width that every thumbnail is scaled to; the height follows the source aspect
     * ratio.
     */
    public static final int ICON_WIDTH = 434;

    public ProductBundleCell(ProductBundle i_ProductBundle) {
        this.m_ProductBundle = i_ProductBundle;
        this.m_IsDownloading = false;
        // Details fetched before this cell existed (notification 651 came first) are taken now.
        this.m_SkuDetails = ShopManager.getInstance().getProduct(i_ProductBundle.getGoogleProductId());
    }

    public ProductBundle getProductBundle() {
        return m_ProductBundle;
    }

    public Drawable getIcon() {
        BitmapDrawable _drawable = null;

        // Null means the icon is not stored yet, and this call then returns null.
        byte[] _rawImage = RefManager.getInstance().getProductController().GetProductBundleIcon(this.m_ProductBundle);
        if (_rawImage == null) {
            if (!this.m_IsDownloading){
                this.m_IsDownloading = true;
                // The thumbnail path is built from the bundle id.
                String url = "https://public-static.disneystorycentral.com/productsbundles/" + this.m_ProductBundle.getId() +"/assets/thumbnail-xhdpi.png";
                RefManager.getInstance().getProductController().DownloadProductBundleIcon(this.m_ProductBundle, url);
            }

        } else {
            Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawImage, 0, _rawImage.length);

            _drawable = new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), scaleIcon(_bmpIcon));
        }

        return _drawable;
    }

    public String getName(){
        return this.m_ProductBundle.getName();
    }

    /**
     * Empty until the SKU details have been fetched.
     */
    public String getCost() {
        return this.m_SkuDetails != null ? this.m_SkuDetails.getPrice() : "";
    }

    public void dismissPopoverIfNeeded() {
        if (this.m_PopoverView != null) {
            this.m_PopoverView.dissmissPopover(true);
        }
    }

    public void handleClick(HProductBundleAdapter.ViewHolder viewHolder) {

        // A bundle counts as a book bundle when at least one of its products has a non-empty book
        // id.
        boolean isBookBundle = false;
        for (Product product : this.getProductBundle().getProducts()) {
            if(product.getBookId() != null && !product.getBookId().isEmpty()) {
                isBookBundle = true;
                break;
            }
        }

        if(isBookBundle) {
            showPopupDetail(viewHolder);

        }
        else {
            purchase();
        }
    }

    private void purchase() {
        // Without SKU details the click does nothing. The boolean tells the shop manager whether
        // the SKU type equals "subs".
        if (this.m_SkuDetails != null) {
            ShopManager.getInstance().purchase(this.getProductBundle(), m_SkuDetails.getType().equals("subs"));
        }
    }

    private void showPopupDetail(HProductBundleAdapter.ViewHolder viewHolder) {

        //CLOSE TO EDGE || RIGHT || LEFT
        m_ContainerView = new PopoverShopInfo(viewHolder.itemView.getContext(), getProductBundle(), getCost(), new PopoverShopInfo.Callback() {
            @Override
            public void onPurchase() {
                purchase();
            }
        });
        m_PopoverView = new PopoverView(viewHolder.itemView.getContext(), m_ContainerView.getContentView());

        ViewGroup topView = (ViewGroup) RefManager.getInstance().getCurrentActivity().getWindow().getDecorView();

        int gravity;
        // Example: an item with left 300 and width 200 has its centre at 400. On a 1000-wide
        // window 400 < 500, so the popover anchors left with a margin of 300. Otherwise it anchors
        // right with a margin equal to the gap between the item's right edge and the window edge.
        int xCenterItemViewPosition = viewHolder.itemView.getLeft() + (viewHolder.itemView.getWidth() / 2);

        if (xCenterItemViewPosition < topView.getWidth() / 2) {
            gravity = Gravity.LEFT;
            // Math.max keeps the margin at zero when the item is scrolled partly past the window's
            // left edge.
            this.m_PopoverView.setPopoverMargin(0, 0, Math.max(0, viewHolder.itemView.getLeft()), 0);
        } else {
            gravity = Gravity.RIGHT;
            // Math.max likewise clamps to zero when the item extends past the right edge.
            this.m_PopoverView.setPopoverMargin(0, 0, 0, Math.max(0, topView.getWidth() - viewHolder.itemView.getRight()));
        }

        // The anchor rectangle is the icon view's frame, not the whole item view.
        m_PopoverView.showPopoverFromRectInViewGroup(topView, PopoverView.getFrameForView(viewHolder.iv_icon), 3, true, gravity);
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // Payloads that carry a productBundle are matched by id, so each cell reacts only to its
        // own bundle.
        if (this.m_ProductBundle != null && i_Data != null && i_Data.containsKey("productBundle")) {
            ProductBundle productBundle = (ProductBundle) i_Data.get("productBundle");
            if (productBundle.getId().equals(this.m_ProductBundle.getId())) {
                switch (i_NotificationType) {
                    case 650:
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("product_bundle_id", this.m_ProductBundle.getId());
                        ContentManager.dispatchNotification(813, data);
                        break;
                }
            }
        } else {
            // Reached when the payload is null or has no productBundle entry. Case 651 reloads SKU
            // details from the shop manager, so getCost and purchase see the new values, and then
            // dispatches 813 for this bundle.
            switch (i_NotificationType) {
                case 651: {

                    this.m_SkuDetails = ShopManager.getInstance().getProduct(this.m_ProductBundle.getGoogleProductId());

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("product_bundle_id", this.m_ProductBundle.getId());
                    ContentManager.dispatchNotification(813, data);
                    break;
                }
            }
        }
    }

    private Bitmap scaleIcon(Bitmap i_Bitmap) {

        // Example: a 200x100 source gives a ratio of 2.0, so the result is 434x217.
        float _fRatio = (float) i_Bitmap.getWidth() / i_Bitmap.getHeight();
        int _iNewHeight = Math.round(ICON_WIDTH / _fRatio);
        return Bitmap.createScaledBitmap(i_Bitmap, ICON_WIDTH, _iNewHeight, false);
    }


}
