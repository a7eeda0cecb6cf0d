package com.fennelin.lima.musicplayer;

import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.Period;

/**
 * Helper class to format time, durations..
*/
public class TimeFormatter {

    /**
     * Format duration in milliseconds to [hours:]minutes:seconds
     *
     * @param durationInMillis
     * @return
     */
    public static String formatDuration(long durationInMillis) {
        // Hours are never wrapped and minutes are padded only after an hour. So 65,000 ms gives "1:05",
        // 3,725,000 ms gives "1:02:05", and 90,000,000 ms gives "25:00:00".
        int second = (int)((durationInMillis / 1000) % 60);
        int minute = (int)((durationInMillis / (1000 * 60)) % 60);
        int hour = (int)(durationInMillis / (1000 * 60 * 60));

        String hr = hour > 0 ? hour + ":" : "";

        String min = (hour > 0 && minute < 10 ? "0" : "") + minute + ":";
        // The -9..9 range pads negative seconds too, and the value is written without its sign. So
        // -5 s of remainder prints as "05".
        String sec = ( second > -10 && second < 10) ? "0"+Math.abs(second) : Math.abs(second)+"";

        String formatted =  hr + min + sec;

        return formatted;
    }

    /**
     * Give the percentage of position / duration. Max number of seconds is Int.MAXIMUM
     * @param position
     * @param duration
     * @return percentage
     */
    public static int getPercentage(long position, long duration) {
        // Both values are cut to whole seconds first, so 1,999 ms counts as 1 s. Example: 30,000
        // of 120,000 ms gives 25. A duration under 1,000 ms makes the divisor 0, so the double
        // result is Infinity or NaN.
        int positionInSeconds =(int)(position / 1000);
        int totalInSeconds = (int)(duration / 1000);

        double percentage = (((double) positionInSeconds)/totalInSeconds)*100;
        // intValue truncates toward zero: 24.9 becomes 24. Infinity becomes Integer.MAX_VALUE and
        // NaN becomes 0.
        return Double.valueOf(percentage).intValue();
    }

    /**
     * Get the duration (in millisecons) represented by a percentage of a max value
     * @param percent to use [0 ; 100]
     * @param max value ( in millis)
     */
    public static int percentOfDuration(int percent, int max) {
        // The result is truncated to whole seconds on both sides. Example: 50% of 125,500 ms is
        // 125 s, then 62 s (62.5 truncated), then 62,000 ms.
        int maxSeconds = max / 1000;
        int position =  (int)(maxSeconds * (percent/100.0));
        position = position * 1000;
        return position;
    }


    public static String formatDurationPeriod(int time){
        Period duration = new org.joda.time.Duration((long) time).toPeriod();
        PeriodFormatterBuilder _durationFormatter = new PeriodFormatterBuilder().printZeroNever().appendHours().appendSeparator(":").printZeroAlways().appendMinutes().appendSeparator(":").minimumPrintedDigits(2).appendSeconds();
        return _durationFormatter.toFormatter().print(duration);
    }


    public static String formatElapsed(long begin, long end){
        // Hours wrap at 24, so 25 h elapsed prints "1:00:00". Minutes and seconds always take two
        // digits: 65,000 ms gives "01:05".
        long timeElapsed = end - begin;

        long seconds = timeElapsed/1000 %60;
        long minutes = timeElapsed/(60 * 1000) % 60;
        long hours = timeElapsed/(60 * 60 * 1000) % 24;

        String hrs = hours > 0 ? hours + ":" : "";
        String min =  minutes < 10 ? "0"+Math.abs(minutes)+":" :  Math.abs(minutes)+":";
        String sec = seconds < 10 ? "0"+Math.abs(seconds) :  Math.abs(seconds)+"";

        return hrs + min+sec;
    }

}
