/*
 * Wraps an image's path, name and capture time together with the start of its local day, so images
 * can be grouped and ordered by day. A second constructor builds date-only markers that carry just
 * a day. Whenever markers are involved, equals and compareTo switch to day-level rules, and
 * compareTo never returns 0 for a marker against an image. Static helpers format times as short or
 * weekday dates in the default locale.
 */
package me.galnetra.android.longscreenshot.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.nereo.multi_image_selector.bean.Image;

public class ImageDate extends Image implements Comparable<ImageDate> {

    public static final long MILLS_IN_A_DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Set only by the one-argument constructor; marks an instance as a day marker rather than an
     * image.
     */
    public boolean dateOnly;
    /**
     * Local midnight of the day containing time, in epoch milliseconds; compareTo orders markers
     * by it.
     */
    public long date;

    // date is the day of the image, set to zero hour of that day
    public ImageDate(String path, String name, long time) {
        super(path, name, time);
        // For example, a time of 15:30 local becomes 00:00:00.000 of the same day.
        this.date = setTimeToMidnight(time).getTime();

    }

    public ImageDate(long date) {
        // Placeholder path and name are built from the timestamp, so date 1000 gives "_PATH_1000"
        // and "_NAME_1000".
        this("_PATH_" + date, "_NAME_" + date, date);
        dateOnly = true;
    }


    public static String getDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static Date setTimeToMidnight(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public String getWeekDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public String getDate() {
        return getDate(time);
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        try {
            if (o instanceof ImageDate) {

                ImageDate other = (ImageDate) o;
                // Two markers are equal when they fall on the same local day; any other pair falls
                // back to the superclass check.
                if (other.dateOnly && this.dateOnly) {
                    // compare date only
                    long oDate = setTimeToMidnight(other.time).getTime();
                    long myDate = setTimeToMidnight(this.time).getTime();
                    equals = oDate == myDate;
                } else {
                    equals = super.equals(o);
                }
            }else{
                equals = super.equals(o);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            equals = super.equals(o);
        }

        return equals;
    }

    @Override
    public int compareTo(ImageDate other) {
        // A null argument sorts first.
        if (other == null) {
            return 1;
        }
        if (this.dateOnly && other.dateOnly) {
            // compare date only
            return date > other.date ? 1 : date == other.date ? 0 : -1;
        } else if (this.dateOnly && !other.dateOnly) {
            // On the same day, date < other.date is false, so a marker sorts after images of its
            // own day; the mirror case below returns -1 to agree.
            return date < other.date ? -1 : 1;
        } else if (!this.dateOnly && other.dateOnly) {
            return date > other.date ? 1 : -1;
        } else {
            // Two images order by full timestamp, so images within one day keep their time order.
            return this.time > other.time ? 1 : this.time == other.time ? 0 : -1;
        }
    }
}
