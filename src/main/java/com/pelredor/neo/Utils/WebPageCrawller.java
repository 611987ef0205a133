/*
 * Turns text that holds a link into an article: a sanitized HTML body headed by the title, ending
 * with a source link, plus a tag list. init loads per-site rules from the selectors table into
 * sites on a worker thread and records the site id of each known channel in the static ids.
 * grabPage matches the text against those rules, then starts either a site-specific fetch in
 * grabJsEnabledPage or a selector-driven jsoup fetch in Grabber.commonGrabber, each on a new
 * thread. Fetches that yield content pass through Grabber.postHtmlPocess and reach the caller
 * through CrawllerEvents.OnGrabbingFinish, while match failures are shown through the Handler.
 * Until init has filled sites, grabPage matches nothing.
 */
package com.pelredor.neo.Utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.text.TextUtils;

import com.pelredor.neo.App;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Models.Dbg;
import com.pelredor.neo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 根据规则抓取网页内容，即页面匹配 文章标题 作者 正文 其他内容
 */
public class WebPageCrawller {
    // Const
    public static final int NO_SUPPORTED_SITE = 100;
    /**
     * Message codes for handler; grabPage and commonGrabber post them from any thread, and
     * handleMessage turns each into a tip string.
     */
    public static final int NO_SUPPORTED_PAGE = 101;
    public static final int NO_TITLE_CONTENT_MATCHED = 102;

    // Static Fields
    private static WebPageCrawller crawller;
    // Variable
    private ArrayList<SiteBean> sites = new ArrayList<>();
    /**
     * The application object, taken from the context so that Tip can be called from handleMessage.
     */
    private App app;
    private DBManager db;
    /**
     * Kept for string lookups and passed to Grabber and WebUtils; as a singleton field it holds
     * the context of the first getInstance call.
     */
    private Context ctx;
    private Handler handler;
    /**
     * Set by init and read by the worker threads when they finish; until init runs it is null, so
     * every finish callback is skipped.
     */
    private CrawllerEvents crawllerEvents;
    // 站点匹配id
    public static int DOUBAN_NOTE, WEIXIN, QDAILY, IXIQI, YUEDUFM, ZHIHU_APP, ZHIHU_WAP,
            ZUIMEI, YOUSHE, HEXUN, SOHU_NEWS, CHUANSONGMEN, LOFTER, WEIXIN_MP, WEIBO_CARD,
            BBWC, BAIDUBAIKE, HUJIANG, BAIDU_TIEBA, HAIBAO, WEIXIN_SOGOU, WEIXIN_WECHAT,
            MEISHICHINA, MEISHIJ, LIEYUNWANG, ZHIHU_ZHUANLAN, IFENG, YIDIAN, WOSHIPM,
            ADQUAN, LIGHT_NETEASE, DICT_CN_EVERYDAY, SEGMENTFAULT_ARTICLE, MAIMAI, WEIZAI_WEIXIN,
            KR36, PELREDOR, TOUTIAO_GROUP;

    /**
     * @param ctx Context
     * @return WebPageCrawller
     */
    public static WebPageCrawller getInstance(Context ctx) {
        // Lazy singleton without synchronization: the first call's ctx is kept, and later calls
        // ignore their argument.
        if (null == crawller) {
            crawller = new WebPageCrawller(ctx);
        }
        return crawller;
    }

