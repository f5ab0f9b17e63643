/*
 * Opens the kioskkit.db SQLite database through ORMLite, creates one table per model class, and
 * hands out one lazily built SuperDao per model. A version change is not migrated: onUpgrade drops
 * every table and recreates them empty, which discards all stored rows. The Issue and Source DAOs
 * also drop and recreate their triggers the first time they are requested. Those triggers
 * therefore exist only after a caller has asked for the matching DAO through this helper.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

class KioskKitDataController extends OrmLiteSqliteOpenHelper {

    private static final String KioskKitDataBaseName = "kioskkit.db";
    /**
     * Raising this number makes an existing install go through onUpgrade, which wipes all data.
     */
    private static final int KioskKitDatabaseVersion = 36;

    /**
     * Each DAO field stays null until its getter first runs. The getter then keeps the DAO for the
     * life of this helper instance.
     */
    private SuperDao<Issue, String> issueDao;
    private SuperDao<Title, String> titleDao;
    private SuperDao<Product, String> productDao;
    private SuperDao<Source, String> sourceDao;
    private SuperDao<StoreModel, String> storeModelDao;
    private SuperDao<StoreElement, String> storeElementDao;
    private SuperDao<FeaturedItem, String> featuredItemDao;
    private SuperDao<Category, String> categoryDao;
    private SuperDao<CategoryTitle, Integer> categoryTitleDao;
    private SuperDao<CategoryIssue, Integer> categoryIssueDao;

    public static final boolean CHECK_UI_THREAD = false;

    public KioskKitDataController(Context context) {
        // The null argument is the cursor factory, so SQLite's default factory is used.
        super(context, KioskKitDataBaseName, null, KioskKitDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // If one createTable fails, only the tables before it exist. The exception is only
        // printed, so the caller gets no error.
        try {
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Source.class);
            TableUtils.createTable(connectionSource, Issue.class);
            TableUtils.createTable(connectionSource, Title.class);
            TableUtils.createTable(connectionSource, StoreModel.class);
            TableUtils.createTable(connectionSource, StoreElement.class);
            TableUtils.createTable(connectionSource, FeaturedItem.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, CategoryTitle.class);
            TableUtils.createTable(connectionSource, CategoryIssue.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int olderVersion, int newerVersion) {
        try {
            // Join tables are dropped before Category, which they refer to. The true argument
            // tells TableUtils to ignore errors such as a missing table, so tables absent in the
            // old version do not stop the upgrade.
            TableUtils.dropTable(connectionSource, CategoryIssue.class, true);
            TableUtils.dropTable(connectionSource, CategoryTitle.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, FeaturedItem.class, true);
            TableUtils.dropTable(connectionSource, Source.class, true);
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Issue.class, true);
            TableUtils.dropTable(connectionSource, Title.class, true);
            TableUtils.dropTable(connectionSource, StoreElement.class, true);
            TableUtils.dropTable(connectionSource, StoreModel.class, true);
            // Recreating through onCreate leaves the same empty schema that a fresh install gets.
            onCreate(database);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public SuperDao<Issue, String> getIssueDao() {
        if (issueDao == null) {
            issueDao = new SuperDao<Issue, String>(getConnectionSource(), Issue.class);

            // Dropping first makes this step repeatable: CREATE TRIGGER without IF NOT EXISTS
            // fails in SQLite when the trigger is already in the database, for example from an
            // earlier app start.
            Trigger trigger = new KeepOldKindValueTrigger();
            issueDao.execRaw(trigger.getTriggerDrop());
            issueDao.execRaw(trigger.getTriggerCreate());
        }
        return issueDao;
    }

    /**
     * Plain getters like this one only build and cache the DAO; they run no SQL of their own.
     */
    public SuperDao<Title, String> getTitleDao() {
        if (titleDao == null) {
            titleDao = new SuperDao<>(getConnectionSource(), Title.class);
        }
        return titleDao;
    }

    public SuperDao<Product, String> getProductDao() {
        if (productDao == null) {
            productDao = new SuperDao<>(getConnectionSource(), Product.class);
        }
        return productDao;
    }

    public SuperDao<Source, String> getSourceDao() {
        if (sourceDao == null) {
            sourceDao = new SuperDao<>(getConnectionSource(), Source.class);

            // Uses the same drop-then-create sequence as the Issue DAO, so a fresh helper can
            // reinstall this trigger without an error.
            Trigger trigger = new KeepSourceOldValuesTrigger();
            sourceDao.execRaw(trigger.getTriggerDrop());
            sourceDao.execRaw(trigger.getTriggerCreate());
        }
        return sourceDao;
    }

    public SuperDao<StoreModel, String> getStoreModelDao() {
        if (storeModelDao == null) {
            storeModelDao = new SuperDao<StoreModel, String>(getConnectionSource(), StoreModel.class);
        }
        return storeModelDao;
    }

    public SuperDao<StoreElement, String> getStoreElementDao() {
        if (storeElementDao == null) {
            storeElementDao = new SuperDao<StoreElement, String>(getConnectionSource(), StoreElement.class);
        }
        return storeElementDao;
    }

    public SuperDao<FeaturedItem, String> getFeaturedItemDao() {
        if (featuredItemDao == null) {
            featuredItemDao = new SuperDao<FeaturedItem, String>(getConnectionSource(), FeaturedItem.class);
        }
        return featuredItemDao;
    }

    public SuperDao<Category, String> getCategoryDao() {
        if (categoryDao == null) {
            categoryDao = new SuperDao<Category, String>(getConnectionSource(), Category.class);
        }
        return categoryDao;
    }

    public SuperDao<CategoryTitle, Integer> getCategoryTitleDao() {
        if (categoryTitleDao == null) {
            categoryTitleDao = new SuperDao<CategoryTitle, Integer>(getConnectionSource(), CategoryTitle.class);
        }
        return categoryTitleDao;
    }

    public SuperDao<CategoryIssue, Integer> getCategoryIssueDao() {
        if (categoryIssueDao == null) {
            categoryIssueDao = new SuperDao<CategoryIssue, Integer>(getConnectionSource(), CategoryIssue.class);
        }
        return categoryIssueDao;
    }

}
