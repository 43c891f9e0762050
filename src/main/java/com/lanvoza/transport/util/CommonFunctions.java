/*
 * Static formatting and copy helpers. getHumanReadableTime builds a Russian phrase for an hour and
 * minute from a lazily built table of hour-word plural forms and a rule-based minute form.
 * getDistanceString turns metres into a metre or kilometre string through a local rounding helper.
 * The byte copy methods wrap java.util.Arrays, and unique drops repeated list elements.
 */
package com.lanvoza.transport.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class CommonFunctions
{

    /**
     * Filled on the first call to getHourDescriptionHash and kept for the life of the process.
     */
    private static SparseArray<String> hourDescriptionHash;

    public static SparseArray<String> getHourDescriptionHash()
    {
        // Keys 0 to 24 map to the Russian word for that many hours: 1 and 21 take the singular, 2
        // to 4 and 22 to 24 the few-form, every other key the many-form; get returns null for a
        // key outside this range.
        if (hourDescriptionHash == null)
        {
            hourDescriptionHash = new SparseArray<>();
            hourDescriptionHash.append(0, "часов");
            hourDescriptionHash.append(1, "час");
            hourDescriptionHash.append(2, "часа");
            hourDescriptionHash.append(3, "часа");
            hourDescriptionHash.append(4, "часа");
            hourDescriptionHash.append(5, "часов");
            hourDescriptionHash.append(6, "часов");
            hourDescriptionHash.append(7, "часов");
            hourDescriptionHash.append(8, "часов");
            hourDescriptionHash.append(9, "часов");
            hourDescriptionHash.append(10, "часов");
            hourDescriptionHash.append(11, "часов");
            hourDescriptionHash.append(12, "часов");
            hourDescriptionHash.append(13, "часов");
            hourDescriptionHash.append(14, "часов");
            hourDescriptionHash.append(15, "часов");
            hourDescriptionHash.append(16, "часов");
            hourDescriptionHash.append(17, "часов");
            hourDescriptionHash.append(18, "часов");
            hourDescriptionHash.append(19, "часов");
            hourDescriptionHash.append(20, "часов");
            hourDescriptionHash.append(21, "час");
            hourDescriptionHash.append(22, "часа");
            hourDescriptionHash.append(23, "часа");
            hourDescriptionHash.append(24, "часа");
        }

        return hourDescriptionHash;
    }

    private static String getMinuteDescription(int count)
    {
        String resultDescription;
        // Above 20 the last digit picks the form, while 5 to 20 always take the many-form, so 11
        // to 14 don't follow their last digit.
        int rem = count % 10;

        // Traced: 0, 7, 12, 30 and 45 give минут; 1 and 21 give минута; 2, 3 and 24 give минуты.
        if (count == 0 || (count >= 5 && count <= 20) || (count > 20 && (rem == 0 || (rem >= 5 && rem <= 9))))
        {
            resultDescription = "минут";
        } else if (count == 1 || (count > 20 && rem == 1))
        {
            resultDescription = "минута";
        } else
        {
            resultDescription = "минуты";
        }

        // The count is part of the result, for example 5 gives "5 минут".
        return String.format(Locale.getDefault(), "%d %s", count, resultDescription);
    }

    /**
     * Copies from start up to end; an end past the array pads with zeros, and start greater than
     * end throws IllegalArgumentException.
     */
    public static byte[] copyBytes(byte[] original, int start, int end)
    {
        return Arrays.copyOfRange(original, start, end);
    }

    private static byte[] copyBytesSDK8(byte[] original, int start, int end)
    {
        int length = end - start;

        if (length < 0)
            throw new IllegalArgumentException(start + " > " + end);

        byte[] res = new byte[length];
        // Math.min stops the copy at the end of original, so the tail of res stays zero, as with
        // Arrays.copyOfRange.
        System.arraycopy(original, start, res, 0, Math.min(original.length - start, length));
        return res;
    }

    /**
     * Compares the day of the year and the year.
     */
    public static boolean isDateIsToday(DateTime dateTime)
    {
        DateTime today = DateTime.now();
        return dateTime.dayOfYear().equals(today.dayOfYear()) && dateTime.getYear() == today.getYear();
    }

    /**
     * Truncates to newLength or pads the copy with zeros.
     */
    public static byte[] copyBytes(byte[] original, int newLength)
    {
        return Arrays.copyOf(original, newLength);
    }

    private static byte[] copyBytesSDK8(byte[] original, int newLength)
    {
        byte[] res = new byte[newLength];
        System.arraycopy(original, 0, res, 0, Math.min(original.length, newLength));
        return res;
    }

    /**
     * Null in, null out. Above 1000 metres the value is shown in kilometres with one decimal, so
     * 1534.0 gives "1.5 км"; otherwise whole metres, so 1000.0 gives "1000 м" and 87.6 gives "88
     * м".
     */
    public static String getDistanceString(Double distance)
    {
        if (distance == null)
            return null;

        String result;
        if (distance > 1000)
        {
            // Only the local reference changes; the caller's Double is immutable and stays as it
            // was.
            distance /= 1000;
            result = round(distance, 1) + " км";
        } else
        {
            result = (int) round(distance, 0) + " м";
        }

        return result;
    }

    /**
     * Scales by 10 to the power of places, rounds half up with Math.round and scales back: 1.534
     * with one place gives 15.34, then 15, then 1.5.
     */
    private static double round(double value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value *= factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Keeps the first occurrence of each element in its original order, compared with equals
     * through contains; each check scans the result, so time grows with the square of the size. An
     * empty list gives an empty list.
     */
    public static List unique(List someList)
    {
        List uniqueList = new ArrayList<>();
        for (Object object : someList)
        {
            if (!uniqueList.contains(object))
                uniqueList.add(object);
        }
        return uniqueList;
    }

    /**
     * Uses the hour of day, 0 to 23, and the minute, 0 to 59: 21:01 gives "21 час 1 минута" and
     * 14:05 gives "14 часов 5 минут".
     */
    public static String getHumanReadableTime(DateTime stopTime)
    {
        int hours = stopTime.getHourOfDay();
        int minutes = stopTime.getMinuteOfHour();
        return String.format(Locale.getDefault(), "%d %s %s", hours,
                CommonFunctions.getHourDescriptionHash().get(hours),
                CommonFunctions.getMinuteDescription(minutes));
    }
}
