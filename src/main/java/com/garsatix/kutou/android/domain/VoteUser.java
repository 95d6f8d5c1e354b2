/*
 * Holds the supporters of a two-option vote: a total vote count plus the user lists behind the
 * left option (opt1) and the right option (opt2).
 */
package com.garsatix.kutou.android.domain;

import java.util.List;

public class VoteUser {

    //总过VOTE多少次
    private long count;
    // 支持左边的用户列表
    private List<User> opt1;
    // 支持右边的用户列表
    private List<User> opt2;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public List<User> getOpt1() {
        return opt1;
    }

    public void setOpt1(List<User> opt1) {
        this.opt1 = opt1;
    }

    public List<User> getOpt2() {
        return opt2;
    }

    public void setOpt2(List<User> opt2) {
        this.opt2 = opt2;
    }
}
