/*
 * Wraps one SQLite database, opened through a nested SQLiteOpenHelper, with table and column
 * checks and with inserts, deletes, queries and updates that find rows by a named id column. The
 * first getInstance call creates a shared instance and opens it. The no-argument getInstance falls
 * back to the context held by Utils. Every data method uses mDB, which only open() sets from
 * getWritableDatabase, so open() must run first. Creating and upgrading both rerun the same CREATE
 * TABLE IF NOT EXISTS statements, so missing tables are added while existing tables and their rows
 * stay as they are.
 */
package com.pelredor.neo.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelredor.neo.App;
import com.pelredor.neo.utils.Utils;

import java.io.File;

/**
 * 管理数据库
 */
public class DBManager {

    public static final String DB_NAME = "PELREDOR_DATA.db";
    /**
     * Passed to SQLiteOpenHelper. When it is higher than the version stored in the file, opening
     * calls onUpgrade, which here just reruns onCreate.
     */
    private static int DB_VERSION = 6;  // 如果更新了Database里面的表，则必须更新Version
    /**
     * Table names for callers; each one matches a CREATE statement in DatabaseHelper.onCreate.
     */
    public static final String OFFLINE_DBLOGS ="offline";
    public static final String SELECTORS ="selectors";
    public static final String UPDATE_RECORD ="updateRecord";
    public static final String TAG = "DBManager";

    /**
     * Null until the first getInstance call sets it; later calls return this same object.
     */
    public static DBManager db;

    private DatabaseHelper helper = null;
    private SQLiteDatabase mDB = null;

    private App app = null;

    /**
     * Only stores the App; no database is open until open() runs.
     */
    public DBManager(App app){

        this.app = app;

    }

    public static DBManager getInstance(App app){

        // Only the first call uses its argument. Later calls ignore the given app and return the
        // instance that already exists.
        if(db == null){
            db = new DBManager(app);
            db.open();
        }
        return db;
    }

    /**
     * The shared instance for the older callers, which hold no App. When getInstance(App) has not
     * run yet, it is made and opened with the application of the context that
     * Utils.getInstance().initUtils was given.
     */
    public static DBManager getInstance(){

        if(db == null){
            Context ctx = Utils.getInstance().getCtx();
            if(ctx == null){
                throw new IllegalStateException("DBManager.getInstance(App) or Utils.getInstance().initUtils(context) has not run");
            }
            // The cast throws ClassCastException if the application object is not an App.
            return getInstance((App) ctx.getApplicationContext());
        }
        return db;
    }

    /**
     * 开启数据库
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        // Each call builds a new helper. getWritableDatabase creates the file or upgrades it as
        // needed, running onCreate or onUpgrade before it returns.
        helper = new DBManager.DatabaseHelper(app);
        mDB = helper.getWritableDatabase();
    }

    public void close() {
        if (helper != null) {
            // Closing the helper closes the database it opened, but mDB keeps its reference.
            // open() must run again before the data methods are used.
            helper.close();
        }
    }

    /**
     * 检查数据库文件是否存在
     * @param db_file_name 文件名
     * @return 返回TRUE 说明数据库文件存在
     * */
    public boolean checkDataBaseExists(String db_file_name) {
        // Resolves the name inside the app's database directory and checks only that the file
        // exists, not what it holds.
        File file = app.getDatabasePath(db_file_name);

        return file.exists();
    }

