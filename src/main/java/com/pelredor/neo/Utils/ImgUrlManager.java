/*
 * Rewrites image URLs to ask for a size variant chosen by one of the int constants. A shared
 * instance comes from getInstance. getUrl either swaps the size path segment already in the URL
 * or, when there is none, appends a size suffix.
 */
package com.pelredor.neo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgUrlManager {

    public static final int AVATAR_640 = 0;
    public static final int AVATAR_256 = 1;
    public static final int AVATAR_64 = 2;
    public static final int CONTENT_1024 = 3;
    public static final int CONTENT_640 = 4;
    public static final int ORI = -1;

    private Context ctx;
    private static ImgUrlManager imgUrlManager;

    public ImgUrlManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The context from the first call is kept for every later call; contexts passed later are
     * ignored.
     */
    public static ImgUrlManager getInstance(Context ctx) {
        if (imgUrlManager == null) {
            imgUrlManager = new ImgUrlManager(ctx);

        }
        return imgUrlManager;
    }

    public String getUrl(String s, int size) {
        if (!TextUtils.isEmpty(s)) {
            MyApp myApp = (MyApp)ctx.getApplicationContext();
            Pattern p = Pattern.compile("(ori|640|256|64)\\/");
            Matcher m = p.matcher(s);
            // Without a size segment, CONTENT_640 and ORI add nothing; for example AVATAR_64 turns
            // "x.jpg" into "x.jpg!avatar64".
            if (!m.find()) {
                //no match
                switch(size){
                    case AVATAR_640:
                        s += "!avatar640";
                        break;
                    case AVATAR_256:
                        s += "!avatar256";
                        break;
                    case AVATAR_64:
                        s += "!avatar64";
                        break;
                    case CONTENT_1024:
                        s += "!content1024";
                        break;
                }
            } else {
                String pre = m.group();
                String h;
                // Relative paths get the value stored under key_api_img put in front; full http or
                // https URLs get no prefix.
                if (s.indexOf("http://") == -1 && s.indexOf("https://") == -1) {
                    h = myApp.getStr(R.string.key_api_img);
                } else {
                    h = "";
                }
                switch(size){
                    case ORI:
                    case CONTENT_1024:
                        // Only the first segment is replaced: "a/256/b.jpg" with AVATAR_64 becomes
                        // "a/64/b.jpg" after the prefix. Because 640 is tried before 64, "640/" is
                        // read as 640.
                        s = h + s.replaceFirst(pre, "ori/");
                        break;
                    case AVATAR_640:
                    case CONTENT_640:
                        s = h + s.replaceFirst(pre, "640/");
                        break;
                    case AVATAR_256:
                        s = h + s.replaceFirst(pre, "256/");
                        break;
                    case AVATAR_64:
                        s = h + s.replaceFirst(pre, "64/");
                        break;
                }
            }
        }
        return s;
    }
}
