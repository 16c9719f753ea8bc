/*
 * Checks the helpers that turn bytes into ASCII hex and back, compute CRC-8 and pack bytes into
 * integers. It also checks bit tests on byte, short and int, using small worked values.
 */
package com.alnenix.hpchydraulics.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void hexDigitsBothWays() {
        for (int v = 0; v < 256; v++) {
            // Example: v = 0xA5 gives 'A' from MSB and '5' from LSB, and ConvertToHexShort('A',
            // '5') gives 165 again; digits are upper case, as %02X shows.
            byte hi = Functions.ConvertToAscii((byte) v, Functions.MSB), lo = Functions.ConvertToAscii((byte) v, Functions.LSB);
            assertEquals(String.format("%02X", v), new String(new byte[] {hi, lo}, StandardCharsets.US_ASCII));
            assertEquals(v, Functions.ConvertToHexShort(hi, lo));
        }
        // Reading from index 2 of "xx8CA0" sees "8CA0", and 0x8CA0 = 32768 + 3072 + 160 = 36000.
        assertEquals(36000, Functions.ConvertToHexInt(ascii("xx8CA0"), 2));
    }

    @Test
    public void crc8HasTheCheckValueOfItsPolynomial() {
        assertEquals(0xF4, Functions.CRC8_Calculation(ascii("123456789"), 0, 9));
        // The arguments are a start index and a length: the same nine bytes, framed by two dashes
        // on each side, give the same CRC.
        assertEquals(0xF4, Functions.CRC8_Calculation(ascii("--123456789--"), 2, 9));
    }

    @Test
    public void connectionCodeComesBackAsTheFourCharacters() {
        // The bytes at indexes 2 to 5 are '1' to '4' (0x31 to 0x34), packed with the first byte
        // highest, so the arguments read here as count 4 and start 2.
        int code = Functions.ArrayToInteger(ascii("!\"1234000"), 4, 2);
        assertEquals(0x31323334, code);
        assertArrayEquals(ascii("1234"), Functions.IntegerToByteArray(code));
    }

    @Test
    public void bitTestIncludingBit7OfANegativeByte() {
        // (byte) 0x80 is -128; bit 7 must still read as set whatever sign extension happens.
        assertTrue(Functions.checkBitPos((byte) 0x80, 7));
        assertFalse(Functions.checkBitPos((byte) 0x80, 6));
        assertTrue(Functions.checkBitPos((short) 0x04, 2));
        assertTrue(Functions.checkBitPos(0x8000, 15));
    }
}
