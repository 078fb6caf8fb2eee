/*
 * Converts expiry text into epoch milliseconds, counts whole local calendar days left and formats
 * the dates and reminder text. parse returns -1 when it can't read a value; remaining returns
 * Integer.MIN_VALUE for negative or unrepresentable spans, and due rejects that value.
 */
package com.quanotec.flix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ExpiryPolicy {
    public static final long DISPLAY_MS = 10_000;

    public static long parse(String value) {
        if (value == null) return -1;
        String s = value.trim();
        StringBuilder normalized = new StringBuilder();
        for (char ch : s.toCharArray()) {
            int digit = Character.digit(ch, 10);
            // Character.digit maps any Unicode decimal digit to ASCII, for example Arabic-Indic
            // digits, so the numeric and date patterns below still match.
            normalized.append(digit >= 0 ? (char) ('0' + digit) : ch);
        }
        s = normalized.toString();
        // Cuts the time off values shaped like "dd/MM/yyyy hh:mm" so that the dd/MM/yyyy pattern
        // can parse them.
        if (s.length() > 10 && s.charAt(2) == '/' && s.charAt(5) == '/' &&
            Character.isWhitespace(s.charAt(10))) s = s.substring(0, 10);
        if (s.matches("[0-9]{10}|[0-9]{13}")) {
            // A 10-digit value is UNIX seconds; a 13-digit value is treated as milliseconds.
            try {
                long n = Long.parseLong(s);
                return s.length() == 10 ? n * 1000L : n;
            } catch (Exception ignored) {}
        }
        // Turns a trailing Z into +0000 and "+hh:mm" into "+hhmm", the form that
        // SimpleDateFormat's Z letter accepts.
        String iso = s.replaceAll("Z$", "+0000").replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy/MM/dd"};
        for (String layout : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(layout, Locale.US);
            f.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = f.parse(iso, position);
            // Parsing is strict and must consume the whole string, so a date-time string is not
            // accepted by the shorter yyyy-MM-dd pattern from its prefix alone. Patterns without a
            // zone use the default time zone.
            if (date != null && position.getIndex() == iso.length()) return date.getTime();
        }
        return -1;
    }

    /**
     * Rebuilds the local year, month and day as UTC midnight, so that daylight-saving offsets
     * never shift a day difference. For example, 23:00 tomorrow minus 01:00 today gives 1.
     */
    private static long day(long epoch, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz, Locale.US); c.setTimeInMillis(epoch);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.clear(); utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 86_400_000L;
    }

    public static int remaining(long expiryEpoch, long now, TimeZone tz) {
        if (expiryEpoch < 0) return Integer.MIN_VALUE;
        long delta = day(expiryEpoch, tz) - day(now, tz);
        return delta < Integer.MIN_VALUE || delta > Integer.MAX_VALUE ?
            Integer.MIN_VALUE : (int) delta;
    }

    public static boolean due(int daysRemaining) {
        // Due from the expiry day itself (0) up to five days before it.
        return daysRemaining >= 0 && daysRemaining <= 5;
    }

    public static String date(long epoch) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epoch));
    }

    public static String message(int days, long expiryEpoch) {
        String english = days == 0 ? "Your subscription expires today." :
            days == 1 ? "Your subscription expires in 1 day." :
            "Your subscription expires in " + days + " days.";
        // Arabic has its own wording for 0, 1 and 2 days, and the general form is used from 3 days
        // up.
        String arabic = days == 0 ? "ينتهي اشتراكك اليوم." :
            days == 1 ? "ينتهي اشتراكك خلال يوم واحد." :
            days == 2 ? "ينتهي اشتراكك خلال يومين." :
            "ينتهي اشتراكك خلال " + days + " أيام.";
        return "Subscription reminder\n" + english + "\nExpiry date: " + date(expiryEpoch) +
            "\nPlease renew your subscription.\n\n" +
            "تذكير بانتهاء الاشتراك\n" + arabic + "\nتاريخ الانتهاء: " +
            date(expiryEpoch) + "\nيرجى تجديد اشتراكك.";
    }
}
