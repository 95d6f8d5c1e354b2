/*
 * The state of a special's contest read from JSON: its options, prizes and winners, whether it is
 * over, and the viewer's admin flag and chosen option.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NextBig implements Serializable {

    /**
     * 专题 id
     */
    private String special;
    /**
     * Each entry is read as a nested NextBigOption object.
     */
    private NextBigOption[] options;
    /**
     * 各奖项名
     */
    private String[] prize;
    /**
     * 各奖项的中奖者
     */
    private String[][] results;
    /**
     * 冠军奖品
     */
    private String gift;
    /**
     * Both booleans default to false when the JSON leaves them out.
     */
    private boolean over;
    private boolean admin;
    /**
     * 当前用户支持的选项名
     */
    private String polled_name;

    public String getSpecial() {
        return special;
    }

    public NextBigOption[] getOptions() {
        return options;
    }

    public String[] getPrize() {
        return prize;
    }

    public String[][] getResults() {
        return results;
    }

    public String getGift() {
        return gift;
    }

    public boolean isOver() {
        return over;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Jackson names the property from this getter, so the JSON key is polled_name as written.
     */
    public String getPolled_name() {
        return polled_name;
    }
}
