/*
 * Runs a fixed-layout EPUB reader that shows two pages side by side and turns them with a
 * page-curl view. Setup happens in stages. onCreate registers a one-shot global layout listener.
 * Once sizes are known, the book is parsed, one web view is built per spine page, and each page is
 * preloaded in turn into a hidden left frame. When the pageFinishedPreloading callback has run for
 * the last page, the curl view, touch capture, fragments and voice are created. After that, topUi
 * gates clicks and touches, the page indices describe the current spread, and the voice fields
 * drive a MediaOverlayPlayer.
 */
package com.obsazo.dsh_64.reader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.curl.CurlPage;
import com.obsazo.dsh_64.curl.CurlView;
import com.obsazo.dsh_64.fragments.ReaderControlsLeftFragment;
import com.obsazo.dsh_64.fragments.ReaderControlsRightFragment;
import com.obsazo.dsh_64.fragments.ReaderPopupMenuFragment;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.reader.model.Ebook;
import com.obsazo.dsh_64.reader.model.EbookItem;
import com.obsazo.dsh_64.reader.utilities.BitmapScaleTool;
import com.obsazo.dsh_64.reader.utilities.Dimensions;
import com.obsazo.dsh_64.reader.utilities.EbookParser;
import com.obsazo.dsh_64.reader.utilities.EbookWebViewClient;
import com.obsazo.dsh_64.reader.utilities.MediaOverlayPlayer;
import com.obsazo.dsh_64.reader.utilities.PageCurlListener;
import com.obsazo.dsh_64.reader.utilities.PageLoadedListener;
import com.obsazo.dsh_64.reader.utilities.ReadAlongListener;
import com.obsazo.dsh_64.reader.utilities.TouchEventListener;
import com.obsazo.dsh_64.reader.views.EbookPageWebView;
import com.obsazo.dsh_64.reader.views.EventCaptureView;

import java.util.ArrayList;

