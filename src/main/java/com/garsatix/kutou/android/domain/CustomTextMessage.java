/*
 * A private-message payload for the IM library; the message tag names this content type.
 */
package com.garsatix.kutou.android.domain;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;

import java.io.Serializable;

/**
 * 私信内容: 文本, 以及发送者与接收者的 JSON (objectId, username, avatar)
 */
@MessageTag("KT:TxtMsg")
public class CustomTextMessage extends RongIMClient.MessageContent implements Serializable {

    /**
     * sender and receiver hold JSON text, not parsed objects.
     */
    private String text;
    private String sender;
    private String receiver;

    /**
     * All three values are set only here; the class has no setters.
     */
    public CustomTextMessage(String text, String sender, String receiver) {
        this.text = text;
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getText() {
        return text;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }
}
