package com.beldarex.loveeditor.utils;

import java.util.UUID;

/**
 * One-time client tokens sent with registration and token requests.
 */
public class TempTokenHelper {

    public static String createTempToken() {
        // A random UUID with its hyphens removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