public class EbookFixedActivity extends FragmentActivity implements PageLoadedListener, PageCurlListener,
		TouchEventListener, ReadAlongListener, ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Values for topUi: UI_CONFIG lets every touch through during setup, UI_DISABLED blocks menus
	 * while a curl is settling, UI_READER is normal reading and UI_MENU means the popup menu is
	 * open.
	 */
	private static final int UI_CONFIG = 0;
	private static final int UI_DISABLED = 1;
	private static final int UI_READER = 2;
	private static final int UI_MENU = 3;
	
	/**
	 * Values for voiceMode; only READ_MYSELF skips all overlay playback, and only AUTO_PLAY turns
	 * the page when both pages finish reading.
	 */
	private static final int VOICE_MODE_READ_TO_ME = 0;
	private static final int VOICE_MODE_AUTO_PLAY = 1;
	private static final int VOICE_MODE_READ_MYSELF = 2;
	
	/**
	 * Values for voiceState: INTERRUPTED means the player was paused by a curl, menu or lifecycle
	 * pause and can be resumed, while WAITING means the player was released and playback waits for
	 * a page change or menu close.
	 */
	private static final int VOICE_STATE_STOPPED = 0;
	private static final int VOICE_STATE_PLAYING = 1;
	private static final int VOICE_STATE_WAITING = 2;
	private static final int VOICE_STATE_INTERRUPTED = 3;
	
	/**
	 * Read by parseEbook during the first layout pass, so it must be set before this activity
	 * starts.
	 */
	public static String bookPath;

	private Ebook ebook;
	private int ebookContainerWidth, ebookContainerHeight;
	
	private int mainLayoutWidth, mainLayoutHeight;
	/**
	 * Current UI state, one of the UI_ constants; click handlers and passMotionEvent check it
	 * before acting.
	 */
	private int topUi;
	
	private ReaderControlsLeftFragment fragmentControlsLeft;
	private ReaderControlsRightFragment fragmentControlsRight;
	private ReaderPopupMenuFragment fragmentPopupMenu;
	private ProgressBar progressBar;
	
	private RelativeLayout relativeLayoutMain;
	private RelativeLayout relativeLayoutEbook;
	private RelativeLayout relativeLayoutControlsTop;
	private RelativeLayout relativeLayoutControlsBottom;
	private FrameLayout frameLayoutLeft;
	private FrameLayout frameLayoutRight;
	private FrameLayout.LayoutParams layoutParamsPage;
	
	private CurlView curlView;
	/**
	 * pageIndexMin (-1) and pageIndexMax (total pages) are exclusive bounds. On a settled spread
	 * the right index is even and the left is one less, so curl index 0 gives left -1 (empty) and
	 * right 0, and curl index 2 gives left 3 and right 4.
	 */
	private int pageIndexMin, pageIndexMax, pageIndexLeft, pageIndexRight;
	private ArrayList<EbookPageWebView> pagesWebViews;
	/**
	 * Full-size canvas and bitmap reused for every page while preloading; the bitmap is recycled
	 * once the last page is done.
	 */
	private Canvas previewCanvas;
	private Bitmap previewBitmap;
	/**
	 * Quarter-size thumbnails, added in page order, so list position equals page index when handed
	 * to the popup menu.
	 */
	private ArrayList<Bitmap> pagesPreviewBitmaps;
	private int pageIndexPreloading;
	/**
	 * True from curlBegan until curlEndedAtIndex runs; curlViewDrawing and ebookPageDisplayUpdated
	 * check it.
	 */
	private boolean isCurling;
	
	private int voiceMode;
	private int voiceState;
	/**
	 * Index of the web view that receives word highlights; set to the first page with an overlay
	 * and advanced by finishedReadingFirstPage.
	 */
	private int pageIndexVoice;
	private MediaOverlayPlayer mediaOverlayPlayer;
	/**
	 * True when the user has paused narration; resume paths only restart audio when this is false.
	 */
	private boolean isVoiceUserPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_read_fixed);
		
		configStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		configDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// curlView stays null until all pages are preloaded, so lifecycle calls that arrive
		// earlier must skip it.
		if (curlView != null) {
			curlView.onPause();
		}
		voiceNotifyOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (curlView != null) {
			curlView.onResume();
		}
		voiceNotifyOnResume();
	}
	
	/**
	 * Views report zero size until the first layout pass, so measurement and everything that
	 * depends on it waits for onGlobalLayout.
	 */
	private void configStart() {
		topUi = UI_CONFIG;
		findLayoutViews();
		hideControlLayouts();
		setLayoutListener();
	}
	
	private void configAfterLayout() {
		setLayoutDimensions();
		applyBackground();
		// On a parse failure nothing else is built, and the user is left with only the error
		// dialog.
		if (!parseEbook()) {
			showEbookParseError();
		} else {
			setEbookDimensions();
			setPageIndices();
			configMediaActiveClass();
			
			configFrameLayouts();
			createWebViews();
			beginPagePreload();
		}
	}
	
	private void configAfterPagesPreloaded() {
		createCurlView();
		createEventCapture();
		initializeFragments();
		initializeVoice();
		beginReadingEbook();
	}
	
	private boolean parseEbook() {
		// Any exception from the parser, including a bad or null path, is reported as a failed
		// parse instead of crashing.
		boolean success;
		try {			
			ebook = EbookParser.parseEpub(bookPath);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	private void setPageIndices() {
		// Starts on the first spread: an empty left slot below the valid range and page 0 on the
		// right.
		pageIndexMin = -1;
		pageIndexMax = ebook.getTotalPages();
		pageIndexLeft = -1;
		pageIndexRight = 0;
		pageIndexVoice = 0;
	}
	
	private void configMediaActiveClass() {
		String mediaActiveClass = ebook.getMetaProperty("media:active-class");
		// A null or empty meta value falls back to a default class name, which is stored
		// statically so every page web view uses the same highlight class.
		if ((mediaActiveClass == null) || (mediaActiveClass.isEmpty())) {
			mediaActiveClass = "media-overlay-active";
		}
		EbookPageWebView.mediaActiveClass = mediaActiveClass;
	}
	
	private void showEbookParseError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.arf_ad_m_parseEbook)
				.setCancelable(false)
				.setNeutralButton(R.string.arf_ad_b_parseEbook_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						VibrationManager.vibrate();
						// The dialog cannot be cancelled, so this button is the only way out, and
						// it leaves the activity.
						onBackPressed();
					}
				});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void findLayoutViews() {
		frameLayoutLeft = (FrameLayout) findViewById(R.id.arf_fl_containerLeft);
		frameLayoutRight = (FrameLayout) findViewById(R.id.arf_fl_containerRight);
		relativeLayoutMain = (RelativeLayout) findViewById(R.id.arf_rl_mainLayout);
		relativeLayoutEbook = (RelativeLayout) findViewById(R.id.arf_rl_readerContainer);
		relativeLayoutControlsTop = (RelativeLayout) findViewById(R.id.arf_rl_controlsTop);
		relativeLayoutControlsBottom = (RelativeLayout) findViewById(R.id.arf_rl_controlsBottom);
		fragmentControlsLeft = (ReaderControlsLeftFragment) getSupportFragmentManager().findFragmentById(R.id.arf_f_controlsLeft);
		fragmentControlsRight = (ReaderControlsRightFragment) getSupportFragmentManager().findFragmentById(R.id.arf_f_controlsRight);
		fragmentPopupMenu = (ReaderPopupMenuFragment) getSupportFragmentManager().findFragmentById(R.id.arf_f_controlsMenu);
		progressBar = (ProgressBar) findViewById(R.id.arf_pb_loadingPages);
	}
	
	private void setLayoutListener() {
		relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	public void onGlobalLayout() {
		// The listener is removed first so that later layout passes do not rebuild views and
		// reparse the book.
		relativeLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		configAfterLayout();
	}
	
	private void setLayoutDimensions() {
		mainLayoutWidth = relativeLayoutMain.getWidth();
		mainLayoutHeight = relativeLayoutMain.getHeight();
		ebookContainerWidth = relativeLayoutEbook.getWidth();
		ebookContainerHeight = relativeLayoutEbook.getHeight();
		// The screen size must be recorded before setEbookDimensions, which derives the web view
		// size from the container and the book's viewport.
		Dimensions.setScreenSize(mainLayoutWidth, mainLayoutHeight);
	}
	
	private void setEbookDimensions() {
		Dimensions.setEbookContainerSize(ebookContainerWidth, ebookContainerHeight);
		Dimensions.calculateWebViewSize(ebook.getViewportWidth(), ebook.getViewportHeight());
	}
	
	private void hideControlLayouts() {		
		// Controls start fully transparent and invisible; fadeInControls later makes them visible
		// and animates them to half opacity.
		relativeLayoutControlsTop.setAlpha(0f);
		relativeLayoutControlsBottom.setAlpha(0f);
		relativeLayoutControlsTop.setVisibility(View.INVISIBLE);
		relativeLayoutControlsBottom.setVisibility(View.INVISIBLE);
		
		fragmentControlsLeft.hideViewsInstantly();
		fragmentControlsRight.hideViewsInstantly();
		fragmentPopupMenu.hideViewsInstantly();
	}
	
	private void applyBackground() {
		Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.reader_background);
		// The background is stretched to the exact measured size of the main layout, so it depends
		// on setLayoutDimensions having run first.
		Bitmap scaledBackground = BitmapScaleTool.resizeBitmapTo(background, mainLayoutWidth, mainLayoutHeight);
		
		BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), scaledBackground);
		relativeLayoutMain.setBackground(backgroundDrawable);
		background.recycle();
	}
	
	private void configFrameLayouts() {
		// Both frames get one page's size and sit on either side of the center view, forming a
		// spread that is centered vertically.
		int webViewWidth = Dimensions.getWebViewWidth();
		int webViewHeight = Dimensions.getWebViewHeight();
		
		RelativeLayout.LayoutParams paramsLeft = new RelativeLayout.LayoutParams(webViewWidth, webViewHeight);
		paramsLeft.addRule(RelativeLayout.LEFT_OF, R.id.arf_v_centerReader);
		paramsLeft.addRule(RelativeLayout.CENTER_VERTICAL);
		frameLayoutLeft.setLayoutParams(paramsLeft);
		
		RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(webViewWidth, webViewHeight);
		paramsRight.addRule(RelativeLayout.RIGHT_OF, R.id.arf_v_centerReader);
		paramsRight.addRule(RelativeLayout.CENTER_VERTICAL);
		frameLayoutRight.setLayoutParams(paramsRight);
		
		layoutParamsPage = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
	}
	
	/**
	 * Builds one web view per page, up to pageIndexMax. They share a single client built from the
	 * parsed book, and each reports back to this activity through its second constructor argument.
	 */
	private void createWebViews() {
		EbookWebViewClient webViewClient = new EbookWebViewClient(ebook);
		pagesWebViews = new ArrayList<EbookPageWebView>();
		for (int i = 0; i < pageIndexMax; i++) {
			EbookPageWebView currentWebView = new EbookPageWebView(this, this);
			currentWebView.setLayoutParams(layoutParamsPage);
			currentWebView.setWebViewClient(webViewClient);
			pagesWebViews.add(currentWebView);
		}
	}
	
	private void initializeFragments() {
		fragmentPopupMenu.setListener(this);
		fragmentPopupMenu.createPagePreviews(pagesPreviewBitmaps);
		fragmentPopupMenu.setBookTitle(ebook.getBookTitle());
	}
	
	private void beginPagePreload() {
		createPreviewBitmap();
		pageIndexPreloading = 0;
		// Pages load in the left frame one at a time so each can be drawn for a preview; the frame
		// is kept transparent so the user only sees the progress bar.
		frameLayoutLeft.setAlpha(0f);
		preloadCurrentEbookPage();
	}
	
	private void finishPagePreload() {
		// The full-size preview buffer is no longer needed once every thumbnail exists; the frame
		// becomes opaque again for normal display.
		previewBitmap.recycle();
		previewBitmap = null;
		frameLayoutLeft.removeAllViews();
		frameLayoutLeft.setAlpha(1f);
		relativeLayoutMain.removeView(progressBar);
		progressBar = null;
	}
	
	private void preloadCurrentEbookPage() {
		// The float cast keeps the fraction from truncating; for example, 3 of 12 pages gives
		// 3/12*100 = 25 percent.
		float progressPercentage = (float) pageIndexPreloading / pageIndexMax * 100;
		progressBar.setProgress((int) progressPercentage);
		
		String pageId = ebook.getSpineItemId(pageIndexPreloading);
		// The spine index maps to an item id, then to an href, then to the page's HTML text.
		String pageHref = ebook.getEbookItemById(pageId).getHref();
		String pageHtml = ebook.getStringForResourceHref(pageHref);
		
		EbookPageWebView currentWebView = pagesWebViews.get(pageIndexPreloading);
		
		// Only the page being loaded is attached, so the previous page is detached before the next
		// is added.
		frameLayoutLeft.removeAllViews();
		frameLayoutLeft.addView(currentWebView);
		
		// The web view renders into previewCanvas and signals completion through
		// pageFinishedPreloading, which starts the next page.
		currentWebView.preloadEbookPage(pageHtml, previewCanvas);
	}
	
	private void createPreviewBitmap() {
		pagesPreviewBitmaps = new ArrayList<Bitmap>();
		int webViewWidth = Dimensions.getWebViewWidth();
		int webViewHeight = Dimensions.getWebViewHeight();
		previewBitmap = Bitmap.createBitmap(webViewWidth, webViewHeight, Bitmap.Config.ARGB_8888);
		previewCanvas = new Canvas(previewBitmap);
	}
	
	private void scalePreviewBitmap() {
		// Thumbnails use integer quarter sizes; for example, a 600x800 page becomes 150x200 with
		// filtering on.
		int bitmapWidth = Dimensions.getWebViewWidth() / 4;
		int bitmapHeight = Dimensions.getWebViewHeight() / 4;
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(previewBitmap, bitmapWidth, bitmapHeight, true);
		pagesPreviewBitmaps.add(scaledBitmap);
	}

	@Override
	public void pageFinishedPreloading() {
		// The work is posted to the UI thread because it touches views and starts the next web
		// view load.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scalePreviewBitmap();
				pageIndexPreloading++;
				// Loading is a chain of callbacks, not a loop: each finished page starts the next,
				// and the chain stops when the counter reaches the page count.
				if (pageIndexPreloading == pageIndexMax) {
					finishPagePreload();
					configAfterPagesPreloaded();
				} else {
					preloadCurrentEbookPage();
				}
			}
		});
	}
	
	private void createCurlView() {
		curlView = (CurlView) findViewById(R.id.arf_cv_curlView);
		// The curl view stays hidden until beginReadingEbook, and it is parked below the screen so
		// the live web views show between curls.
		curlView.setVisibility(View.INVISIBLE);
		curlView.setListener(this);
		setCurlViewMargins();
		setCurlViewSettings();
	}
	
	private void setCurlViewMargins() {
		int doublePageWidth = Dimensions.getWebViewWidth() * 2;
		int pageHeight = Dimensions.getWebViewHeight();
		float leftRightMargin, topBottomMargin;
		
		// The two-page spread is fitted horizontally and a single page height vertically, each
		// against the measured main layout.
		leftRightMargin = getMargin(doublePageWidth, mainLayoutWidth);
		topBottomMargin = getMargin(pageHeight, mainLayoutHeight);
		
		curlView.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, topBottomMargin);
	}
	
	/**
	 * Returns the margin on one side as a fraction of the available size. For example, fitting 800
	 * into 1000 leaves 200, giving 200/1000/2 = 0.1. When the content is not smaller than the
	 * available size, the margin is 0.
	 */
	private float getMargin(int sizeToFit, int effectiveSize) {
		float margin = 0f;
		if (sizeToFit < effectiveSize) {
			int spaceLeft = effectiveSize - sizeToFit;
			margin = spaceLeft / (float) effectiveSize / 2;
		}
		return margin;
	}
	
	private void setCurlViewSettings() {
		curlView.setPageProvider(new PageProvider());
		curlView.setBackgroundColor(0x00000000);
		curlView.setViewMode(CurlView.SHOW_TWO_PAGES);
		// Moving the view down by the full layout height keeps it off screen until curlBegan moves
		// it back to 0.
		curlView.setY(mainLayoutHeight);
	}
	
	/**
	 * Renders a page's web view into a new bitmap of the size the curl view asks for. The
	 * highlight clearing is posted to the UI thread, while the drawing happens on the calling
	 * thread.
	 */
	private Bitmap getBitmapFromPage(final int pageIndex, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pagesWebViews.get(pageIndex).clearHighlightedWord();
			}
		});
		pagesWebViews.get(pageIndex).draw(canvas);
		return result;
	}
	
	/**
	 * Maps curl pages to book pages: curl page i shows book page 2i on its front and 2i+1 on its
	 * back, which matches the spread rule where right = 2 times the curl index.
	 */
	private class PageProvider implements CurlView.PageProvider {
		@Override
		public int getPageCount() {
			// Integer division, so for example 12 book pages give 6 curl pages.
			return (pageIndexMax / 2);
		}
		
		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			page.setTexture(getBitmapFromPage(index * 2, width, height), CurlPage.SIDE_FRONT);
			page.setTexture(getBitmapFromPage((index * 2) + 1, width, height), CurlPage.SIDE_BACK);
		}
	}
	
	private void createEventCapture() {
		// Adds a full-width overlay between the top and bottom control bars that forwards touches
		// to passMotionEvent.
		EventCaptureView eventCaptureView = new EventCaptureView(EbookFixedActivity.this);
		eventCaptureView.setTouchEventTarget(EbookFixedActivity.this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.arf_rl_controlsTop);
		params.addRule(RelativeLayout.ABOVE, R.id.arf_rl_controlsBottom);
		eventCaptureView.setLayoutParams(params);
		relativeLayoutMain.addView(eventCaptureView);
	}
	
	private void initializeVoice() {
		// Narration starts off: read-myself mode, stopped, and counted as user-paused, so no
		// resume path plays audio until a voice button is pressed.
		voiceMode = VOICE_MODE_READ_MYSELF;
		voiceState = VOICE_STATE_STOPPED;
		isVoiceUserPaused = true;
	}
	
	private void configDestroy() {
		// Teardown detaches views from their layouts before the page web views are destroyed, then
		// releases the curl view, audio and fragment state.
		cleanLayouts();
		cleanEbookPages();
		cleanViews();
		cleanObjects();
	}
	
	private void cleanLayouts() {
		// The main layout is used as a sign that setContentView and findLayoutViews ran, so the
		// other layout fields are set too.
		if (relativeLayoutMain != null) {
			frameLayoutLeft.removeAllViews();
			frameLayoutRight.removeAllViews();
			relativeLayoutEbook.removeAllViews();
			relativeLayoutMain.setBackground(null);
		}
	}
	
	private void cleanEbookPages() {
		// Destroys each page web view, up to pageIndexMax, then drops the list; the thumbnails are
		// recycled only if preloading created them.
		for (int i = 0; i < pageIndexMax; i++) {
			pagesWebViews.get(i).destroy();
		}
		pagesWebViews = null;
		
		if (pagesPreviewBitmaps != null) {
			for (Bitmap preview : pagesPreviewBitmaps) {
				preview.recycle();
			}
		}
		pagesPreviewBitmaps = null;
		EbookPageWebView.mediaActiveClass = null;
	}
	
	private void cleanViews() {
		if (curlView != null) {
			curlView.destroy();
		}
		curlView = null;
	}
	
	private void cleanObjects() {
		ebook = null;
		if (mediaOverlayPlayer != null) {
			mediaOverlayPlayer.releaseAudioResources();			
		}
		fragmentControlsLeft.clear();
		fragmentControlsRight.clear();
		fragmentPopupMenu.clear();
	}
	
	private void beginReadingEbook() {
		// The curl view becomes visible but is still parked below the screen from
		// setCurlViewSettings, so the web views are what the user sees.
		curlView.setVisibility(View.VISIBLE);
		topUi = UI_READER;
		fadeInControls();
		refreshPageDisplay();
	}
	
	private void fadeInControls() {
		fragmentControlsLeft.animateVisibility(1f);
		relativeLayoutControlsTop.setVisibility(View.VISIBLE);
		relativeLayoutControlsBottom.setVisibility(View.VISIBLE);
		animateViewAlpha(relativeLayoutControlsTop, 0.5f);
		animateViewAlpha(relativeLayoutControlsBottom, 0.5f);
	}
	
	/**
	 * Puts the current spread's web views into the two frames; an index outside the exclusive
	 * bounds, such as -1 on the first spread, leaves that frame empty.
	 */
	private void refreshPageDisplay() {
		frameLayoutLeft.removeAllViews();
		if (isValidPageIndex(pageIndexLeft)) {
			frameLayoutLeft.addView(pagesWebViews.get(pageIndexLeft));		
		}
		frameLayoutRight.removeAllViews();
		if (isValidPageIndex(pageIndexRight)) {
			frameLayoutRight.addView(pagesWebViews.get(pageIndexRight));		
		}
	}
	
	private boolean isValidPageIndex(int pageIndex) {
		// Both bounds are exclusive, so -1 and pageIndexMax are both rejected.
		boolean isValid = (pageIndex > pageIndexMin) && (pageIndex < pageIndexMax);
		return isValid;
	}

	@Override
	public boolean passMotionEvent(MotionEvent event) {
		boolean proceed;
		if (topUi == UI_CONFIG) {
			proceed = true;
		} else {
			proceed = onTouchEvent(event) || ((topUi == UI_READER) && (curlView.passMotionEvent(event)));
		}
		return proceed;
	}

	@Override
	public void curlBegan() {
		isCurling = true;
		// The curl view is brought on screen at y 0 to draw the turning page over the frames.
		curlView.setY(0);
		voiceNotifyCurlBegan();
		animateViewAlpha(relativeLayoutControlsBottom, 0f);
		animateViewAlpha(relativeLayoutControlsTop, 0f);
		// A left sentinel means the first spread and a right index on the last curl index means
		// the last spread, so only the control on that edge is faded during the curl.
		if (pageIndexLeft == pageIndexMin) {
			fragmentControlsLeft.animateVisibility(0f);
		} else if ((pageIndexRight / 2) == (pageIndexMax / 2)) {
			fragmentControlsRight.animateVisibility(0f);
		}
	}

	@Override
	public void curlingTowardsIndex(int curlPageIndex) {
		// Blocks menu opening and reader-only touches until curlEndedAtIndex sets the reader state
		// again.
		topUi = UI_DISABLED;
	}
	
	@Override
	public void curlEndedAtIndex(final int curlPageIndex) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (curlPageIndex == 0) {
					fragmentControlsLeft.animateVisibility(1f);
				} else if (curlPageIndex == (pageIndexMax / 2)) {
					fragmentControlsRight.animateVisibility(1f);
				}
				animateViewAlpha(relativeLayoutControlsBottom, 0.5f);
				animateViewAlpha(relativeLayoutControlsTop, 0.5f);
				topUi = UI_READER;
				isCurling = false;
				
				int newPageIndexRight = curlPageIndex * 2;
				int newPageIndexLeft = newPageIndexRight - 1;
				// An unchanged right index means the curl snapped back to the same spread, so the
				// indices are kept and narration resumes instead of restarting.
				boolean pageIndexChanged = newPageIndexRight != pageIndexRight;
				
				if (pageIndexChanged) {
					pageIndexRight = newPageIndexRight;
					pageIndexLeft = newPageIndexLeft;
				}
				// Undoes the hiding done by curlViewDrawing during the curl.
				frameLayoutLeft.setVisibility(View.VISIBLE);
				frameLayoutRight.setVisibility(View.VISIBLE);
				refreshPageDisplay();
				// Marks the new pages as not ready, so ebookPageDisplayUpdated keeps the curl view
				// over them until each reports it is displayed.
				triggerWebViewAlert();
				voiceNotifyCurlEnded(pageIndexChanged);
			}
		});
	}

	@Override
	public void curlViewDrawing() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isCurling) {
					frameLayoutLeft.setVisibility(View.GONE);
					frameLayoutRight.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void jumpToPage(int pageIndex) {
		if (topUi == UI_MENU) {
			closeBottomMenu();
			int newCurlIndex = (pageIndex + 1) / 2;
			if (curlView.getCurrentIndex() == newCurlIndex) {
				voiceNotifyCurlEnded(false);
			} else {
				curlView.setCurrentIndex(newCurlIndex);					
				fragmentControlsLeft.hideViewsInstantly();
				fragmentControlsRight.hideViewsInstantly();
				refreshPageDisplay();
				curlingTowardsIndex(newCurlIndex);
				curlEndedAtIndex(newCurlIndex);
			}
		}
	}
	
	private void voiceNotifyCurlBegan() {
		pauseVoice();
	}
	
	/**
	 * With narration on, a new spread releases the old player and either starts the new pages or
	 * waits if the user paused. The same spread only resumes a player that was interrupted.
	 */
	private void voiceNotifyCurlEnded(boolean pageIndexChanged) {
		if (voiceMode != VOICE_MODE_READ_MYSELF) {
			if (pageIndexChanged) {
				overlayRelease();
				if (!isVoiceUserPaused) {
					overlayPlayCurrentPages();
					voiceState = VOICE_STATE_PLAYING;
				} else {
					voiceState = VOICE_STATE_WAITING;
				}
			} else if ((!isVoiceUserPaused) && (voiceState == VOICE_STATE_INTERRUPTED)) {
				voiceState = VOICE_STATE_PLAYING;
				overlayResume();
			}
		}
	}
	
	/**
	 * Called when both pages finish; the player is released and the state set to waiting, so the
	 * next curl with a page change starts fresh.
	 */
	private void voiceNotifyFinished() {
		if (voiceMode != VOICE_MODE_READ_MYSELF) {
			voiceState = VOICE_STATE_WAITING;
			overlayRelease();
		}
	}
	
	private void voiceNotifyMenuOpen() {
		pauseVoice();
	}
	
	/**
	 * After the menu closes, an interrupted player resumes; in any other state, playback of the
	 * current spread starts from scratch.
	 */
	private void voiceNotifyMenuClose() {
		if ((voiceMode != VOICE_MODE_READ_MYSELF) && (!isVoiceUserPaused)) {
			if (voiceState == VOICE_STATE_INTERRUPTED) {
				voiceState = VOICE_STATE_PLAYING;
				overlayResume();
			} else {
				voiceState = VOICE_STATE_PLAYING;
				overlayPlayCurrentPages();
			}
		}
	}
	
	/**
	 * The first press from read-myself switches to read-to-me and unpauses; later presses only
	 * toggle the pause flag.
	 */
	private void voiceNotifyPlayPauseClicked() {
		if (voiceMode == VOICE_MODE_READ_MYSELF) {
			voiceMode = VOICE_MODE_READ_TO_ME;
			isVoiceUserPaused = false;
		} else {
			isVoiceUserPaused = !isVoiceUserPaused;
		}
	}
	
	private void voiceNotifyOnPause() {
		pauseVoice();
	}
	
	private void voiceNotifyOnResume() {
		if ((!isVoiceUserPaused) && (voiceState == VOICE_STATE_INTERRUPTED)) {
			voiceState = VOICE_STATE_PLAYING;
			overlayResume();
		}
	}
	
	/**
	 * Only a player that is actually playing is paused and marked interrupted, so the resume paths
	 * do not restart one that had stopped or was waiting.
	 */
	private void pauseVoice() {
		if ((voiceMode != VOICE_MODE_READ_MYSELF) && (voiceState == VOICE_STATE_PLAYING)) {
			voiceState = VOICE_STATE_INTERRUPTED;
			overlayPause();
		}
	}
	
	/**
	 * Empty overlay ids are treated as missing. A new player is created for each spread; when both
	 * pages have overlays they play as a pair with highlighting starting on the left page,
	 * otherwise the one page with an overlay plays alone.
	 */
	private void overlayPlayCurrentPages() {
		String mediaIdLeft = getMediaOverlayId(pageIndexLeft);
		String mediaIdRight = getMediaOverlayId(pageIndexRight);
		if ((mediaIdLeft != null) && (mediaIdLeft.isEmpty())) {
			mediaIdLeft = null;
		}
		if ((mediaIdRight != null) && (mediaIdRight.isEmpty())) {
			mediaIdRight = null;
		}
		if ((mediaIdLeft != null) || (mediaIdRight != null)) {
			mediaOverlayPlayer = new MediaOverlayPlayer(this, ebook);
			pageIndexVoice = (mediaIdLeft != null) ? pageIndexLeft : pageIndexRight;
			if ((mediaIdLeft != null) && (mediaIdRight != null)) {
				mediaOverlayPlayer.playDoubleSmilFiles(mediaIdLeft, mediaIdRight);
			} else {
				mediaOverlayPlayer.playSingleSmilFile(mediaIdLeft != null ? mediaIdLeft : mediaIdRight);
			}
		}
	}
	
	private void overlayPause() {
		if (mediaOverlayPlayer != null) {			
			mediaOverlayPlayer.pause();
		}
	}
	
	private void overlayResume() {
		if (mediaOverlayPlayer != null) {			
			mediaOverlayPlayer.resume();
		}
	}
	
	private void overlayRelease() {
		if (mediaOverlayPlayer != null) {
			mediaOverlayPlayer.releaseAudioResources();			
		}
		mediaOverlayPlayer = null;
	}

	private String getMediaOverlayId(int pageIndex) {
		String mediaOverlayId;
		// Out-of-range indices, such as the empty left slot on the first spread, have no overlay
		// and return null.
		if (!isValidPageIndex(pageIndex)) {
			mediaOverlayId = null;
		} else {
			String pageId = ebook.getSpineItemId(pageIndex);
			EbookItem pageItem = ebook.getEbookItemById(pageId);
			mediaOverlayId = pageItem.getMediaOverlayId();
		}
		return mediaOverlayId;
	}

	@Override
	public void finishedReadingFirstPage() {
		pageIndexVoice++;
	}

	@Override
	public void finishedReadingBothPages() {
		voiceNotifyFinished();
		// In auto-play the finished spread turns forward on the UI thread; that curl then starts
		// the next spread's narration through voiceNotifyCurlEnded.
		if (voiceMode == VOICE_MODE_AUTO_PLAY) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					curlView.forceTurnPage(true);
				}
			});
		}
	}

	@Override
	public void setHighlightedWord(final String wordId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The highlight goes to whichever page pageIndexVoice currently points at.
				pagesWebViews.get(pageIndexVoice).highlightWord(wordId);
			}
		});
	}
	
	private void triggerWebViewAlert() {
		if (isValidPageIndex(pageIndexLeft)) {
			pagesWebViews.get(pageIndexLeft).setReadyToDisplay(false);
		}
		if (isValidPageIndex(pageIndexRight)) {
			pagesWebViews.get(pageIndexRight).setReadyToDisplay(false);
		}
	}
	
	@Override
	public void ebookPageDisplayUpdated() {
		// Ignored mid-curl. Once every valid page in the spread reports ready, the curl view is
		// parked below the screen again so the live web views can take touches and highlights.
		if (!isCurling) {		
			boolean allReported = true;
			if (isValidPageIndex(pageIndexLeft)) {
				allReported = allReported && (pagesWebViews.get(pageIndexLeft).getReadyToDisplay());
			}
			if (isValidPageIndex(pageIndexRight)) {
				allReported = allReported && (pagesWebViews.get(pageIndexRight).getReadyToDisplay());
			}
			if (allReported) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						curlView.setY(mainLayoutHeight);					
					}
				});
			}
		}
	}

	private void animateViewAlpha(View view, float alpha) {
		// Fades over 250 ms; the animation starts on its own without an explicit start call.
		view.animate().setDuration(250).alpha(alpha);
	}
	
	/**
	 * Setting the waiting state and forcing a forward turn means the resulting curl end, with its
	 * page change, starts narration of the next spread.
	 */
	public void onReadToMeClick(View view) {
		if (topUi == UI_READER) {
			isVoiceUserPaused = false;
			voiceMode = VOICE_MODE_READ_TO_ME;
			voiceState = VOICE_STATE_WAITING;
			curlView.forceTurnPage(true);			
		}
	}
	
	public void onAutoPlayClick(View view) {
		if (topUi == UI_READER) {
			isVoiceUserPaused = false;
			voiceMode = VOICE_MODE_AUTO_PLAY;
			voiceState = VOICE_STATE_WAITING;
			curlView.forceTurnPage(true);
		}
	}
	
	public void onReadMyselfClick(View view) {
		if (topUi == UI_READER) {
			// Same forward turn as the other mode buttons, but with narration off, so the curl end
			// plays nothing.
			isVoiceUserPaused = true;
			voiceMode = VOICE_MODE_READ_MYSELF;
			voiceState = VOICE_STATE_STOPPED;
			curlView.forceTurnPage(true);
		}
	}
	
	/**
	 * Works in any UI state: it jumps to spread 0 by calling the curl callbacks directly, then
	 * pauses the voice and treats the jump as a page change so narration restarts from the start
	 * if it is enabled.
	 */
	public void onReadAgainClick(View view) {
		int newCurlIndex = 0;
		curlView.setCurrentIndex(newCurlIndex);					
		fragmentControlsLeft.hideViewsInstantly();
		fragmentControlsRight.hideViewsInstantly();
		refreshPageDisplay();
		curlingTowardsIndex(newCurlIndex);
		curlEndedAtIndex(newCurlIndex);
		voiceNotifyCurlBegan();
		voiceNotifyCurlEnded(true);
	}
	
	public void onCloseBookClick(View view) {
		onBackPressed();
	}
	
	public void onHomeClick(View view) {
		if (topUi == UI_READER) {
			onBackPressed();
		}	
	}
	
	public void onPreviousClick(View view) {
		// The left index equals pageIndexMin only on the first spread, so there is nothing to turn
		// back to.
		if ((topUi == UI_READER) && (pageIndexLeft != pageIndexMin)) {
			curlView.forceTurnPage(false);
		}
	}
	
	public void onNextClick(View view) {
		// A right index equal to pageIndexMax is past the last page, so the forward turn is
		// refused.
		if ((topUi == UI_READER) && (pageIndexRight != pageIndexMax)) {
			curlView.forceTurnPage(true);
		}
	}
	
	public void onOpenMenuClick(View view) {
		// The menu cannot open mid-curl or twice. It receives the left page index and pause state
		// before opening, and narration is paused while it is shown.
		if ((topUi != UI_MENU) && (topUi != UI_DISABLED)) {
			topUi = UI_MENU;
			fragmentPopupMenu.setCurrentPageIndex(pageIndexLeft);
			fragmentPopupMenu.setPlaybackButton(isVoiceUserPaused);
			fragmentPopupMenu.open();
			voiceNotifyMenuOpen();
		}
	}
	
	public void onCloseMenuClick(View view) {
		if (topUi != UI_READER) {
			closeBottomMenu();
			voiceNotifyMenuClose();
		}
	}
	
	public void onPlayPauseClick(View view) {
		// Handled only while the menu is open: it closes the menu, updates the pause flag, then
		// applies the same resume logic as a plain close.
		if (topUi != UI_READER) {
			closeBottomMenu();
			voiceNotifyPlayPauseClicked();
			voiceNotifyMenuClose();
		}
	}
	
	private void closeBottomMenu() {
		topUi = UI_READER;
		fragmentPopupMenu.close();
	}
}
