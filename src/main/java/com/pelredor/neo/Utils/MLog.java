/*
 * Forwards verbose, info and error logs to android.util.Log only while the static is_dev flag is
 * true.
 */
package com.pelredor.neo.Utils;

import android.util.Log;

public class MLog {
	
	public static boolean is_dev = false;
	
	public static final void v(String tag, Object obj) {
		if(is_dev)
			Log.v(tag, obj.toString());
	}
	public static final void i(String tag, Object obj) {
		if(is_dev)
			Log.i(tag, obj.toString());
	}
	public static final void e(String tag, Object obj) {
		if(is_dev)
			Log.e(tag, obj.toString());
	}

 
}
