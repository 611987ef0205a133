/*
 * Runs a background thread that keeps polling the system clipboard and, when the primary clip
 * changes and a login value was saved, opens a screen for it. A whole-text http(s) link that
 * AsyncCrawl.checkUrl accepts goes to WebToTagActivity. Other text goes to TagNowActivity, or to
 * TagnowOfflineActivity when there is no network. The thread is started in onCreate and stopped in
 * onDestroy, and it reads the clipboard manager, app and login flag that onCreate sets. Repeats
 * are filtered twice: against the last clip seen and against the last link or text stored through
 * the app.
 */
package com.pelredor.neo.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.WebToTagActivity;
import com.pelredor.neo.TagNowActivity;
import com.pelredor.neo.TagnowOfflineActivity;
import com.pelredor.neo.utils.AsyncCrawl;

/**
 * 监视剪贴板的服务
 * <p/>
 * 在后台线程中不断轮询剪贴板
 *
 */
public class ClipboardMonitor extends Service {
    /**
     * Set in onCreate before the thread starts, so the polling thread never sees it null.
     */
    private ClipboardManager mCM;
    /**
     * Built with the service and started once in onCreate; a Thread cannot be started a second
     * time.
     */
    private MonitorTask mTask = new MonitorTask();
    MyApp app;
    /**
     * When false, every polling pass ends before anything is opened, though the clip is still
     * recorded as seen.
     */
    private boolean isLogin = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCM = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        app = (MyApp) getApplicationContext();
        // Login state is read only once, here: the older token or the program's own sign-in
        // (its session). One saved after the service was created is not seen until the service is
        // created again.
        if (!app.getStr(R.string.key_user_token).equals("") || !app.getStr(R.string.key_user_cookie).equals(""))
            isLogin = true;
        mTask.start();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks Android to recreate the service after it is killed, so
        // onCreate runs again and polling resumes.
        return START_REDELIVER_INTENT;
    }

    /**
     * The offline screen is chosen only when both hold: no network, and the key_init_intro flag is
     * true. Otherwise the online screen gets the clip under "clip".
     */
    private void tagnow(String clip) {
        MyApp app = (MyApp) getApplicationContext();
        Bundle args = new Bundle();
        args.putString("clip", clip);

        Intent tagNow = new Intent(getApplicationContext(), TagNowActivity.class);
        if (app.haveNetWork() == MyApp.NET_NO_NETWORK
                && app.getBool(R.string.key_init_intro)) {
            tagNow = new Intent(getApplicationContext(),
                    TagnowOfflineActivity.class);
        }
        // A Service is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        tagNow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tagNow.putExtras(args);
        startActivity(tagNow);
    }

    private void startToCrawl(String pasteUrl) {
        Bundle args = new Bundle();
        // HTML-escaped ampersands from copied markup are turned back into "&", so "a=1&amp;b=2"
        // becomes "a=1&b=2".
        args.putString("url", pasteUrl.replaceAll("&amp;", "&"));

        Intent crawlService = new Intent(getApplicationContext(),
                WebToTagActivity.class);
        crawlService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        crawlService.putExtras(args);
        startActivity(crawlService);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the loop flag and interrupts; the pass in progress still runs to its end.
        mTask.cancel();
    }

    private class MonitorTask extends Thread {
        /**
         * Volatile so that the false written by cancel() on the main thread is seen by the polling
         * loop.
         */
        private volatile boolean mKeepRunning = false;

        /**
         * The last clip handled, compared by its toString(); null before the first clip.
         */
        private ClipData mOldClip = null;
        private String old = "";

        public MonitorTask() {
            super("ClipboardMonitor");
        }

        public void cancel() {
            mKeepRunning = false;
            this.interrupt();
        }

        /**
         * The loop calls doTask back to back until cancel() clears the flag.
         */
        public void run() {
            mKeepRunning = true;
            do {
                doTask();
            } while (mKeepRunning);
        }

        private void doTask() {
            // A listener is closed by the settings' switch (SettingsActivity) or by the older
            // settings' flag.
            boolean url_listener = app
                    .getBool(R.string.key_close_url_clipboard_listener) || !app.getBool(R.string.preference_key_link_listener);
            boolean txt_listener = app
                    .getBool(R.string.key_close_text_clipboard_listener) || !app.getBool(R.string.preference_key_text_listener);

            // With both listeners off, the clipboard is not read at all.
            if (url_listener && txt_listener)
                return;

            String text;

            if (!mCM.hasPrimaryClip())
                return;
            ClipData newClip = mCM.getPrimaryClip();
            if (newClip == null)
                return;

            old = mOldClip == null ? "" : mOldClip.toString();
            if (newClip.toString().equals(old)) {
                return;
            }

            // Recorded before the text is read, so a clip whose reading fails is not tried again.
            mOldClip = newClip;
            text = null;
            try {
                // With the HTML filter on, the first item is coerced to HTML; otherwise its plain
                // text is used, which may be null.
                boolean htmlfilter = app.getBool(R.string.key_html_filter);

                if (!htmlfilter) {
                    CharSequence itemText = newClip
                            .getItemAt(0).getText();
                    text = itemText == null ? null : itemText.toString();
                } else
                    text = newClip
                        .getItemAt(0).coerceToHtmlText(
                                app);

                // 处理换行问题
                if (text != null && text.length() > 0 && text.contains("&#10;")) {
                    // Each encoded newline becomes a paragraph, so "a&#10;b" becomes
                    // "<p>a</p><p>b</p>".
                    String[] texts = text.split("&#10;");
                    StringBuilder sb = new StringBuilder();
                    for (String t : texts)
                        sb.append("<p>").append(t).append("</p>");
                    text = sb.toString();
                }
            } catch (Exception e) {
                // If reading throws before text is set, text stays null and the pass ends below.
                e.printStackTrace();
            }

            // 开始处理内容
            if (text == null)
                return;

            // 如果未登录，禁止所有功能
            if (!isLogin)
                return;

            // 粘贴的内容是一个网址
            if (!url_listener
                    && text.matches("https*://\\S+")) {
                int result;

                // The static context is set once, before the first check that needs it.
                if (AsyncCrawl.ctx == null)
                    AsyncCrawl.ctx = getApplicationContext();
                result = AsyncCrawl.checkUrl(text);
                // 可以抓取，并且不与上一个粘贴的链接一样（上一个以被抓取过了）
                if (result == 0 && !app.getStr(R.string.key_recent_url).equals(text)) {
                    app.setStr(R.string.key_recent_url, text);
                    startToCrawl(text);
                    ClipData.newPlainText("", "");
                }
                // 纯文本
            } else if (!txt_listener &&
                    !app.getStr(R.string.key_recent_paste_txt).equals(text)) {
                app.setStr(R.string.key_recent_paste_txt, text);
                tagnow(text);
                ClipData.newPlainText("", "");
            }
        }

    }

}
