package com.obrilor.util;

/**
 * MessageDigests helper class.
 */
public final class MessageDigests {

    public static native int computeString(String input, byte[] digest, int algorithm, int charset);

    public static native int computeByteArray(byte[] input, int inOffset, int length, byte[] digest, int outOffset, int algorithm);

    public static native int computeFile(String path, byte[] digest, int algorithm, int bufferSize);

    /**
     * MessageDigest algorithm.
     */
    public enum DigestAlgorithm {
        /**
         * MD5: 128 bit
         */
        MD5(16),
        /**
         * SHA1: 160 bit
         */
        SHA1(20),
        /**
         * SHA256: 256 bit
         */
        SHA256(32),
        /**
         * SHA384: 384 bit
         */
        SHA384(48),
        /**
         * SHA-512: 512 bit
         */
        SHA512(64);

        /**
         * Output size in bytes, for example SHA256: 256 bits / 8 = 32 bytes.
         */
        public final int digestLength;

        /**
         * Each constant's length matches the bit size in its comment divided by 8.
         */
        DigestAlgorithm(int digestLength) {
            this.digestLength = digestLength;
        }
    }
}
