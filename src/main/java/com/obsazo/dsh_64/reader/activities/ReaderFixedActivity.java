/*
 * Runs a reader that shows an EPUB as two-page spreads in a ViewPager. onCreate takes the book and
 * thumbnail paths from the intent, parses the book, then waits for the first global layout so the
 * pages can be sized before the pager is attached. Pager item 0 holds page 0 alone on the right,
 * and item n holds pages 2n-1 and 2n. Read-along audio is a small state machine (mode, state,
 * user-paused flag) driven by page flips, the menu and lifecycle pauses. It makes one
 * MediaOverlayPlayer per spread, releases it when the spread changes or playback ends, and sends
 * word highlights to the current page fragment.
 */
package com.obsazo.dsh_64.reader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.reader.adapters.EbookPageAdapter;
import com.obsazo.dsh_64.reader.fragments.PageDisplayFragment;
import com.obsazo.dsh_64.reader.fragments.PageNavigationFragment;
import com.obsazo.dsh_64.reader.model.Ebook;
import com.obsazo.dsh_64.reader.model.EbookItem;
import com.obsazo.dsh_64.reader.utilities.Dimensions;
import com.obsazo.dsh_64.reader.utilities.EbookParser;
import com.obsazo.dsh_64.reader.utilities.EbookWebViewClient;
import com.obsazo.dsh_64.reader.utilities.MediaOverlayPlayer;
import com.obsazo.dsh_64.reader.utilities.ReadAlongListener;
import com.obsazo.dsh_64.reader.views.EbookPageView;

import java.io.IOException;

