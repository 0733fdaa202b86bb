package com.belnoro.utlis;

/**
 * Base64 with the + and / alphabet and = padding. Output has no line breaks.
 */
public class Base642 {

    private final static String systemLineSeparator = System.getProperty("line.separator");

    private final static char[] encodeTable = new char[64]; // Characters used in Base64
    /**
     * Covers ASCII only, which is why decode rejects any char above 127 before indexing.
     */
    private final static byte[] decodeTable = new byte[128]; // Reverse lookup of encodeTable, -1 for invalid characters
    
    static {
        char upper = 'A';
        char lower = 'a';
        char digit = '0';
        // Fills A–Z, a–z, 0–9, then + and /, giving indexes 0 to 63 in order.
        char pos = 0;
        while (upper <= 'Z') {
            encodeTable[pos++] = upper++;
        }
        while (lower <= 'z') {
            encodeTable[pos++] = lower++;
        }
        while (digit <= '9') {
            encodeTable[pos++] = digit++;
        }
        encodeTable[pos++] = '+';
        encodeTable[pos++] = '/';
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }
    
    /* ---------------------------- ENCODE -------------------------------- */

    public static String encodeString(String s) {
        // Uses the platform default charset, as decodeString does on the way back.
        return new String(encode(s.getBytes()));
    }

    /**
     * Encodes a byte array into Base64 format
     * and converts.
     * 
     * @param in
     *            An array containing the data bytes to be encoded.
     * @return A <code>char[]</code> containing the Base64 (default) encoded data bytes.
     */
    public static char[] encode(byte[] in) {
        return encode(in, 0, in.length);
    }

    /**
     * Encodes a byte array into Base64 format
     * and converts.
     * 
     * @param in
     *            An array containing the data bytes to be encoded.
     * @param iLen
     *            Number of bytes to process in <code>in</code>.
     * @return A <code>char[]</code> containing the Base64 (default) encoded data bytes.
     */
    public static char[] encode(byte[] in, int iOff, int iLen) {
        // Data chars are 4 per 3 bytes, rounded up. For 5 bytes: (20 + 2) / 3 = 7.
        int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
        // Padded length. For 5 bytes: ((5 + 2) / 3) × 4 = 8, so one '='.
        char[] out = new char[((iLen + 2) / 3) * 4]; // output length including
                                                        // padding
        int ip = iOff;
        int iEnd = iOff + iLen;
        int op = 0;
        while (ip < iEnd) {
            int i0 = in[ip++] & 0xff;
            // Missing bytes in the last group read as zero, and their output slots become '='
            // below.
            int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
            int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = encodeTable[o0];
            out[op++] = encodeTable[o1];
            // Any slot at or past oDataLen is padding.
            out[op] = op < oDataLen ? encodeTable[o2] : '=';
                op++;
            out[op] = op < oDataLen ? encodeTable[o3] : '=';
                op++;
        }
        return out;
    }
    
    /* ---------------------------- DECODE -------------------------------- */
    
    public static String decodeString(String s) {
        return new String(decode(s));
    }

    /**
     * Decodes a <code>char[]</code> containing characters in the Base64
     * alphabet.
     * 
     * @param in
     *            A char array containing Base64 character data
     * @return A byte array containing binary data
     */
    public static byte[] decode(char[] in) {
        return decode(in, 0, in.length);
    }

    /**
     * Decodes a <code>char[]</code> containing characters in the Base64
     * alphabet.
     * 
     * @param in
     *            A char array containing Base64 character data
     * @return A byte array containing binary data
     */
    public static byte[] decode(char[] in, int iOff, int iLen) {
        // Input must be padded to a multiple of 4; unpadded input is rejected.
        if (iLen % 4 != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (iLen > 0 && in[iOff + iLen - 1] == '=') {
            iLen--;
        }
        // Three bytes per four chars, rounded down. Seven data chars give 21 / 4 = 5 bytes.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = iOff;
        int iEnd = iOff + iLen;
        int op = 0;
        while (ip < iEnd) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A short final group is filled with 'A', which decodes to 0. The op < oLen checks
            // keep its extra bytes out.
            int i2 = ip < iEnd ? in[ip++] : 'A';
            int i3 = ip < iEnd ? in[ip++] : 'A';
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                throw new IllegalArgumentException( "Illegal character in Base64 encoded data.");
            }
            int b0 = decodeTable[i0];
            int b1 = decodeTable[i1];
            int b2 = decodeTable[i2];
            int b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException( "Illegal character in Base64 encoded data.");
            }
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[op++] = (byte)o0;
            if (op<oLen) {
                out[op++] = (byte)o1;
            }
            if (op<oLen) {
                out[op++] = (byte)o2;
            }
        }
        return out;
    }

    public static byte[] decode(String text) {
        return decode(text.toCharArray());
    }
}
