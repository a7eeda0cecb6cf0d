/*
 * Supplies an API key as a fixed string literal.
 */
package com.fennelin.lima.util;

public class Keys {

    public static String getKey() {
        return "YOUR_API_KEY";
    }
}
