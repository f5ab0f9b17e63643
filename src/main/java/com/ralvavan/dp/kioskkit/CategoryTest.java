/*
 * Instrumentation test that links categories and issues many-to-many through the CategoryIssue
 * join table and checks that the controller resolves the links in both directions. setUp deletes
 * the database file, so the helper starts from empty tables on every run. The test creates two
 * categories, three issues and four links, and checks the row count after each batch. It then
 * checks both lookups against the counts the links imply.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.test.InstrumentationTestCase;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

public class CategoryTest extends InstrumentationTestCase {
    private KioskKitDataController _dataController;
    private KioskKitController controller;
    private Context context;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Sets the system property that ORMLite reads for its log level, so the SQL it runs shows
        // up in the log while the test runs.
        System.setProperty("com.j256.ormlite.logger.level", "DEBUG");

        context = getInstrumentation().getContext();
        // The database is deleted before the helper is built, so the tables start empty and the
        // exact size checks below hold. Rows left from an earlier run would push every count up.
        context.deleteDatabase("kioskkit.db");

        _dataController = new KioskKitDataController(context);
        // Both lookups under test go through this controller instead of the DAOs the rows were
        // written with.
        controller = KioskKitController.getInstance(context);
    }

    public void testCategory() {
        SuperDao<Category, String> categoryDao = _dataController.getCategoryDao();
        SuperDao<Issue, String> issueDao = _dataController.getIssueDao();
        SuperDao<CategoryIssue, Integer> categoryIssueDao = _dataController.getCategoryIssueDao();

        Category category1 = new Category();
        category1.setId("c1");
        category1.setName("category 1");
        categoryDao.create(category1);

        Category category2 = new Category();
        category2.setId("c2");
        category2.setName("category 2");
        categoryDao.create(category2);

        List<Category> categories = categoryDao.fetchAll();
        assertEquals(2, categories.size());

        Issue issue1 = new Issue();
        issue1.setId("i1");
        issue1.setName("issue 1");
        issue1.setPrice("10");
        issueDao.create(issue1);

        Issue issue2 = new Issue();
        issue2.setId("i2");
        issue2.setName("issue 2");
        issue2.setPrice("20");
        issueDao.create(issue2);

        Issue issue3 = new Issue();
        issue3.setId("i3");
        issue3.setName("issue 3");
        issue3.setPrice("30");
        issueDao.create(issue3);

        List<Issue> issues = issueDao.fetchAll();
        assertEquals(3, issues.size());

        // Category 1 gets issues 1, 2 and 3, and category 2 gets only issue 1, which gives four
        // link rows.
        CategoryIssue categoryIssue1 = new CategoryIssue();
        categoryIssue1.setCategory(category1);
        categoryIssue1.setIssue(issue1);
        categoryIssueDao.create(categoryIssue1);

        CategoryIssue categoryIssue2 = new CategoryIssue();
        categoryIssue2.setCategory(category1);
        categoryIssue2.setIssue(issue2);
        categoryIssueDao.create(categoryIssue2);

        CategoryIssue categoryIssue3 = new CategoryIssue();
        categoryIssue3.setCategory(category1);
        categoryIssue3.setIssue(issue3);
        categoryIssueDao.create(categoryIssue3);

        CategoryIssue categoryIssue4 = new CategoryIssue();
        categoryIssue4.setCategory(category2);
        categoryIssue4.setIssue(issue1);
        categoryIssueDao.create(categoryIssue4);

        List<CategoryIssue> categoryIssues = categoryIssueDao.fetchAll();
        assertEquals(4, categoryIssues.size());

        // Issue 1 is linked to both c1 and c2, so two categories are expected.
        List<Category> categoriesForIssue1 = controller.getCategoriesForIssue(issue1);
        assertEquals(2, categoriesForIssue1.size());

        // Category 1 is linked to i1, i2 and i3, so three issues are expected.
        List<Issue> issuesForCategory1 = controller.getIssuesForCategory(category1);
        assertEquals(3, issuesForCategory1.size());
    }

}
