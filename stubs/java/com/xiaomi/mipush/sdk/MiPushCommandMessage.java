/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): the answer to a command
 * (register, subscribe, ...). Its callers read nothing from it.
 */
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
}
