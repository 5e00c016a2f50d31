/*
 * Computes MD5 or SHA digests of a string, a byte range or a file into a caller-supplied array.
 * Each method selects the algorithm by an int index into a fixed name table and feeds the input to
 * a fresh MessageDigest. A shared finishing step writes the result and returns its length in
 * bytes. DigestAlgorithm lists the algorithms in the same order, with each one's output length.
 */
package com.obrilor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MessageDigests helper class.
 */
public final class MessageDigests {

    /**
     * Writes the digest of input's UTF-8 bytes into digest[offset..] and returns its length.
     */
    public static int computeString(String input, byte[] digest, int offset, int algorithm) {
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        return computeByteArray(bytes, 0, bytes.length, digest, offset, algorithm);
    }

    /**
     * Hashes input[inOffset, inOffset+length) with a new digest object per call, so calls share no
     * state.
     */
    public static int computeByteArray(byte[] input, int inOffset, int length, byte[] digest, int outOffset, int algorithm) {
        MessageDigest md = newDigest(algorithm);
        md.update(input, inOffset, length);
        return finish(md, digest, outOffset);
    }

    /**
     * Digest of the file's bytes into digest[0..], read bufferSize bytes at a time; -1 when the
     * file can't be read.
     */
    public static int computeFile(String path, byte[] digest, int algorithm, int bufferSize) {
        MessageDigest md = newDigest(algorithm);
        // A non-positive bufferSize falls back to 8192 bytes.
        byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
        try (InputStream in = new FileInputStream(path)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
        } catch (IOException e) {
            // This also covers a missing file, because FileNotFoundException is an IOException.
            return -1;
        }
        return finish(md, digest, 0);
    }

    private static MessageDigest newDigest(int algorithm) {
        try {
            // Index 0 is MD5, 1 SHA-1, 2 SHA-256, 3 SHA-384 and 4 SHA-512; any other index throws
            // ArrayIndexOutOfBoundsException.
            return MessageDigest.getInstance(new String[]{"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"}[algorithm]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int finish(MessageDigest md, byte[] digest, int offset) {
        try {
            // Needs room for the whole digest: SHA-256 at offset 4 needs an array of at least 36
            // bytes, or the DigestException is rethrown as IndexOutOfBoundsException.
            return md.digest(digest, offset, md.getDigestLength());
        } catch (DigestException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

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
         * Output size in bytes, from 16 for MD5 to 64 for SHA-512.
         */
        public final int digestLength;

        DigestAlgorithm(int digestLength) {
            this.digestLength = digestLength;
        }
    }
}
