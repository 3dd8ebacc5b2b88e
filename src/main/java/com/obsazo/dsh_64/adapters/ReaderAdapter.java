/*
 * Lists user profiles as tappable rows, each with an avatar image, a border colour, a first name,
 * a credit count and a star count. The profile list is taken from RefManager's user controller
 * once, in the constructor. Each bind decodes the avatar bytes for the profile's avatar id. A tap
 * vibrates and reports the profile id to the listener given at construction.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.CircularImageView;
import com.evtetec.UserProfile;

import java.util.List;

public class ReaderAdapter extends RecyclerView.Adapter<ReaderAdapter.ViewHolder> {
    public interface IEventListener {
        /**
         * Receives the id of the tapped profile.
         */
        void onItemClick(String i_ProfileId);
    }

    // Fields
    private List<UserProfile> m_Profiles;
    /**
     * Called on each tap without a null check, so it must be non-null.
     */
    private IEventListener m_Listener;

    // Constructor
    public ReaderAdapter(IEventListener i_Listener) {
        m_Listener = i_Listener;

        // Initialize list
        m_Profiles = RefManager.getInstance().getUserController().GetUserProfiles();
    }

    @Override
    public ReaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.item_reader, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final UserProfile _profile = m_Profiles.get(position);

        // Get avatar
        byte[] _rawData = DSHContentHelper.getIconForAvatarId(_profile.getAvatarId());

        // Create the image
        Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
        // If the bytes are not a decodable image, decodeByteArray returns null and
        // setImageBitmap(null) leaves the avatar empty.
        holder.iv_avatar.setImageBitmap(_bmpIcon);

        // Avatar highlight
        holder.iv_avatar.setBorderColor(Color.parseColor(DSHContentHelper.getPrimaryColorForAvatarId(_profile.getAvatarId())));

        // Username
        holder.tw_username.setText(_profile.getFirstName());

        // User token
        holder.tw_token_count.setText(String.valueOf(_profile.getCredits()));

        // Star count
        holder.tw_star_count.setText(String.valueOf(_profile.getStars()));

        // Click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play vibration
                VibrationManager.vibrate();

                // Notify listener
                m_Listener.onItemClick(_profile.getProfileId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return m_Profiles.size();
    }

    // Holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Fields
        public CircularImageView iv_avatar;
        public TextView tw_username;
        public TextView tw_token_count;
        public TextView tw_star_count;

        // Constructor
        public ViewHolder(View itemView) {
            super(itemView);

            // Avatar
            iv_avatar = (CircularImageView)itemView.findViewById(R.id.reader_avatar);

            // Username
            tw_username = (TextView)itemView.findViewById(R.id.reader_username);

            // Tokens
            tw_token_count = (TextView)itemView.findViewById(R.id.reader_user_token);

            // Stars
            tw_star_count = (TextView)itemView.findViewById(R.id.reader_user_stars);

            // Apply fonts
            DSHStyleHelper.applyMatterhornSerifTo(tw_username, tw_username.getContext());
            // Fonts do not depend on the row, so they are applied once per holder here rather than
            // on every bind.
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(tw_token_count, tw_token_count.getContext());
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(tw_star_count, tw_star_count.getContext());
        }
    }
}
