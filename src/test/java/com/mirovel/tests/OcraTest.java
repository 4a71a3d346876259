/*
 * Checks the OCRA generator against known vectors and that ChallengeResponse answers depend on the
 * challenge's time step. The vectors cover a plain question suite, a counter with a PIN hash, a
 * PIN hash alone and a timed suite, with every unused input passed as an empty string.
 */
package com.mirovel.tests;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.Challenge;
import com.mirovel.ocra.Ocra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import unnamed.ChallengeResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** RFC 6287, appendix C. */
@RunWith(RobolectricTestRunner.class)
public class OcraTest {
    /**
     * Keys count two hex digits a byte: 40 digits give 20 bytes, SEED32 adds 24 digits for 64 (32
     * bytes), and SEED64 is 3 × 40 + 8 = 128 digits (64 bytes), in step with the SHA1, SHA256 and
     * SHA512 suites.
     */
    private static final String SEED20 = "3132333435363738393031323334353637383930";
    private static final String SEED32 = SEED20 + "313233343536373839303132";
    private static final String SEED64 = SEED20 + SEED20 + SEED20 + "31323334";
    private static final String PIN_1234 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    @Test
    public void rfcTestVectorsHold() {
        // Arguments follow the suite: the counter is filled only for suites with C, the PIN hash
        // only with PSHA1, the time only with T1M, and QN08 takes an eight-digit question.
        assertEquals("237653", Ocra.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", SEED20, "", "00000000", "", "", ""));
        assertEquals("294470", Ocra.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", SEED20, "", "99999999", "", "", ""));
        assertEquals("65347737", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", SEED32, "0", "12345678", PIN_1234, "", ""));
        assertEquals("08522129", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", SEED32, "9", "12345678", PIN_1234, "", ""));
        assertEquals("83238735", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:QN08-PSHA1", SEED32, "", "00000000", PIN_1234, "", ""));
        assertEquals("95209754", Ocra.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M", SEED64, "", "00000000", "", "", "132d0b6"));
    }

    private static Challenge challenge(String timeReference) {
        // Gson builds a Challenge from JSON; the timeReference text is spliced in after the
        // challenge field, so an empty string leaves the time reference out.
        return new Gson().fromJson("{\"challenge\":\"12345678\"" + timeReference + "}", Challenge.class);
    }

    @Test
    public void theTimeStepChangesTheResponse() {
        // Steps are 300000 ms, five minutes; reading the step before and after the call covers a
        // boundary crossed during it, e.g. 1499999 ms is step 4 and 1500000 ms is step 5.
        long before = System.currentTimeMillis() / 300000L;
        String now = ChallengeResponse.generate("session key", challenge(""));
        long after = System.currentTimeMillis() / 300000L;
        // Without a time reference the response must equal one computed for the current step, and
        // steps 5 and 6 must give different responses.
        assertTrue(Arrays.asList(ChallengeResponse.generate("session key", challenge(",\"timereference\":" + before)),
                ChallengeResponse.generate("session key", challenge(",\"timereference\":" + after))).contains(now));
        assertNotEquals(ChallengeResponse.generate("session key", challenge(",\"timereference\":5")),
                ChallengeResponse.generate("session key", challenge(",\"timereference\":6")));
    }
}
