/*
 * Callback pair for the two initialization requests; a null Error means no error was reported.
 */
package com.evtetec;

import javax.annotation.CheckForNull;

public abstract class AppControllerListener {
    public abstract void OnInitializeApplication(@CheckForNull Error error);

    public abstract void OnInitializeWidget(@CheckForNull Error error);

}
