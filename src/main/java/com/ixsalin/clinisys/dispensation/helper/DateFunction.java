package com.ixsalin.clinisys.dispensation.helper;

import com.ixsalin.clinisys.dispensation.activity.ListDemandeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the app shows them (dd/MM/yyyy) and as the server sends them (epoch milliseconds).
 */
public class DateFunction {

    private static final String FORMAT_DATE = "dd/MM/yyyy";

    public static String getDateNow() {
        // SimpleDateFormat is not thread-safe, so each call builds its own. It uses the device's
        // default time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    public static String getDate(long timestamp) {
        // The day is taken in the device's time zone, so the same timestamp can fall on another
        // day elsewhere.
        return new SimpleDateFormat(FORMAT_DATE).format(new Date(timestamp));
    }

    public static String getDateString(Calendar calendar) {
        return ListDemandeActivity.getDateString(calendar);
    }

    public static String getDateHeure(long timestamp) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(timestamp));
    }

    public static Date getDateFromTimeStamp(long timestamp) {
        return new Date(timestamp);
    }

    /**
     * True for an existing day written dd/MM/yyyy, such as 28/02/2030; false for 31/02/2030 or 1/2/2030.
     */
    public static boolean isDateValid(String date) {
        // The pattern check is needed because a non-lenient parse still accepts 1/2/2030 and
        // ignores trailing text.
        if (date == null || !date.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE);
        // Non-lenient, so 31/02/2030 fails instead of rolling over to 3 March.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The start of the day dd/MM/yyyy in epoch milliseconds, or 0 when the text is no such date.
     */
    public static long convertStringToTimestamp(String date) {
        try {
            // Returns midnight in the device's time zone. This format is lenient: 31/02/2030 gives
            // 3 March 2030, so use isDateValid for a strict check.
            return new SimpleDateFormat(FORMAT_DATE).parse(date).getTime();
        } catch (ParseException e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            return 0;
        }
    }

    public static Date getDate_(long timestamp) {
        return new Date(timestamp);
    }

    /**
     * Whole days from the given date until now.
     */
    public static int getAgeEnJours_(Date date) {
        // toDays truncates, so 47 hours gives 1. A future date gives a negative count.
        return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
    }

    /**
     * The age of someone born at the given epoch milliseconds: "45 ans", "3 mois" or "12 jours";
     * empty when the text is not a number.
     */
    public static String getAgeFromTimeStamp(String timestamp) {
        try {
            Calendar naissance = Calendar.getInstance();
            naissance.setTimeInMillis(Long.parseLong(timestamp));
            Calendar now = Calendar.getInstance();
            // Born 15/03/2020, now 10/05/2022: 2*12 + (4-2) = 26, then 10 < 15 gives 25, shown as
            // "2 ans".
            int mois = (now.get(Calendar.YEAR) - naissance.get(Calendar.YEAR)) * 12
                    + now.get(Calendar.MONTH) - naissance.get(Calendar.MONTH);
            // A month counts only once its day of the month has been reached.
            if (now.get(Calendar.DAY_OF_MONTH) < naissance.get(Calendar.DAY_OF_MONTH)) {
                mois--;
            }
            if (mois >= 24) {
                return (mois / 12) + " ans";
            } else if (mois >= 1) {
                return mois + " mois";
            }
            // Under one month, days are counted from the exact birth instant.
            return getAgeEnJours_(naissance.getTime()) + " jours";
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
