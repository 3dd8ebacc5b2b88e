/*
 * Shows the confirmation modal that follows a successful purchase, with content chosen from a
 * token count and a book count. newInstance stores both counts in the fragment arguments, onCreate
 * reads them back, and onCreateView inflates the layout and binds the views, including fields
 * declared on the parent dialog class. onViewCreated then scales phone text for the orientation,
 * fills the localized text through setupUI and shows or hides the sign-in banner. When the book
 * count is positive it takes precedence over the token count, both in what is displayed and in
 * where the confirm button leads. onClick dismisses the dialog and then, depending on the button,
 * refreshes shop products, opens the user's books, opens the reader-management modal or starts
 * login.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.fragments.GridBooksFragment;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHProfileHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.ShopManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.CircularImageView;
import com.evtetec.UserProfile;

/**
 * Once the token purchase was successful, we open this confirmation dialog to display the 
 * amount of credit purchase.
 */
public class ConfirmationTokenPurchaseDialog extends DSHDialogFragment{

	private CircularImageView m_AvatarView;

	/**
	 * determines if the number of token purchased should be displayed or not
	 */
	public static String KEY_TOKENS = "tokens";

	/**
	 * determines if a redirect to My Library must be made or not.
	 */
	public static String KEY_BOOKS = "books";

	private ImageView m_BannerIv;
	private TextView m_BannerPromoTitle;
	private TextView m_BannerPromoBody;
	private TextView m_PurchaseCountView;
	private TextView m_BodyView;
	private TextView m_UsernameView;
	private Button m_ConfirmButton;
	private Button m_CancelButton;
	private ImageView m_TokenIv;
	/**
	 * Both counts come from the arguments in onCreate and default to 0. setupUI and onClick both
	 * test m_BookCount first, so a book purchase wins even when tokens were also bought.
	 */
	private int m_TokenCount;
	private int m_BookCount;

	/**
	 * Create a confirmation dialog.
	 * @param i_TokenCount the number of token purchased.
	 * @param i_BookCount the number of books purchased.
	 * @return the confirmation dialog.
	 */
	public static ConfirmationTokenPurchaseDialog newInstance(int i_TokenCount, int i_BookCount) {
		// Values go through the arguments Bundle rather than constructor fields, so the fragment
		// can read them back in onCreate after being recreated.
		ConfirmationTokenPurchaseDialog _dialog = new ConfirmationTokenPurchaseDialog();

		Bundle _bundle = new Bundle();
		_bundle.putInt(KEY_TOKENS, i_TokenCount);
		_bundle.putInt(KEY_BOOKS, i_BookCount);
		_dialog.setArguments(_bundle);
		return _dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This requires the dialog to have been built through newInstance, because getArguments()
		// is null on an instance that never received arguments.
		m_TokenCount = getArguments().getInt(KEY_TOKENS, 0);
		m_BookCount = getArguments().getInt(KEY_BOOKS, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		m_rootView = inflater.inflate(R.layout.modal_confirmationtokenpurchase, container, false);
		m_PurchaseCountView = (TextView) m_rootView.findViewById(R.id.modal_ctp_token_count);
		m_BodyView = (TextView) m_rootView.findViewById(R.id.modal_ctp_describe);
		m_UsernameView = (TextView) m_rootView.findViewById(R.id.modal_ctp_username);

		m_BannerPromoTitle = (TextView) m_rootView.findViewById(R.id.modal_ctp_promo_title);
		m_BannerPromoBody = (TextView) m_rootView.findViewById(R.id.modal_ctp_promo_body);
		m_TokenIv = (ImageView) m_rootView.findViewById(R.id.modal_ctp_token_iv);
		m_BannerIv = (ImageView) m_rootView.findViewById(R.id.modal_ctp_banner);
		m_AvatarView = (CircularImageView) m_rootView.findViewById(R.id.modal_ctp_avatar);

		m_ConfirmButton = (Button) m_rootView.findViewById(R.id.modal_ctp_yes);
		m_CancelButton = (Button) m_rootView.findViewById(R.id.modal_ctp_no);
		// The confirm button, cancel button and banner all route to onClick below, which tells
		// them apart by view id.
		m_ConfirmButton.setOnClickListener(this);
		m_BannerIv.setOnClickListener(this);
		m_CancelButton.setOnClickListener(this);

		m_MainContainer = (LinearLayout)m_rootView.findViewById(R.id.modal_ctp_main_container);
		m_TitleView = (TextView)m_rootView.findViewById(R.id.modal_ctp_title);
		m_TitleLayout = (LinearLayout)m_rootView.findViewById(R.id.modal_ctp_title_layout);
		m_CloseButton = (Button)m_rootView.findViewById(R.id.modal_ctp_close);
		m_BackgroundCloseButton = (View)m_rootView.findViewById(R.id.modal_ctp_close_bg);
		// The close icon shares onClick with the cancel button, so both refresh the shop before
		// dismissing.
		m_CloseButton.setOnClickListener(this);

		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_PurchaseCountView, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_BodyView, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_UsernameView, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_BannerPromoTitle, getContext());
		DSHStyleHelper.applyMatterhornTo(m_ConfirmButton, getContext());
		DSHStyleHelper.applyMatterhornTo(m_CancelButton, getContext());

		return m_rootView;
	}

