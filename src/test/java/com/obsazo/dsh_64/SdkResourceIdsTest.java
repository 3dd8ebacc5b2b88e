package com.obsazo.dsh_64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The sign-in SDK keeps its own checked-in R with fixed ids; the app's resource table (one table for
 * both) must give every one of those names the same id, or the SDK opens the wrong resources.
 */
public class SdkResourceIdsTest {

    @Test
    public void everySdkResourceHasTheSameIdInTheAppR() throws Exception {
        int checked = 0;
        for (Class<?> sdkType : com.evtetec.id.android.R.class.getDeclaredClasses()) {
            // Fails with ClassNotFoundException when the app's R has no nested type of that name,
            // such as "R$layout".
            Class<?> appType = Class.forName("com.obsazo.dsh_64.R$" + sdkType.getSimpleName());
            for (Field sdkField : sdkType.getDeclaredFields()) {
                String name = sdkType.getSimpleName() + "." + sdkField.getName();
                assertEquals(name, sdkField.getInt(null), appType.getField(sdkField.getName()).getInt(null));
                checked++;
            }
        }
        // Without this, an SDK R with no nested types or no fields would pass without checking
        // anything.
        assertTrue("no SDK resource was checked", checked > 0);
    }
}
