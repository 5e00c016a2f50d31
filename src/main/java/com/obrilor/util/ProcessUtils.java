package com.obrilor.util;

/**
 * Process related utils.
 */
public final class ProcessUtils {
}
