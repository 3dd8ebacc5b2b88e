/*
 * Builds the content view of a shop popup for one product bundle. It inflates a layout and puts
 * the bundle name in the title, a localized subtitle above the contents, and the given price on
 * the purchase button. The contents are a list of the bundle's products, and each text view then
 * gets a custom font. Tapping the purchase button vibrates and calls the Callback's onPurchase.
 * Callers take the finished view from getContentView.
 */
package com.obsazo.dsh_64.modals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Book;
import com.evtetec.Product;
import com.evtetec.ProductBundle;

import java.io.Serializable;
import java.util.ArrayList;

public class PopoverShopInfo implements View.OnClickListener {

    private final String TAG = this.getClass().getName();

    private ProductBundle m_ProductBundle;

    private View m_rootView;

    private TextView m_ShopTitle;
    private TextView m_ShopSubtitle;
    private TextView m_ShopContent;
    private Button m_PurchaseButton;

    private Callback m_Callback;

    /**
     * All setup happens here, so the view is complete when the constructor returns; i_ProductPrice
     * is put on the button exactly as passed, with no formatting.
     */
    public PopoverShopInfo(Context i_Context, ProductBundle i_ProductBundle, String i_ProductPrice, Callback i_Callback) {
        m_ProductBundle = i_ProductBundle;
        m_Callback = i_Callback;

        // Inflate view
        m_rootView = LayoutInflater.from(i_Context).inflate(R.layout.popup_shop_info, null);

        // Obtain the views
        m_ShopTitle = (TextView)m_rootView.findViewById(R.id.popup_shop_title);
        m_ShopSubtitle = (TextView)m_rootView.findViewById(R.id.popup_shop_subtitle);
        m_ShopContent = (TextView)m_rootView.findViewById(R.id.popup_shop_content);
        m_PurchaseButton = (Button)m_rootView.findViewById(R.id.popup_shop_purchase);
        // Registering this object routes taps on the purchase button to onClick below.
        m_PurchaseButton.setOnClickListener(this);

        // Set the title
        m_ShopTitle.setText(m_ProductBundle.getName());
        m_ShopSubtitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SHOP_POPUP_CONTENTS_TITLE));
        // Set the PurchasePrice
        m_PurchaseButton.setText(i_ProductPrice);

        // Set the contents (trying to obtain the books from the bundle)
        // Get the current app language to use it for the translate books
        String lang = ProfileManager.getInstance().getCurrentLanguage();
        // These two lists run in parallel: index i of productNames and index i of productTypes
        // describe the same product, and both ordering passes below depend on that.
        ArrayList<String> productNames = new ArrayList<String>();
        ArrayList<String> productTypes = new ArrayList<String>();

        for (Product product : m_ProductBundle.getProducts()) {
            String _bookName = "";
            // A null or empty book id takes the else branch, and the product's own name is used
            // directly.
            if(product.getBookId() != null && !product.getBookId().isEmpty()){
                Book _book = RefManager.getInstance().getBookController().GetBook(product.getBookId());
                // A prefix match lets a profile language such as "en" match a book whose ISO code
                // is longer, such as "en-GB"; if it does not match, the title stays empty and the
                // check below falls back to the product name.
                if (_book.getLanguageIso().startsWith(lang)) {
                    _bookName = _book.getTitle();
                }
                // This also catches a book in the matching language whose title is empty.
                if (_bookName.isEmpty()) {
                    _bookName = product.getName();
                }
            }
            else {
                _bookName = product.getName();
            }
            productNames.add(_bookName);
            // The type id is stored as text here and parsed back to an int in both passes below.
            productTypes.add(String.valueOf(product.getProductTypeId()));
        }

        // Products of type 2 are listed first, then all others
        String productstest = "";
        // With products A (type 1), B (type 2) and C (type 3) in that order, the two passes give
        // "-B\n-A\n-C\n", so bundle order is kept inside each group and every line, including the
        // last, ends with a newline.
        for(int i=0; i<productNames.size(); i++)
        {
            if(Integer.parseInt(productTypes.get(i)) == 2)
            {
                String _product = productNames.get(i);
                productstest += "-"+_product;
                productstest+="\n";
            }
        }
        for(int i=0; i<productNames.size(); i++)
        {
            if(Integer.parseInt(productTypes.get(i)) != 2)
            {
                String _product = productNames.get(i);
                productstest += "-"+_product;
                productstest+="\n";
            }
        }
        m_ShopContent.setText(productstest);

        // Apply Matterhorn font
        DSHStyleHelper.applyMatterhornTo(m_ShopTitle, m_ShopTitle.getContext());
        DSHStyleHelper.applyMatterhornTo(m_ShopSubtitle, m_ShopSubtitle.getContext());
        DSHStyleHelper.applyMatterhornTo(m_ShopContent, m_ShopContent.getContext());
        DSHStyleHelper.applyMatterhornTo(m_PurchaseButton, m_PurchaseButton.getContext());
    }

    /**
     * Returns the same view instance that the constructor built, on every call.
     */
    public View getContentView() {
        return m_rootView;
    }

    @Override
    public void onClick(View v) {
        // Vibration runs for any view that reports to this listener, before its id is checked.
        VibrationManager.vibrate();
        switch (v.getId()) {
            case R.id.popup_shop_purchase:
                m_Callback.onPurchase();
                break;
            default:
                break;
        }
    }

    /**
     * Subclasses supply onPurchase, which onClick runs on the UI thread when the purchase button
     * is tapped.
     */
    public static abstract class Callback implements Serializable {
        public abstract void onPurchase();
    }
}
