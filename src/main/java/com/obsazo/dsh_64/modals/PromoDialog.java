/*
 * Shows a promotional banner as a full-screen dialog. The dialog is built from a map of string
 * parameters that names a banner id and may override the banner's tap behavior and parameter. When
 * the view is created it looks up the banner, wraps it in a BannerCell and shows its thumbnail.
 * The thumbnail comes from a local copy if one exists; otherwise it is downloaded, and the dialog
 * registers as a notification listener and fills the image when notification 801 arrives. Tapping
 * the image marks the dialog to act and dismisses it, while the close button only dismisses. On
 * dismiss the dialog unregisters itself, and after an image tap the banner's behavior code picks
 * the follow-up action.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BannerCell;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.ShopFragment;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Banner;

import java.util.ArrayList;
import java.util.HashMap;

public class PromoDialog extends DialogFragment implements  View.OnClickListener,
                                                            ContentManager.NotificationListener
{
    private final String TAG = getClass().getName();
    /**
     * Bundle key under which newInstance stores the parameter map and onCreate and onViewCreated
     * read it back.
     */
    public static String KEY_FUSE_PARAM = "fuse_param";
    /**
     * Section tag passed with the book cell and the slider when behavior 1 opens a book.
     */
    private final String SECTION = "promo";



    /**
     * Set only by a tap on the promo image; onDismiss runs the banner behavior only when it is
     * true, so closing by button does nothing further.
     */
    private boolean m_executeBehavior;
    private View m_rootView;
    private String m_BannerId;
    private ImageView m_ImagePromo;
    private View m_BackgroundCloseButton;
    private Button m_CloseButton;
    private ProgressBar m_ProgressBar;
    /**
     * Stays null when the banner id is unknown, and onDismiss then skips the behavior switch.
     */
    private BannerCell m_BannerCell;

    /**
     * The map goes in the arguments bundle rather than a field so it is still available if the
     * fragment is recreated; it must hold "banner-id" and may hold "behavior" and "parameter".
     */
    public static PromoDialog newInstance(HashMap<String, String> i_FuseParam)
    {
        PromoDialog _dialog = new PromoDialog();

        Bundle _bundle = new Bundle();
        _bundle.putSerializable(KEY_FUSE_PARAM, i_FuseParam);

        _dialog.setArguments(_bundle);
        return _dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the banner id is kept here; the full map is read again in onViewCreated to build
        // the cell.
        m_BannerId = ((HashMap<String, String>)getArguments().getSerializable(KEY_FUSE_PARAM)).get("banner-id");
        m_executeBehavior = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested here, before DialogFragment sets the content view,
        // because a window feature has to be requested before content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A dim amount of 0.9 nearly blacks out the screen behind the transparent dialog window.
        dialog.getWindow().setDimAmount(0.9f);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_rootView = inflater.inflate(R.layout.modal_promo, container, false);

        m_ImagePromo = (ImageView) m_rootView.findViewById(R.id.modal_pr_iv);
        m_ProgressBar = (ProgressBar) m_rootView.findViewById(R.id.modal_pr_pb);
        m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_pb_close);
        m_BackgroundCloseButton = (View) m_rootView.findViewById(R.id.modal_pb_bg);

        // Both views share this fragment as their listener, and onClick tells them apart by view
        // id.
        m_ImagePromo.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Hides the status bar while the promo is shown.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Stored under the key MainMenuActivity.showSubscribeNow reads (the banner id per user), so
        // the promo shows once.
        SharedPrefHelper.hasDisplayedPromo(getContext(), DSHContentHelper.concatenateKeyUserId(m_BannerId));

        m_ImagePromo.setBackground(new ColorDrawable(Color.TRANSPARENT));
        m_BackgroundCloseButton.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        // Runs after onCreateView has found the views, because it writes to the image and the
        // progress bar.
        createBannerFromFuse((HashMap<String, String>)getArguments().getSerializable(KEY_FUSE_PARAM));
    }

    @Override
    public void onResume()
    {
        // The window is set to wrap its content, so the dialog takes the size of the inflated
        // layout.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Unregisters from thumbnail notifications whether or not a download was started.
        ContentManager.removeNotificationListener(this);
        if(m_executeBehavior && m_BannerCell != null)
        {
            final String _param = m_BannerCell.getParameter();
            // The activity is captured now because the age-gate and link callbacks in case 8 run
            // after this fragment is gone.
            final Context _context = getActivity();
            // An empty map, passed as the parameters of every age-gate modal shown below.
            final HashMap<String, Object> param = new HashMap<>();
            Log.v(TAG, "Banner behavior: " + m_BannerCell.getBehavior() + " -- param: " + m_BannerCell.getParameter());
            // The behavior comes from the banner or from the "behavior" override. Codes 1, 2, 7
            // and 8 need a non-empty parameter; each one logs and does nothing if it is missing. A
            // break inside a braced case block leaves the whole switch.
            switch (m_BannerCell.getBehavior())
            {
                // open the book given by the parameter
                case 1:
                {
                    if(_param == null || _param.length() <= 0)
                    {
                        Log.w(TAG, "Parameter not found for " + m_BannerCell.getBehavior());
                        break;
                    }
                    // The book is looked up by the parameter as its id, and the new cell is
                    // registered for content notifications before it goes into the one-item slider
                    // list.
                    BookCell _newCell = new BookCell(RefManager.getInstance().getBookController().GetBook(_param), true, SECTION);
                    ContentManager.addNotificationListener(_newCell);
                    ArrayList<BookCell> _list = new ArrayList<>();
                    _list.add(_newCell);

                    NavigationManager.getInstance().openSlider(_list, _param, SECTION);
                }
                break;
                // open the module given by the parameter
                case 2:
                {
                    if(_param == null || _param.length() <= 0)
                    {
                        Log.w(TAG, "Parameter not found for " + m_BannerCell.getBehavior());
                        break;
                    }
                    HashMap<String, Object> _data = new HashMap<>();
                    _data.put("module", _param);
                    // Notification 402 with a "module" entry asks the content listeners to open
                    // that module.
                    ContentManager.dispatchNotification(402, _data);
                }
                break;
                // age gate, then shop
                case 3:
                    // The callback has to be set before the age-gate modal is shown, because the
                    // modal reports its result through it; dismissing the gate does nothing.
                    ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                    {
                        @Override
                        public void onValidate()
                        {
                            NavigationManager.getInstance().goTo(new ShopFragment());
                        }

                        @Override
                        public void onDismiss() {}
                    });
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
                    break;
                // login
                case 4:
                    RefManager.getInstance().getOneId().launchLogin();
                    break;
                // age gate, then reader management
                case 5:
                    ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                    {
                        @Override
                        public void onValidate()
                        {
                            ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
                        }

                        @Override
                        public void onDismiss() {}
                    });
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
                    break;
                // play the video given by the parameter
                case 7:
                {
                    if(_param == null || _param.length() <= 0)
                    {
                        Log.w(TAG, "Parameter not found for " + m_BannerCell.getBehavior());
                        break;
                    }

                    NavigationManager.getInstance().playVideo(_param);
                }
                break;
                // age gate, then open the link given by the parameter
                case 8:
                {
                    if(_param == null || _param.length() <= 0)
                    {
                        Log.w(TAG, "Parameter not found for " + m_BannerCell.getBehavior());
                        break;
                    }

                    // After the age gate is passed, an external-link alert is shown, and only its
                    // confirm click opens the parameter as a URI with ACTION_VIEW.
                    ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                    {
                        @Override
                        public void onValidate()
                        {
                            AlertManager.getInstance().show(AlertManager.ALERT_TYPE.OPEN_EXTERNAL_LINK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    VibrationManager.vibrate();
                                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(_param));
                                    _context.startActivity(intent);
                                }
                            }, _context);
                        }

                        @Override
                        public void onDismiss() {}
                    });
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
                }
                break;
                // nothing to do
                case 0:
                // Codes 0 and 6 are known but take no action; any other code is only logged.
                case 6:
                    break;
                default:
                    Log.w(TAG, "Behavior not supported : " + m_BannerCell.getBehavior());
                    break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        VibrationManager.vibrate();
        switch (v.getId())
        {
            // This case falls through into the close case, so tapping the image both sets the flag
            // and dismisses.
            case R.id.modal_pr_iv:
                m_executeBehavior = true;
            case R.id.modal_pb_close:
                dismiss();
                break;
        }
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
    {
        switch(i_NotificationType)
        {
            // banner thumbnail downloaded
            case 801:
            {
                // The listener is registered only after m_BannerCell is set, in
                // createBannerFromFuse, so the cell is non-null here; a null image means the data
                // is not ready yet, and the notification is ignored.
                final byte[] _rawData = m_BannerCell.getRawImage();
                if(_rawData == null)
                {
                    break;
                }
                // The views are updated on the UI thread because the notification may be delivered
                // from another thread.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_ProgressBar.setVisibility(View.INVISIBLE);
                        m_ImagePromo.setBackground(new ColorDrawable(Color.TRANSPARENT));
                        // Downloaded images are scaled to the interstitial width by scaleCover,
                        // whereas a cached thumbnail in createBannerFromFuse is shown at its
                        // decoded size.
                        m_ImagePromo.setImageBitmap(scaleCover(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length)));
                    }
                });

            }
            break;
        }
    }

    private void createBannerFromFuse(HashMap<String, String> i_FuseParam)
    {
        // If the controller has no banner for this id, the method returns without setting the cell
        // or the image, and the progress bar keeps its layout state.
        Banner banner = RefManager.getInstance().getBannerController().GetBanner(i_FuseParam.get("banner-id"));
        if(banner != null)
        {
            m_BannerCell = new BannerCell(banner);
            // The cell registers as a listener itself, separately from this dialog, and nothing
            // here unregisters it.
            ContentManager.addNotificationListener(m_BannerCell);

            if(i_FuseParam.containsKey("behavior"))
            {
                // The override replaces the banner's own behavior code; a non-numeric value makes
                // Integer.parseInt throw NumberFormatException.
                m_BannerCell.setBehavior(Integer.parseInt(i_FuseParam.get("behavior")));
            }

            if(i_FuseParam.containsKey("parameter"))
            {
                m_BannerCell.setParameter(i_FuseParam.get("parameter"));
            }

            byte[] _rawData = RefManager.getInstance().getBannerController().GetBannerThumbnail(banner);

            // A null result means there is no local thumbnail, so the dialog shows a black
            // background and the progress bar and waits for notification 801.
            if(_rawData == null)
            {
                String _url = banner.getThumbnailUrl();
                // The dialog registers before the download starts, so a notification that comes
                // back quickly is not missed.
                ContentManager.addNotificationListener(this);
                m_ImagePromo.setBackground(new ColorDrawable(Color.BLACK));
                RefManager.getInstance().getBannerController().DownloadBannerThumbnail(banner, _url);

                m_ProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                m_ImagePromo.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));
                m_ProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private Bitmap scaleCover(Bitmap i_Bitmap)
    {
        // The width-to-height ratio keeps the aspect. For example, a 600x300 bitmap gives a ratio
        // of 2.0, and with an interstitial width of 1000 the target height is round(1000 / 2.0) =
        // 500.
        float imgRatio = i_Bitmap.getWidth() / (float) i_Bitmap.getHeight();
        double _targetHeight = Math.round(ContentManager.getInterstitialWidth() / imgRatio);
        // The width is the interstitial width cast to int. The last argument, false, turns off
        // bilinear filtering.
        return Bitmap.createScaledBitmap(i_Bitmap, (int) ContentManager.getInterstitialWidth(), (int)_targetHeight, false);
    }
}
