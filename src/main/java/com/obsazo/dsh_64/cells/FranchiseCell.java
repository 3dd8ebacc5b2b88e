/*
 * Wraps one book franchise for list display with a selection state and a lazily loaded icon.
 * Reading the icon while it is unset asks the book controller to fetch franchise data
 * asynchronously and returns null until setIconData stores a drawable.
 */
package com.obsazo.dsh_64.cells;

import android.graphics.drawable.Drawable;

import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.BookFranchise;

import java.util.HashMap;

public class FranchiseCell implements ContentManager.NotificationListener {

    public enum STATE { SELECTED, NOT_SELECTED }

    private Drawable                    m_IconDrawable;
    private final String                TAG = getClass().getName();
    private BookFranchise               m_Franchise;
    private STATE                       m_State;

    public FranchiseCell(BookFranchise i_Franchise) {
        this.m_Franchise = i_Franchise;
        // New cells always start unselected.
        this.m_State = STATE.NOT_SELECTED;
    }

    public BookFranchise getFranchise() {
        return m_Franchise;
    }

    public Drawable getIconData() {
        // Each call made while the icon is still null issues another asynchronous request, and
        // that same call still returns null.
        if (this.m_IconDrawable == null) {
            RefManager.getInstance().getBookController().GetBookFranchiseDataAsync(this.m_Franchise);
        }

        return this.m_IconDrawable;
    }

    public void setIconData(Drawable i_Data) {
        this.m_IconDrawable = i_Data;
    }

    public void setState(STATE i_State) {
        this.m_State = i_State;
    }

    public STATE getState() {
        return m_State;
    }

    /**
     * Takes no action on any notification.
     */
    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
    }
}
