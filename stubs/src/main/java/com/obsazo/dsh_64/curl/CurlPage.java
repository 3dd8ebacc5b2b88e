/*
 * Stand-in for the page-curl renderer's page (com.obsazo.dsh_64.curl.CurlPage): the two images of
 * one sheet, its front and its back, as the page provider draws them.
 */
package com.obsazo.dsh_64.curl;

import android.graphics.Bitmap;

public class CurlPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    private Bitmap m_Front;
    private Bitmap m_Back;

    public void setTexture(Bitmap i_Texture, int i_Side) {
        if (i_Side == SIDE_FRONT) {
            m_Front = i_Texture;
        } else if (i_Side == SIDE_BACK) {
            m_Back = i_Texture;
        }
    }

    Bitmap getTexture(int i_Side) {
        return i_Side == SIDE_FRONT ? m_Front : m_Back;
    }
}
