/*
 * Holds one process-wide fade-out callback in a static field, so any code can register it and
 * later fetch it to run when an animation ends.
 */
package com.obsazo.dsh_64.util;

import java.io.Serializable;

public class Callbacks {
	
	/***********************************************************************
	 ************************* GLOBAL VARIABLES ****************************
	 ***********************************************************************/		
	private static FadeOutCallback m_FadeOutCallback = null;

	/** END OF GLOBAL VARIABLES **/

	public static void setFadeOutCallback(FadeOutCallback i_Callback) {
	    // Replaces any earlier callback; passing null clears it.
	    m_FadeOutCallback = i_Callback;
	}

	public static FadeOutCallback getFadeOutCallback() {
	    // Returns null until a callback has been set.
	    return m_FadeOutCallback;
	}

	public static interface FadeOutCallback extends Serializable {
		void onAnimationEnd();
	}
}
