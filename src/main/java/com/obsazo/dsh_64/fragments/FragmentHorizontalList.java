/*
 * Abstract base for fragments that show a titled horizontal list. It logs each lifecycle callback
 * with the module id and styles the title once the view exists. Its helpers change the shared
 * m_TitleView and m_Adapter from any thread by posting the work to a UI thread. setTitle and
 * hideTitle post through this fragment's own activity. The fade and refresh helpers post through
 * RefManager's current activity. Subclasses must bind m_TitleView and m_Adapter, because no code
 * here assigns them.
 */
package com.obsazo.dsh_64.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.RefManager;

/**
 * Abstract class for fragment list.
 */

public abstract class FragmentHorizontalList extends Fragment
{
    /**
     * getClass() resolves at runtime, so the log tag is the concrete subclass name rather than
     * this abstract class.
     */
    public final String TAG = getClass().getName();
    protected View m_rootView;
    /**
     * No code here assigns this; refresh and refreshItemAt do nothing while it is still null.
     */
    protected RecyclerView.Adapter<?> m_Adapter;
    protected TextView m_TitleView;
    protected RecyclerView m_ListView;

    /**
     * Prefixes every lifecycle log line; string concatenation prints "null" until a subclass
     * assigns it.
     */
    protected String m_ModuleId;
    protected String m_BackgroundColor;
    protected String m_Title;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v(TAG, m_ModuleId + " :: onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The subclass must have bound m_TitleView in its onCreateView, which the framework runs
        // before this callback.
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TitleView, getContext());

        Log.v(TAG, m_ModuleId + " :: onViewCreated");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.v(TAG, m_ModuleId + " :: onStart");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.v(TAG, m_ModuleId + " :: onResume");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.v(TAG, m_ModuleId + " :: onPause");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.v(TAG, m_ModuleId + " :: onStop");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the inflated view tree so the fragment instance does not hold on to it after
        // destruction.
        m_rootView = null;

        Log.v(TAG, m_ModuleId + " :: onDestroy");
    }

    /**
     * Set the title and color for the module.
     */
    public void setTitle(final String i_Title, final String i_Color)
    {
            // Both updates are posted to the UI thread so callers on other threads can use this.
            // The fragment must be attached, since getActivity() is dereferenced directly. i_Color
            // goes through Color.parseColor, e.g. "#1A73E8", and an unrecognized string throws
            // IllegalArgumentException inside the runnable.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_TitleView.setText(i_Title);
                    m_TitleView.setTextColor(Color.parseColor(i_Color));
                }
            });
    }

    /**
     * Hide title of the fragment.
     */
    public void hideTitle() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE removes the title from layout so the list can take its space; nothing in
                // this class makes it visible again.
                m_TitleView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Get module id.
     *
     * @return Module id.
     */
    public String getModuleId()
    {
        return m_ModuleId;
    }

    /**
     * Play fade in animation on a view (ui thread).
     *
     * @param i_View The view.
     */
    protected void playFadeIn(View i_View)
    {
        if (i_View != null)
        {
            // The animator is built on the calling thread but started on the UI thread of
            // RefManager's current activity. A null view is a no-op. The fade runs for 200 ms,
            // from alpha 0 to 1.
            final AnimatorSet fadeInAnimator = new AnimatorSet();
            final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(i_View, "alpha", 0f, 1f);
                fadeIn.setDuration(200);

            RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fadeInAnimator.play(fadeIn);
                    fadeInAnimator.start();
                }
            });
        }
    }

    /**
     * Play fade out animation on a view (ui thread).
     *
     * @param i_View The view.
     */
    protected void playFadeOut(View i_View)
    {
        if (i_View != null)
        {
            final AnimatorSet fadeOutAnimator = new AnimatorSet();
            // Mirror of playFadeIn from alpha 1 to 0; only alpha changes, so the view keeps its
            // place in layout and its visibility.
            final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(i_View, "alpha", 1f, 0f);
                fadeOut.setDuration(200);

            RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fadeOutAnimator.play(fadeOut);
                    fadeOutAnimator.start();
                }
            });
        }
    }

    /**
     * Refresh the list.
     */
    protected void refresh()
    {
        // The getActivity() check only tests attachment; the post itself goes to RefManager's
        // current activity. m_Adapter is read inside the runnable, so its value at run time
        // decides.
        if (getActivity() != null)
        {
            RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_Adapter != null) {
                        m_Adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Refresh item at position in the list
     */
    protected void refreshItemAt(final int i_Position)
    {
        if (getActivity() != null)
        {
            RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_Adapter != null) {
                        // i_Position is passed through unchanged and must be the item's adapter
                        // position.
                        m_Adapter.notifyItemChanged(i_Position);
                    }
                }
            });
        }
    }
}
