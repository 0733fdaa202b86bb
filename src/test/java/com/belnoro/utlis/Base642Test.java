/*
 * Checks Base642's encoding, its padding and its strict decoding on short known inputs and on
 * every byte value.
 */
package com.belnoro.utlis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Base642Test {

    @Test
    public void encodesAndDecodesWithPadding() {
        // One, two and three input bytes each give four characters, with two, one and no padding
        // characters.
        assertEquals("TWFu", Base642.encodeString("Man"));
        assertEquals("TWE=", Base642.encodeString("Ma"));
        assertEquals("TQ==", Base642.encodeString("M"));
        assertEquals("PlayTube", Base642.decodeString(Base642.encodeString("PlayTube")));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, Base642.decode(new String(Base642.encode(all))));
    }

    @Test
    public void rejectsUnpaddedAndIllegalInput() {
        // fail is reached only if decode returns, so each string must raise
        // IllegalArgumentException.
        for (String bad : new String[] {"TWE", "TW-u", "TWé="}) {
            try {
                Base642.decode(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
