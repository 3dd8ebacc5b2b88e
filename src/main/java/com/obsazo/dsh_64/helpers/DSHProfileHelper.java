package com.obsazo.dsh_64.helpers;

import com.obsazo.dsh_64.managers.RefManager;

/**
 * Public class containing all common static methods to get common informations.
 */
public class DSHProfileHelper {

    /////////////////////////////////////////////////////////
    //////////////////////////  Profile Related Methods  ////
    ////////////////////////////////////////////////////////

    /**
     * Call to determine if the user is logged in or not.
     *
     * @return true if logged in, false if not.
     */
    public static boolean isLoggedIn() {
        // Throws NullPointerException when no current user is set.
        String _disneyId = RefManager.getInstance().getUserController().GetCurrentUser().getDisneyId();
        // An empty id counts as logged out.
        return (_disneyId != null && (_disneyId.isEmpty() == false));

    }
}
