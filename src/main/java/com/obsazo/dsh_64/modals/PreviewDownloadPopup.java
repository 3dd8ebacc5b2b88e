/*
 * Shows a full-screen dialog while a book sample downloads, with a progress bar, a cancel button,
 * the book's franchise icon and animated star decorations. The layout holds a portrait tree and a
 * landscape tree; both are bound and updated together, and only the visibility of the two roots
 * changes with orientation. newInstance stores the book in the arguments, onCreate reads it,
 * onCreateView and onViewCreated bind and fill the views, and onResume starts the animations.
 * onStart registers for ContentManager notifications and requests the sample, then notify drives
 * the download, progress, retry and dismissal. onStop unregisters and cancels the download, so
 * every start begins again from zero.
 */
package com.obsazo.dsh_64.modals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Book;
import com.evtetec.BookFranchise;

import java.util.HashMap;
import java.util.Random;

public class PreviewDownloadPopup extends DialogFragment implements ContentManager.NotificationListener, View.OnClickListener {

    private final String TAG = this.getClass().getName();

    /**
     * Inflated root; it contains both orientation trees, so every view lookup below finds a
     * portrait and a landscape twin.
     */
    private View m_rootView;
    private Book m_Book;

    private View m_FranchiseWrapperPortrait;
    private ImageView m_FranchiseViewPortrait, m_FranchiseFXPortrait;
    private Animation m_FranchiseAnimFX;
    private ProgressBar m_ProgressBarPortrait;
    private Button m_ButtonPortrait;
    private View m_StarContainer1Portrait, m_StarContainer2Portrait, m_StarContainer3Portrait, m_StarContainer4Portrait;
    private View m_ShootingStarContainerPortrait;

    private View m_FranchiseWrapperLandscape;
    private ImageView m_FranchiseViewLandscape, m_FranchiseFXLandscape;
    private ProgressBar m_ProgressBarLandscape;
    private Button m_ButtonLandscape;
    private View m_StarContainer1Landscape, m_StarContainer2Landscape, m_StarContainer3Landscape, m_StarContainer4Landscape;
    private View m_ShootingStarContainerLandscape;

    private RelativeLayout m_LayoutPortrait, m_LayoutLandscape;

    /**
     * Exclusive upper bounds for the shooting star's random left and top margins, set once in
     * onCreate from the screen size at that moment. They are not recomputed on rotation.
     */
    private int MARGIN_SHOOTING_STAR_MAX_X;
    private int MARGIN_SHOOTING_STAR_MAX_Y;
    /**
     * Bounds in milliseconds for the random start delay of each star animation;
     * startWithRandomDelay yields 100 to 2499.
     */
    private final int TIMER_STAR_MAX = 2500;
    private final int TIMER_STAR_MIN = 100;

    /**
     * -1 is below any real progress value, so the first report after a start or retry, including
     * 0, always passes the backward-progress check in notify.
     */
    private float m_LastProgress = -1f;

    /**
     * Passes the book through the fragment arguments, so Book must be Serializable. onCreate
     * expects this bundle, so the dialog should be created through this method.
     */
    public static PreviewDownloadPopup newInstance (Book i_Book){
        PreviewDownloadPopup _popup = new PreviewDownloadPopup();
        Bundle args = new Bundle();
        args.putSerializable("book", i_Book);
        _popup.setArguments(args);
        return _popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails with a NullPointerException if the fragment was built without newInstance, because
        // getArguments is then null.
        m_Book = (Book) getArguments().getSerializable("book");

        //STYLE_NO_TITLE hides the dialog title
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DSHTheme);

        //Get the screen size
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the default display's pixel size; the subtractions below keep the shooting star at
        // least 100 px from the right edge and 50 px from the bottom. On a 1080 by 1920 screen the
        // bounds become 980 and 1870.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);

