package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue as the kiosk shows it: a copy of the stored issue, with its sources as SourceKiosk.
 */
public class IssueKiosk extends Issue {

    private static final long serialVersionUID = 1L;

    private final List<SourceKiosk> _sourcesKiosk = new ArrayList<SourceKiosk>();

    public IssueKiosk(Issue issue) {
        // Every field of the issue is copied, so that the copy is the issue wherever one is used.
        try {
            // Only fields declared in Issue itself are read. Statics belong to the class and are
            // skipped. setAccessible reaches the private ones.
            for (Field field : Issue.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // The value is assigned by reference, so the copy shares any mutable objects
                    // with the issue.
                    field.set(this, field.get(issue));
                }
            }
        } catch (IllegalAccessException e) {
            // Turned unchecked so the constructor declares no exception.
            throw new IllegalStateException(e);
        }
        // With no foreign sources the list stays empty, and getSourceKiosk then always returns
        // null.
        if (issue.getForeignSources() != null) {
            for (Source source : issue.getForeignSources()) {
                _sourcesKiosk.add(new SourceKiosk(source));
            }
        }
    }

    public List<SourceKiosk> getSourcesKiosk() {
        return _sourcesKiosk;
    }

    /**
     * @return The source of that id, null when the issue has none.
     */
    public SourceKiosk getSourceKiosk(String sourceId) {
        for (SourceKiosk source : _sourcesKiosk) {
            // The first source with a matching id is returned.
            if (source.getId().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }
}