public class ReaderFixedActivity extends FragmentActivity
		implements ViewTreeObserver.OnGlobalLayoutListener, ViewPager.OnPageChangeListener,
		PageNavigationFragment.PageNavigationListener, ReadAlongListener
{
	/**
	 * Intent extra keys; onCreate needs both values non-empty, otherwise it only shows the error
	 * dialog.
	 */
	public static final String INTENT_EXTRA_BOOK_PATH = "INTENT_EXTRA_BOOK_PATH";
	public static final String INTENT_EXTRA_THUMBS_PATH = "INTENT_EXTRA_THUMBS_PATH";
	
	/**
	 * Static reference to the most recently created reader, returned by getInstance.
	 */
	private static ReaderFixedActivity instance;	
	public static ReaderFixedActivity getInstance() { return instance; }	
	
	private String bookPath;
	private String thumbsPath;
	private Ebook ebook;
	private EbookWebViewClient client;
	private EbookPageAdapter pageAdapter;
	/**
	 * Pager item recorded when a drag or button flip starts; at idle it is compared with the
	 * current item to tell whether the spread changed.
	 */
	private int pageIndexScroll;
	/**
	 * Page indices of the visible spread, always left = item * 2 - 1 and right = left + 1; they
	 * start at -1 and 0 for item 0.
	 */
	private int pageIndexLeft;
	private int pageIndexRight;
	/**
	 * Exclusive bounds used by isValidPageIndex, so valid pages run from 0 to total pages minus
	 * one.
	 */
	private int pageIndexMin;
	private int pageIndexMax;
	private RelativeLayout rlMain;
	private PageNavigationFragment pnfNavigation;
	private ViewPager vpContent;
	/**
	 * Toggled by voiceNotifyPlayPauseClicked; while true, flips, menu closing and resume never
	 * start or resume audio.
	 */
	private boolean isVoiceUserPaused;
	private VoiceState voiceState;
	private VoiceMode voiceMode;
	private MediaOverlayPlayer mediaOverlayPlayer;
	/**
	 * Page being voiced: it starts at the left page if that has an overlay, else the right one,
	 * and moves right after the first page finishes; its parity picks the half to highlight.
	 */
	private int pageIndexVoice;
	
	//------------------------------------------------------------------------------------------------------------------
	//	Activity Events
	//------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{		
		// Assigned first, so getInstance returns this activity from here on.
		instance = this;
		
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_reader_fixed );	

		this.bookPath = getIntent().getStringExtra( INTENT_EXTRA_BOOK_PATH );
		this.thumbsPath = getIntent().getStringExtra( INTENT_EXTRA_THUMBS_PATH );

		// A missing or empty path skips initialize entirely, so no views, book or voice state are
		// set up and only the dialog that leaves the reader appears.
		if ( this.bookPath == null || this.bookPath.length() == 0 ||
			 this.thumbsPath == null || this.thumbsPath.length() == 0 )
		{
			showErrorParseEbook();
		}
		else
		{
			this.initialize();		
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Goes through pauseVoice, so audio that was playing becomes Interrupted and onResume can
		// continue it.
		voiceNotifyOnPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		voiceNotifyOnResume();
		ModalManager.getInstance().stopLoading();
	}
	
	//------------------------------------------------------------------------------------------------------------------
	//	Initializers
	//------------------------------------------------------------------------------------------------------------------
	
	private void initialize()
	{
		findLayoutViews();
		
		// On parse failure ebook stays null, so none of the steps that read it may run.
		if ( parseEbook() == false )
		{
			showErrorParseEbook();
		}
		else
		{
			configMediaActiveClass();
			initPageIndices();
			voiceInitialize();
			// rlMain has no measured size until layout, and the sizes below depend on it, so the
			// rest of the setup waits for onGlobalLayout.
			rlMain.getViewTreeObserver().addOnGlobalLayoutListener( this );
		}
	}
	
	private void findLayoutViews()
	{
		this.rlMain = (RelativeLayout)findViewById( R.id.arf_rl_main );
		this.vpContent = (ViewPager)findViewById( R.id.arf_vp_content );
		this.pnfNavigation = (PageNavigationFragment)getSupportFragmentManager().findFragmentById( R.id.arf_pnf_navigation );
		this.pnfNavigation.fetchThumbsFromFile( this.thumbsPath );
	}
	
	private boolean parseEbook()
	{
		boolean result = true;
		try
		{
			// An IOException leaves ebook null and makes this return false.
			this.ebook = EbookParser.parseEpub( this.bookPath );
		}
		catch ( IOException ex )
		{
			result = false;
			Log.d( "dsh", "ReaderFixedActivity.parseEbook error" );
			ex.printStackTrace();
		}
		return result;
	}
	
	private void configMediaActiveClass()
	{
		// Falls back to a fixed class name when the metadata is absent or empty; the value goes
		// into a static field of EbookPageView, so all page views share it.
		String mediaActive = this.ebook.getMetaProperty( "media:active-class" );
		if ( mediaActive == null || mediaActive.isEmpty() )
		{
			mediaActive = "media-overlay-active";
		}
		EbookPageView.mediaActiveClass = mediaActive;
	}
	
	private void initPageIndices()
	{
		this.pageIndexLeft = -1;
		this.pageIndexRight = 0;
		this.pageIndexMin = -1;
		this.pageIndexMax = this.ebook.getTotalPages();
	}
	
	/**
	 * Runs once after the first layout; Dimensions is filled before the pager gets its adapter,
	 * and the background is applied last.
	 */
	private void initializeAfterLayout()
	{
		calculateLayoutSizes();
		createPageWebViews();
		initViewPager();
		applyBackground();		
		beginReading();
	}
	
	private void calculateLayoutSizes()
	{
		Dimensions.setScreenSize( this.rlMain.getWidth(), this.rlMain.getHeight() );							// Set Ebook Container to the size it will eventually become
		Dimensions.setEbookContainerSize( this.rlMain.getWidth(), this.rlMain.getHeight() );				// of after internal layout is arranged when the container is loaded
		Dimensions.calculateWebViewSize( this.ebook.getViewportWidth(), this.ebook.getViewportHeight() );	// Now that we know the exact size, calculate individual WebView
	}																										// sizes according to Ereader Container

	private void createPageWebViews()
	{
		this.client = new EbookWebViewClient( this.ebook );																
	}

	private void initViewPager()
	{
		this.pageAdapter = new EbookPageAdapter( getSupportFragmentManager() );								// create the adapter
		this.pageAdapter.setPageAmount( this.ebook.getTotalPages() );										// set how many fragment instances there will be
		
		this.vpContent.setAdapter( this.pageAdapter );														// link the pager to its content adapter
		// Keeps two items on each side of the current one alive.
		this.vpContent.setOffscreenPageLimit( 2 );															// fix recommended page limit
		this.vpContent.setOnPageChangeListener( this );														// establish the onPageChanged events
	}
	
	private void applyBackground()
	{
		Bitmap bitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.reader_background );
		rlMain.setBackground( new BitmapDrawable( getResources(), bitmap ) );
	}
	
	//------------------------------------------------------------------------------------------------------------------
	//	Getters
	//------------------------------------------------------------------------------------------------------------------
	
	public Ebook getEbook() { return this.ebook; }

	public EbookWebViewClient getWebViewClient() { return this.client; }
	
	//------------------------------------------------------------------------------------------------------------------
	//	Listener Methods and Eventual State Changes
	//------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onGlobalLayout()
	{
		// Removed before setup so it runs once instead of on every later layout pass.
		this.rlMain.getViewTreeObserver().removeOnGlobalLayoutListener( this );
		this.initializeAfterLayout();
	}

	private void showErrorParseEbook()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// Not cancelable, so the only way out is the button, which vibrates and leaves the reader.
		builder.setMessage( R.string.arf_ad_m_parseEbook )
			   .setCancelable( false )
			   .setNeutralButton( R.string.arf_ad_b_parseEbook_ok, new DialogInterface.OnClickListener()
			   {
					@Override
					public void onClick( DialogInterface dialog, int id )
					{
						VibrationManager.vibrate();
						exitReader();
					}
			   } );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void beginReading()
	{
		// intentionally empty
	}
	
	private boolean isValidPageIndex( int pageIndex )
	{
		// Example with 10 pages: indices 0 to 9 pass, while -1 (the left page of item 0) and 10
		// fail.
		return pageIndex > this.pageIndexMin && pageIndex < this.pageIndexMax;
	}
	
	private void exitReader()
	{
		// Goes back first, then drops the book and client references.
		onBackPressed();
		
		this.ebook = null;
		this.client = null;
	}
	
	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {}

	@Override
	public void onPageSelected( int position ) {}

	@Override
	public void onPageScrollStateChanged( int state )
	{
		switch ( state )
		{
		case ViewPager.SCROLL_STATE_DRAGGING:
			// Remembers where the drag began so idle can tell whether the spread changed.
			this.pageIndexScroll = this.vpContent.getCurrentItem();
			voiceNotifyFlipBegan();
			break;
		case ViewPager.SCROLL_STATE_IDLE:
			// Example: item 3 gives left 5 and right 6; item 0 gives -1 and 0.
			this.pageIndexLeft = this.vpContent.getCurrentItem() * 2 - 1;
			this.pageIndexRight = this.pageIndexLeft + 1;
			// A drag that settles back on the same item counts as unchanged, so interrupted audio
			// resumes instead of restarting.
			voiceNotifyFlipEnded( this.pageIndexScroll != this.vpContent.getCurrentItem() );
			break;
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	//	Event Handlers with Associated Listener Methods
	//------------------------------------------------------------------------------------------------------------------
	
	public void onNextPageClick( View view )
	{
		// Recorded before the programmatic flip so the idle comparison sees the old item.
		this.pageIndexScroll = this.vpContent.getCurrentItem();
		this.vpContent.setCurrentItem( this.vpContent.getCurrentItem() + 1 );
	}
	
	public void onPreviousPageClick( View view )
	{
		this.pageIndexScroll = this.vpContent.getCurrentItem();
		this.vpContent.setCurrentItem( this.vpContent.getCurrentItem() - 1 );
	}
	
	public void onMenuClick( View view )
	{
		this.pnfNavigation.show();
		voiceNotifyMenuOpen();
	}
	
	public void onHomeClick( View view )
	{
		this.exitReader();
	}
	
	public void onCloseNavigationClick( View view )
	{
		this.pnfNavigation.hide();
		voiceNotifyMenuClose();
	}
	
	@Override
	public void onJumpToPage( int page )
	{
		// item = ceil(index/2), left = item * 2 - 1, right = left + 1
		this.pnfNavigation.hide();
		// Maps a page index to the pager item holding it, matching the spread layout: page 0 gives
		// item 0, pages 1 and 2 give item 1, pages 3 and 4 give item 2. The left and right fields
		// hold the page indices of that item, as onPageScrollStateChanged computes them.
		int item = (int)Math.ceil( (double)page / 2 );
		this.pageIndexLeft = item * 2 - 1;
		this.pageIndexRight = this.pageIndexLeft + 1;		
		this.vpContent.setCurrentItem( item, true );
		voiceNotifyMenuClose();
	}
	
	//------------------------------------------------------------------------------------------------------------------
	//	Read-Along
	//------------------------------------------------------------------------------------------------------------------
	
	private void voiceInitialize()
	{
		// Reading starts in ReadToMe, Waiting and not paused by the user.
		this.voiceMode = VoiceMode.ReadToMe;
		this.voiceState = VoiceState.Waiting;
		this.isVoiceUserPaused = false;
	}
	
	private void voiceNotifyFlipBegan()
	{
		pauseVoice();
	}
	
	private void voiceNotifyFlipEnded( boolean pageIndexChanged )
	{
		// ReadByMyself ignores flips entirely.
		if ( this.voiceMode != VoiceMode.ReadByMyself )
		{
			if ( pageIndexChanged )
			{
				// On a new spread the old player is released, then the new spread either plays at
				// once or waits if the user paused.
				overlayRelease();
				if ( this.isVoiceUserPaused == false )
				{
					overlayPlayCurrentPages();
					this.voiceState = VoiceState.Playing;
				}
				else
				{
					this.voiceState = VoiceState.Waiting;
				}
			}
			else if (this.isVoiceUserPaused == false && this.voiceState == VoiceState.Interrupted )
			{
				this.voiceState = VoiceState.Playing;
				overlayResume();
			}
		}
	}
	
	private void voiceNotifyFinished()
	{
		if ( this.voiceMode != VoiceMode.ReadByMyself )
		{
			// After playback ends the state is Waiting with no player, so the next menu close
			// starts the current spread again.
			this.voiceState = VoiceState.Waiting;
			overlayRelease();
		}
	}
	
	private void voiceNotifyMenuOpen()
	{
		pauseVoice();
	}
	
	private void voiceNotifyMenuClose()
	{
		if ( this.voiceMode != VoiceMode.ReadByMyself )
		{
			if ( this.isVoiceUserPaused == false )
			{
				// Interrupted audio resumes; from any other state the current spread plays from
				// the start.
				if ( this.voiceState == VoiceState.Interrupted )
				{
					this.voiceState = VoiceState.Playing;
					overlayResume();
				}
				else
				{
					this.voiceState = VoiceState.Playing;
					overlayPlayCurrentPages();
				}
			}
		}
	}
	
	private void voiceNotifyPlayPauseClicked()
	{
		// Only flags change here: leaving ReadByMyself switches to ReadToMe unpaused, otherwise
		// the pause flag flips.
		if ( this.voiceMode == VoiceMode.ReadByMyself )
		{
			this.voiceMode = VoiceMode.ReadToMe;
			this.isVoiceUserPaused = false;
		}
		else
		{
			this.isVoiceUserPaused = !this.isVoiceUserPaused;
		}
	}

	private void voiceNotifyOnPause()
	{
		pauseVoice();
	}
	
	private void voiceNotifyOnResume()
	{
		if ( this.isVoiceUserPaused == false && this.voiceState == VoiceState.Interrupted )
		{
			this.voiceState = VoiceState.Playing;
			overlayResume();
		}
	}
	
	private void pauseVoice()
	{
		// Only Playing becomes Interrupted; other states stay as they are, so repeated pauses do
		// nothing more.
		if ( this.voiceMode != VoiceMode.ReadByMyself && this.voiceState == VoiceState.Playing )
		{
			this.voiceState = VoiceState.Interrupted;
			overlayPause();
		}
	}
	
	private void overlayPlayCurrentPages()
	{
		String leftPageMediaId = getMediaOverlayId( this.pageIndexLeft );
		String rightPageMediaId = getMediaOverlayId( this.pageIndexRight );
		
		// An empty id counts as no overlay, the same as null.
		if ( leftPageMediaId != null && leftPageMediaId.isEmpty() )
		{
			leftPageMediaId = null;	
		}
		if ( rightPageMediaId != null && rightPageMediaId.isEmpty() )
		{
			rightPageMediaId = null;	
		}
		
		// With no overlay on either page, nothing plays.
		if ( leftPageMediaId != null || rightPageMediaId != null )
		{
			this.mediaOverlayPlayer = new MediaOverlayPlayer( this, this.ebook );
			// Example: on item 0 the left index -1 is invalid, so its id is null and the voiced
			// page becomes 0.
			this.pageIndexVoice = leftPageMediaId != null ? this.pageIndexLeft : this.pageIndexRight;

			// Both pages with overlays play as a pair; otherwise the single non-null one plays.
			if ( leftPageMediaId != null && rightPageMediaId != null )
			{
				this.mediaOverlayPlayer.playDoubleSmilFiles( leftPageMediaId, rightPageMediaId );
			}
			else
			{
				this.mediaOverlayPlayer.playSingleSmilFile( leftPageMediaId != null ? leftPageMediaId : rightPageMediaId );
			}
		}
	}
	
	private void overlayPause()
	{
		if ( this.mediaOverlayPlayer != null )
		{
			this.mediaOverlayPlayer.pause();
		}
	}
	
	private void overlayResume()
	{
		if ( this.mediaOverlayPlayer != null )
		{
			this.mediaOverlayPlayer.resume();
		}
	}
	
	private void overlayRelease()
	{
		if ( this.mediaOverlayPlayer != null )
		{
			this.mediaOverlayPlayer.releaseAudioResources();
		}
		// Set to null even when already null, so pause and resume do nothing until the next play.
		this.mediaOverlayPlayer = null;
	}
	
	private String getMediaOverlayId( int pageIndex )
	{
		String mediaOverlayId = null;
		
		// Out-of-range indices, such as -1 on the first spread or one past the last page, give
		// null without any spine lookup.
		if ( isValidPageIndex( pageIndex ) )
		{
			EbookItem item = this.ebook.getEbookItemById( this.ebook.getSpineItemId( pageIndex ) );
			mediaOverlayId = item.getMediaOverlayId();
		}
		
		return mediaOverlayId;
	}
	
	@Override
	public void finishedReadingFirstPage()
	{
		// Moves the voiced page from left to right after the first file of a pair, e.g. 5 to 6,
		// which flips the parity used in setHighlightedWord.
		this.pageIndexVoice++;
	}

	@Override
	public void finishedReadingBothPages()
	{
		voiceNotifyFinished();
		
		// In AutoPlay the pager advances one spread; runOnUiThread keeps that change on the UI
		// thread whatever thread made the callback.
		if ( this.voiceMode == VoiceMode.AutoPlay )
		{
			runOnUiThread( new Runnable()
			{	
				@Override
				public void run()
				{
					vpContent.setCurrentItem( vpContent.getCurrentItem() + 1 );					
				}
			});
		}
	}

	@Override
	public void setHighlightedWord( String wordId )
	{
		PageDisplayFragment pageDisplayFragment = this.pageAdapter.getFragmentAtIndex( this.vpContent.getCurrentItem() );
		// Left pages have odd indices (2n-1), so an odd voiced page passes true: page 5 gives
		// true, page 6 gives false.
		pageDisplayFragment.highlightWord( wordId, this.pageIndexVoice % 2 == 1 );
	}

	//------------------------------------------------------------------------------------------------------------------
	//	Inner Classes
	//------------------------------------------------------------------------------------------------------------------
	
	private enum VoiceState
	{
		/**
		 * None is not assigned here; Waiting means no audio is running, and Interrupted means
		 * paused by a flip, the menu or a lifecycle pause and able to resume.
		 */
		None,
		Playing,
		Waiting,
		Interrupted
	}
	
	private enum VoiceMode
	{
		/**
		 * ReadByMyself makes the voice handlers do nothing; AutoPlay also turns the page when a
		 * spread finishes.
		 */
		ReadToMe,
		ReadByMyself,
		AutoPlay
	}

}
