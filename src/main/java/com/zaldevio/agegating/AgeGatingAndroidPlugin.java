/*
 * Checks a user's age signals on a worker thread, turns the outcome into a flat map, and hands it
 * to the callback as a JSON string on the main thread. A positive testType swaps the Play manager
 * for a fake one preloaded with one of three canned results; otherwise the real manager is built
 * from the activity's application context. Success fills the map through interpret(); failures and
 * setup exceptions add errorMessage instead.
 */
package com.zaldevio.agegating;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AgeGatingAndroidPlugin {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    /**
     * Static, so the verbose flag from the latest call applies to every instance.
     */
    private static boolean _verbose;

    public AgeGatingAndroidPlugin(Activity activity) {
        this.activity = activity;
    }

    public void getDeniedStatus(
        final int ageLimit,
        final AgeGatingAndroidCallback androidCallback,
        final int testType,
        final boolean verbose) {

        _verbose = verbose;

        // One map per call, written by whichever listener or catch fires and then serialized on
        // the main thread.
        final Map<String, Object> mainMap = new HashMap<>();
        Thread thread = new Thread(() -> {
            try {

                final AgeSignalsManager ageSignalsManager;
                // testType 1 yields VERIFIED, 2 yields SUPERVISED_APPROVAL_DENIED with no ages,
                // and 3 is the case below; any other positive value throws and is reported as
                // apiUnavailable.
                if (testType > 0) { //* Test results served by a fake manager
                    AgeSignalsResult results;
                    switch (testType) {
                        case 1: results = AgeSignalsResult.builder().setUserStatus(AgeSignalsVerificationStatus.VERIFIED).build(); break;
                        case 2: results = AgeSignalsResult.builder().setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED).build(); break;
                        // SUPERVISED with upper age 12 gives isDenied true for any ageLimit above
                        // 12.
                        case 3: results = AgeSignalsResult.builder().setUserStatus(AgeSignalsVerificationStatus.SUPERVISED).setAgeUpper(12).build(); break;
                        default:
                            throw new Exception("Invalid test type param");
                    }
                    ageSignalsManager = new FakeAgeSignalsManager();
                    ((FakeAgeSignalsManager)ageSignalsManager).setNextAgeSignalsResult(results);
                }
                else { //* Real age signals from Play
                    ageSignalsManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
                }

                ageSignalsManager
                    .checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(result -> {
                        interpret(ageLimit, result, mainMap);
                        // Posting to the main-looper handler puts the callback on the main thread,
                        // whichever thread delivered the result.
                        handler.post(() -> sendResponseToUnity(mainMap, androidCallback));
                    })
                    .addOnFailureListener(e -> {
                        Log.e("AgeGating", "addOnFailureListener: e=" + e.getMessage());
                        // A failed check sets only errorMessage; apiUnavailable stays absent.
                        mainMap.put("errorMessage", e.getMessage());
                        handler.post(() -> sendResponseToUnity(mainMap, androidCallback));
                    });
            } catch (Exception e) {
                // Reached when building the manager or the fake result throws, for example on an
                // invalid testType.
                Log.e("AgeGating", "Exception: e=" + e.getMessage());
                mainMap.put("apiUnavailable", true); //* The age signals API could not be used
                mainMap.put("errorMessage", e.getMessage()); //* Debug info
                handler.post(() -> sendResponseToUnity(mainMap, androidCallback));
            }
        });
        thread.start();
    }

    private void interpret(int ageLimit, AgeSignalsResult result, Map<String, Object> mainMap) {
        try {
            Integer status = result.userStatus();
            if (_verbose) Log.d("AgeGating", "interpret: status=" + status);

            int lowerAge = (result.ageLower() != null) ? result.ageLower() : 0; // 0 is unknown
            int upperAge = (result.ageUpper() != null) ? result.ageUpper() : 0; // 0 is unknown

            // A null userStatus fails unboxing here and is caught below, which turns it into an
            // errorMessage.
            switch (status) {
                case AgeSignalsVerificationStatus.SUPERVISED:
                case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING:
                case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED:
                    // upperAge 0 means unknown and never denies, and the limit is strict. With
                    // ageLimit 18, upperAge 17 gives true and 18 gives false. testType 2 carries
                    // no upper age, so it reports isDenied false despite its denied status.
                    boolean isDenied = (upperAge > 0 && upperAge < ageLimit);
                    mainMap.put("isEligible", true);
                    mainMap.put("lowerAge", lowerAge);
                    mainMap.put("upperAge", upperAge);
                    mainMap.put("isDenied", isDenied);
                    break;
                // VERIFIED is never denied, even when an upper age is present.
                case AgeSignalsVerificationStatus.VERIFIED:
                    mainMap.put("isEligible", true);
                    mainMap.put("lowerAge", lowerAge);
                    mainMap.put("upperAge", upperAge);
                    mainMap.put("isDenied", false);
                    break;
                default:
                    // Unrecognised statuses add only errorMessage, so isEligible, the ages and
                    // isDenied are absent from the JSON.
                    mainMap.put("errorMessage", "UNKNOWN");
                    return;
            }
        } catch (Exception e) {
            Log.e("AgeGating", "interpret: Exception: e=" + e.getMessage());
            mainMap.put("errorMessage", "interpret: Exception: e=" + e.getMessage());
        }
    }

    public void sendResponseToUnity(Map<String, Object> map, AgeGatingAndroidCallback androidCallback) {
        String jsonString;
        try {
            jsonString = new JSONObject(map).toString();
        } catch (Exception e) {
            // If serialization throws, a one-key object is built by hand; String.valueOf turns a
            // null message into "null", and quote() escapes it.
            jsonString = "{\"errorMessage\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        // Runs on the caller's thread; getDeniedStatus calls this only through the main-thread
        // handler.
        androidCallback.onResult(jsonString);
    }
}
