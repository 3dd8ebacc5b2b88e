/*
 * Lets the user pick a new avatar from a horizontal list and saves it to the current user profile.
 * onViewCreated fills an HAvatarAdapter seeded with the current avatar id and, after the first
 * layout, scrolls that avatar toward the middle. Saving a different avatar shows the loading
 * indicator and sends an updated profile to the user controller. The dialog then waits for
 * ContentManager notifications, which it receives only between onResume and onPause: 301 requests
 * a profile sync from the server, and 911 stops loading and dismisses. m_hasChanged carries the
 * save through to dismissal, where it triggers notification 808.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.HAvatarAdapter;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Avatar;
import com.evtetec.UserProfile;

import java.util.HashMap;
import java.util.List;

public class ChangeAvatarDialog extends DSHDialogFragment implements ContentManager.NotificationListener
{

	private RecyclerView m_ListView;
	private Button m_SaveButton;
	private Button m_CancelButton;
    /**
     * Becomes true only after a save whose avatar id differs from the profile's; reset in onCreate
     * and in onDismiss.
     */
    private boolean m_hasChanged;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        m_hasChanged = false;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_rootView = inflater.inflate(R.layout.modal_changeavatar, container, false);
		m_ListView = (RecyclerView) m_rootView.findViewById(R.id.modal_ca_list);
		m_SaveButton = (Button) m_rootView.findViewById(R.id.modal_ca_save);
		m_CancelButton = (Button) m_rootView.findViewById(R.id.modal_ca_cancel);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_ca_title);
        m_MainContainer = (LinearLayout) m_rootView.findViewById(R.id.modal_ca_main_container);
        m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_ca_title_layout);
        m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_ca_close);
        m_BackgroundCloseButton = m_rootView.findViewById(R.id.modal_ca_close_bg);
		m_SaveButton.setOnClickListener(this);
		m_CancelButton.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);

		return m_rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.CHANGE_AVATAR_TITLE));
		m_SaveButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.CHANGE_AVATAR_CONFIRM));
		m_CancelButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.CHANGE_AVATAR_CANCEL));

        // Captured once as final so the adapter and the layout listener below both compare against
        // the avatar in use when the view was created.
        final String _currentAvatarId = RefManager.getInstance().getUserController().GetCurrentUserProfile().getAvatarId();

        HAvatarAdapter _adapter = new HAvatarAdapter(_currentAvatarId);
        m_ListView.setAdapter(_adapter);

        final LinearLayoutManager _layoutManager = new LinearLayoutManager(getActivity());
		_layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        m_ListView.setLayoutManager(_layoutManager);

        // Once laid out, scroll the list so the current avatar sits near the middle
        m_ListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so the scroll runs only on the first layout pass and not on every
                // later one.
                m_ListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                List<Avatar> _avatars = ((HAvatarAdapter)m_ListView.getAdapter()).getAvatarList();
                // Stays 0 if the current avatar is not in the list, so the list then starts at its
                // first item.
                int _position = 0;
                for (int i = 0; i < _avatars.size() ; i++)
                    if (_avatars.get(i).getId().equals(_currentAvatarId))
                    {
                        _position = i;
                        break;
                    }

                // The offset is measured from the list's left edge; for an 800 px wide list it is
                // 400 - 50 - 90 = 260 on a phone and 400 - 50 - 20 = 330 on a tablet.
                _layoutManager.scrollToPositionWithOffset(_position,
                        m_ListView.getWidth()/2 - 50 -
                        (getResources().getBoolean(R.bool.isTablet) ? 20 : 90));
            }
        });
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ContentManager.addNotificationListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		ContentManager.removeNotificationListener(this);
	}

    /**
     * Notification 808 is sent only when a different avatar was submitted in
     * this showing.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (m_hasChanged)
        {
            // Cleared before dispatching so a second dismissal of the same instance does not send
            // the notification again.
            m_hasChanged = false;
            ContentManager.dispatchNotification(808, null);
        }
    }

    private void saveAvatar(String i_AvatarId)
    {
        UserProfile _currentProfile = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        // Builds a full copy of the current profile with only the avatar id replaced, because
        // UpdateUserProfile takes a whole profile.
        UserProfile _newProfile = new UserProfile (_currentProfile.getProfileId(),
                _currentProfile.getUserId(),
                i_AvatarId,
                _currentProfile.getRankId(),
                _currentProfile.getFirstName(),
                _currentProfile.getGender(),
                _currentProfile.getPreferedLanguage(),
                _currentProfile.getOnboardingStatus(),
                _currentProfile.getStars(),
                _currentProfile.getCredits(),
                _currentProfile.getHoh(),
                _currentProfile.getDob());

        RefManager.getInstance().getUserController().UpdateUserProfile(_newProfile);
    }

	@Override
	public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
	{
		switch (i_NotificationType)
		{
		case 301:
			// Only requests a sync; the dialog stays open and the loading indicator stays on,
			// since only a 911 notification stops loading and dismisses here.
			RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
			break;
		case 911:
			ModalManager.getInstance().stopLoading();
			this.dismiss();
			break;
		default:
			break;
		}		
	}
	
	@Override
	public void onClick(View v)
	{
		VibrationManager.vibrate();
		
		switch (v.getId()) {
		case R.id.modal_ca_save:
			String _avatarId = ((HAvatarAdapter)m_ListView.getAdapter()).getSelectedId();
            // Compares against the profile as it is now; choosing the avatar already in use does
            // nothing and leaves the dialog open without loading.
            m_hasChanged = !_avatarId.equals(RefManager.getInstance().getUserController().GetCurrentUserProfile().getAvatarId());
            if (m_hasChanged)
            {
                ModalManager.getInstance().startLoading();
                saveAvatar(_avatarId);
            }
			break;
		case R.id.modal_ca_cancel:
        // Cancel and close both just dismiss; if a changed save was already started, onDismiss
        // still sends 808.
        case R.id.modal_ca_close:
			this.dismiss();
			break;
		default:
			break;
		}
	}

}