	@Override
	public void onViewCreated(View i_View, Bundle i_SavedInstanceState) {
		super.onViewCreated(i_View, i_SavedInstanceState);

		// Only phones get scaled promo text; tablets keep the sizes from the layout.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			scaleTextSizeForPhone(ContentManager.CURRENT_ORIENTATION);
		}

		// setupUI must run after onCreate has read the counts and onCreateView has bound the
		// views, both of which happen earlier in the fragment lifecycle.
		setupUI(); 
		handleBanner(); 
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!getResources().getBoolean(R.bool.isTablet)) {
			// This only runs when the host handles the rotation itself. Without it, the promo text
			// would keep the sizes chosen for the previous orientation.
			scaleTextSizeForPhone(newConfig.orientation);
		}
	}

	/**
	 * Setup translation and metrics layout  
	 */
	private void setupUI() {
		m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_TITLE));
		m_CancelButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_RETURN_TO_SHOP));
		m_BannerPromoTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_REGISTER_TITLE));
		m_BannerPromoBody.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_REGISTER_DESC));

		// If a book was bought, all token-related views are hidden. If both counts are 0, neither
		// branch runs, and the body text and confirm label keep whatever the layout defines.
		if (m_BookCount > 0) {
			m_PurchaseCountView.setVisibility(View.GONE);
			m_TokenIv.setVisibility(View.GONE);
			m_AvatarView.setVisibility(View.GONE);
			m_UsernameView.setVisibility(View.GONE);
			m_BodyView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_BOOK_MESSAGE));
			m_ConfirmButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_BOOK_CONFIRM));
		} else if (m_TokenCount > 0) {
			m_PurchaseCountView.setVisibility(View.VISIBLE);
			m_TokenIv.setVisibility(View.VISIBLE);
			m_BodyView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_TOKEN_MESSAGE));
			UserProfile _userProfile = DSHContentHelper.getMainUserProfile();
			byte[] _rawData = DSHContentHelper.getIconForAvatarId(_userProfile.getAvatarId());
			m_AvatarView.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));
			m_AvatarView.invalidate();

			// The raw count is shown as plain text, so a purchase of 25 tokens displays "25".
			m_PurchaseCountView.setText(String.valueOf(m_TokenCount));
			m_UsernameView.setText(_userProfile.getFirstName());
			m_ConfirmButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.PURCHASE_CONFIRM_TOKEN_CONFIRM));
		}
	}

	/**
	 * Hide/show banner if the user is logged in or not
	 */
	private void handleBanner() {
		if (DSHProfileHelper.isLoggedIn()) {
			m_BannerIv.setVisibility(View.GONE);
		} else {
			m_BannerIv.setVisibility(View.VISIBLE);			
		}
	}

	/**
	 * Scale title description for phone lower resolution
	 */
	private void scaleTextSizeForPhone(int i_Orientation) {
		// getDimension returns pixels, and dividing by density turns them back into unscaled units
		// for setTextSize, which reads its argument as sp. For example, a 24dp dimension at
		// density 2.0 gives 48px, then 24, then 24sp.
		float _density = getResources().getDisplayMetrics().density;
		if (i_Orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_BannerPromoTitle.setTextSize(getResources().getDimension(R.dimen.size_purchase_promo_title_ls) / _density);
			m_BannerPromoBody.setTextSize(getResources().getDimension(R.dimen.size_purchase_promo_body_ls) / _density);
		} else {
			m_BannerPromoTitle.setTextSize(getResources().getDimension(R.dimen.size_purchase_promo_title) / _density);
			m_BannerPromoBody.setTextSize(getResources().getDimension(R.dimen.size_purchase_promo_body) / _density);
		}
	}

	@Override
	public void onClick(View v) {
		VibrationManager.vibrate();
		switch (v.getId()) {
		case R.id.modal_ctp_close:
		case R.id.modal_ctp_no:
			// Product details are refreshed only on the close and cancel paths, not when
			// confirming or tapping the banner.
			ShopManager.getInstance().refreshProductDetails();
			this.dismiss();
			break;
		case R.id.modal_ctp_yes:
			// The dialog is dismissed before navigating, so the next screen or modal is not opened
			// underneath it.
			this.dismiss();
			if (m_BookCount > 0) {
				// Subscribers see the library title and everyone else sees the my-books title; the
				// same grid of user books is shown in both cases.
				String _libraryTitle = RefManager.getInstance().getUserController().GetCurrentUser().getSubscriber() ? 
						LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_LIBRARY_TITLE) : 
							LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_BOOKS_TITLE);
				NavigationManager.getInstance().goTo(GridBooksFragment.newInstance(
						GridBooksFragment.VIEW_TYPE.SEE_ALL_BOOKS,
						_libraryTitle,
						"",
						RefManager.getInstance().getBookController().GetUserBooks()));
			} else {
				// This branch covers token purchases, and also the case where both counts are 0.
				ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
			}
			break;
		// The banner is visible only while the user is logged out (see handleBanner), so login is
		// launched only from that state.
		case R.id.modal_ctp_banner:
			this.dismiss();
			RefManager.getInstance().getOneId().launchLogin();
			break;
		default:
			break;
		}		
	}
}