        // Set up the limit margins for random position of the shooting star
        MARGIN_SHOOTING_STAR_MAX_X = metrics.widthPixels - 100;
        MARGIN_SHOOTING_STAR_MAX_Y = metrics.heightPixels - 50;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.popup_preview_download, container, false);

        m_LayoutPortrait = (RelativeLayout) m_rootView.findViewById(R.id.modal_pd_layout_portrait);
        m_LayoutLandscape = (RelativeLayout) m_rootView.findViewById(R.id.modal_pd_layout_landscape);

        // Sets the initial visible tree from the app-wide orientation value; later rotations are
        // handled in onConfigurationChanged.
        if(ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
            m_LayoutPortrait.setVisibility(View.VISIBLE);
            m_LayoutLandscape.setVisibility(View.GONE);
        }
        else {
            m_LayoutPortrait.setVisibility(View.GONE);
            m_LayoutLandscape.setVisibility(View.VISIBLE);
        }

        m_FranchiseWrapperPortrait = m_rootView.findViewById(R.id.preview_franchise_wrapper_view);
        m_FranchiseViewPortrait = (ImageView) m_rootView.findViewById(R.id.preview_franchise);
        m_FranchiseFXPortrait = (ImageView) m_rootView.findViewById(R.id.preview_fx_glow);
        m_ProgressBarPortrait = (ProgressBar) m_rootView.findViewById(R.id.preview_progressBar);
        m_ButtonPortrait = (Button) m_rootView.findViewById(R.id.preview_cancel_button);

        m_StarContainer1Portrait = m_rootView.findViewById(R.id.preview_star_container_1);
        m_StarContainer2Portrait = m_rootView.findViewById(R.id.preview_star_container_2);
        m_StarContainer3Portrait = m_rootView.findViewById(R.id.preview_star_container_3);
        m_StarContainer4Portrait = m_rootView.findViewById(R.id.preview_star_container_4);
        m_ShootingStarContainerPortrait = m_rootView.findViewById(R.id.preview_shooting_star_container);

        // Both cancel buttons share this fragment as their listener; onClick tells them apart by
        // id.
        m_ButtonPortrait.setOnClickListener(this);

        m_FranchiseWrapperLandscape = m_rootView.findViewById(R.id.preview_franchise_wrapper_view_landscape);
        m_FranchiseViewLandscape = (ImageView) m_rootView.findViewById(R.id.preview_franchise_landscape);
        m_FranchiseFXLandscape = (ImageView) m_rootView.findViewById(R.id.preview_fx_glow_landscape);
        m_ProgressBarLandscape = (ProgressBar) m_rootView.findViewById(R.id.preview_progressBar_landscape);
        m_ButtonLandscape = (Button) m_rootView.findViewById(R.id.preview_cancel_button_landscape);

        m_StarContainer1Landscape = m_rootView.findViewById(R.id.preview_star_container_1_landscape);
        m_StarContainer2Landscape = m_rootView.findViewById(R.id.preview_star_container_2_landscape);
        m_StarContainer3Landscape = m_rootView.findViewById(R.id.preview_star_container_3_landscape);
        m_StarContainer4Landscape = m_rootView.findViewById(R.id.preview_star_container_4_landscape);
        m_ShootingStarContainerLandscape = m_rootView.findViewById(R.id.preview_shooting_star_container_landscape);

        m_ButtonLandscape.setOnClickListener(this);

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the dialog window full screen while it is shown.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        m_ButtonPortrait.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.DOWNLOAD_CANCEL));
        m_ButtonLandscape.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.DOWNLOAD_CANCEL));

        // SET FRANCHISE ICON FOR WRAPPER IMAGE
        BookFranchise _franchise = RefManager.getInstance().getBookController().GetBookFranchise(m_Book.getFranchiseId());
        // Three outcomes: the icon bytes are already available and are shown at once; the
        // franchise exists but has no bytes, so an async fetch is requested and the notify branch
        // for types 100 and 101 later reads the bytes again; or there is no franchise, so both
        // icon views are hidden.
        if (_franchise != null) {
            byte[] _rawData = RefManager.getInstance().getBookController().GetBookFranchiseIcon(_franchise);
            if (_rawData != null) {
                // One decoded Bitmap backs both orientation drawables.
                Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
                m_FranchiseViewPortrait.setImageDrawable(new BitmapDrawable(getResources(), _bmpIcon));
                m_FranchiseViewLandscape.setImageDrawable(new BitmapDrawable(getResources(), _bmpIcon));
            } else {
                Log.d(TAG, "GetBookFranchiseDataAsync");
                RefManager.getInstance().getBookController().GetBookFranchiseDataAsync(_franchise);
            }
        } else {
            Log.d(TAG, "No Franchise Data, set invisible");
            m_FranchiseViewPortrait.setVisibility(View.INVISIBLE);
            m_FranchiseViewLandscape.setVisibility(View.INVISIBLE);
        }

        // SET LINEAR GRADIENT FOR WRAPPER IMAGE
        int _height = m_FranchiseWrapperPortrait.getHeight();
        int _width = m_FranchiseWrapperPortrait.getWidth();
        ShapeDrawable _drawablePortrait = new ShapeDrawable(new OvalShape());
        _drawablePortrait.getPaint().setShader(new LinearGradient(0, 0, _width, _height, Color.parseColor(DSHContentHelper.getPrimaryColor()),
                Color.parseColor(DSHContentHelper.getPrimaryColor()), Shader.TileMode.REPEAT));
        m_FranchiseWrapperPortrait.setBackground(_drawablePortrait);

        _height = m_FranchiseWrapperLandscape.getHeight();
        _width = m_FranchiseWrapperLandscape.getWidth();
        ShapeDrawable _drawableLandscape = new ShapeDrawable(new OvalShape());
        _drawableLandscape.getPaint().setShader(new LinearGradient(0, 0, _width, _height, Color.parseColor(DSHContentHelper.getPrimaryColor()),
                Color.parseColor(DSHContentHelper.getPrimaryColor()), Shader.TileMode.REPEAT));
        m_FranchiseWrapperLandscape.setBackground(_drawableLandscape);

        // INITIALIZE ANIMATIONS
        m_FranchiseAnimFX = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);

        // onResume casts these backgrounds to AnimationDrawable, so the animation resources must
        // be assigned here, before it runs.
        m_StarContainer1Portrait.setBackgroundResource(R.drawable.star_anim);
        m_StarContainer2Portrait.setBackgroundResource(R.drawable.star_anim);
        m_StarContainer3Portrait.setBackgroundResource(R.drawable.star_anim);
        m_StarContainer4Portrait.setBackgroundResource(R.drawable.star_anim);

        m_StarContainer1Landscape.setBackgroundResource(R.drawable.star_anim);
        m_StarContainer2Landscape.setBackgroundResource(R.drawable.star_anim);
        m_StarContainer3Landscape.setBackgroundResource(R.drawable.star_anim);
        m_StarContainer4Landscape.setBackgroundResource(R.drawable.star_anim);

        m_ShootingStarContainerPortrait.setBackgroundResource(R.drawable.shooting_star_anim);
        m_ShootingStarContainerLandscape.setBackgroundResource(R.drawable.shooting_star_anim);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with removal in onStop, so notifications reach this dialog only
        // while it is started.
        ContentManager.addNotificationListener(this);
        // Resets progress because onStop cancelled any earlier download; ReadBookSample then
        // starts the request again. The notify cases continue it from there.
        m_LastProgress = -1f;
        m_ProgressBarPortrait.setProgress(0);
        m_ProgressBarLandscape.setProgress(0);
        RefManager.getInstance().getBookController().ReadBookSample(m_Book);
    }

    @Override
    public void onResume() {
        super.onResume();

        //START ROTATION ANIM
        if(ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
            m_FranchiseFXLandscape.clearAnimation();
            m_FranchiseFXPortrait.clearAnimation();
            m_FranchiseFXPortrait.startAnimation(m_FranchiseAnimFX);
        }
        else {
            m_FranchiseFXPortrait.clearAnimation();
            m_FranchiseFXLandscape.clearAnimation();
            m_FranchiseFXLandscape.startAnimation(m_FranchiseAnimFX);
        }

        // Each star starts after its own random delay, so the eight star animations begin at
        // staggered times and not in unison.
        AnimationDrawable starAnimation1Portrait = (AnimationDrawable) m_StarContainer1Portrait.getBackground();
        AnimationDrawable starAnimation2Portrait = (AnimationDrawable) m_StarContainer2Portrait.getBackground();
        AnimationDrawable starAnimation3Portrait = (AnimationDrawable) m_StarContainer3Portrait.getBackground();
        AnimationDrawable starAnimation4Portrait = (AnimationDrawable) m_StarContainer4Portrait.getBackground();

        startWithRandomDelay(starAnimation1Portrait);
        startWithRandomDelay(starAnimation2Portrait);
        startWithRandomDelay(starAnimation3Portrait);
        startWithRandomDelay(starAnimation4Portrait);

        AnimationDrawable starAnimation1Landscape = (AnimationDrawable) m_StarContainer1Landscape.getBackground();
        AnimationDrawable starAnimation2Landscape = (AnimationDrawable) m_StarContainer2Landscape.getBackground();
        AnimationDrawable starAnimation3Landscape = (AnimationDrawable) m_StarContainer3Landscape.getBackground();
        AnimationDrawable starAnimation4Landscape = (AnimationDrawable) m_StarContainer4Landscape.getBackground();

        startWithRandomDelay(starAnimation1Landscape);
        startWithRandomDelay(starAnimation2Landscape);
        startWithRandomDelay(starAnimation3Landscape);
        startWithRandomDelay(starAnimation4Landscape);

        // The shooting star gets a new random position on each resume.
        playShootingStar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop franchise fx rotation animation
        m_FranchiseFXPortrait.clearAnimation();
        m_FranchiseFXLandscape.clearAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the started state abandons the download; the next onStart resets progress and
        // requests the sample again.
        ContentManager.removeNotificationListener(this);
        RefManager.getInstance().getBookController().CancelBookSampleDownload(m_Book);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than portrait and landscape leave the current layout and animation
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_LayoutPortrait.setVisibility(View.VISIBLE);
            m_LayoutLandscape.setVisibility(View.GONE);

            // Rotate Franchise
            m_FranchiseFXLandscape.clearAnimation();
            m_FranchiseFXPortrait.clearAnimation();
            m_FranchiseFXPortrait.startAnimation(m_FranchiseAnimFX);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_LayoutPortrait.setVisibility(View.GONE);
            m_LayoutLandscape.setVisibility(View.VISIBLE);

            // Rotate Franchise
            m_FranchiseFXPortrait.clearAnimation();
            m_FranchiseFXLandscape.clearAnimation();
            m_FranchiseFXLandscape.startAnimation(m_FranchiseAnimFX);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal path, including the cancel button and the dismiss calls in
        // notify, so NavigationManager is always told the dialog closed.
        NavigationManager.getInstance().closeDialog();
    }

    @Override
    public void onClick(View v) {
        VibrationManager.vibrate();

        // Only the two cancel buttons are handled; the vibration runs for any click routed here.
        switch (v.getId()) {

            case R.id.preview_cancel_button:
            case R.id.preview_cancel_button_landscape:
                // Cancels before dismissing; onStop also cancels when the dialog stops.
                RefManager.getInstance().getBookController().CancelBookSampleDownload(m_Book);
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Reacts to ContentManager notifications by numeric type and payload map; any type not listed
     * is ignored.
     */
    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        switch (i_NotificationType) {

            case 8:
                // Type 8 carries a url that is handed to the sample download for this book.
                String url = (String) i_Data.get("url");
                RefManager.getInstance().getBookController().DownloadBookSampleReadium(m_Book, url);
                break;

            case 9:
                // The payload holds a Double, which is narrowed to float. It is scaled by 100 and
                // rounded, so 0.456 sets both bars to 46.
                float progress = (float) ((Double) i_Data.get("progress")).doubleValue();
                // Drops reports lower than the last one shown, so out-of-order updates never move
                // the bars backward.
                if (progress < m_LastProgress)
                    return;

                m_LastProgress = progress;
                m_ProgressBarPortrait.setProgress(Math.round(progress * 100));
                m_ProgressBarLandscape.setProgress(Math.round(progress * 100));
                break;

            case 10:
                // The containsKey check keeps a missing entry from being unboxed as null. A value
                // of -1 restarts the sample request from zero progress, the same steps as onStart;
                // any other value, or no value, closes the dialog.
                if (i_Data.containsKey("error_message_response") && (int) i_Data.get("error_message_response") == -1) {
                    m_LastProgress = -1f;
                    m_ProgressBarPortrait.setProgress(0);
                    m_ProgressBarLandscape.setProgress(0);
                    RefManager.getInstance().getBookController().ReadBookSample(m_Book);
                } else {
                    dismiss();
                }
                break;

            case 100:
            case 101:
                // Types 100 and 101 read the franchise icon bytes again, typically after the async
                // fetch requested in onViewCreated.
                BookFranchise _franchise = RefManager.getInstance().getBookController().GetBookFranchise(m_Book.getFranchiseId());
                byte[] _rawData = RefManager.getInstance().getBookController().GetBookFranchiseIcon(_franchise);

                // Without icon bytes the dialog is closed; break skips the decode below.
                if (_rawData == null) {
                    dismiss();
                    break;
                }

                // Decodes on the calling thread and posts only the view update through
                // runOnUiThread, so the views are touched on the UI thread whichever thread
                // delivers the notification.
                final Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a bitmap that was recycled before the posted update ran.
                        if (!_bmpIcon.isRecycled()) {
                            m_FranchiseViewPortrait.setImageDrawable(new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), _bmpIcon));
                            m_FranchiseViewLandscape.setImageDrawable(new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), _bmpIcon));

                            m_FranchiseViewPortrait.invalidate();
                            m_FranchiseViewLandscape.invalidate();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * nextInt(2400) gives 0 to 2399, and adding 100 gives a delay of 100 to 2499 ms. For example,
     * a draw of 900 starts the animation after 1000 ms.
     */
    private void startWithRandomDelay(final AnimationDrawable i_Animation) {
        int delay = new Random().nextInt(TIMER_STAR_MAX - TIMER_STAR_MIN) + TIMER_STAR_MIN;
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one. Here that is the main thread, through onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                i_Animation.start();
            }
        }, delay);
    }

    private void playShootingStar() {
        // nextInt's bound is exclusive, so with a bound of 980 the left margin falls in 0 to 979.
        // A bound of zero or less would throw.
        int marginLeft = new Random().nextInt(MARGIN_SHOOTING_STAR_MAX_X + 0);
        int marginTop = new Random().nextInt(MARGIN_SHOOTING_STAR_MAX_Y + 0);

        // Both orientation trees get the same offsets from the top-left of their parent, so the
        // star is in the same place after a rotation. The cast requires the container's parent to
        // be a RelativeLayout.
        RelativeLayout.LayoutParams paramsPortrait = (RelativeLayout.LayoutParams)m_ShootingStarContainerPortrait.getLayoutParams();
        paramsPortrait.setMargins(marginLeft, marginTop, 0 , 0);
        m_ShootingStarContainerPortrait.setLayoutParams(paramsPortrait);

        RelativeLayout.LayoutParams paramsLandscape = (RelativeLayout.LayoutParams)m_ShootingStarContainerLandscape.getLayoutParams();
        paramsLandscape.setMargins(marginLeft, marginTop, 0 , 0);
        m_ShootingStarContainerLandscape.setLayoutParams(paramsLandscape);

        // Each shooting star starts after its own random delay, like the twinkling stars.
        AnimationDrawable shootingStarPortrait = (AnimationDrawable) m_ShootingStarContainerPortrait.getBackground();
        startWithRandomDelay(shootingStarPortrait);

        AnimationDrawable shootingStarLandscape = (AnimationDrawable) m_ShootingStarContainerLandscape.getBackground();
        startWithRandomDelay(shootingStarLandscape);
    }
}
