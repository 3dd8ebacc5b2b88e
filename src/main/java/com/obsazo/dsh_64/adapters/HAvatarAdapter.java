/*
 * Shows avatar icons in a RecyclerView list and tracks a single selected avatar id. The avatar
 * list is fetched once from the avatar controller when the adapter is built. Each bind decodes the
 * icon bytes and draws a border in the avatar's primary colour, but only around the selected
 * avatar. A tap stores the new id and rebinds every row so the old border clears; callers read the
 * choice back through getSelectedId.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.CircularImageView;
import com.evtetec.Avatar;

import java.util.List;
import java.util.Random;

public class HAvatarAdapter extends RecyclerView.Adapter<HAvatarAdapter.ViewHolder>{
    private List<Avatar> m_Avatars;
    /**
     * An empty string means nothing is selected yet; it is tested with isEmpty, so it must never
     * be null.
     */
    private String       m_SelectedId;

    public HAvatarAdapter(String i_SelectedId) {
        m_SelectedId = i_SelectedId;
        m_Avatars = RefManager.getInstance().getAvatarController().GetAvatars();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context     = parent.getContext();
        View contactView   = LayoutInflater.from(context).inflate(R.layout.item_avatar, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Avatar _avatar  = m_Avatars.get(position);
        final byte[] _rawData = RefManager.getInstance().getAvatarController().GetAvatarIcon(_avatar);

        // Icon bytes are decoded on every bind and never cached, so scrolling back decodes them
        // again.
        viewHolder.iv_avatar.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));

        // Give the selection first item in list by default
        if( m_SelectedId.isEmpty() && position == 0 ) {
            m_SelectedId = _avatar.getId();
        }

        if ( _avatar.getId().equals(m_SelectedId) ) {
            // The primary colour comes without a leading '#', so one is prepended;
            // Color.parseColor throws on a string it cannot read.
            viewHolder.iv_avatar.setBorderColor(Color.parseColor("#" + _avatar.getPrimaryColor()));
        } else {
            viewHolder.iv_avatar.setBorderColor(Color.TRANSPARENT);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationManager.vibrate();

                m_SelectedId = _avatar.getId();
                // Rebinding every row is what removes the border from the previously selected
                // avatar.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return m_Avatars.size();
    }

    public List<Avatar> getAvatarList() {
        return m_Avatars;
    }

    public String getSelectedId() {
            // With no selection yet, this returns a random avatar's id without storing it, so two
            // calls can return different ids; Random.nextInt throws when the list is empty.
            return m_SelectedId.isEmpty() ? m_Avatars.get( new Random().nextInt(m_Avatars.size())).getId()
                                          : m_SelectedId;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public CircularImageView iv_avatar;

        public ViewHolder(View itemView) {
            super(itemView);

            this.iv_avatar = (CircularImageView)itemView.findViewById(R.id.item_avatar_img);
        }
    }
}
