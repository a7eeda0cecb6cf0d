package com.fennelin.lima.util;

import android.view.animation.Interpolator;

import java.util.Locale;

public class FormatUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Produces uppercase output, two chars per byte. {0x0A, (byte)0xFF} gives "0AFF", and an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // & 0xFF removes sign extension so v is 0–255 and v >>> 4 indexes 0–15.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Formats a progress string based on a total possible quantity
     *
     * @param currentValue Current value
     * @param totalValue   Maximum value
     * @return Formatted progress string
     */
    public static String formatProgress(long currentValue, long totalValue) {
        // Each side picks its own SI unit. 1500 of 2,000,000 gives "1.5 kB/2.0 MB".
        return formatBytes(currentValue) + "/" + formatBytes(totalValue);
    }

    /**
     * Formats a quantity of bytes in a readable way at the lowest accuracy
     *
     * @param bytes  Quantity of bytes to format
     * @param si     Whether to use SI units (1000) instead of binary units (1024)
     * @param check  Optional value for maxing out the unit pre-fix to
     * @return Bytes in formatted unit size
     */
    public static String formatBytes(long bytes, boolean si, long check) {

        int unit = si ? 1000 : 1024;
        // Negative values also return here, for example "-5 B".
        if (bytes < unit) return bytes + " B";

        // exp is the floor of log base unit. With SI, 1,500,000 gives exp 2, which selects 'M'.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        int expCheck = (int) (Math.log(check) / Math.log(unit));

        // exp - 1 picks the prefix letter. Binary units append "i", as in "KiB". A long never
        // exceeds 'E'.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");

        // One decimal is shown once bytes reach check's unit. Below it the value is truncated:
        // 1,500,000 with check 2,000,000,000 gives "1 MB".
        if (check == 0 || exp >= expCheck) {
            // The default locale may use a comma as the decimal separator.
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
        } else {
            return String.format(Locale.getDefault(), "%d %sB", (int) (bytes / Math.pow(unit, exp)), pre);
        }
    }

    /**
     * Formats a quantity of bytes in a readable way at the lowest accuracy
     *
     * @param bytes Quantity of bytes to format
     * @return Bytes in formatted unit size
     */
    public static String formatBytes(long bytes) {
        // SI units with no check, so anything from 1000 bytes up shows one decimal.
        return formatBytes(bytes, true, 0);
    }

    /**
     * Returns a squared value for a given input based on an original maximum and the current portion
     *
     * @param inputMax Original max size
     * @param input    Current size
     * @return Squared value
     */
    public static long easedSquareValue(int inputMax, int input) {
        // Squares the fraction then rescales. Max 100 and input 50 gives 0.25 × 100 = 25. inputMax
        // 0 yields NaN, which casts to 0.
        return (long) (new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input * input;
            }
        }.getInterpolation((float) input / (float) inputMax) * inputMax);
    }

    /**
     * Returns a square-rooted value for a given input based on an original maximum and the current portion
     *
     * @param inputMax Original max size
     * @param input    Current size
     * @return Square-rooted value
     */
    public static long easedSqrtValue(int inputMax, int input) {
        // Takes the square root of the fraction then rescales. Max 100 and input 25 gives 0.5 ×
        // 100 = 50. A negative fraction yields NaN, which casts to 0.
        return (long) (new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return (float) Math.sqrt(input);
            }
        }.getInterpolation((float) input / (float) inputMax) * inputMax);
    }
}
