/*
 * Checks value rules of model types with no device or Robolectric: how RecordingState formats its
 * duration, how DisplayCredentials picks a password label and a security string, and how
 * OTAResponse maps error codes and clamps progress.
 */
package com.lorralia.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.RecordingState;

import com.lorralia.blesdk.ota.OTAResponse;
import com.lorralia.blesdk.wifi.DisplayCredentials;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void recordingStatePrintsHoursOnlyWhenNonzero() {
        // 3725 s is 1 h 2 min 5 s and prints as 01:02:05. 125 s has no hours and prints as 02:05,
        // -9 prints as 00:00, and a null name prints as empty quotes.
        assertEquals("LORRALIARecordingState{recording=true, paused=false, duration=01:02:05, fileName='a.opus'}",
                new RecordingState(true, false, 3725, "a.opus").toString());
        assertTrue(new RecordingState(false, true, 125, null).toString().contains("duration=02:05, fileName=''"));
        assertTrue(new RecordingState(false, false, -9, "x").toString().contains("duration=00:00"));
    }

    @Test
    public void displayCredentialsLabelAndSecurityFallback() {
        // The password is shown only when the third argument is false and the password is
        // non-null; otherwise a fixed label is used. notReady gives an empty label.
        assertEquals("", DisplayCredentials.notReady().passwordDisplayLabel());
        assertEquals("pw123456", new DisplayCredentials("AP", "pw123456", false, null).passwordDisplayLabel());
        assertEquals("无密码", new DisplayCredentials("AP", "pw123456", true, null).passwordDisplayLabel());
        assertEquals("无密码", new DisplayCredentials("AP", null, false, null).passwordDisplayLabel());
        // With the other fields null, security follows the third argument: "open" when true,
        // "wpa2" when false.
        assertEquals("open", new DisplayCredentials(null, null, true, null).security);
        assertEquals("wpa2", new DisplayCredentials(null, null, false, null).security);
    }

    @Test
    public void otaResponseCodesAndProgressClamp() {
        assertEquals(OTAResponse.ErrorCode.MD5_MISMATCH, OTAResponse.ErrorCode.fromCode(2));
        // An unknown code such as -3 maps to UNKNOWN instead of failing.
        assertEquals(OTAResponse.ErrorCode.UNKNOWN, OTAResponse.ErrorCode.fromCode(-3));
        OTAResponse response = new OTAResponse();
        // Progress is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        response.setProgress(150);
        assertEquals(100, response.getProgress());
        response.setProgress(-5);
        assertEquals(0, response.getProgress());
        response.setStatus(OTAResponse.Status.DOWNLOAD_FAILED);
        assertTrue(response.isFailed());
        response.setStatus(OTAResponse.Status.CANCELLED);
        // CANCELLED counts as neither failed, in progress nor successful.
        assertFalse(response.isFailed() || response.isInProgress() || response.isSuccess());
    }
}
