package com.obsazo.dsh_64.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the reader menu's thumbnail strip: one horizontal row, positioned by the menu
 * with scrollToPositionWithOffset so the current spread is centred.
 */
public class LinearLayoutHorizScrollManager extends LinearLayoutManager {

    public LinearLayoutHorizScrollManager(Context context) {
        // Not reversed: the first item is laid out at the start edge.
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }
}
