// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util;

import java.util.Locale;

import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateTimeUtil {
    /**
     * RFC 1123 date as HTTP and RTSP Date headers use it, for example "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    private static final DateTimeFormatter DATE_HEADER =
        DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC().withLocale(Locale.US);

    private DateTimeUtil() {
    }

    public static String writeDateHeader(ReadableInstant time) {
        return DATE_HEADER.print(time);
    }
}
