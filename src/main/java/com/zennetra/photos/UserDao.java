/*
 * Maps User objects to rows of the USER table for greenDAO's AbstractDao: createTable and
 * dropTable manage the schema, the two bindValues overloads write an entity's six fields into a
 * statement by position, and readKey and the readEntity pair read them back from a cursor. One
 * column order is shared by all of them: Properties ordinals 0 to 5, the CREATE TABLE columns,
 * bind indexes 1 to 6 and cursor offsets +0 to +5, so a new column must go in the same place in
 * each. uid lives in the _id INTEGER PRIMARY KEY, so a null uid lets SQLite pick the row id, which
 * updateKeyAfterInsert copies back into the entity.
 */
package com.zennetra.photos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zennetra.photos.bean.User;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER", written the way greenDAO's generator writes one. The key column is the
 * account's uid.
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, stored in "_id" rather than "UID"; it is a Long so
         * that null can mean "not stored yet".
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Uname = new Property(1, String.class, "uname", false, "UNAME");
        public final static Property Portrait = new Property(2, String.class, "portrait", false, "PORTRAIT");
        public final static Property AccessToken = new Property(3, String.class, "accessToken", false, "ACCESS_TOKEN");
        /**
         * Primitive long, matched by NOT NULL columns, so an unset time is stored as 0 and never
         * as NULL.
         */
        public final static Property ExpireTime = new Property(4, long.class, "expireTime", false, "EXPIRE_TIME");
        public final static Property CreateTime = new Property(5, long.class, "createTime", false, "CREATE_TIME");
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"UNAME\" TEXT," + // 1: uname
                "\"PORTRAIT\" TEXT," + // 2: portrait
                "\"ACCESS_TOKEN\" TEXT," + // 3: accessToken
                "\"EXPIRE_TIME\" INTEGER NOT NULL ," + // 4: expireTime
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 5: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // A reused statement keeps earlier bindings; clearing them makes every field skipped below
        // for being null go in as NULL rather than as the previous entity's value.
        stmt.clearBindings();

        Long uid = entity.getUid();
        // A null uid stays unbound, so the insert puts NULL into the INTEGER PRIMARY KEY and
        // SQLite assigns the next row id.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }

        String uname = entity.getUname();
        if (uname != null) {
            stmt.bindString(2, uname);
        }

        String portrait = entity.getPortrait();
        if (portrait != null) {
            stmt.bindString(3, portrait);
        }

        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(4, accessToken);
        }
        // Bind indexes are one-based: column ordinal plus one, so ordinal 4 binds at 5.
        stmt.bindLong(5, entity.getExpireTime());
        stmt.bindLong(6, entity.getCreateTime());
    }

    /**
     * Same binding for the platform statement type; both overloads must list the same columns in
     * the same order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }

        String uname = entity.getUname();
        if (uname != null) {
            stmt.bindString(2, uname);
        }

        String portrait = entity.getPortrait();
        if (portrait != null) {
            stmt.bindString(3, portrait);
        }

        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(4, accessToken);
        }
        stmt.bindLong(5, entity.getExpireTime());
        stmt.bindLong(6, entity.getCreateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, so its key is read at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // The two time columns are NOT NULL, so they are read without a null check.
        User entity = new User( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // uid
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uname
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // portrait
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accessToken
                cursor.getLong(offset + 4), // expireTime
                cursor.getLong(offset + 5) // createTime
        );
        return entity;
    }

    /**
     * Refills an existing entity in place, reading the same offsets in the same order as the
     * constructor call above.
     */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPortrait(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAccessToken(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setExpireTime(cursor.getLong(offset + 4));
        entity.setCreateTime(cursor.getLong(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        // _id aliases SQLite's rowid, so the new row id is the key: a User with null uid inserted
        // into an empty table gets rowId 1 and uid becomes 1.
        entity.setUid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key instead of throwing; hasKey below has no such check.
        if (entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(User entity) {
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets AbstractDao run updates on existing rows rather than only inserts.
        return true;
    }

}
