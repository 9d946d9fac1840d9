/*
 * Unit checks for the static helpers: the validators for user, lab and device numbers, the
 * reversible key encoding, date field reversal and the password hash. Each validator is given one
 * number it must accept and three it must refuse.
 */
package de.dortedex.lpsmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void userIdNeedsLengthRangeAndCheckDigit() {
        // User numbers have ten digits, lab and device numbers eight. The accepted and the first
        // refused value differ only in the last digit, which isolates the check digit.
        assertTrue(CheckNumber.checkUserIdNumber("9123456787"));
        assertFalse(CheckNumber.checkUserIdNumber("9123456788"));
        assertFalse(CheckNumber.checkUserIdNumber("912345678"));
        assertFalse(CheckNumber.checkUserIdNumber("9000000000"));
    }

    @Test
    public void labIdNeedsLengthRangeAndCheckDigit() {
        assertTrue(CheckNumber.checkLabIdNumber("51234560"));
        assertFalse(CheckNumber.checkLabIdNumber("51234561"));
        assertFalse(CheckNumber.checkLabIdNumber("5123456"));
        assertFalse(CheckNumber.checkLabIdNumber("60000000"));
    }

    @Test
    public void deviceIdNeedsLengthRangeAndCheckDigit() {
        assertTrue(CheckNumber.checkDevIdNumber("70300246"));
        assertFalse(CheckNumber.checkDevIdNumber("70300247"));
        assertFalse(CheckNumber.checkDevIdNumber("703002460"));
        assertFalse(CheckNumber.checkDevIdNumber("80000000"));
    }

    @Test
    public void keyEncodingRoundTrips() {
        // Only the round trip is pinned down, not the encoded form itself.
        String encoded = Keyendecoder.encStringToHexF("Ab-123");
        assertFalse(encoded.isEmpty());
        assertEquals("Ab-123", Keyendecoder.decStringToHexF(encoded));
        assertEquals("2026.12.17", Keyendecoder.decStringToHexF(Keyendecoder.encStringToHexF("2026.12.17")));
    }

    @Test
    public void keyEncodingRefusesEmptyAndOverlongInput() {
        assertEquals("", Keyendecoder.encStringToHexF(""));
        assertEquals("", Keyendecoder.decStringToHexF(""));
        // A 26-character input encodes to an empty string, the same result as empty input.
        assertEquals("", Keyendecoder.encStringToHexF("abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    public void reverseDateTurnsFieldsAround() {
        assertEquals("17.12.2026", DateTime.ReverseDate("2026.12.17", "."));
    }

    @Test
    public void shaHashIsLowercaseSha256Hex() {
        // The widely used SHA-256 value for "hello" checks both byte order and the two-digit
        // lowercase padding of each byte.
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", shaHash.getSHAHash("hello"));
    }
}
