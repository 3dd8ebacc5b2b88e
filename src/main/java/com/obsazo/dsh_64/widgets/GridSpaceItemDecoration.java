/*
 * Gives every grid item the same gap on its right and bottom and none on its left or top; for
 * example, a value of 8 leaves 8 px after and below each item.
 */
package com.obsazo.dsh_64.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

  private final int m_HorizontalSpace;

  public GridSpaceItemDecoration(int i_HorizontalSpace) {
    m_HorizontalSpace = i_HorizontalSpace;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.right = m_HorizontalSpace;
    outRect.bottom = m_HorizontalSpace;

  }
}
