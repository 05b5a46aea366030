/*
 * Checks RemoteConfig's answers when no remote values are available, so its local defaults and the
 * device decide. The region checks switch the SIM country on the shadow TelephonyManager between
 * calls, and the answers follow each change at once.
 */
package com.sylalor.colornote.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void withoutPlayServicesTheLocalDefaultsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        RemoteConfig config = RemoteConfig.getInstance(app);
        // Initialises the remote source; in this test environment no remote values arrive, so the
        // checks below see the fallbacks.
        config.initFirebase();

        // update period: both bounds default to 0, so no time is in it
        assertFalse(config.isInUpdatePeriod(0L));
        assertFalse(config.isInUpdatePeriod(System.currentTimeMillis()));
        assertFalse(config.useBottomNavigation());

        // region: no remote value, so the SIM / network / locale country decides
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country of cn makes isInChina true; de afterwards makes it false, so the answer is
        // worked out on each call.
        shadowOf(tm).setSimCountryIso("cn");
        assertTrue(config.isInChina());
        assertFalse(config.isOutsideChina());
        shadowOf(tm).setSimCountryIso("de");
        assertFalse(config.isInChina());
        assertEquals(true, config.isOutsideChina());
    }
}
