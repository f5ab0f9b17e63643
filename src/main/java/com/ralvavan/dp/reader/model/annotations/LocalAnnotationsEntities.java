/*
 * Keeps annotations, reference caches and application caches in three tables of one SQLite file.
 * Each table is an anonymous Table subclass that maps its interface to columns (toValues), back
 * from a row (fromCursor), and to the values of its primary key (getKey). The shared Table code
 * does the querying, replacing saves and deletes by key. SQLiteOpenHelper opens the file lazily on
 * the first read or write and runs onCreate once, when the file is new. Composite keys join ids
 * with '#', and save and delete build them the same way so both reach the same row.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation store kept on the device: an SQLite database in the application's databases
 * folder, so that bookmarks and notes outlive the reader and the application.
 */
public class LocalAnnotationsEntities extends SQLiteOpenHelper implements IAnnotationsEntities {

    private static final String DATABASE_NAME = "annotations.db";

    /**
     * Key clause columns and the order of getKey's values must agree, since the values fill the
     * placeholders in turn.
     */
    private final Repository<IAnnotation> _annotations = new Table<IAnnotation>("annotations", "id=? AND parent=?") {
        @Override
        public IAnnotation create() {
            // Returns a note that is not yet saved; callers set the ids before saving, because the
            // key is built from them.
            return new Annotation(AnnotationTypeEnum.NOTE);
        }

        @Override
        protected String[] getKey(IAnnotation annotation) {
            // For id "n1", user "u1" and issue "i9" this gives {"n1", "u1#i9"}, matching "id=? AND
            // parent=?".
            return new String[] {annotation.getId(), annotation.getUserId() + "#" + annotation.getIssueId()};
        }

        @Override
        protected ContentValues toValues(IAnnotation annotation) {
            ContentValues values = new ContentValues();
            values.put("id", annotation.getId());
            // Parent is built the same way as in getKey; if the two differed, delete would miss
            // the row that save wrote.
            values.put("parent", annotation.getUserId() + "#" + annotation.getIssueId());
            values.put("ref_id", annotation.getIssueId());
            values.put("user_id", annotation.getUserId());
            values.put("type", annotation.getType().getValue());
            values.put("path", annotation.getPath());
            values.put("title", annotation.getTitle());
            values.put("note", annotation.getNote());
            values.put("metadata", annotation.getMetadata());
            values.put("creation_date", annotation.getCreationDate());
            values.put("modification_date", annotation.getModificationDate());
            // A deleted mark stays a row, so find and findOneById still return marked annotations;
            // only delete removes the row.
            values.put("deleted", annotation.isDeleted() ? 1 : 0);
            return values;
        }

        @Override
        protected IAnnotation fromCursor(Cursor cursor) {
            // Looks up the enum constant by its stored number; when no constant matches, type
            // stays null and the annotation is built with it.
            AnnotationTypeEnum type = null;
            for (AnnotationTypeEnum value : AnnotationTypeEnum.values()) {
                if (value.getValue() == cursor.getInt(cursor.getColumnIndexOrThrow("type"))) {
                    type = value;
                }
            }
            IAnnotation annotation = new Annotation(type);
            // Parent is not read back; it is rebuilt from the user and issue ids whenever the
            // annotation is saved again.
            annotation.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            annotation.setIssueId(cursor.getString(cursor.getColumnIndexOrThrow("ref_id")));
            annotation.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            annotation.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
            annotation.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            annotation.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            annotation.setMetadata(cursor.getString(cursor.getColumnIndexOrThrow("metadata")));
            annotation.setCreationDate(cursor.getLong(cursor.getColumnIndexOrThrow("creation_date")));
            annotation.setModificationDate(cursor.getLong(cursor.getColumnIndexOrThrow("modification_date")));
            annotation.isDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0);
            return annotation;
        }
    };

    /**
     * One row per application, user and issue: id holds "appId#userId" and ref_id the issue id.
     */
    private final Repository<IReferenceCaches> _referenceCaches = new Table<IReferenceCaches>("reference_caches", "id=? AND ref_id=?") {
        @Override
        public IReferenceCaches create() {
            return new ReferenceCaches();
        }

        @Override
        protected String[] getKey(IReferenceCaches referenceCaches) {
            // For application "a", user "u1" and issue "i9" this gives {"a#u1", "i9"}.
            return new String[] {referenceCaches.getAppId() + "#" + referenceCaches.getUserId(), referenceCaches.getRefId()};
        }

        @Override
        protected ContentValues toValues(IReferenceCaches referenceCaches) {
            ContentValues values = new ContentValues();
            values.put("id", referenceCaches.getAppId() + "#" + referenceCaches.getUserId());
            values.put("ref_id", referenceCaches.getRefId());
            values.put("app_id", referenceCaches.getAppId());
            values.put("user_id", referenceCaches.getUserId());
            values.put("modification_date", referenceCaches.getModificationDate());
            return values;
        }

        @Override
        protected IReferenceCaches fromCursor(Cursor cursor) {
            // Uses the concrete ReferenceCaches class because IReferenceCaches has getters only.
            ReferenceCaches referenceCaches = new ReferenceCaches();
            referenceCaches.setRefId(cursor.getString(cursor.getColumnIndexOrThrow("ref_id")));
            referenceCaches.setAppId(cursor.getString(cursor.getColumnIndexOrThrow("app_id")));
            referenceCaches.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            referenceCaches.setModificationDate(cursor.getLong(cursor.getColumnIndexOrThrow("modification_date")));
            return referenceCaches;
        }
    };

    /**
     * One row per application and user, keyed by "appId#userId" alone.
     */
    private final Repository<IApplicationCaches> _applicationCaches = new Table<IApplicationCaches>("application_caches", "id=?") {
        @Override
        public IApplicationCaches create() {
            return new ApplicationCaches();
        }

        @Override
        protected String[] getKey(IApplicationCaches applicationCaches) {
            return new String[] {applicationCaches.getAppId() + "#" + applicationCaches.getUserId()};
        }

        @Override
        protected ContentValues toValues(IApplicationCaches applicationCaches) {
            ContentValues values = new ContentValues();
            values.put("id", applicationCaches.getAppId() + "#" + applicationCaches.getUserId());
            values.put("app_id", applicationCaches.getAppId());
            values.put("user_id", applicationCaches.getUserId());
            values.put("synchronization_date", applicationCaches.getSynchronizationDate());
            return values;
        }

        @Override
        protected IApplicationCaches fromCursor(Cursor cursor) {
            IApplicationCaches applicationCaches = new ApplicationCaches();
            applicationCaches.setAppId(cursor.getString(cursor.getColumnIndexOrThrow("app_id")));
            applicationCaches.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            applicationCaches.setSynchronizationDate(cursor.getLong(cursor.getColumnIndexOrThrow("synchronization_date")));
            return applicationCaches;
        }
    };

    public LocalAnnotationsEntities(Context context) {
        this(context, DATABASE_NAME);
    }

    /**
     * @param databaseName the file of the store in the application's databases folder
     */
    public LocalAnnotationsEntities(Context context, String databaseName) {
        // Holding the application context keeps the helper from retaining a shorter-lived one;
        // null selects the default cursor factory, and the schema version is 1.
        super(context.getApplicationContext(), databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Primary keys match each table's key clause, so CONFLICT_REPLACE in save replaces the row
        // that delete would remove.
        db.execSQL("CREATE TABLE annotations (id TEXT NOT NULL, parent TEXT NOT NULL, ref_id TEXT, user_id TEXT, type INTEGER, path TEXT, "
                + "title TEXT, note TEXT, metadata TEXT, creation_date INTEGER, modification_date INTEGER, deleted INTEGER, PRIMARY KEY (id, parent))");
        db.execSQL("CREATE TABLE reference_caches (id TEXT NOT NULL, ref_id TEXT NOT NULL, app_id TEXT, user_id TEXT, modification_date INTEGER, "
                + "PRIMARY KEY (id, ref_id))");
        db.execSQL("CREATE TABLE application_caches (id TEXT PRIMARY KEY, app_id TEXT, user_id TEXT, synchronization_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public Repository<IAnnotation> getAnnotationRepository() {
        return _annotations;
    }

    @Override
    public Repository<IReferenceCaches> getReferenceCachesRepository() {
        return _referenceCaches;
    }

    @Override
    public Repository<IApplicationCaches> getApplicationCachesRepository() {
        return _applicationCaches;
    }

    /**
     * The records of one table, each under the key that the where clause names.
     */
    private abstract class Table<T> implements Repository<T> {

        private final String _name;
        /**
         * Holds as many placeholders as getKey returns values.
         */
        private final String _keyClause;

        Table(String name, String keyClause) {
            _name = name;
            _keyClause = keyClause;
        }

        protected abstract String[] getKey(T entity);

        protected abstract ContentValues toValues(T entity);

        protected abstract T fromCursor(Cursor cursor);

        @Override
        public List<T> find(ObjectCriteria criteria) {
            // The criteria's where clause and parameters go to SQLite as given, so they must use
            // this table's column names.
            return query(criteria.getStringConditions(), criteria.getParams());
        }

        @Override
        public T findOneById(String id) {
            // Matches on id alone; for annotations and reference caches id is only half the key,
            // so several rows can match and the first SQLite returns is taken, in no set order.
            List<T> entities = query("id=?", new String[] {id});
            return entities.isEmpty() ? null : entities.get(0);
        }

        @Override
        public void save(T entity) {
            // Inserts, or replaces the row with the same primary key, so a second save of one
            // record updates it rather than adding a copy.
            getWritableDatabase().insertWithOnConflict(_name, null, toValues(entity), SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void delete(T entity) {
            // Removes the row with this record's key; a record never saved removes nothing.
            getWritableDatabase().delete(_name, _keyClause, getKey(entity));
        }

        private List<T> query(String selection, String[] selectionArgs) {
            List<T> entities = new ArrayList<T>();
            // Null columns selects all of them, which fromCursor needs because
            // getColumnIndexOrThrow throws on a missing column.
            Cursor cursor = getReadableDatabase().query(_name, null, selection, selectionArgs, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    entities.add(fromCursor(cursor));
                }
            } finally {
                // Runs even when fromCursor throws, so a failed read does not leave the cursor
                // open.
                cursor.close();
            }
            return entities;
        }
    }

    /**
     * The mutable record that the application caches table creates and reads back.
     */
    private static class ApplicationCaches implements IApplicationCaches {

        private String _appId;
        private String _userId;
        private long _synchronizationDate;

        @Override
        public String getAppId() {
            return _appId;
        }

        @Override
        public void setAppId(String appId) {
            _appId = appId;
        }

        @Override
        public String getUserId() {
            return _userId;
        }

        @Override
        public void setUserId(String userId) {
            _userId = userId;
        }

        @Override
        public long getSynchronizationDate() {
            return _synchronizationDate;
        }

        @Override
        public void setSynchronizationDate(long synchronizationDate) {
            _synchronizationDate = synchronizationDate;
        }
    }
}
