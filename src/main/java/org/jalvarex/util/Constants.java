package org.jalvarex.util;

/**
 * Values shared across the app.
 */
public class Constants {

    /** Cache of the weekly calendar that Storage parses; null until it is read. */
    public static Integer[] weekly_calender_value;
}
