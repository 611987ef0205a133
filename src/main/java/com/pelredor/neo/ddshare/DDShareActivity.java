/*
 * Exposes Umeng's DingCallBack as an activity in this package, adding nothing.
 */
package com.pelredor.neo.ddshare;

import com.umeng.socialize.media.DingCallBack;

public class DDShareActivity extends DingCallBack {}
