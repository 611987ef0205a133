package com.pelredor.neo.Utils;

import android.text.TextUtils;

import com.pelredor.neo.Models.CoverImage;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageTagManager {
    /**
     * Gives every img that has data-src but no src a src from WebUtils.get_qiniu_url; without such
     * images the head-stripped input is returned.
     */
    public static String addSrcForInlinePictures(String content){
        if(TextUtils.isEmpty(content))
            return "";
        content = StringTools.removeHtmlHead(content);
        Document doc = Jsoup.parse(content);
        Elements images = doc.select("img[data-src]");
        for (Element image : images) {
            if(!image.hasAttr("src")) {
                image.attr("src", WebUtils.get_qiniu_url(image.attr("data-src"), WebUtils.QINUIU_INLINE_PICTURES, 1024));
                content = doc.html();
            }
        }
        return content;
    }

    public static ArrayList<CoverImage> collectCoverImageCandidates(DblogUploadManager.UploadDblogBean dblog){
        ArrayList<CoverImage> arr = new ArrayList<CoverImage>();
        String html = StringTools.removeHtmlHead(dblog.content);
        if(!TextUtils.isEmpty(html.trim())) {
            Document doc = Jsoup.parse(dblog.content);
            Elements images = doc.select("img");
            // Group 1 is the digits-dash-digits name, e.g. a src ending in /42-1000!1 yields
            // 42-1000, and any trailing !digits is dropped.
            Pattern p = Pattern.compile("https*:\\/\\/inline-pictures\\.imagehost\\.example\\/(\\d+-\\d+)!*\\d*");

            for (Element image : images) {
                CoverImage c = new CoverImage();
                if (image.attr("src") != null && image.attr("src").contains("file://")) {
                    File f = new File(image.attr("src").replace("file://", ""));
                    if (f.exists()) {
                        c.file_path = image.attr("src");
                        arr.add(c);
                    }
                } else if (image.attr("src") != null) {
                    Matcher m1 = p.matcher(image.attr("src"));
                    if (m1.find()) {
                        c.url = m1.group(1);
                        arr.add(c);
                    }
                }
            }
        }

        return arr;
    }

    public static boolean findLocalImages(DblogUploadManager.UploadDblogBean dblog){
        String html = StringTools.removeHtmlHead(dblog.content);
        if(!TextUtils.isEmpty(html.trim())) {
            Document doc = Jsoup.parse(html);
            Elements images = doc.select("img[src]");
            dblog.upload_images = new ArrayList<DblogUploadManager.UploadImage>();

            for (Element image : images) {
                if (image.attr("src").contains("file://")) {
                    File f = new File(image.attr("src").replace("file://", ""));
                    if (f.exists()) {
                        DblogUploadManager.UploadImage upload_image = new DblogUploadManager.UploadImage();
                        upload_image.file_path = f.getAbsolutePath();
                        dblog.upload_images.add(upload_image);
                    } else
                        return false;
                }
            }
        }
        return true;
    }

    public static String setDataSrcForInlinePictures(String content, String file_path, String online_id) {
        if (TextUtils.isEmpty(content))
            return "";
        Document doc = Jsoup.parse(StringTools.removeHtmlHead(content));
        Elements images = doc.select("img");

        for (Element image : images) {
            if (image.hasAttr("src") && image.attr("src").equals("file://" + file_path)) {
                image.removeAttr("src");
                image.attr("data-src", online_id);
            }
        }
        return doc.html();
    }

    public static String removeSrcForExistinInlinePicture(String content){
        if(TextUtils.isEmpty(content))
            return "";
        Document doc = Jsoup.parse(StringTools.removeHtmlHead(content));
        Elements images = doc.select("img");
        for(Element image : images){
            if(image.attr("src").contains("://inline-pictures.imagehost.example/")){
                // Both http and https prefixes are cut, e.g. a full URL ending in /42-1000 leaves
                // data-src 42-1000.
                String img_url = image.attr("src").replace("http://inline-pictures.imagehost.example/", "").replace("https://inline-pictures.imagehost.example/", "");
                image.attr("data-src", img_url);
                image.removeAttr("src");
            }
        }
        return doc.html();
    }

}
