/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): one pushed message, its
 * payload and the topic it was sent on.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;
    private final String topic;

    public MiPushMessage(String content, String topic) {
        this.content = content;
        this.topic = topic;
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }
}