    /**
     * 判断某张表是否已经存在.
     *
     * @param db 传回数据库实例
     * @param table_name 要判断的数据表
     * @return 返回TRUE 说明数据表存在
     * */
    public boolean isTableExist(DBManager db, String table_name) {
        // Starts true and is cleared when no database is open or when sqlite_master lists no table
        // with that name.
        boolean isTableExist = true;

        // Checks the database of the instance passed in, not this one.
        if (db.getmDB() == null) {
            isTableExist = false;
        } else {
            // The name is bound as a parameter. For example, "selectors" gives a count of 1 once
            // onCreate has run, and an unknown name gives 0.
            Cursor c = db.getmDB().rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{String.valueOf(table_name)});
            // count(*) 总是返回一行，需要读取计数值
            if (!c.moveToFirst() || c.getInt(0) == 0) {
                isTableExist = false;
            }
            c.close();
        }
        return isTableExist;
    }

    /**
     * 判断某张表中是否存在指定列.
     *
     * @param tableName   数据表名称
     * @param columnName  指定列名
     * @return  返回TRUE则说明，该表存在那列
     */
    public boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {

        boolean result = false ;
        Cursor cursor = null ;

        try{
            //查询一行
            cursor = db.rawQuery( "PRAGMA table_info(" + tableName + ")", null);

            while (null != cursor && cursor.moveToNext()) {
                // Matching ignores case, so "Site_ID" matches site_id.
                if (columnName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    result = true ;
                    break ;
                }
            }

        }catch (Exception e){
            // Any error is logged and reported as false, so a failed check looks the same as a
            // missing column.
            Log.e(TAG , "checkColumnExists2..." + e.getMessage()) ;
        }finally{
            if(null != cursor && !cursor.isClosed()){
                cursor.close() ;
            }
        }

        return result ;
    }

    /**
     * 新建一条数据
     *
     * @param tableName   数据表名称
     * @param keys         字段名
     * @param data        字段值
     * @return 新纪录的id
     */
    public long insertData(String tableName, String[] keys, Object[] data, String[] types) {

        ContentValues cv = new ContentValues();

        // data and types must hold at least as many entries as keys.
        int count = keys.length;

        for (int i = 0; i < count; i++) {
            // "long" and "int" unbox the value, and any other type string stores it as a String. A
            // value whose class does not fit throws ClassCastException; for example, an Integer
            // with "long" fails.
            if (types[i].equals("long")) {
                cv.put(keys[i], (long) data[i]);
            } else if (types[i].equals("int")) {
                cv.put(keys[i], (int) data[i]);
            } else {
                cv.put(keys[i], (String) data[i]);
            }
        }
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return mDB.insert(tableName, null, cv);
    }

    /**
     * 新建一条数据，值都是文本
     *
     * @param tableName   数据表名称
     * @param keys         字段名
     * @param data        字段值, parallel to keys
     * @return 新纪录的id, or -1 when the insert fails
     */
    public long insertData(String tableName, String[] keys, String[] data) {

        ContentValues cv = new ContentValues();
        for (int i = 0; i < keys.length; i++) {
            cv.put(keys[i], data[i]);
        }
        return mDB.insert(tableName, null, cv);
    }

    /**
     * 删除一条数据
     *
     * @param tableName   数据表名称
     * @param rowId       在此表中的唯一编号
     * @return 是否成功删除
     */
    public boolean del(String tableName, String keyId, long rowId) {
        // The condition is built as text, for example keyId "_id" and rowId 5 give "_id=5".
        // Returns true when at least one row was deleted.
        return mDB.delete(tableName, keyId + "=" + rowId, null) > 0;
    }

    /**
     * 取出数据
     *
     * @param tableName   数据表名称
     * @param keys         字段名
     * @return
     */
    public Cursor getAll(String tableName, String[] keys) {
        // Returns null when no database is open. Otherwise it returns every row with the given
        // columns, and the caller must close the cursor.
        if (mDB != null) {
            return mDB.query(tableName, keys, null, null, null, null, null);
        } else {
            return null;
        }
    }

    /**
     * 为已存在的数据表添加一个字段。
     *
     * @param table_name  表的名字  例如： messages
     * @param new_key     字段名 例如：from_id
     * @param key_type     字段属性 例如：INT
     * @return 需要添加的字段在之前的表中没有赋初值，因此需要给此字段赋初值，然后进行一步操作。
     */
    public boolean addKeyForTable(String table_name,String new_key,String key_type, Object default_obj, String key_type_update) {
        boolean finished = true;

        // All checks and writes go through the static shared instance, not this object.
        if (db.isTableExist(db, table_name) == false) { // 检测指定数据表是否存在
            return false;
        }

        boolean isHaveColumn = db.checkColumnExists(db.getmDB(), table_name, new_key);



        // When the column already exists, the method returns true and leaves every row untouched.
        if (isHaveColumn == false){     // 需要添加列并赋初值

            // ADD COLUMN leaves every existing row null in the new column, so the loop below fills
            // each one.
            db.getmDB().execSQL("ALTER TABLE "+table_name+" ADD COLUMN "+new_key+" "+key_type);  // 添加一列

            // The table needs an _id column, because each null row is found again by _id.
            Cursor cursor = db.getmDB().query(table_name, new String[]{"_id",new_key}, new_key +" IS null", null, null,null, null);// 先得到所有该字段为null的行
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {     // 依次为每一个字段赋值

                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // default_obj is converted by key_type_update the same way updateData converts
                // values; for example, "int" with an Integer 0 stores 0.
                db.updateData(table_name,"_id", id, new String[]{new_key},
                        new Object[]{default_obj}, new String[]{key_type_update});

                cursor.moveToNext();
            }

            cursor.close();
        }

        // Returns false only when the table is missing.
        return finished;
    }

    /**
     * 根据rowId取出对应的一行数据
     *
     * @param tableName   数据表名称
     * @param keys         字段名
     * @param rowId       在此表中的唯一编号
     * @return
     * @throws SQLException
     */
    public Cursor getData(String tableName, String keyId, String[] keys,  long rowId) throws SQLException {
        // The cursor is moved to its first row. When no row matches, it is empty and positioned
        // after the last row, and the caller must close it.
        Cursor c = mDB.query(tableName, keys, keyId + "=" + rowId, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * 修改数据表，其中rowId是此条数据的id
     *
     * @param tableName   数据表名称
     * @param rowId       在此表中的唯一编号
     * @param keys         字段名
     * @param data        字段值
     * @return 是否修改成功
     */
    public boolean updateData(String tableName, String keyId, long rowId, String[] keys,  Object[] data, String[] types) {
        int count = keys.length;
        ContentValues cv = new ContentValues();

        for (int i = 0; i < count; i++) {
            if (types[i].equals("long")) {
                cv.put(keys[i], (long) data[i]);
            } else if (types[i].equals("int")) {
                cv.put(keys[i], (int) data[i]);
            } else {
                cv.put(keys[i], (String) data[i]);
            }
        }

        // Values are converted by types the same way insertData converts them, and the condition
        // is "keyId=rowId". Returns true when at least one row changed.
        return mDB.update(tableName, cv, keyId + "=" + rowId, null) > 0;
    }

    public SQLiteDatabase getmDB() {
        return mDB;
    }

    // 重新建立数据表
    public void recreateDB() {
        // The version arguments are ignored, because onUpgrade just reruns onCreate. Only missing
        // tables are created and no rows are removed.
        helper.onUpgrade(mDB, 0, 0);
    }

    /**
     * Both creating and upgrading go through onCreate.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // No table is dropped or altered, so a column added to a CREATE statement reaches an
            // existing file only through an ALTER, such as the one in addKeyForTable.
            onCreate(db);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {

            // The older screens' caches (FansFollowActivity, activity.UserActivity; Utils.clearUserData
            // drops and recreates them), made at once, since those screens read them right after open().
            for (String t : new String[] { "my_fans", "my_follows" }) {
                // Both tables get the same column list.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + t + "(_id INTEGER PRIMARY KEY, uid TEXT, nn TEXT, avatar TEXT, tags TEXT, lat TEXT, lng TEXT, sex TEXT);");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS my_taglist(_id INTEGER PRIMARY KEY, tid TEXT, avatar TEXT, aid TEXT, nn TEXT, cms TEXT, tag TEXT, cont TEXT, img TEXT, time TEXT, fwd TEXT, pub TEXT, isfwd TEXT, iscms TEXT);");

            // The CREATE statements run here, so the tables exist before onCreate returns and
            // open() finishes.
                    db.execSQL("CREATE TABLE IF NOT EXISTS offline( _id INTEGER PRIMARY KEY, tags TEXT, cont TEXT, priv INTEGER, imgs TEXT, time INTEGER, created_via INTEGER);");

                    // One row per site configuration, holding the patterns, prefixes and request
                    // settings stored as text or integers.
                    db.execSQL("CREATE TABLE IF NOT EXISTS selectors(_id INTEGER PRIMARY KEY," +

                                "site_id INTEGER," +
                                "site_name TEXT, " +
                                "channel_id TEXT," +


                                "link_pattern TEXT," +
                                "link_prefix TEXT, " +
                                "home_page TEXT," +

                                "title_pattern TEXT ," +
                                "author_pattern TEXT ," +
                                "content_pattern TEXT , " +
                                "extra_pattern TEXT, " +

                                "tags_pattern TEXT,"+

                                "source TEXT ," +
                                "priority INTEGER ," +

                                "wrapper TEXT ," +
                                "wrapper_style TEXT ," +
                                "user_agent TEXT , " +
                                "is_keep_title INTEGER, " +
                                "remove_eles TEXT, " +
                                "img_prefix TEXT, " +
                                "img_src TEXT);");

                    // Stores the app and selector version numbers as integers.
                    db.execSQL("CREATE TABLE IF NOT EXISTS updateRecord(_id INTEGER PRIMARY KEY,app_ver INTEGER, selector_ver INTEGER);");


        }



    }





}
