/*
 * Shows a full-screen dialog that lists the rewards granted at registration: a count with a book
 * or token label, up to three book covers and a rotating shine, and offers either to dismiss or to
 * go on to reader management. The portrait and landscape layouts are both inflated and filled with
 * the same content, and a change of orientation only swaps which one is visible. Covers missing
 * from local storage are requested for download, remembered by slot in a map, and filled in later
 * when the content manager's notification for that book arrives. The choice made by the buttons is
 * kept in a flag that onDismiss reads to decide whether to open the age gate.
 */
package com.obsazo.dsh_64.modals;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Book;
import com.evtetec.RewardItem;
import com.evtetec.RewardItemBundle;

import java.util.HashMap;

public class RegistrationRewardsDialog extends DialogFragment implements View.OnClickListener, ContentManager.NotificationListener  {

	private final String TAG = getClass().getName();

	/**
	 * Target widths in pixels for covers in each orientation; scaleCover derives the height from
	 * these.
	 */
	private static final int AWARD_PICTURE_WIDTH_PORTRAIT = 133;
	private static final int AWARD_PICTURE_WIDTH_LANDSCAPE = 73;

	private View m_RootView;

	private RelativeLayout m_LayoutPortrait;
	private RelativeLayout m_LayoutLandscape;

	private TextView m_TitlePortrait;
	private TextView m_SubTitlePortrait;
	private TextView m_QuantityPortrait;
	private TextView m_TypePortrait;

	private Button m_FamilyPortrait;
	private Button m_SkipPortrait;

	private ImageView m_AwardPicture1Portrait;
	private ImageView m_AwardPicture2Portrait;
	private ImageView m_AwardPicture3Portrait;

	private TextView m_TitleLandscape;
	private TextView m_SubTitleLandscape;
	private TextView m_QuantityLandscape;
	private TextView m_TypeLandscape;

	private Button m_FamilyLandscape;
	private Button m_SkipLandscape;

	private ImageView m_ShinePortrait;
	private ImageView m_ShineLandscape;

	private ImageView m_AwardPicture1Landscape;
	private ImageView m_AwardPicture2Landscape;
	private ImageView m_AwardPicture3Landscape;

	/**
	 * Read from the fragment arguments in onCreate and iterated twice in onViewCreated, once to
	 * count books and once to fill slots.
	 */
	private RewardItemBundle m_RewardBundle;
	/**
	 * One animation instance shared by both shine views. It is null until onViewCreated loads it,
	 * so onResume and onConfigurationChanged depend on that having run first.
	 */
	private Animation m_RotateAnimation;

	/**
	 * Set by onClick just before dismiss() and read in onDismiss, where true opens the age gate.
	 */
	private boolean m_ShowManageReader;

	/**
	 * Maps a picture slot (1 to 3) to the book whose cover was not stored locally when the dialog
	 * was built, so notify knows which slot a finished download belongs to.
	 */
	private HashMap<Integer, Book> m_RefreshMap;

