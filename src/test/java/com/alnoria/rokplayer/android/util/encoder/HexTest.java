/*
 * Checks that Hex.decode reads hex text of either letter case into bytes, and throws
 * EncoderException for an odd count of digits or any character that is not a hex digit.
 */
package com.alnoria.rokplayer.android.util.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexTest {

    @Test
    public void decodesEitherCaseAndRejectsWhatIsNotHex() throws Exception {
        // The cast is needed because 0xa0 is above the byte range, so "A0" must decode to the
        // negative byte of that pattern.
        assertArrayEquals(new byte[] {0x0f, (byte) 0xa0, 0x7e}, Hex.decode("0fA07e".getBytes()));
        for (String bad : new String[] {"abc", "0g", "<MediaConfig/>"}) {
            try {
                Hex.decode(bad.getBytes());
                // Reached only if decode returned, and the message names the input that was
                // wrongly accepted.
                fail(bad);
            } catch (EncoderException expected) {
            }
        }
    }
}
