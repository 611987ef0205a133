/*
 * Stores dblog drafts in the local "offline" table through DBManager and turns its rows into
 * DblogUploadManager.UploadDblogBean objects. Callers share one instance from getInstance, and
 * every read walks a Cursor and maps each row to a bean. In that bean tags come from a
 * comma-joined string, the hidden flag is stored as priv -1, and the digest is the first 200
 * characters plus "...". An insert joins the tags with StringTools.list2string and then finds the
 * new row's _id again by its creation time. Search runs a LIKE query on tags and then one on
 * content, and skips content hits whose _id the tag query already returned.
 */
package com.pelredor.neo.Utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelredor.neo.App;
import com.pelredor.neo.DataBase.DBManager;

import java.util.ArrayList;

public class OfflineDblogManager {

    final private Context ctx;
    /**
     * Shared instance, created by the first getInstance call and kept for the life of the process.
     */
    private static OfflineDblogManager offline_dblog_manager;

    private DBManager db;

    /**
     * The cast needs the application context to be App. The DBManager comes from that application
     * object, not from the passed context.
     */
    public OfflineDblogManager(Context ctx){
        this.ctx = ctx;

        App app = (App) ctx.getApplicationContext();
        db = DBManager.getInstance(app);
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static OfflineDblogManager getInstance(Context ctx) {
        if (offline_dblog_manager == null) {
            offline_dblog_manager = new OfflineDblogManager(ctx);
        }
        return offline_dblog_manager;
    }

    public ArrayList<DblogUploadManager.UploadDblogBean> getAllOfflineDblogs() {
        ArrayList<DblogUploadManager.UploadDblogBean> dblogs = new ArrayList<>();

        // getAll may give null, and that case yields an empty list.
        Cursor c = db.getAll("offline", new String[]{"_id", "tags", "cont", "priv", "time", "created_via"});
        if (c != null) {
            if ((c.getCount() > 0)) {
                c.moveToFirst();
                while (!(c.isAfterLast())) {
                    DblogUploadManager.UploadDblogBean item = new DblogUploadManager.UploadDblogBean();

                    item.offline_dblog_id = c.getInt(c.getColumnIndex("_id"));
                    item.tags = StringTools.string2list(c.getString(c.getColumnIndex("tags")));
                    item.content = c.getString(c.getColumnIndex("cont"));
                    // Only -1 reads as hidden, so the 0 that addOfflineDblog writes for visible
                    // rows and any other value give false.
                    item.hidden = c.getInt(c.getColumnIndex("priv"))==-1;
                    item.created_at = c.getInt(c.getColumnIndex("time"));
                    item.created_via = c.getInt(c.getColumnIndex("created_via"));

                    // Example: 250 characters of content give a 203-character digest, the first
                    // 200 plus "...", and 150 characters are used as they are. Empty content
                    // leaves have_content and digest at the bean's defaults.
                    if (item.content.length() > 0) {
                        item.have_content = true;
                        item.digest = item.content.length() > 200 ? item.content.substring(0, 200) + "..." : item.content;
                    }

                    dblogs.add(item);
                    c.moveToNext();
                }
            }

            c.close();
        }

        return dblogs;
    }

    public DblogUploadManager.UploadDblogBean getOfflineDblog(int _id) {
        DblogUploadManager.UploadDblogBean dblog_bean = null;

        // Reads at most the one row with this _id, which is concatenated into the selection as an
        // int literal.
        Cursor c = db.getmDB().query("offline", new String[] {"_id","tags","cont","priv","time","created_via"}, "_id="+_id, null, null, null, null);

        // With no matching row the method returns null.
        if (c.getCount() > 0) {
            c.moveToFirst();

            dblog_bean = new DblogUploadManager.UploadDblogBean();
            dblog_bean.offline_dblog_id = _id;
            dblog_bean.content = c.getString(c.getColumnIndex("cont"));
            dblog_bean.have_content = !TextUtils.isEmpty(dblog_bean.content);
            dblog_bean.tags = StringTools.string2list(c.getString(c.getColumnIndex("tags")));
            dblog_bean.created_at = c.getInt(c.getColumnIndex("time"));
            dblog_bean.created_via = c.getInt(c.getColumnIndex("created_via"));
            dblog_bean.hidden = c.getInt(c.getColumnIndex("priv"))==-1;

            if (dblog_bean.content.length() > 0) {
                dblog_bean.have_content = true;
                dblog_bean.digest = dblog_bean.content.length() > 200 ? dblog_bean.content.substring(0, 200) + "..." : dblog_bean.content;
            }
        }

        c.close();
        return dblog_bean;
    }

    /**
     * Add an offline dblog.
     * @param dblog_bean
     * @return The ID of the newly added dblog.
     */
    public int addOfflineDblog(DblogUploadManager.UploadDblogBean dblog_bean) {
        int dblog_id = -1;
        // Tags are stored comma-joined, null or empty content is stored as "", and hidden is
        // stored as -1, otherwise 0.
        db.insertData("offline", new String[]{"tags","cont","priv","time", "created_via"}, new Object[]{StringTools.list2string(dblog_bean.tags), TextUtils.isEmpty(dblog_bean.content)?"":dblog_bean.content, dblog_bean.hidden?-1:0, dblog_bean.created_at, dblog_bean.created_via}, new String[]{"string","string","int","int", "int"});

        // The new row is found again by its creation time. If two rows share the same "time", the
        // one with the highest _id, the row just inserted, is taken. Returns -1
        // when no row matches.
        Cursor c = db.getmDB().query("offline", new String[] {"_id,time"}, "time="+dblog_bean.created_at, null, null, null, "_id DESC");
        if (c.getCount() != 0) {
            c.moveToFirst();
            dblog_id = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        return dblog_id;
    }

    public boolean updateOfflineDblog(DblogUploadManager.UploadDblogBean dblog_bean){
        // The row is picked by dblog_bean._id. created_via is not rewritten, and the method
        // returns true whatever the update did.
        db.updateData("offline", "_id", dblog_bean._id, new String[]{"tags","cont","priv","time"}, new Object[]{StringTools.list2string(dblog_bean.tags), TextUtils.isEmpty(dblog_bean.content)?"":dblog_bean.content, dblog_bean.hidden?-1:0, dblog_bean.created_at}, new String[]{"string","string","int","int"});

        return true;
    }

    public boolean deleteOfflineDblog(int _id) {
        // Returns true whatever the delete did.
        db.del("offline", "_id", _id);

        return true;
    }

    // Search by all the tags and offline dblog content.
    public ArrayList<DblogUploadManager.UploadDblogBean> searchDblogs(String words){
        ArrayList<DblogUploadManager.UploadDblogBean> dblogs = new ArrayList<>();

        // Null or empty words return an empty list before any query runs.
        if (TextUtils.isEmpty(words)) {return dblogs;}

        Cursor c = db.getAll("offline", new String[]{"_id", "tags", "cont", "priv", "time", "created_via" });
        // With no rows in the table there is nothing to match, so the method returns early.
        if (c.getCount()==0){
            c.close();
            return dblogs;
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            dblogs.add(convertCursorToDblog(c));
            c.moveToNext();
        }
        c.close();

        ArrayList<DblogUploadManager.UploadDblogBean> result = new ArrayList<>();
        int[] exist_ids = null;

        // Single quotes in words are doubled before they go into the LIKE literal. Tag matches
        // come first in the result, newest _id first.
        c = db.getmDB().rawQuery("SELECT *  FROM offline where tags like '%" + setEscapeWordForDB(words) + "%' ORDER BY _id DESC", new String[] {});

        if (c.getCount()>0){
            // A container for removing duplicates.
            exist_ids = new int[c.getCount()];
            int count = 0;

            c.moveToFirst();
            while (!c.isAfterLast()) {
                // These ids let the content pass skip rows it would otherwise add twice.
                exist_ids[count++] = c.getInt(c.getColumnIndex("_id"));
                result.add(convertCursorToDblog(c));
                c.moveToNext();
            }
        }
        c.close();

        // Content matches follow the tag matches. When the tag query found nothing, exist_ids is
        // null and no row is skipped. Example: row 5 matching in both tags and content appears
        // once, at its tag position.
        c = db.getmDB().rawQuery("SELECT *  FROM offline where cont like '%" + setEscapeWordForDB(words) + "%' ORDER BY _id DESC", new String[] {});

        if (c.getCount() > 0) {
            c.moveToFirst();

            while(!c.isAfterLast()) {
                DblogUploadManager.UploadDblogBean d = convertCursorToDblog(c, exist_ids);
                if (d != null) {
                    result.add(d);
                }
                c.moveToNext();
            }
        }
        c.close();

        return result;
    }

    private DblogUploadManager.UploadDblogBean convertCursorToDblog(Cursor c) {
        return convertCursorToDblog(c, null);
    }

    /**
     * Returns null when the row's _id is in exist_ids, so a caller can drop it. Null or empty
     * content gives have_content false and an empty digest, and content stays unset. Longer
     * content is cut to 200 characters plus "...".
     */
    private DblogUploadManager.UploadDblogBean convertCursorToDblog(Cursor c, int[] exist_ids) {
        String content;

        DblogUploadManager.UploadDblogBean d = new DblogUploadManager.UploadDblogBean();
        d.offline_dblog_id = c.getInt(c.getColumnIndex("_id"));

        if (exist_ids != null) {
            for (int e : exist_ids) {
                if (d.offline_dblog_id == e) { return null; }
            }
        }

        d.tags = StringTools.string2list(c.getString(c.getColumnIndex("tags")));
        content = c.getString(c.getColumnIndex("cont"));

        if (TextUtils.isEmpty(content)) {
            d.have_content = false;
            d.digest = "";
        } else {
            d.content = content;
            if (content.length() > 200) {
                d.digest = content.substring(0, 200) + "...";
            } else {
                d.digest = content;
            }
        }
        d.created_at = c.getInt(c.getColumnIndex("time"));
        int created_via = c.getInt(c.getColumnIndex("created_via"));
        // A stored 0 leaves created_via at the bean's default.
        if (created_via!=0) {
            d.created_via = created_via;
        }

        d.hidden = c.getInt(c.getColumnIndex("priv"))==-1;

        return d;
    }

    /*
     * Doubles single quotes so the word can be put into an SQL string literal.
     */
    public static String setEscapeWordForDB(String s){
        // Example: "it's" becomes "it''s", which fits inside '...' in SQL.
        s = s.replaceAll("\'", "\'\'");
        return s;
    }
}