	/**
	 * The bundle goes into the fragment arguments rather than a field, so the fragment manager can
	 * restore it if it recreates the dialog. RewardItemBundle must therefore be Serializable.
	 */
	public static RegistrationRewardsDialog newInstance(RewardItemBundle i_RewardBundle) {
		RegistrationRewardsDialog _dialog = new RegistrationRewardsDialog();

		Bundle _bundle = new Bundle();
		_bundle.putSerializable("bundle", i_RewardBundle);

		_dialog.setArguments(_bundle);

		return _dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_RefreshMap = new HashMap<>();
		m_ShowManageReader = false;

		// Fails if the dialog was created without arguments, so instances are expected to come
		// from newInstance.
		this.m_RewardBundle = (RewardItemBundle) this.getArguments().getSerializable("bundle");
		setStyle(STYLE_NO_TITLE, R.style.DSHTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_RootView = inflater.inflate(R.layout.popup_reward_bundle, container, false);

		m_LayoutPortrait = (RelativeLayout) m_RootView.findViewById(R.id.modal_rb_layout_portrait);
		m_LayoutLandscape = (RelativeLayout) m_RootView.findViewById(R.id.modal_rb_layout_landscape);

		// The first visible layout follows the orientation recorded in ContentManager, not the
		// dialog's own configuration. Any value other than portrait shows the landscape layout.
		if(ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT){
			m_LayoutPortrait.setVisibility(View.VISIBLE);
			m_LayoutLandscape.setVisibility(View.GONE);
		}
		else {
			m_LayoutPortrait.setVisibility(View.GONE);
			m_LayoutLandscape.setVisibility(View.VISIBLE);
		}

		m_TitlePortrait = (TextView) m_RootView.findViewById(R.id.modal_rb_title);
		m_SubTitlePortrait = (TextView) m_RootView.findViewById(R.id.modal_rb_sub_title);
		m_QuantityPortrait = (TextView) m_RootView.findViewById(R.id.modal_rb_quantity);
		m_TypePortrait = (TextView) m_RootView.findViewById(R.id.modal_rb_type);
		m_FamilyPortrait = (Button) m_RootView.findViewById(R.id.modal_rb_family);
		m_SkipPortrait = (Button) m_RootView.findViewById(R.id.modal_rb_skip);
		m_ShinePortrait = (ImageView) m_RootView.findViewById(R.id.modal_rb_shine);
		m_AwardPicture1Portrait = (ImageView) m_RootView.findViewById(R.id.modal_rb_award_picture1);
		m_AwardPicture2Portrait = (ImageView) m_RootView.findViewById(R.id.modal_rb_award_picture2);
		m_AwardPicture3Portrait = (ImageView) m_RootView.findViewById(R.id.modal_rb_award_picture3);

		m_TitleLandscape = (TextView) m_RootView.findViewById(R.id.modal_rb_title_landscape);
		m_SubTitleLandscape = (TextView) m_RootView.findViewById(R.id.modal_rb_sub_title_landscape);
		m_QuantityLandscape = (TextView) m_RootView.findViewById(R.id.modal_rb_quantity_landscape);
		m_TypeLandscape = (TextView) m_RootView.findViewById(R.id.modal_rb_type_landscape);
		m_FamilyLandscape = (Button) m_RootView.findViewById(R.id.modal_rb_family_landscape);
		m_SkipLandscape = (Button) m_RootView.findViewById(R.id.modal_rb_skip_landscape);
		m_ShineLandscape = (ImageView) m_RootView.findViewById(R.id.modal_rb_shine_landscape);
		m_AwardPicture1Landscape = (ImageView) m_RootView.findViewById(R.id.modal_rb_award_picture1_landscape);
		m_AwardPicture2Landscape = (ImageView) m_RootView.findViewById(R.id.modal_rb_award_picture2_landscape);
		m_AwardPicture3Landscape = (ImageView) m_RootView.findViewById(R.id.modal_rb_award_picture3_landscape);

		// The portrait and landscape buttons share one listener, and onClick treats each pair the
		// same.
		m_FamilyPortrait.setOnClickListener(this);
		m_SkipPortrait.setOnClickListener(this);
		m_FamilyLandscape.setOnClickListener(this);
		m_SkipLandscape.setOnClickListener(this);

		return m_RootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the visible shine keeps the animation. Both are cleared first so that the shared
		// animation is never started on the hidden view as well.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			m_LayoutPortrait.setVisibility(View.VISIBLE);
			m_LayoutLandscape.setVisibility(View.GONE);

			m_ShineLandscape.clearAnimation();
			m_ShinePortrait.clearAnimation();

			m_ShinePortrait.startAnimation(m_RotateAnimation);
		}
		else  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			m_LayoutPortrait.setVisibility(View.GONE);
			m_LayoutLandscape.setVisibility(View.VISIBLE);

			m_ShineLandscape.clearAnimation();
			m_ShinePortrait.clearAnimation();

			m_ShineLandscape.startAnimation(m_RotateAnimation);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Applied in onViewCreated, once the dialog and its window exist.
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.m_TitlePortrait.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_TITLE));
		this.m_TitleLandscape.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_TITLE));

		this.m_SubTitlePortrait.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_REWARDS));
		this.m_SubTitleLandscape.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_REWARDS));

		// Defaults that remain if the bundle has no items. A quantity of "0" is later used to hide
		// the count and its label.
		this.m_QuantityPortrait.setText("0");
		this.m_QuantityLandscape.setText("0");

		this.m_TypePortrait.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_LABEL_BOOKS));
		this.m_TypeLandscape.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_LABEL_BOOKS));

		this.m_FamilyPortrait.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_MANAGE_READERS));
		this.m_FamilyLandscape.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_MANAGE_READERS));

		this.m_SkipPortrait.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_BTN_DISMISS));
		this.m_SkipLandscape.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_BTN_DISMISS));

		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(this.m_TitlePortrait, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(this.m_TitleLandscape, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_SubTitlePortrait, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_SubTitleLandscape, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(this.m_QuantityPortrait, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(this.m_QuantityLandscape, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_TypePortrait, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_TypeLandscape, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_FamilyPortrait, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_FamilyLandscape, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_SkipPortrait, getContext());
		DSHStyleHelper.applyMatterhornTo(this.m_SkipLandscape, getContext());

		m_RotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);

		int bookQte = 0;
		int bookIndex = 0;

		// First pass counts only items with a non-empty book id. The slot layout below needs the
		// total before any cover is placed.
		for (RewardItem _rewardItem : m_RewardBundle.getItems()){
			if(_rewardItem.getBookId() != null && !_rewardItem.getBookId().isEmpty()){
				++bookQte;
			}
		}

		// Slot visibility by book count: 1 book shows only the middle slot 2; 2 books show slots 1
		// and 3; 3 or more show all three. Landscape copies the portrait result so the two layouts
		// stay identical.
		m_AwardPicture1Portrait.setVisibility(bookQte > 1 ? View.VISIBLE : View.GONE);
		m_AwardPicture1Landscape.setVisibility(m_AwardPicture1Portrait.getVisibility());
		m_AwardPicture2Portrait.setVisibility((bookQte == 1 || bookQte > 2) ? View.VISIBLE : View.GONE);
		m_AwardPicture2Landscape.setVisibility(m_AwardPicture2Portrait.getVisibility());
		m_AwardPicture3Portrait.setVisibility(bookQte > 1 ? View.VISIBLE : View.GONE);
		m_AwardPicture3Landscape.setVisibility(m_AwardPicture3Portrait.getVisibility());

		for (RewardItem _rewardItem : m_RewardBundle.getItems()){
			if(_rewardItem.getBookId() != null && !_rewardItem.getBookId().isEmpty()){
				++bookIndex;

				// The quantity and type labels are rewritten for every item, so the last item in
				// the bundle decides what they finally show.
				this.m_QuantityPortrait.setText(String.valueOf(bookQte));
				this.m_QuantityLandscape.setText(this.m_QuantityPortrait.getText());
				this.m_TypePortrait.setText(bookQte > 1 ? LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_LABEL_BOOKS) : LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_LABEL_BOOK));
				this.m_TypeLandscape.setText(m_TypePortrait.getText());

				Book _book = RefManager.getInstance().getBookController().GetBook(_rewardItem.getBookId());
				byte[] _bookCoverData = RefManager.getInstance().getBookController().GetBookCover(_book, true);

				int pictureIndex;

				// Picks the slot for this book. With a single book it goes to the centre (2). With
				// two, the first goes to 1 and the second to 3, e.g. bookIndex 2 maps to slot 3.
				// Otherwise the slot equals bookIndex, so a fourth book gets slot 4, which matches
				// no case below and is not drawn.
				if(bookQte == 1){
					pictureIndex = 2;
				}
				else if(bookQte == 2 && bookIndex == 2){
					pictureIndex = 3;
				}
				else{
					pictureIndex = bookIndex;
				}

				// A missing cover is recorded under its slot before the download is requested, so
				// that notify can match the book when the download completes. The slot stays empty
				// until then.
				if(_bookCoverData == null){
					m_RefreshMap.put(pictureIndex, _book);

					String url = "https://public-static.covers.example/books/" + _book.getId() + "/assets/thumbnail-xhdpi.jpg";
					RefManager.getInstance().getBookController().DownloadBookCover(_book, url, true);
				}
				else{
					// One decoded bitmap is scaled twice, once per orientation width, so both
					// layouts get a cover sized for their slot.
					Bitmap _bmpCover = BitmapFactory.decodeByteArray(_bookCoverData, 0, _bookCoverData.length);

					final Drawable _coverPortrait = new BitmapDrawable(getResources(), scaleCover(_bmpCover, AWARD_PICTURE_WIDTH_PORTRAIT));
					final Drawable _coverLandscape = new BitmapDrawable(getResources(), scaleCover(_bmpCover, AWARD_PICTURE_WIDTH_LANDSCAPE));

					switch(pictureIndex){
						case 1:{
							m_AwardPicture1Portrait.setImageDrawable(_coverPortrait);
							m_AwardPicture1Landscape.setImageDrawable(_coverLandscape);
							break;
						}
						case 2:{
							m_AwardPicture2Portrait.setImageDrawable(_coverPortrait);
							m_AwardPicture2Landscape.setImageDrawable(_coverLandscape);
							break;
						}
						case 3:{
							m_AwardPicture3Portrait.setImageDrawable(_coverPortrait);
							m_AwardPicture3Landscape.setImageDrawable(_coverLandscape);
							break;
						}
					}
				}
			}
			else{
				this.m_QuantityPortrait.setText(String.valueOf(_rewardItem.getItemTypeId()));
				this.m_QuantityLandscape.setText(this.m_QuantityPortrait.getText());
				this.m_TypePortrait.setText(_rewardItem.getItemTypeId() > 1 ? LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_LABEL_TOKENS) : LocalizationManager.getInstance().getLocalizedString(LocalizationManager.WELCOME_LABEL_TOKEN));
				this.m_TypeLandscape.setText(this.m_TypePortrait.getText());
			}
		}

		String qtyText = m_QuantityPortrait.getText().toString();
		// The count and its type label are hidden together when the quantity text is empty or "0",
		// for example when no items were present and the default from above remains.
		m_QuantityPortrait.setVisibility(!qtyText.isEmpty() && qtyText.compareTo("0") != 0 ? View.VISIBLE : View.GONE);
		m_QuantityLandscape.setVisibility(m_QuantityPortrait.getVisibility());
		m_TypePortrait.setVisibility(m_QuantityPortrait.getVisibility());
		m_TypeLandscape.setVisibility(m_TypePortrait.getVisibility());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts the shine on the visible layout each time the dialog resumes, using the same
		// orientation source as onCreateView.
		if(ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT){
			m_ShineLandscape.clearAnimation();
			m_ShinePortrait.clearAnimation();

			m_ShinePortrait.startAnimation(m_RotateAnimation);
		}
		else{
			m_ShineLandscape.clearAnimation();
			m_ShinePortrait.clearAnimation();

			m_ShineLandscape.startAnimation(m_RotateAnimation);
		}

		// The listener is registered only between onResume and onPause, so cover updates reach
		// notify only while the dialog is in the foreground.
		ContentManager.addNotificationListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Animations are stopped and the listener removed together, mirroring onResume.
		m_ShineLandscape.clearAnimation();
		m_ShinePortrait.clearAnimation();

		ContentManager.removeNotificationListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		VibrationManager.vibrate();

		// The empty portrait cases fall through into the landscape cases, so each pair of buttons
		// shares one action. Setting the flag before dismiss() matters because onDismiss reads it.
		switch (v.getId()){
			case R.id.modal_rb_skip:{
				//fall through
			}

			case R.id.modal_rb_skip_landscape:{
				m_ShowManageReader = false;
				dismiss();
				break;
			}

			case R.id.modal_rb_family:{
				//fall through
			}

			case R.id.modal_rb_family_landscape:{
				m_ShowManageReader = true;
				dismiss();
				break;
			}
		}
	}


	@Override
	public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
		switch (i_NotificationType){
			case 1:{
				// Handles only notification type 1 that carries a book_id. A lowRes entry, when
				// present, must be true, which matches the low-resolution flag passed to
				// GetBookCover and DownloadBookCover elsewhere in this class.
				if(i_Data != null && i_Data.containsKey("book_id") && (!i_Data.containsKey("lowRes") || ((boolean)i_Data.get("lowRes")))){
					String book_id = (String)i_Data.get("book_id");

					// Slots are checked in order 1 to 3. The break after a match leaves the loop,
					// so only the first slot holding that book id is refreshed.
					for (int pictureIndex = 1; pictureIndex <= 3; pictureIndex++){
						if(m_RefreshMap.containsKey(pictureIndex)){
							final Book _book = m_RefreshMap.get(pictureIndex);

							if(book_id.compareTo(_book.getId()) == 0){
								// The cover is read back from the book controller rather than from
								// the notification data. If it is still null, the slot is left as
								// it was.
								byte[] _bookCoverData = RefManager.getInstance().getBookController().GetBookCover(_book, true);

								if(_bookCoverData != null) {
									Bitmap _bmpCover = BitmapFactory.decodeByteArray(_bookCoverData, 0, _bookCoverData.length);

									final Drawable _coverPortrait = new BitmapDrawable(getResources(), scaleCover(_bmpCover, AWARD_PICTURE_WIDTH_PORTRAIT));
									final Drawable _coverLandscape = new BitmapDrawable(getResources(), scaleCover(_bmpCover, AWARD_PICTURE_WIDTH_LANDSCAPE));

									switch (pictureIndex) {
										case 1: {
											// Decoding and scaling happen on the calling thread,
											// while the view changes are posted through
											// runOnUiThread so they run on the UI thread whichever
											// thread delivers the notification. This needs the
											// fragment to still be attached to an activity.
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													m_AwardPicture1Portrait.setImageDrawable(_coverPortrait);
													m_AwardPicture1Landscape.setImageDrawable(_coverLandscape);
												}
											});
											break;
										}
										case 2: {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													m_AwardPicture2Portrait.setImageDrawable(_coverPortrait);
													m_AwardPicture2Landscape.setImageDrawable(_coverLandscape);
												}
											});
											break;
										}
										case 3: {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													m_AwardPicture3Portrait.setImageDrawable(_coverPortrait);
													m_AwardPicture3Landscape.setImageDrawable(_coverLandscape);
												}
											});
											break;
										}
									}
								}

								break;
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Only the manage-readers button leads further. Reader management is reached through the
		// age gate: the callback set here opens MANAGE_READER on onValidate, and a dismissed gate
		// does nothing.
		if(m_ShowManageReader){
			HashMap<String, Object> param = new HashMap<>();

			// The callback is registered before the age gate modal is shown, so it is already in
			// place when the gate reports its result.
			ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback() {
				@Override
				public void onValidate() {
					ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
				}

				@Override
				public void onDismiss() {
				}
			});

			ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
		}
	}

	/**
	 * Fixes the width and derives the height from the source aspect ratio, rounded to the nearest
	 * pixel. For example, a 200x400 cover has ratio 0.5, giving 133x266 for portrait and 73x146
	 * for landscape.
	 */
	private Bitmap scaleCover(Bitmap i_Bitmap, int i_CoverWidth){
		float aspectRatio = (float)i_Bitmap.getWidth() / (float)i_Bitmap.getHeight();

		int height = Math.round(i_CoverWidth / aspectRatio);

		// Passing false for the filter argument turns off bilinear filtering, so the scaling
		// samples pixels directly.
		Bitmap result = Bitmap.createScaledBitmap(i_Bitmap, i_CoverWidth, height, false);

		return result;
	}
}
