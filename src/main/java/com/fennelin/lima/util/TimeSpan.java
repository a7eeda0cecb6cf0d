/*
 * Holds a non-negative duration in milliseconds and renders it as text in two ways: toString lists
 * every nonzero unit from years down to milliseconds, while the static format rounds to at most
 * two units for display. Equality, hashing, ordering and Externalizable serialization all use the
 * single millis field, and a year counts as 365 days.
 */
package com.fennelin.lima.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimeSpan implements Externalizable, Cloneable, Comparable {
    /**
     * Casts its argument, so comparing with anything other than a TimeSpan throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return compareDuration((TimeSpan) o);
    }

    private long millis;

    /**
     * Externalizable needs this public no-argument constructor to recreate an instance before
     * readExternal fills in millis.
     */
    public TimeSpan() {
        this(0);
    }

    private TimeSpan(long millis) {
        // Stores the magnitude, so -1500 and 1500 format the same.
        this.millis = Math.abs(millis);
    }

    public static String format(long millis)
    {
        // Example: 5400000 ms formats as "1 h 30 m", and 0 gives an empty string.
        return new TimeSpan(millis).formatShort();
    }

    private long scale85(long i)
    {
        // Every unit size passed in is a multiple of 100, so dividing first still gives exactly 85
        // percent: 850 for a second, 51000 for a minute.
        return i / 100 * 85;
    }

    private long scale15(long i)
    {
        // Exactly 15 percent of the unit, such as 540000 ms for an hour; a remainder at or below
        // it counts as negligible.
        return i / 100 * 15;
    }

    private String ceilRatio(long num, long den) {
        return Integer.toString((int) Math.ceil((double) num / den));
    }

    private String floorRatio(long num, long den) {
        return Integer.toString((int) Math.floor((double) num / den));
    }

    private String formatFull() {
        return appendFull(new StringBuilder()).toString();
    }

    /**
     * Each unit is printed as its floor count and then removed with %, so 90061001 ms gives "1 d 1
     * h 1 m 1 s 1 ms"; zero units are left out, and the flag puts a space before every unit after
     * the first.
     */
    private <T extends Appendable> T appendFull(T s) {
        // StringBuilder never throws here; the catch only satisfies Appendable's checked
        // IOException.
        try {
            long t = millis;
            boolean comma = false;
            if (t >= 31536000000L) {
                s.append(floorRatio(t, 31536000000L));
                s.append(' ');
                s.append('y');
                comma = true;
            }
            t %= 31536000000L;
            if (t >= 86400000L) {
                if (comma) s.append(' ');
                s.append(floorRatio(t, 86400000L));
                s.append(' ');
                s.append('d');
                comma = true;
            }
            t %= 86400000L;
            if (t >= 3600000L) {
                if (comma) s.append(' ');
                s.append(floorRatio(t, 3600000L));
                s.append(' ');
                s.append('h');
                comma = true;
            }
            t %= 3600000L;
            if (t >= 60000L) {
                if (comma) s.append(' ');
                s.append(floorRatio(t, 60000L));
                s.append(' ');
                s.append('m');
                comma = true;
            }
            t %= 60000L;
            if (t >= 1000L) {
                if (comma) s.append(' ');
                s.append(floorRatio(t, 1000L));
                s.append(' ');
                s.append('s');
                comma = true;
            }
            t %= 1000L;
            if (t > 0) {
                if (comma) s.append(' ');
                s.append(Integer.toString((int) (t)));
                s.append(' ');
                s.append('m');
                s.append('s');
            }
        } catch (IOException e) {
        }
        return s;
    }

    private String formatShort() {
        return appendShort(new StringBuilder()).toString();
    }

    /**
     * At each unit from years down, a remainder of at least 85 percent of that unit rounds the
     * count up and ends the output; otherwise a count of one or more is printed rounded down, and
     * smaller units follow only if the remainder exceeds 15 percent. At most two units are
     * printed.
     */
    private <T extends Appendable> T appendShort(T s) {
        try {
            long t = millis, r;
            boolean comma = false;
            boolean skip = false;
            boolean space = false;
            int precision = 0;
            // The ceiling branch can fire below one whole unit, so 55 s gives "1 m" and 900 ms
            // gives "1 s".
            if ((r = t % 31536000000L) >= scale85(31536000000L)) {
                s.append(ceilRatio(t, 31536000000L));
                s.append(' ');
                s.append('y');
                ++precision;
                skip = true;
                space = true;
            } else if (t >= 31536000000L) {
                s.append(floorRatio(t, 31536000000L));
                s.append(' ');
                s.append('y');
                ++precision;
                // Setting skip here suppresses every smaller unit, so 1 y 10 d prints as "1 y",
                // since 10 days is under 15 percent of a year.
                skip = r <= scale15(31536000000L);
                space = true;
            }
            if (!skip) {
                t = r;
                if ((r = t % 86400000L) >= scale85(86400000L)) {
                    if (space) s.append(' ');
                    s.append(ceilRatio(t, 86400000L));
                    s.append(' ');
                    s.append('d');
                    ++precision;
                    skip = true;
                    space = true;
                } else if (t >= 86400000L) {
                    if (space) s.append(' ');
                    s.append(floorRatio(t, 86400000L));
                    s.append(' ');
                    s.append('d');
                    ++precision;
                    skip = r <= scale15(86400000L);
                    space = true;
                }
                // Counts the units printed so far; once two are out, the remaining levels are not
                // entered.
                if (precision < 2) {
                    t %= 86400000L;
                    // 14100000 ms (3 h 55 m) leaves a 55 m remainder, at or above 51 m, so it
                    // prints "4 h"; 5400000 ms prints "1 h" and then "30 m", the 30 m remainder
                    // being above 9 m.
                    if (!skip && (r = t % 3600000L) >= scale85(3600000L)) {
                        if (space) s.append(' ');
                        s.append(ceilRatio(t, 3600000L));
                        s.append(' ');
                        s.append('h');
                        ++precision;
                        skip = true;
                        space = true;
                    } else if (t >= 3600000L && !skip) {
                        if (space) s.append(' ');
                        s.append(floorRatio(t, 3600000L));
                        s.append(' ');
                        s.append('h');
                        ++precision;
                        skip = r <= scale15(3600000L);
                        space = true;
                    }
                    if (precision < 2) {
                        t %= 3600000L;
                        if (!skip && (r = t % 60000L) >= scale85(60000L)) {
                            if (space) s.append(' ');
                            s.append(ceilRatio(t, 60000L));
                            s.append(' ');
                            s.append('m');
                            ++precision;
                            skip = true;
                            space = true;
                        } else if (t >= 60000L && !skip) {
                            if (space) s.append(' ');
                            s.append(floorRatio(t, 60000L));
                            s.append(' ');
                            s.append('m');
                            ++precision;
                            skip = r <= scale15(60000L);
                            space = true;
                        }
                        if (precision < 2) {
                            t %= 60000L;
                            if (!skip && (r = t % 1000L) >= scale85(1000L)) {
                                if (space) s.append(' ');
                                s.append(ceilRatio(t, 1000L));
                                s.append(' ');
                                s.append('s');
                                ++precision;
                                skip = true;
                                space = true;
                            } else if (t >= 1000L && !skip) {
                                if (space) s.append(' ');
                                s.append(floorRatio(t, 1000L));
                                s.append(' ');
                                s.append('s');
                                ++precision;
                                skip = r <= scale15(1000L);
                                space = true;
                            }
                            if (precision < 2) {
                                t %= 1000L;
                                // Milliseconds print only when fewer than two units came before
                                // and none was rounded up, so 1500 ms gives "1 s 500 ms".
                                if (t > 0 && !skip) {
                                    if (space) s.append(' ');
                                    s.append(Integer.toString((int) (t)));
                                    s.append(' ');
                                    s.append('m');
                                    s.append('s');
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only millis, matching hashCode and compareDuration.
        return this == o || o instanceof TimeSpan && millis == ((TimeSpan)o).millis;
    }

    @Override
    public int hashCode() {
        return (int)(millis ^ (millis >> 32));
    }

    @Override
    public String toString() {
        return formatFull();
    }

    public int compareDuration(TimeSpan occurence2Duration) {
        return this.millis == occurence2Duration.millis ? 0 : this.millis < occurence2Duration.millis ? -1 : 1;
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone's shallow copy suffices because the only state is a primitive long.
        return super.clone();
    }

    public void readExternal(ObjectInput in) throws IOException {
        // Reads the value without Math.abs, restoring exactly the one long that writeExternal
        // wrote.
        millis = in.readLong();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(millis);
    }
}
