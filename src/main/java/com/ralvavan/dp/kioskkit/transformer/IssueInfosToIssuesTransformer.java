/*
 * Converts the IssueInfo entries of one title into model objects ready for saving. transform()
 * builds one Issue per entry, one Source per SourceInfo of that entry, and the set of distinct
 * non-empty SKUs. The getters return null until transform() has run, and each call to transform()
 * replaces the previous results.
 */
package com.ralvavan.dp.kioskkit.transformer;

import android.text.TextUtils;

import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IssueInfosToIssuesTransformer {

    private List<Issue> issuesToSave;
    private List<Source> sourcesToSave;
    private Set<String> skusToUpdate;

    private Title title;
    private List<IssueInfo> issueInfoList;

    public IssueInfosToIssuesTransformer(Title title, List<IssueInfo> issueInfoList){
        this.title = title;
        this.issueInfoList = issueInfoList;

    }

    public List<Issue> getIssuesToSave() {
        return issuesToSave;
    }

    public List<Source> getSourcesToSave() {
        return sourcesToSave;
    }

    public Set<String> getSkusToUpdate() {
        return skusToUpdate;
    }

    public void transform(){
        issuesToSave = new ArrayList<Issue>();
        sourcesToSave = new ArrayList<Source>();
        skusToUpdate = new HashSet<String>();

        // A null or empty input list still leaves three empty collections rather than null.
        boolean isIssueListNotEmpty = issueInfoList != null && !issueInfoList.isEmpty();

        if(isIssueListNotEmpty){

            for (IssueInfo issueInfo : this.issueInfoList) {

                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title);

                issuesToSave.add(issue);

                for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                    Source source = new Source(issue, sourceInfo);
                    sourcesToSave.add(source);
                }

                // The set drops duplicates: two issues with SKU "A" and one with no SKU give a set
                // holding only "A".
                if((null != issue.getSku()) && (!TextUtils.isEmpty(issue.getSku()))){
                    skusToUpdate.add(issue.getSku());
                }
            }
        }

    }
}
