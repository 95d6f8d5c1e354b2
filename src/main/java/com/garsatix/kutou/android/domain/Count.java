/*
 * Holds one count read from JSON; it is 0 when the field is missing.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Count implements Serializable {

    private long count;

    public long getCount() {
        return count;
    }
}