    /**
     * 构造函数
     *
     * @param ctx Context
     */
    public WebPageCrawller(Context ctx) {
        // The constructor builds the Handler with no Looper argument, so it binds to the calling
        // thread's Looper and must run on a thread that has one, normally the main thread.
        this.ctx = ctx;
        // App
        app = (App) ctx.getApplicationContext();
        // DB
        db = DBManager.getInstance(app);
        // Installs StrictMode policies for the whole process; the VM policy uses penaltyDeath, so
        // a leaked SQLite cursor anywhere ends the process rather than only being logged.
        setMode();

        // Handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the thread the Handler was built on, which lets worker threads show tips
                // without touching UI from the background.
                super.handleMessage(msg);
                switch (msg.what) {
                    case NO_SUPPORTED_SITE:
                        app.Tip(R.string.no_supported_site);
                        break;

                    case NO_SUPPORTED_PAGE:
                        app.Tip(R.string.no_supported_page);
                        break;
                    case NO_TITLE_CONTENT_MATCHED:
                        app.Tip(R.string.no_title_content_matched);
                        break;
                    // Unknown codes are ignored, so posting other values to this handler has no
                    // effect.
                    default:
                        break;
                }
            }
        };

    }

    /**
     * True once a load by init has put at least one row in sites; an empty selectors table keeps
     * this false even after loading.
     */
    public boolean isSelectorsReady() {
        return sites.size() > 0;
    }

    /**
     * @param crawllerEvents CrawllerEvents
     * @param request_id     回调时原样返回的请求id
     */
    public void init(CrawllerEvents crawllerEvents, final int request_id) {
        // The listener is replaced on every call, so only the latest caller receives
        // OnGrabbingFinish for later grabs.
        this.crawllerEvents = crawllerEvents;
        // When rules are already loaded the ready callback fires at once on the caller's thread;
        // otherwise it fires later on the loader thread, so callers must not assume which thread
        // delivers it.
        if (sites.size() > 0) {
            // 已经从数据库读取
            crawllerEvents.OnGrabberReady(request_id);
        } else {
            new Thread() {
                public void run() {
                    super.run();
                    // Cleared first so that a repeated load does not duplicate rules.
                    sites.clear();
                    Cursor c = db.getAll("selectors", new String[]{"site_id",
                            "site_name", "channel_id", "link_pattern",
                            "link_prefix", "home_page", "title_pattern",
                            "author_pattern", "content_pattern",
                            "extra_pattern", "tags_pattern", "source",
                            "priority", "wrapper", "wrapper_style",
                            "user_agent", "is_keep_title", "remove_eles",
                            "img_prefix", "img_src"});

                    // Rows are copied in cursor order, and that order decides which rule wins when
                    // several link patterns match the same text.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        SiteBean site_bean = new SiteBean();
                        site_bean.site_id = c.getInt(c.getColumnIndex("site_id"));
                        site_bean.site_name = c.getString(c.getColumnIndex("site_name"));
                        site_bean.channel_id = c.getString(c.getColumnIndex("channel_id"));
                        site_bean.link_pattern = c.getString(c.getColumnIndex("link_pattern"));
                        site_bean.link_prefix = c.getString(c.getColumnIndex("link_prefix"));
                        site_bean.home_page = c.getString(c.getColumnIndex("home_page"));
                        site_bean.title_pattern = c.getString(c.getColumnIndex("title_pattern"));
                        site_bean.author_pattern = c.getString(c.getColumnIndex("author_pattern"));
                        site_bean.content_pattern = c.getString(c.getColumnIndex("content_pattern"));
                        site_bean.extra_pattern = c.getString(c.getColumnIndex("extra_pattern"));
                        site_bean.tags_pattern = c.getString(c.getColumnIndex("tags_pattern"));
                        site_bean.source = c.getString(c.getColumnIndex("source"));
                        site_bean.priority = c.getInt(c.getColumnIndex("priority"));
                        site_bean.wrapper = c.getString(c.getColumnIndex("wrapper"));
                        site_bean.wrapper_style = c.getString(c.getColumnIndex("wrapper_style"));
                        site_bean.user_agent = c.getString(c.getColumnIndex("user_agent"));
                        // is_keep_title becomes true when the stored column is 0 and false for any
                        // other value.
                        site_bean.is_keep_title = c.getInt(c.getColumnIndex("is_keep_title")) == 0;
                        site_bean.remove_eles = c.getString(c.getColumnIndex("remove_eles"));
                        site_bean.img_prefix = c.getString(c.getColumnIndex("img_prefix"));
                        site_bean.img_src = c.getString(c.getColumnIndex("img_src"));
                        // The same SiteBean object is later handed out by extractSupportedUrl and
                        // filled in by each grab, so fields such as url, title, content and
                        // pre_tags carry over between grabs of one site.
                        sites.add(site_bean);

                        // Maps known channel_id values to the static site ids that
                        // grabJsEnabledPage and the Grabber compare against; a channel absent from
                        // the table leaves its id at its previous value, 0 by default, and a
                        // duplicated channel keeps the last row's id.
                        if (site_bean.channel_id.equals("douban_wap_note")) //note
                            DOUBAN_NOTE = site_bean.site_id;
                        else if (site_bean.channel_id.equals("weixin"))
                            WEIXIN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("qdaily_wap"))
                            QDAILY = site_bean.site_id;
                        else if (site_bean.channel_id.equals("ixiqi_wap"))
                            IXIQI = site_bean.site_id;
                        else if (site_bean.channel_id.equals("yuedu_wap"))
                            YUEDUFM = site_bean.site_id;
                        else if (site_bean.channel_id.equals("zhihu_app"))
                            ZHIHU_APP = site_bean.site_id;
                        else if (site_bean.channel_id.equals("zhihu_wap"))
                            ZHIHU_WAP = site_bean.site_id;
                        else if (site_bean.channel_id.equals("zuimeia_wap_android"))
                            ZUIMEI = site_bean.site_id;
                        else if (site_bean.channel_id.equals("uisdc_wap"))
                            YOUSHE = site_bean.site_id;
                        else if (site_bean.channel_id.equals("hexun_wap"))
                            HEXUN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("sohu_news_wap"))
                            SOHU_NEWS = site_bean.site_id;
                        else if (site_bean.channel_id.equals("chuansongme_wap"))
                            CHUANSONGMEN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("lofter"))
                            LOFTER = site_bean.site_id;
                        else if (site_bean.channel_id.equals("weixin_mp"))
                            WEIXIN_MP = site_bean.site_id;
                        else if (site_bean.channel_id.equals("weibo_opinion"))
                            WEIBO_CARD = site_bean.site_id;
                        else if (site_bean.channel_id.equals("bbwc_app"))
                            BBWC = site_bean.site_id;
                        else if (site_bean.channel_id.equals("baidubaike_wap"))
                            BAIDUBAIKE = site_bean.site_id;
                        else if (site_bean.channel_id.equals("hujiang_app"))
                            HUJIANG = site_bean.site_id;
                        else if (site_bean.channel_id.equals("baidu_tieba"))
                            BAIDU_TIEBA = site_bean.site_id;
                        else if (site_bean.channel_id.equals("haibao_wap"))
                            HAIBAO = site_bean.site_id;
                        else if (site_bean.channel_id.equals("weixin_sogou"))
                            WEIXIN_SOGOU = site_bean.site_id;
                        else if (site_bean.channel_id.equals("weixin_wechat"))
                            WEIXIN_WECHAT = site_bean.site_id;
                        else if (site_bean.channel_id.equals("meishichina_wap"))
                            MEISHICHINA = site_bean.site_id;
                        else if (site_bean.channel_id.equals("meishij_wap"))
                            MEISHIJ = site_bean.site_id;
                        else if (site_bean.channel_id.equals("lieyunwang_wap"))
                            LIEYUNWANG = site_bean.site_id;
                        else if (site_bean.channel_id.equals("zhihu_zhuanlan"))
                            ZHIHU_ZHUANLAN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("fenghuang_wap"))
                            IFENG = site_bean.site_id;
                        else if (site_bean.channel_id.equals("yidanzixun"))
                            YIDIAN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("woshipm_wap"))
                            WOSHIPM = site_bean.site_id;
                        else if (site_bean.channel_id.equals("adquan_wap"))
                            ADQUAN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("light_netease"))
                            LIGHT_NETEASE = site_bean.site_id;
                        else if (site_bean.channel_id.equals("dict_cn_everyday"))
                            DICT_CN_EVERYDAY = site_bean.site_id;
                        else if (site_bean.channel_id.equals("segmentFault_article"))
                            SEGMENTFAULT_ARTICLE = site_bean.site_id;
                        else if (site_bean.channel_id.equals("maimai"))
                            MAIMAI = site_bean.site_id;
                        else if (site_bean.channel_id.equals("weizai_weixin"))
                            WEIZAI_WEIXIN = site_bean.site_id;
                        else if (site_bean.channel_id.equals("36kr_wap"))
                            KR36 = site_bean.site_id;
                        else if (site_bean.channel_id.equals("pelredor"))
                            PELREDOR = site_bean.site_id;
                        else if (site_bean.channel_id.equals("toutiao_group"))
                            TOUTIAO_GROUP = site_bean.site_id;

                        // Advancing at the loop end matters: without it the loop never reaches
                        // isAfterLast.
                        c.moveToNext();
                    }

                    // Closed before the callback so the cursor is not leaked; the VM policy set in
                    // setMode ends the process on a leaked cursor.
                    c.close();
                    crawllerEvents.OnGrabberReady(request_id);
                }
            }.start();
        }
    }

    /**
     * 抓取页面内容
     *
     * @param url 带url的文本 用户有可能粘贴整段文字 所以此处不用直接url
     * @return 是否成功进行内容抓取，有偏差没有返回结果等等已同步内部处理
     */
    public boolean grabPage(String url) {
        // Shows tips for unsupported text; see the two-argument form.
        return grabPage(url, false);
    }

    /**
     * 抓取页面内容
     *
     * @param url       带url的文本
     * @param no_notify 为true时不提示不支持的站点或页面
     * @return 是否开始进行内容抓取
     */
    public boolean grabPage(final String url, boolean no_notify) {
        // True means a worker thread was started or a site-specific branch took the request; the
        // article itself arrives later through OnGrabbingFinish, never in this return value.
        boolean is_grabbing = false;
        // Checked in two steps: link_prefix first decides whether any known site is mentioned, and
        // link_pattern then decides whether the link is a page that can be parsed, giving two
        // different tips.
        if (!hasSupportedSite(url)) {
            if (!no_notify)
                handler.sendEmptyMessage(NO_SUPPORTED_SITE);
        } else {
            final SiteBean site_bean = extractSupportedUrl(url);
            if (null == site_bean) {
                if (!no_notify)
                    handler.sendEmptyMessage(NO_SUPPORTED_PAGE);
            } else {
                // Site-specific fetchers run first; only when none claims the site does the
                // generic selector-based fetch run.
                if (grabJsEnabledPage(url, site_bean)) {
                    is_grabbing = true;
                } else {
                    new Thread() {
                        // 异步抓取
                        public void run() {
                            super.run();
                            // commonGrabber returns null on a network error or when no title
                            // matches; that null is passed on to the listener as a failed grab.
                            SiteBean site = Grabber.getInstance(ctx, handler).commonGrabber(site_bean);
                            // Keeps a non-null result from carrying a null body to the listener.
                            if (site != null && null == site.content)
                                site.content = "";
                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(site);
                        }
                    }.start();
                    is_grabbing = true;
                }
            }
        }

        // False when no rule matched, whether or not a tip was shown.
        return is_grabbing;
    }

    /**
     * 检测是否支持解析当前url
     *
     * @param text 解析文本 里面有这种url
     * @return boolean
     */
    public boolean hasSupportedSite(String text) {
        Pattern pattern;
        Matcher matcher;
        boolean isMatched = false;

        for (SiteBean site_bean : sites) {
            // Each call compiles every rule's link_prefix again; with an empty sites list the loop
            // does not run and the answer is false.
            pattern = Pattern.compile(site_bean.link_prefix);
            matcher = pattern.matcher(text);
            // find looks for the prefix anywhere in the text, so a link inside a longer pasted
            // passage still counts.
            if (matcher.find()) {
                isMatched = true;
                break;
            }
        }

        return isMatched;
    }

    /**
     * 判断文本中是否有某个网站的页面链接，调用这个函数前最好先调用 hasSupportedSite 来进行初步判断
     *
     * @param str 带url的文本
     * @return 匹配到的站点规则，url 已设为匹配到的链接
     */
    public SiteBean extractSupportedUrl(String str) {
        // Null or empty text returns null without touching any rule.
        if (!TextUtils.isEmpty(str))
            for (SiteBean site_bean : sites) {
                Pattern pt = Pattern.compile(site_bean.link_pattern);
                Matcher mr = pt.matcher(str);
                if (mr.find()) {
                    // Only the matched substring is kept as the url, so text such as some words,
                    // the link, then more words yields just the link; this overwrites url on the
                    // shared rule object.
                    site_bean.url = mr.group();
                    return site_bean;
                }
            }

        return null;
    }

    /**
     * 抓取js动态构造的页面
     *
     * @param url       带url的文本
     * @param site_bean 匹配到的站点规则
     * @return 是否已由此处理，false 时走通用抓取
     */
    private boolean grabJsEnabledPage(final String url, final SiteBean site_bean) {
        // True means this method has taken the request, usually by starting its own thread, and
        // grabPage must not also run the generic fetch.
        boolean result = false;

        // This site is claimed without starting any fetch, so grabPage reports true and no
        // OnGrabbingFinish follows from here.
        if (site_bean.site_id == WEIBO_CARD)
            result = true;
        else if (site_bean.site_id == ZHIHU_ZHUANLAN) {
            // The article is built from a JSON API response rather than the page HTML.
            result = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // get its article num
                    Pattern pa = Pattern
                            .compile("https*://zhuanlan\\.zhihu\\.com/[a-zA-Z0-9-_]+/\\d+");
                    // Searches the raw text passed in, not site_bean.url; without a match nothing
                    // is fetched and no callback fires.
                    Matcher mr = pa.matcher(url);
                    if (mr.find()) {
                        String tmp = mr.group();
                        int s = tmp.lastIndexOf("/");
                        int e = tmp.length();
                        // Takes the trailing digits after the last slash, so a match ending in
                        // /someslug/12345 gives num 12345.
                        String num = tmp.substring(s + 1, e);
                        // url
                        String nurl = "https://zhuanlan.zhihu.com/api/posts/" + num;
                        WebUtils.SyncResponse response = new WebUtils.SyncResponse();
                        WebUtils.Request_params params = new WebUtils.Request_params();
                        params.api = "static";
                        params.method = "get";
                        params.url = nurl;
                        params.request_code = 0;
                        // sendRequest is synchronous here; response.content is read right after it
                        // returns, which is why this runs off the calling thread.
                        WebUtils.getInstance(ctx).sendRequest(params, response);
                        try {
                            JSONObject json = new JSONObject(response.content);
                            // content is set before postHtmlPocess, which reads and rewrites
                            // site_bean.content and also fills pre_tags.
                            site_bean.content = json.getString("content");
                            site_bean.title = json.getString("title");
                            site_bean.content = Grabber.getInstance(ctx, handler).postHtmlPocess(site_bean);
                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(site_bean);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // A response that is not JSON or lacks content or title is reported to
                            // the listener as a null result.
                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(null);
                        }
                    }
                }
            }.start();
        } else if (site_bean.site_id == BAIDUBAIKE && url.contains("wapbaike")) {
            // Only links containing wapbaike take this path; other links of this site fall back to
            // the generic fetch in grabPage.
            result = true;
            // Rewrites the already extracted url, not the raw text, so commonGrabber fetches the
            // baike form of the same page with this site's selectors.
            site_bean.url = site_bean.url.replace("wapbaike", "baike");
            new Thread() {
                public void run() {
                    super.run();
                    SiteBean site = Grabber.getInstance(ctx, handler).commonGrabber(site_bean);
                    if (crawllerEvents != null)
                        crawllerEvents.OnGrabbingFinish(site);
                }
            }.start();
        } else if (site_bean.site_id == KR36) {
            // The article is read from JSON embedded in a script tag of the page rather than
            // through CSS selectors.
            result = true;
            new Thread() {
                public void run() {
                    super.run();

                    WebUtils.SyncResponse response = new WebUtils.SyncResponse();
                    WebUtils.Request_params params = new WebUtils.Request_params();
                    params.api = "static";
                    params.method = "get";
                    params.url = url;
                    params.request_code = 0;
                    WebUtils.getInstance(ctx).sendRequest(params, response);

                    // Captures from the first {" after var props= up to the closing script tag, so
                    // group 1 is the JSON object text; the group is optional, so a script with no
                    // JSON body gives null.
                    Pattern p = Pattern
                            .compile("<script>var props=(\\{\".+)?</script>");
                    Matcher matcher = p.matcher(response.content);
                    if (matcher.find()) {
                        String raw = matcher.group(1);

                        try {
                            JSONObject json = new JSONObject(raw);
                            // Reads the article object under the key written here; a JSONException
                            // reports a null result.
                            JSONObject article_json = json.getJSONObject("detailArticle|post");
                            site_bean.title = article_json.getString("title");
                            site_bean.content = article_json.getString("content");
                            site_bean.content = Grabber.getInstance(ctx, handler).postHtmlPocess(site_bean);

                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(site_bean);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(null);
                        }
                    }
                }
            }.start();
        } else if (site_bean.site_id == PELREDOR) {
            // The article comes from two requests: tags from the rapi service and the HTML body as
            // a static page keyed by the same id.
            result = true;
            /*
             * now port is onlly dblog id form dblog list item page.
			 * \/dblog\?id=(\d+)
			 */
            new Thread() {
                public void run() {
                    super.run();
                    // Pulls the numeric id from a path like /dblog?id=42, giving 42; text without
                    // such a path starts no request and fires no callback.
                    Pattern pt = Pattern.compile("\\/dblog\\?id=(\\d+)");
                    Matcher ma = pt.matcher(url);
                    if (ma != null && ma.find()) {
                        String dblog_id = ma.group(1);
                        WebUtils.SyncResponse response = new WebUtils.SyncResponse();
                        WebUtils.Request_params params = new WebUtils.Request_params();
                        params.api = "rapi";
                        params.method = "get";
                        params.url = "dblogs/" + dblog_id;
                        params.request_code = 0;
                        WebUtils.getInstance(ctx).sendRequest(params, response);
                        // Title is cleared so a title left from an earlier grab of this shared
                        // bean does not reach postHtmlPocess.
                        site_bean.title = "";
                        try {
                            JSONObject json = new JSONObject(response.content);
                            Dbg.DbgBean dblog_bean = Dbg.json2bean(json);
                            // These tags are kept as they are, because postHtmlPocess skips tag
                            // extraction for this site.
                            site_bean.pre_tags = (ArrayList<String>) dblog_bean.dblog_bean.tags;

                            WebUtils.SyncResponse response1 = new WebUtils.SyncResponse();
                            WebUtils.Request_params params1 = new WebUtils.Request_params();
                            params1.api = "static";
                            params1.method = "get";
                            params1.url = "http://dblogs.sample.example/" + dblog_id;
                            params1.request_code = 0;
                            WebUtils.getInstance(ctx).sendRequest(params1, response1);
                            // The static response is used as the body as is, with no selector
                            // applied.
                            site_bean.content = response1.content;
                            site_bean.content = Grabber.getInstance(ctx, handler).postHtmlPocess(site_bean);


                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(site_bean);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (crawllerEvents != null)
                                crawllerEvents.OnGrabbingFinish(null);
                        }
                    }
                }
            }.start();
        } else if (site_bean.site_id == TOUTIAO_GROUP) {
            // The article is cut from an inline script object with regular expressions rather than
            // by parsing the HTML.
            result = true;

            new Thread() {
                public void run() {
                    super.run();

                    WebUtils.SyncResponse response = new WebUtils.SyncResponse();
                    WebUtils.Request_params params = new WebUtils.Request_params();
                    params.api = "static";
                    params.method = "get";
                    // Fetches site_bean.url, the link extracted by extractSupportedUrl, not the
                    // raw pasted text.
                    params.url = site_bean.url;
                    params.request_code = 0;
                    WebUtils.getInstance(ctx).sendRequest(params, response);

					/*
                     * var articleInfo = { title: 'Project Fi drops its
					 * device by 50 USD, now starts at 120 USD', content:
					 * '<p>The Nexus 6, offered with a 500MB Project Fi
					 * cellular plan costs 349 USD, will now set you\u2026
					 */

                    Pattern p = Pattern
                            .compile("articleInfo\\s*:\\s*(\\{\\s*[^}]+)");
                    // Group 1 runs from the brace after articleInfo up to the first closing brace,
                    // so any brace inside the values ends the capture early.
                    Matcher matcher = p.matcher(response.content);
                    if (matcher.find()) {
                        String raw = matcher.group(1);

                        // Both patterns take a single-quoted value up to its next quote: from the
                        // text title: 'A', content: '<p>B</p>' they give A and <p>B</p>.
                        Pattern title_pt = Pattern
                                .compile("title:\\s*\\'([^\\']+)");
                        Pattern content_pt = Pattern
                                .compile("content:\\s*\\'([^\\']+)");

                        Matcher title_matcher = title_pt.matcher(raw);
                        Matcher content_matcher = content_pt.matcher(raw);

                        String title = "";
                        String content = "";

                        if (title_matcher.find())
                            title = title_matcher.group(1);
                        // fromHtml then toString turns the captured markup into plain text, so
                        // <p>B</p> becomes B, and the later HTML steps work on text only.
                        if (content_matcher.find())
                            content = Html.fromHtml(content_matcher.group(1))
                                    .toString();

                        // A field whose pattern does not match becomes an empty string instead of
                        // keeping an old value.
                        site_bean.title = title;
                        site_bean.content = content;
                        site_bean.content = Grabber.getInstance(ctx, handler).postHtmlPocess(site_bean);

                        // If articleInfo is not found nothing is reported to the listener.
                        if (crawllerEvents != null)
                            crawllerEvents.OnGrabbingFinish(site_bean);
                    }
                }
            }.start();
        }

        return result;
    }

    /**
     * setMode affects the whole process, not only this class: the thread policy logs disk and
     * network access on the thread that built the crawler, and the VM policy kills the process on
     * leaked SQLite objects.
     */
    @SuppressLint("NewApi")
    @TargetApi(9)
    private void setMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
                .build());
    }

    /**
     * 抓取事件接口
     *
     */
    public interface CrawllerEvents {
        /**
         * 抓取完成回调
         *
         * @param site_bean SiteBean
         */
        void OnGrabbingFinish(SiteBean site_bean);

        /**
         * 抓取规则加载完成回调
         *
         * @param request_id int
         */
        void OnGrabberReady(int request_id);
    }

    /**
     * 加载的动态模版bean
     *
     */
    public static class SiteBean {
        /**
         * Desktop browser user agent used by commonGrabber when a rule leaves user_agent empty.
         */
        private static String UA = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1650.63 Safari/537.36";

        /**
         * Primary key of the rule row; compared against the static channel ids to pick special
         * handling.
         */
        public int site_id;
        public String site_name;
        /**
         * Not read from the table; set by extractSupportedUrl to the matched link and rewritten by
         * the BAIDUBAIKE branch.
         */
        public String url;
        public String channel_id;
        /**
         * Regex for a page link that can be parsed, used by extractSupportedUrl; link_prefix is
         * the looser regex used by hasSupportedSite.
         */
        public String link_pattern;
        public String link_prefix;
        public String home_page;
        /**
         * Filled by each grab; ends up inside the h1 that postHtmlPocess places before the
         * content.
         */
        public String title;
        public String content;// 最终内容
        /**
         * title_pattern, author_pattern, content_pattern and extra_pattern are jsoup CSS selectors
         * used by commonGrabber; author and extra are skipped when empty.
         */
        public String title_pattern;
        public String author_pattern;
        public String content_pattern;
        public String extra_pattern;
        public String tags_pattern;
        public String source;
        public int priority;
        public String wrapper;
        public String wrapper_style;
        /**
         * Space-separated CSS selectors of elements to drop, applied by removeElements.
         */
        public String remove_eles;
        /**
         * Text placed before each image address; img_src is a space-separated list of img
         * attributes that hold the address, with src when empty.
         */
        public String img_prefix;
        public String img_src;
        /**
         * Empty means commonGrabber uses the UA default above.
         */
        public String user_agent = "";
        public boolean is_keep_title;
        /**
         * init does not read this from the selectors table; when true, commonGrabber follows
         * redirects with jsoup's default timeout instead of the 10 second one.
         */
        public boolean is_redirect;
        /**
         * Tag candidates for the article; postHtmlPocess rebuilds this list for every site except
         * PELREDOR.
         */
        public ArrayList<String> pre_tags = new ArrayList<>();
    }

    /**
     * 对于文章抓取的公共实现类
     *
     */
    private static class Grabber {
        private Context ctx;
        private Handler handler;
        /**
         * Lazy singleton like the outer class; the context and handler of the first caller are
         * kept for all later grabs.
         */
        private static Grabber grabber;

        public Grabber(Context ctx, Handler handler) {
            this.ctx = ctx;
            this.handler = handler;
        }

        public static Grabber getInstance(Context ctx, Handler handler) {
            if (grabber == null) {
                grabber = new Grabber(ctx, handler);
            }

            return grabber;
        }

        /**
         * 通用抓取模块
         *
         * @param site SiteBean
         * @return SiteBean
         */
        public SiteBean commonGrabber(SiteBean site) {
            // Writes the default into the rule itself, so later grabs of this site reuse it.
            if (TextUtils.isEmpty(site.user_agent)) {
                site.user_agent = SiteBean.UA; // give a default user agent
            }

            try {
                Document doc;
                // The redirect branch uses Connection.execute and then parses the response; the
                // other branch uses get with a 10000 ms timeout.
                if (site.is_redirect) {
                    Connection.Response resp = Jsoup.connect(site.url).userAgent(site.user_agent).followRedirects(true).execute();
                    doc = resp.parse();
                } else
                    doc = Jsoup.connect(site.url).userAgent(site.user_agent).timeout(10000).get();

                // Selectors are applied to the whole document; only the first element of each
                // selection is used below.
                Elements element_title = doc.select(site.title_pattern);
                Elements element_content = doc.select(site.content_pattern);
                Elements element_author = null;
                Elements element_extra = null;

                if (!site.author_pattern.equals(""))
                    element_author = doc.select(site.author_pattern);
                if (!site.extra_pattern.equals(""))
                    element_extra = doc.select(site.extra_pattern);
                // A matching title is required; without one the whole grab fails even if the
                // content selector matched.
                if (element_title.size() > 0) {
                    site.title = element_title.get(0).html();

                    if (element_content.size() > 0)
                        site.content = addStyleForTable(element_content).get(0).html();
                    else
                        site.content = "";

                    // Author HTML is placed before the body inside its own paragraph.
                    if (!site.author_pattern.equals("") && element_author.size() > 0)
                        site.content = "<p>" + element_author.get(0).html() + "</p>" + site.content;

                    // Extra HTML is appended after the body; only its first matching element is
                    // used.
                    if (!site.extra_pattern.equals(""))
                        if ((element_extra = addStyleForTable(element_extra)).size() > 0)
                            site.content += element_extra.get(0).html();

                    site.content = postHtmlPocess(site);
                } else {
                    // Posts a tip and returns null; grabPage's thread then passes that null to the
                    // listener.
                    handler.sendEmptyMessage(NO_TITLE_CONTENT_MATCHED);
                    return null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // Network or parse errors return null with no tip.
                return null;
            }

            return site;
        }

        /**
         * Shared final step for every fetch path: builds tags from the raw HTML, cleans the body,
         * adds the source link and title, then applies site fixes, returning the new content and
         * setting site.content and site.pre_tags along the way.
         */
        public String postHtmlPocess(SiteBean site) {
            // For PELREDOR, pre_tags already holds the server's tags from grabJsEnabledPage, so
            // local extraction and cleanup are skipped.
            if (site.site_id != PELREDOR) {
                // Tags are taken from raw content before cleanup, since extractTags matches
                // literal tags such as <p> and <strong>, and getAutoTags then appends server tags.
                site.pre_tags = extractTags(site);
                getAutoTags(site);
                site.pre_tags = StringTools.removeNonsenseTags(site.pre_tags);
                site.pre_tags = StringTools.removeEscapedTags(site.pre_tags, ctx);
                site.pre_tags = StringTools.removeDuplicateString(site.pre_tags);
            }

            // Falls back to the title as the only tag so the list is never empty.
            if (site.pre_tags.size() == 0)
                site.pre_tags.add(site.title);

            // removeElements runs before filterHtml because filterHtml strips class and id from p,
            // div, a, section, h1 and h2, which the selectors in remove_eles may rely on.
            site.content = removeElements(site);
            site.content = reviseImgAttributes(site);
            site.content = filterHtml(site);
            site.content = StringTools.removeExcessiveBlank(site.content);// 去除多余的空格
            // The source link is appended after filtering, so filterHtml cannot drop or change it.
            site.content += "<p/><p><a href=\"" + site.url
                    + "\">" + ctx.getString(R.string.article_resource) + "</a></p>";
            // The title may hold markup copied from the page, so it is parsed as a fragment, its
            // script, form and embedding elements removed and its event and script-link attributes
            // stripped before it is wrapped in h1.
            Document title_doc = Jsoup.parseBodyFragment(site.title == null ? "" : site.title);
            title_doc.select("script, noscript, iframe, object, embed, form, input, textarea, link, style, meta").remove();
            removeActiveAttributes(title_doc);
            site.content = "<h1>" + title_doc.body().html() + "</h1>" + site.content;// 添加标题
            // Site fixes run last on the full body, including the h1 and the source link.
            site.content = touchSpecialSite(site);

            return site.content;
        }

        /**
         * 清洗html
         *
         * @param site SiteBean
         * @return String
         */
        public String filterHtml(SiteBean site) {
            // Empty or null content yields an empty string.
            if (TextUtils.isEmpty(site.content))
                return "";
            // Jsoup.parse wraps the fragment in html, head and body; head is removed below and
            // only the body's inner HTML is returned.
            Document doc = Jsoup.parse(site.content);
            Elements eles = doc.select("form");
            Element ele;

            // In each of these loops the body only assigns ele and the for-update clause removes
            // it, so every selected element is removed after it is fetched.
            for (Iterator iterator = eles.iterator(); iterator.hasNext(); ele
                    .remove())
                ele = (Element) iterator.next();

            eles = doc.select("input");
            for (Iterator iterator1 = eles.iterator(); iterator1.hasNext(); ele
                    .remove())
                ele = (Element) iterator1.next();

            eles = doc.select("textarea");
            for (Iterator iterator2 = eles.iterator(); iterator2.hasNext(); ele
                    .remove())
                ele = (Element) iterator2.next();

            eles = doc.select("link");
            for (Iterator iterator4 = eles.iterator(); iterator4.hasNext(); ele
                    .remove())
                ele = (Element) iterator4.next();

            eles = doc.select("head");
            for (Iterator iterator5 = eles.iterator(); iterator5.hasNext(); ele
                    .remove())
                ele = (Element) iterator5.next();

            eles = doc.select("noscript");
            for (Iterator iterator6 = eles.iterator(); iterator6.hasNext(); ele
                    .remove())
                ele = (Element) iterator6.next();

            eles = doc.select("script");
            for (Iterator iterator7 = eles.iterator(); iterator7.hasNext(); ele
                    .remove())
                ele = (Element) iterator7.next();

            eles = doc.select("iframe");
            for (Iterator iterator8 = eles.iterator(); iterator8.hasNext(); ) {
                Element ele1 = (Element) iterator8.next();
                // Only an iframe whose class attribute is exactly video_iframe is kept; one with
                // extra classes is removed.
                if (!ele1.attr("class").equals("video_iframe"))
                    ele1.remove();
            }

            eles = doc.select("p");
            Element element;
            for (Iterator<Element> iterator9 = eles.iterator(); iterator9.hasNext(); ) {
                element = iterator9.next();
                element.removeAttr("class");// remove class attribute.
                element.removeAttr("id");

                // A paragraph is dropped when it has no text and no img markup, so <p><br></p>
                // goes while <p><img src="a"></p> stays; the same rule is used for div, a,
                // section, h1 and h2 below.
                if (element.text().equals("") && (!element.html().contains("<img")))
                    element.remove();
            }

            eles = doc.select("div");
            for (Iterator<Element> iterator10 = eles.iterator(); iterator10.hasNext(); ) {
                element = iterator10.next();
                element.removeAttr("class");
                element.removeAttr("id");

                if (element.text().equals("") && (!element.html().contains("<img")))
                    element.remove();
            }

            eles = doc.select("a");
            for (Iterator<Element> iterator11 = eles.iterator(); iterator11.hasNext(); ) {
                element = iterator11.next();
                element.removeAttr("class");
                element.removeAttr("id");

                if (element.text().equals("") && (!element.html().contains("<img")))
                    element.remove();
            }

            eles = doc.select("section");
            for (Iterator<Element> iterator11 = eles.iterator(); iterator11.hasNext(); ) {
                element = iterator11.next();
                element.removeAttr("class");
                element.removeAttr("id");

                if (element.text().equals("") && (!element.html().contains("<img")))
                    element.remove();
            }

            eles = doc.select("h1");
            for (Iterator<Element> iterator = eles.iterator(); iterator.hasNext(); ) {
                element = iterator.next();
                element.removeAttr("class");
                element.removeAttr("id");

                if (element.text().equals("") && (!element.html().contains("<img")))
                    element.remove();
            }

            eles = doc.select("h2");
            for (Iterator<Element> iterator = eles.iterator(); iterator.hasNext(); ) {
                element = iterator.next();
                element.removeAttr("class");
                element.removeAttr("id");

                if (element.text().equals("") && (!element.html().contains("<img")))
                    element.remove();
            }

            // Runs after the structural cleanup so attributes on every remaining element are
            // checked.
            removeActiveAttributes(doc);

            return doc.select("body").html();
        }

        /**
         * 移除事件属性及脚本链接
         *
         * @param doc Document
         */
        private void removeActiveAttributes(Document doc) {
            // Keys are gathered first and removed afterwards, so the attribute set is not changed
            // while it is iterated.
            for (Element el : doc.getAllElements()) {
                List<String> keys = new ArrayList<>();
                for (Attribute attribute : el.attributes()) {
                    String key = attribute.getKey().toLowerCase(Locale.ROOT);
                    // Values lose all whitespace and control characters 0x00 to 0x1f and are
                    // lowercased before the check, so a value like " Java\tScript:x" becomes
                    // javascript:x and is caught.
                    String value = attribute.getValue().replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT);
                    // Any attribute whose name starts with on is removed, such as onclick or
                    // onload, along with any whose value starts with a script scheme.
                    if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:"))
                        keys.add(attribute.getKey());
                }
                for (String key : keys)
                    el.removeAttr(key);
            }
        }

        /**
         * 剔除页面元素，这里用于移除微信站的强制关注区域等操作
         *
         * @param site SiteBean
         * @return String
         */
        private String removeElements(SiteBean site) {
            // With no selectors or no content the content is returned unchanged.
            if (TextUtils.isEmpty(site.remove_eles) || TextUtils.isEmpty(site.content))
                return site.content;

            Document doc = Jsoup.parse(site.content);
            // Split on single spaces, so one selector cannot contain a space: div.a div.b becomes
            // two separate selectors, and empty pieces from doubled spaces are skipped.
            String[] selectors = site.remove_eles.split(" ");
            for (String selector : selectors) {
                if (!selector.equals("")) {
                    Elements e = doc.select(selector);
                    if (e.size() > 0)
                        e.remove();
                }
            }

            return doc.select("body").html();
        }

        /**
         * 修正 img
         *
         * @param site SiteBean
         * @return String
         */
        private String reviseImgAttributes(SiteBean site) {
            if (TextUtils.isEmpty(site.content))
                return site.content;

            Document doc = Jsoup.parse(site.content);
            // Writes the default back into the rule, so later grabs see src as well.
            if (TextUtils.isEmpty(site.img_src))
                site.img_src = "src";

            String[] selectors = site.img_src.split(" ");
            String prefix = TextUtils.isEmpty(site.img_prefix) ? "" : site.img_prefix;
            for (String selector : selectors) {
                if (!selector.equals("")) {
                    // For each attribute name, every img carrying it is rewritten; with img_src
                    // data-src and an empty prefix, <img data-src="a.jpg" class="x"> becomes <img
                    // src="a.jpg">.
                    Elements imgs = doc.select("img[" + selector + "]");
                    for (Element img : imgs) {
                        String src = prefix + img.attr(selector);
                        Attributes attrs = img.attributes();
                        // Every attribute is removed before src is set, so width, alt, style and
                        // the like are dropped and src is the only one left.
                        for (Attribute attribute : attrs.asList()) {
                            attrs.remove(attribute.getKey());
                        }

                        img.attr("src", src);
                    }
                }
            }

            return doc.select("body").html();
        }

        /**
         * 特殊站点处理
         *
         * @param site SiteBean
         * @return String
         */
        private String touchSpecialSite(SiteBean site) {
            // Only the WEIXIN site has a fix; other sites get the content back unchanged.
            if (site.site_id == WEIXIN)
                site.content = reviseImgForWX(site.content);

            return site.content;
        }

        /**
         * 微信站正文格式修复
         *
         * @param content html
         * @return String
         */
        private String reviseImgForWX(String content) {
            // Null content gives an empty string.
            if (null == content)
                return "";
            Document doc = Jsoup.parse(content);

            // 添加头条
            Elements elesrp = doc.select("script");
            Elements divs = doc.select("div");
            if (elesrp.size() > 0 && divs.size() > 0) {
                for (Element ele : elesrp) {
                    String s = ele.html();
                    // Captures the quoted value after var cover = , up to the closing quote; each
                    // match inserts an img with that address before the first div.
                    Pattern p = Pattern.compile("(?<=(var\\scover\\s=\\s\"))\\S+(?=\")");
                    Matcher m = p.matcher(s);
                    if (m.find()) {
                        String nimg = "<img src=\"" + m.group() + "\"/>";
                        divs.get(0).before(nimg);
                    }
                }
            }

            // Selects the elements right after the post-user link, and the report element, so they
            // can be removed.
            Elements t1 = doc.select("a#post-user+span+div");
            Elements t2 = doc.select("a#post-user+span");
            Elements t3 = doc.select("#js_report_article3");
            if (t1.size() > 0)
                t1.remove();

            if (t2.size() > 0)
                t2.remove();

            if (t3.size() > 0)
                t3.remove();

            // 微信视频相关处理
            Elements video = doc.select("iframe");
            // Moves data-src into src for every iframe; jsoup's attr returns an empty string when
            // data-src is absent, so such an iframe gets an empty src.
            for (Element v : video) {
                v.attr("src", v.attr("data-src"));
                v.removeAttr("data-src");
            }

            // Only the first h2 title of this kind is removed, because postHtmlPocess has already
            // added the title as h1.
            Elements h2 = doc.select("h2#activity-name.rich_media_title");
            if (h2.size() > 0)
                h2.get(0).remove();

            Elements div_extra = doc.select("div.rich_media_area_extra");
            if (div_extra.size() > 0)
                div_extra.remove();

            // Runs again because this method inserts new markup and copies data-src values into
            // src after the first pass.
            removeActiveAttributes(doc);

            return doc.select("body").html();
        }

        /**
         * 获取服务端生成的标签，追加到 pre_tags
         *
         * @param site_bean SiteBean
         * @return SiteBean
         */
        private SiteBean getAutoTags(final SiteBean site_bean) {
            // No content means no request; the list is returned unchanged.
            if (!TextUtils.isEmpty(site_bean.content)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", 1);
                    // Tags are requested for plain text: HTML is removed and escaped entities
                    // decoded before sending.
                    String c = StringTools.removeHtml(site_bean.content);
                    c = StringTools.decodeHtmlEscapedString(c);
                    json.put("content", c);
                    // 同步获取
                    WebUtils.SyncResponse sync_response = new WebUtils.SyncResponse();
                    WebUtils.Request_params params = new WebUtils.Request_params();
                    params.api = "mindapi";
                    params.method = "post";
                    params.url = "dblogs/tags";
                    params.request_code = REQUEST_AUTO_TAGS;
                    params.data = json;
                    // Synchronous POST of {"type":1,"content":text}; this blocks the grab thread
                    // until the server answers.
                    WebUtils.getInstance(ctx).sendRequest(params, sync_response);

                    if (!TextUtils.isEmpty(sync_response.content)) {
                        JSONObject resp_json = new JSONObject(sync_response.content);
                        // Expects a JSON object whose list array holds strings; each string is
                        // appended to pre_tags after the locally extracted ones.
                        JSONArray list = resp_json.getJSONArray("list");
                        int len = list.length();
                        for (int i = 0; i < len; i++) {
                            site_bean.pre_tags.add(list.getString(i));
                        }
                    }

                } catch (JSONException e) {
                    // A bad request body or response is logged, and the local tags are kept as
                    // they are.
                    e.printStackTrace();
                }
            }

            return site_bean;
        }

        /**
         * 添加table样式
         *
         * @param table_elements Elements
         * @return Elements
         */
        private Elements addStyleForTable(Elements table_elements) {
            // Sets an inline border on every td in the selection in place; the same Elements
            // object is returned.
            Elements td = table_elements.select("td");
            for (Element element : td) {
                element.attr("style", "border: 1px solid #aaa;width:auto");
            }

            return table_elements;
        }

        /**
         * html标记中是否存在tags
         *
         * @param site_bean SiteBean
         * @return ArrayList
         */
        private ArrayList<String> extractTags(SiteBean site_bean) {
            ArrayList<String> tagslist = new ArrayList<>();
            // Six patterns in order: text in 《》 marks, kept with the marks; 2 to 10 CJK, Latin or
            // quote characters inside [] or 【】; and the same characters as the whole inner text of
            // <p>, <strong> or <div>, for example <strong>Design</strong> gives Design.
            String[] rex = new String[]{"《[^《]+》", "(?<=\\[)[\\u4E00-\\u9FA5a-zA-Z“”\"]{2,10}(?=\\])",
                    "(?<=【)[\\u4E00-\\u9FA5a-zA-Z“”\"]{2,10}(?=】)",
                    "(?<=(<p>))[\\u4E00-\\u9FA5a-zA-Z“”\"]{2,10}(?=(</p>))",
                    "(?<=(<strong>))[\\u4E00-\\u9FA5a-zA-Z“”\"]{2,10}(?=(</strong>))",
                    "(?<=(<div>))[\\u4E00-\\u9FA5a-zA-Z“”\"]{2,10}(?=(</div>))"};
            Pattern p;
            Matcher m1, m2;
            String cont = site_bean.content == null ? "" : site_bean.content;
            // Only the first 2000 characters of content are scanned; the full text is left to
            // getAutoTags.
            if (cont.length() > 2000) {
                // 过大的content交给服务端处理
                cont = cont.substring(0, 2000);
            }

            for (String re : rex) {
                p = Pattern.compile(re);
                // Each pattern is run on both the title and the content, and title matches are
                // added first.
                m1 = p.matcher(site_bean.title);
                m2 = p.matcher(cont);
                while (m1.find()) {
                    String temp1 = m1.group();
                    temp1 = StringTools.removeHtml(temp1);
                    tagslist.add(replaceComma(temp1));
                }

                int count = 0;
                while (m2.find()) {
                    // For YOUSHE the first content match of each pattern is skipped, because count
                    // starts at 0 again for every pattern.
                    if ((site_bean.site_id == YOUSHE) && (count == 0)) {
                        // tags is first node data,so contiune
                        count++;
                        continue;
                    }
                    String temp2 = m2.group();
                    // Commas become dots so that a tag cannot contain a comma.
                    temp2 = StringTools.removeHtml(replaceComma(temp2));
                    tagslist.add(replaceComma(temp2));
                    count++;
                }
            }

            // Duplicates found by several patterns or in both title and content are removed here.
            return StringTools.removeDuplicateString(tagslist);// 去除重复的tags
        }

        /**
         * 将半角和全角逗号替换为 .
         *
         * @param str String
         * @return String
         */
        private String replaceComma(String str) {
            // Both ASCII and full-width commas become dots, so a,b，c becomes a.b.c.
            return str.replaceAll(",", ".").replaceAll("，", ".");
        }

        /**
         * Request code passed with the getAutoTags request to WebUtils.
         */
        public static final int REQUEST_AUTO_TAGS = 100;
    }
}
