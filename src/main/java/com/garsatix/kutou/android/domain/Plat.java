/*
 * Holds one third-party account linked to a user: the platform type, its id and a bind flag.
 * User.plats carries a list of these, and UserService.bind and unbind answer with the resulting
 * list.
 */
package com.garsatix.kutou.android.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 第三方账号, type 1 微博, 2 QQ; id 为平台 uid (或 token)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plat implements Serializable {

    private String id;
    private int type;
    /**
     * 1 已绑定
     */
    private int bind;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBind() {
        return bind;
    }

    public void setBind(int bind) {
        this.bind = bind;
    }
}
