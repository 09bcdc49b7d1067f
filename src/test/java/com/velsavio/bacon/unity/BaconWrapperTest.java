/*
 * Drives BaconWrapper as the Unity side would, against a ConsentServer on a free loopback port
 * that accepts tokens signed with KEY, and reads each callback off ConsentEvents as one string.
 * setUp starts a new server, resets what BaconSDK saved for a new activity, and sets debug logging
 * and the network origin through static calls, so each test starts from the same settings;
 * tearDown stops the server. Each test takes the setup event with events.next() before its next
 * call, because next() hands events out in arrival order.
 */
package com.velsavio.bacon.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velsavio.baconandroidsdk.BaconSDK;
import com.velsavio.consentserver.ConsentServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaconWrapperTest {
    private static final String KEY = "game-token-key";
    private static final int TARGETED_ADS = 0, PRIVACY_POLICY = 1, UMP = 0, EXTERNAL = 1;
    private static final String NO_MODE = "{adPersonalization=0, adStorage=0, adUserData=0, analyticsStorage=0}";
    private static final String FULL_MODE = "{adPersonalization=1, adStorage=1, adUserData=1, analyticsStorage=1}";
    /**
     * The second int array of a success event while the privacy policy is unanswered; after
     * setUserAnswer(PRIVACY_POLICY, false) its fifth int becomes 2.
     */
    private static final String PRIVACY_POLICY_ASKED = "[1, 0, 0, 1, 0, 0, 0]";

    private final ConsentEvents events = new ConsentEvents();
    private ConsentServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = ConsentServer.start(0, KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaconSDK.INSTANCE.reset(activity);
        BaconWrapper.setLoggingDebug(false);
        BaconWrapper.setDebugNetworkOrigin(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * No token, only a signing key: KEY passes the server's check and any other key gets 401
     * Unauthorised; all other arguments are the same for every call.
     */
    private void setupOffline(String key, String country, int cmpType, boolean underAgeOfConsent) {
        BaconWrapper.setup(activity, "player-1", 0, null, key, "golf", null, null, 2, server.getUrl(), country, true, 5,
                cmpType, underAgeOfConsent, events.callback);
    }

    @Test
    public void setupWithAnOfflineTokenInTheEeaAsksForTargetedAds() throws Exception {
        // DE is in the server's EEA set, so targeted ads come back under GDPR with ASK; with
        // logging off, no ConsentApi debug line may appear.
        setupOffline(KEY, "DE", EXTERNAL, false);
        assertEquals("onSetupSuccess [0, 0, 1, 1, 0, 0, 0] " + NO_MODE + "  " + PRIVACY_POLICY_ASKED + "  ", events.next());
        assertTrue(ShadowLog.getLogsForTag("ConsentApi").stream().noneMatch(log -> log.type == Log.DEBUG));

        BaconWrapper.setLoggingDebug(true);
        BaconSDK.INSTANCE.reset(activity);
        setupOffline(KEY, "FR", EXTERNAL, false);
        assertTrue(events.next().startsWith("onSetupSuccess [0, 0, 1, 1, 0, 0, 0]"));
        assertTrue(ShadowLog.getLogsForTag("ConsentApi").stream().anyMatch(log -> log.type == Log.DEBUG));
    }

    @Test
    public void setupWithAnExternalTokenInAUsStateGivesCcpaAndLimitedDataUse() throws Exception {
        // The server prints the forwarding headers of each request to System.out, so it is
        // captured here and put back in finally even when an assertion fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            BaconWrapper.setDebugNetworkOrigin("203.0.113.7", "203.0.113.7:443");
            // An external token the server issued for player-1, valid for 60 s, takes the place of
            // a signing key; US-CA gives CCPA and limited data use.
            BaconWrapper.setup(activity, "player-1", 1, server.token("player-1", 60), null, null, null, null, null,
                    server.getUrl(), "US-CA", false, null, EXTERNAL, false, events.callback);
            // The last two fields are the country and state the server split from US-CA; the mode
            // is full here, where the EEA setups get none.
            assertEquals("onSetupSuccess [0, 0, 2, 0, 0, 1, 0] " + FULL_MODE + "  " + PRIVACY_POLICY_ASKED + " US CA", events.next());
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("X-Forwarded-For=203.0.113.7, CloudFront-Viewer-Address=203.0.113.7:443"));
    }

    @Test
    public void aTokenSignedWithAnotherKeyIsRefused() throws Exception {
        setupOffline("another-key", "DE", EXTERNAL, false);
        assertEquals("onSetupFailure 401 Unauthorised", events.next());
    }

    @Test
    public void answersAreKeptAndAReadOnlyConsentRefusesThem() throws Exception {
        setupOffline(KEY, "DE", EXTERNAL, false);
        events.next();
        BaconWrapper.setUserAnswer(TARGETED_ADS, true);
        BaconWrapper.setUserAnswer(PRIVACY_POLICY, false);
        BaconWrapper.consentData();
        assertEquals("onConsentDataSuccess [0, 0, 1, 1, 1, 1, 0] " + FULL_MODE + "  [1, 0, 0, 1, 2, 0, 0]  ", events.next());

        BaconSDK.INSTANCE.reset(activity);
        // With underAgeOfConsent the consent's last int is 1 and targeted ads become read-only, so
        // the answer fails with code -1.
        setupOffline(KEY, "DE", EXTERNAL, true);
        assertEquals("onSetupSuccess [0, 0, 1, 1, 0, 0, 1] " + NO_MODE + "  " + PRIVACY_POLICY_ASKED + "  ", events.next());
        BaconWrapper.setUserAnswer(TARGETED_ADS, true);
        assertEquals("onSetUserAnswerFailure -1 The TargetedAds consent is read-only.", events.next());
    }

    @Test
    public void formsGoToTheGameOrThroughUmp() throws Exception {
        setupOffline(KEY, "DE", UMP, false);
        events.next();
        BaconWrapper.showConsentFormIfRequired(PRIVACY_POLICY, activity);
        assertEquals("onShowConsentFormIfRequiredExternally 1", events.next());

        // What UMP leaves in the default preferences once the user has answered its form.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", "CQTEST").putString("IABTCF_PurposeConsents", "1011100000").commit();
        // EEA debug geography sends the targeted-ads form through UMP; its callback carries
        // CQTEST, the TC string written above, and a mode with adUserData 0.
        BaconWrapper.setTestDeviceGeography(activity, 1);
        BaconWrapper.setTestDeviceAdvertisingIdentifiers(activity, new String[] {"333422B3F7088CEC57E7E9C24342C760"});
        BaconWrapper.showConsentFormIfRequired(TARGETED_ADS, activity);
        assertEquals("onShowConsentFormIfRequiredSuccess 0 [0, 0, 1, 1, 1, 1, 0] "
                + "{adPersonalization=1, adStorage=1, adUserData=0, analyticsStorage=1} CQTEST " + PRIVACY_POLICY_ASKED + "  ",
                events.next());

        BaconWrapper.manageConsentForm(TARGETED_ADS, activity);
        assertTrue(events.next().startsWith("onManageConsentFormSuccess 0 [0, 0, 1, 1, 1, 1, 0]"));
    }

    @Test
    public void manageConsentFormUnderAnExternalCmpGoesToTheGame() throws Exception {
        setupOffline(KEY, "DE", EXTERNAL, false);
        events.next();
        BaconWrapper.manageConsentForm(TARGETED_ADS, activity);
        assertEquals("onManageConsentFormExternally 0", events.next());
    }

    @Test
    public void savedDataIsReusedWithoutARequestUntilReset() throws Exception {
        setupOffline(KEY, "DE", EXTERNAL, false);
        String first = events.next();
        // With the server stopped, setting up again still gives the first event word for word, so
        // the saved answer is reused without a request.
        server.stop();
        setupOffline(KEY, "DE", EXTERNAL, false);
        assertEquals(first, events.next());

        // reset returns false here; afterwards setup has to reach the stopped server and fails
        // with code -1.
        assertEquals(false, BaconSDK.INSTANCE.reset(activity));
        setupOffline(KEY, "DE", EXTERNAL, false);
        assertTrue(events.next().startsWith("onSetupFailure -1 "));
    }
}
