/*
 * Presents one promotional app in a list: its name, an empty cost, and a thumbnail read from the
 * product controller's cache or downloaded on the first miss. A click shows an external-link alert
 * whose callback opens the app's store listing, first through the market: scheme and then through
 * the web store URL if no activity handles it. Notification 653 whose payload names this app is
 * answered with 814 carrying the app id.
 */
package com.obsazo.dsh_64.cells;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.PromoApp;

import java.io.Serializable;
import java.util.HashMap;

public class PromoAppCell implements ContentManager.NotificationListener, Serializable {

    private final String                TAG = getClass().getName();
    private PromoApp                    m_PromoApp;
    /**
     * Set on the first cache miss and never cleared here, so each cell requests at most one
     * download.
     */
    private boolean                     m_IsDownloading;

    public static final int ICON_WIDTH = 434;

    public PromoAppCell(PromoApp i_PromoApp) {
        this.m_PromoApp = i_PromoApp;
        this.m_IsDownloading = false;
    }

    public PromoApp getPromoApp() {
        return m_PromoApp;
    }

    public Drawable getIcon() {
        BitmapDrawable _drawable = null;

        // Null means the icon is not stored yet, and this call then returns null.
        byte[] _rawImage = RefManager.getInstance().getProductController().GetPromoAppIcon(this.m_PromoApp);
        if (_rawImage == null) {
            if (!this.m_IsDownloading){
                this.m_IsDownloading = true;
                // The thumbnail path is built from the app id.
                String url = "https://public-static.disneystorycentral.com/promotionalapps/" +  this.m_PromoApp.getAppId() + "/assets/thumbnail.png";
                RefManager.getInstance().getProductController().DownloadPromoAppIcon(this.m_PromoApp, url);
            }

        } else {
            Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawImage, 0, _rawImage.length);

            _drawable = new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), scaleIcon(_bmpIcon));
        }

        return _drawable;
    }

    public String getName(){
        return this.m_PromoApp.getAppName();
    }

    public String getCost() {
        // Always returns an empty string; promo apps show no price.
        return "";
    }

    public void handleClick() {
        Log.v(TAG, ":: Click promo app");

        String url = this.m_PromoApp.getUrl().replaceFirst("https://","").replaceFirst("http://","");

        AlertManager.getInstance().show(AlertManager.ALERT_TYPE.OPEN_EXTERNAL_LINK, getDialogCallbackWithURL(url), RefManager.getInstance().getCurrentActivity());
    }

    private DialogInterface.OnClickListener getDialogCallbackWithURL(final String i_Url) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                VibrationManager.vibrate();
                // The market: URI is tried first. ActivityNotFoundException means nothing
                // installed handles it, so the https store page is opened instead.
                try {
                    RefManager.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + i_Url)));
                } catch (ActivityNotFoundException anfe) {
                    RefManager.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + i_Url)));
                }
            }
        };
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // Only payloads naming this app by id are handled; every other notification is ignored.
        if (this.m_PromoApp != null && i_Data != null && i_Data.containsKey("promoApp")) {
            PromoApp promoApp = (PromoApp) i_Data.get("promoApp");
            if (promoApp.getAppId().equals(this.m_PromoApp.getAppId())) {
                switch (i_NotificationType) {
                    case 653:
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("promo_app_id", this.m_PromoApp.getAppId());
                        ContentManager.dispatchNotification(814, data);
                        break;
                }
            }
        }
    }

    private Bitmap scaleIcon(Bitmap i_Bitmap) {

        // Same scaling as for bundle icons: the width is fixed at 434 and the height follows the
        // aspect ratio, so a 100x200 source becomes 434x868.
        float _fRatio = (float) i_Bitmap.getWidth() / i_Bitmap.getHeight();
        int _iNewHeight = Math.round(ICON_WIDTH / _fRatio);
        return Bitmap.createScaledBitmap(i_Bitmap, ICON_WIDTH, _iNewHeight, false);
    }


}
