/*
 * Pairs a Date with a String value; both fields are final and set once by the package-private
 * constructor.
 */
package com.apptimize;

import java.util.Date;

public class TimestampedValue {
    private final Date date;
    private final String value;

    TimestampedValue(Date date, String value) {
        this.date = date;
        this.value = value;
    }

    public Date getDate() {
        return this.date;
    }

    public String getValue() {
        return this.value;
    }
}
