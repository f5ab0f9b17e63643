/*
 * Keeps one user's annotations for one issue in an in-memory CQEngine collection and answers
 * bookmark and note queries from it. The collection is loaded in the background from the
 * annotation repository. Bookmarks get an ID built from their page reference, so each page holds
 * at most one bookmark, while notes get random IDs. save and delete update the memory collection
 * immediately, notify the registered listeners, and then persist the change on a background task
 * along with a reference-cache entry. Deletes are written as a flag, and the load query filters
 * flagged rows out. Timestamps use the device clock plus any network time difference measured at
 * construction, and synchronize reloads the collection when the server reported changes.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralvavan.dp.reader.model.R;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.googlecode.cqengine.CQEngine;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.compound.CompoundIndex;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.logical.And;
import com.googlecode.cqengine.query.logical.Not;
import com.googlecode.cqengine.query.option.OrderByOption;
import com.googlecode.cqengine.query.option.QueryOption;
import com.googlecode.cqengine.query.simple.Equal;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnnotationsManager {

    /**
     * Listeners are notified on each completed load and on each change. The copy-on-write list
     * lets a listener add or remove listeners while a notification loop iterates over a snapshot.
     */
    protected CopyOnWriteArrayList<AnnotationsModificationListener> _annotationsModificationListeners = new CopyOnWriteArrayList<AnnotationsModificationListener>();
    protected String _issueId = "";
    protected String _userId = "";
    protected String _currentPage;
    protected boolean _isRightToLeft;

    /**
     * Used by synchronize to post the reload.
     */
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * Milliseconds added to System.currentTimeMillis by getDateWithLocalOffset. It stays 0 unless
     * the measured network difference exceeds the threshold checked in the constructor.
     */
    protected long _timeDiff = 0;

    /**
     * Null until the first background load completes, then replaced wholesale by each reload;
     * isInitialized reports this state.
     */
    private IndexedCollection<IAnnotation> _annotations;
    /**
     * Non-null only while a load is running, which lets load ignore calls made in the meantime.
     */
    protected AsyncTask<Object, Object, IndexedCollection<IAnnotation>> _loadingTask;
    /**
     * Null when no settings were given, which turns synchronize into a no-op.
     */
    protected AnnotationSynchronizationService _synchClient;
    protected AnnotationsSettings _annotationsSettings;
    protected IAnnotationsEntities _annotationsEntities;
    protected Context _context;
    protected String _appId;

    /**
     * Passed to listeners with each saved or deleted annotation: save reports New or Updated, and
     * delete reports Deleted.
     */
    public static enum ModificationType {
        New,
        Updated,
        Deleted,
    }

    /**
     * True once a load has stored the collection. Before that, query methods that check
     * _annotations return empty results, or null in the case of getNotes(String).
     */
    public boolean isInitialized() {
        return _annotations != null;
    }

    /**
     * Constructor of AnnotationsManager
     * @param context
     * @param annotationsSettings
     * @param issueId
     * @param userId
     * @param annotationsEntities
     * @param counter
     */
    public AnnotationsManager(Context context,
                              AnnotationsSettings annotationsSettings,
                              String issueId,
                              String userId,
                              IAnnotationsEntities annotationsEntities,
                              boolean counter) {
        _context = context;
        _annotationsSettings = annotationsSettings;
        _annotationsEntities = annotationsEntities;

        _issueId = issueId;
        _userId = userId;

        // Null or empty ids become "", so the load query never binds null. An empty issue id also
        // makes load skip the repository and produce an empty collection.
        _userId = TextUtils.isEmpty(_userId) ? "" : _userId;
        _issueId = TextUtils.isEmpty(_issueId) ? "" : _issueId;
        // The package name scopes synchronization and the reference cache entries written by
        // internalSave.
        _appId = context.getApplicationContext().getPackageName();

        _annotationsModificationListeners = new CopyOnWriteArrayList<AnnotationsModificationListener>();
        if (_annotationsSettings != null) {
            _synchClient = new AnnotationSynchronizationService(context, _annotationsSettings);
        }

        // Sort order used by the bookmark and note listings: section, then spread, then page. With
        // counter set, pages within a spread come out in descending order; for example, bookmarks
        // on pages 0 and 1 of spread 3 list as page 1, then page 0.
        _orderByPageLocation = QueryFactory.orderBy(
                QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_ARTICLE_LOCATION),
                QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_SPREAD_LOCATION),
                counter ? QueryFactory.descending(IAnnotationAttributes.ANNOTATION_PAGE_LOCATION)
                        : QueryFactory.ascending(IAnnotationAttributes.ANNOTATION_PAGE_LOCATION)
        );

        // Runs asynchronously, so _timeDiff can still be 0 for annotations stamped right after
        // construction.
        DeviceUtils.getNetworkDateDifferenceAsync(new DeviceUtils.OnCheckDateDifferenceListener() {
            @Override
            public void onDateDifferenceChecked(long diff) {
                // Differences up to 600000 ms (ten minutes) are ignored and leave _timeDiff at 0.
                // Larger ones are applied to every later timestamp, and the user is asked to turn
                // on automatic date.
                if (Math.abs(diff) > 600000) {
                    _timeDiff = diff;
                    Toast.makeText(_context, R.string.annot_date_innacurate_please_enable_automatic_date, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Starts the background load; data is available only after onLoaded fires or isInitialized
        // turns true.
        load();
    }

    /**
     * Loads asynchronously the annotations of the current issue and user
     */
    protected void load() {
        // A request made while a load is in flight is dropped, not queued, so at most one load
        // task runs at a time.
        if (_loadingTask == null) {
            _loadingTask = new AsyncTask<Object, Object, IndexedCollection<IAnnotation>>() {
                @Override
                protected IndexedCollection<IAnnotation> doInBackground(Object... params) {
                    // A fresh collection is built each time and swapped in at the end, so readers
                    // keep seeing the previous one until the load completes.
                    IndexedCollection<IAnnotation> annotations = CQEngine.newInstance();
                    // The compound index on type and path and the hash index on ID back the
                    // type/reference and ID lookups below.
                    annotations.addIndex(CompoundIndex.onAttributes(IAnnotationAttributes.ANNOTATION_TYPE, IAnnotationAttributes.ANNOTATION_REFERENCE));
                    annotations.addIndex(HashIndex.onAttribute(IAnnotationAttributes.ANNOTATION_ID));

                    // With no issue id nothing is read, and the result is an empty but valid
                    // collection.
                    if (!TextUtils.isEmpty(_issueId)) {
                        annotations.addAll(
                                _annotationsEntities.getAnnotationRepository()
                                        .find(new ObjectCriteria() {
                                            @Override
                                            public String getStringConditions() {
                                                // Deleted rows are excluded here, which keeps
                                                // deletes flagged by internalSave out of memory
                                                // after a reload.
                                                return "ref_id=? and user_id=? and deleted=0";
                                            }

                                            @Override
                                            public String[] getParams() {
                                                return new String[] {_issueId, _userId};
                                            }
                                        })
                        );
                    }

                    return annotations;
                }

                @Override
                protected void onPostExecute(IndexedCollection<IAnnotation> annotations) {
                    // Runs on the UI thread. The reference is swapped before listeners are told,
                    // so onLoaded handlers already see the new data.
                    _annotations = annotations;
                    // Cleared before notifying, so a listener may call load again and start a new
                    // task.
                    _loadingTask = null;
                    performLoaded();
                }
            };
            _loadingTask.execute();
        }
    }

    /**
     * Returns the annotations matching the given predicate
     * @param predicate
     * @return
     */
    public List<IAnnotation> getAnnotations(Query<IAnnotation> predicate) {
        // Results are copied into a new list. A null predicate yields an empty list rather than
        // all annotations.
        List<IAnnotation> annotations = new ArrayList<IAnnotation>();
        if (predicate != null) {
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate);
            for (IAnnotation annotation : it) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Returns the annotations matching the given predicate, sorted by the given order
     * @param predicate
     * @return
     */
    public List<IAnnotation> getAnnotations(Query<IAnnotation> predicate, QueryOption<IAnnotation> order) {
        List<IAnnotation> annotations = new ArrayList<IAnnotation>();
        if (predicate != null) {
            // Same as above, with the single order option wrapped into CQEngine query options.
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate, QueryFactory.queryOptions(order));
            for (IAnnotation annotation : it) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Adds specific AnnotationsModificationListener to AnnotationsManager
     * @param listener
     */
    public void addModificationListener(AnnotationsModificationListener listener) {
        if (_annotationsModificationListeners == null) {
            return;
        }
        // The contains check keeps a listener from being registered, and therefore notified,
        // twice.
        if (!_annotationsModificationListeners.contains(listener)) {
            _annotationsModificationListeners.add(listener);
        }
    }

    /**
     * Removes specified AnnotationsModificationListener from AnnotationManager
     * @param listener
     */
    public void removeModificationListener(AnnotationsModificationListener listener) {
        if (_annotationsModificationListeners == null) {
            return;
        }
        _annotationsModificationListeners.remove(listener);
    }

    /**
     *
     * @param annotation
     * @param type modification type
     */
    private void performAnnotationUpdated(IAnnotation annotation, ModificationType type) {
        // Runs synchronously on the calling thread, in registration order.
        for (AnnotationsModificationListener annotationsModificationListener : this._annotationsModificationListeners) {
            annotationsModificationListener.onAnnotationUpdated(annotation, type);
        }
    }

    /**
     * Notify all listeners that the annotations have been loaded
     */
    private void performLoaded() {
        for (AnnotationsModificationListener annotationsModificationListener : this._annotationsModificationListeners) {
            annotationsModificationListener.onLoaded();
        }
    }

    /**
     * Listener for annotations being updated
     */
    public interface AnnotationsModificationListener {
        void onLoaded();

        void onAnnotationUpdated(IAnnotation baseAnnotation, AnnotationsManager.ModificationType modificationType);
    }

    /**
     *
     * @param sectionIndex
     * @param spreadIndex
     * @param pageIndex
     * @return
     */
    private String getPageReference(int sectionIndex, int spreadIndex, int pageIndex) {
        // The shared builder is cleared first, and toString copies its contents, so the returned
        // string stays valid after later calls. For 2, 5, 1 the result is "2/5/1".
        _stringBuilder.setLength(0);
        _stringBuilder.append(sectionIndex);
        _stringBuilder.append("/");
        _stringBuilder.append(spreadIndex);
        _stringBuilder.append("/");
        _stringBuilder.append(pageIndex);
        return _stringBuilder.toString();
    }

    /**
     * Gets the bookmark associated to specified page
     * @param sectionIndex section index (article position)
     * @param spreadIndex spread index position
     * @param pageIndex page index position
     * @return IAnnotation
     */
    public IAnnotation getBookmark(int sectionIndex, int spreadIndex, int pageIndex) {
        // For section 2, spread 5, page 1 this looks up the ID "BOOKMARK#2/5/1".
        String pageReference = getPageReference(sectionIndex, spreadIndex, pageIndex);
        return getBookmark(pageReference);
    }

    /**
     * Gets the bookmark associated to a specific page reference
     * @param pageReference page reference
     * @return IAnnotation
     */
    public IAnnotation getBookmark(String pageReference) {
        IAnnotation result = null;
        if (_annotations != null && !TextUtils.isEmpty(pageReference)) {
            // Bookmark IDs are the page reference with the "BOOKMARK#" prefix, so an exact ID
            // match finds the single bookmark of that page.
            final And predicate = QueryFactory.and(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue()),
                    QueryFactory.equal(IAnnotationAttributes.ANNOTATION_ID, "BOOKMARK#" + pageReference));
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate);
            // uniqueResult throws when nothing matches, hence the size check. IDs stay unique
            // because save replaces an annotation that has the same ID.
            if (it.size() > 0) {
                result = it.uniqueResult();
            }
        }
        return result;
    }

    /**
     *
     * @param pageReference
     * @return List<IAnnotation> (all bookmarks whose page reference starts with the given one, e.g. "2/5/" for both pages of a spread)
     */
    public List<IAnnotation> getBookmarks(String pageReference) {
        List<IAnnotation> list = new ArrayList<IAnnotation>();
        if (_annotations != null && !TextUtils.isEmpty(pageReference)) {
            // The whole given text is used as an ID prefix, so "2/5/" matches "2/5/0" and "2/5/1"
            // but not "2/50/0".
            final And predicate = QueryFactory.and(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue()),
                    QueryFactory.startsWith(IAnnotationAttributes.ANNOTATION_ID, "BOOKMARK#" + pageReference));
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate);
            if (it.size() > 0) {
                for (IAnnotation iAnnotation : it) {
                    list.add(iAnnotation);
                }
            }
        }
        return list;
    }

    /**
     * Causes all bookmarks to be returned in this annotation manager, ordered by page location
     * @return
     */
    public List<IAnnotation> getBookmarks() {
        List<IAnnotation> list = new ArrayList<IAnnotation>();
        if (_annotations != null) {
            // Only the type is filtered, and results follow _orderByPageLocation.
            final Equal predicate = QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue());
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate, QueryFactory.queryOptions(_orderByPageLocation));
            for (IAnnotation annotation : it) {
                list.add(annotation);
            }
        }
        return list;
    }

    /**
     * Returns all notes for the active user in this annotation manager
     * @return List<IAnnotation>
     */
    public List<IAnnotation> getNotes() {
        List<IAnnotation> list = new ArrayList<IAnnotation>();
        if (_annotations != null) {
            final Equal predicate = QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.NOTE.getValue());
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate, QueryFactory.queryOptions(_orderByPageLocation));
            for (IAnnotation iAnnotation : it) {
                list.add(iAnnotation);
            }
        }

        // Comparator treats all notes as equal, so the page location order is kept
        Collections.sort(list, new Comparator<IAnnotation>() {
            @Override
            public int compare(IAnnotation o1, IAnnotation o2) {
                return 0;
            }
        });

        return list;
    }

    /**
     * syncs annotations with server
     */
    public void synchronize() {
        // Without a sync client, meaning no settings were given at construction, nothing happens.
        if (_synchClient != null) {
            // The distant-change check runs before the exchange, and its result decides whether
            // memory is reloaded afterwards.
            boolean hasChanges = _synchClient.hasDistantChanges(_userId, _appId);
            _synchClient.synchronize(_userId, _appId);
            if (hasChanges) {
                // The reload is posted to _handler instead of being called directly, so load runs
                // on the handler's thread. If a load is already running, the posted call is
                // ignored.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        }
    }

    /**
     * Creates a new bookmark for the specified page
     * @param pageReference page reference
     * @param annotTitle title of annotation
     * @param annotMetadata
     * @return IAnnotation
     */
    public IAnnotation createBookmark(String pageReference, String annotTitle, String annotMetadata) {
        // Only builds the object; nothing is stored or announced until it is passed to save.
        IAnnotation bookmark = new Annotation(AnnotationTypeEnum.BOOKMARK);
        bookmark.setPath(pageReference);
        // The ID is derived from the page reference. Saving a new bookmark for a page that already
        // has one therefore replaces the existing entry as an Updated change.
        bookmark.setId("BOOKMARK#" + pageReference);

        // Both dates use the offset clock, and the modification date is overwritten again when
        // internalSave persists it.
        bookmark.setModificationDate(getDateWithLocalOffset());
        bookmark.setCreationDate(getDateWithLocalOffset());

        bookmark.setIssueId(_issueId);
        bookmark.setUserId(_userId);
        bookmark.setTitle(annotTitle);
        bookmark.setMetadata(annotMetadata);
        return bookmark;
    }

    /**
     * Creates a note for the specified page
     * @param pageReference
     * @param annotId title of the note
     * @param annotTitle text of the note
     * @param annotMetadata
     * @return IAnnotation
     */
    public IAnnotation createNote(String pageReference, String annotId, String annotTitle, String annotMetadata) {
        IAnnotation bookmark = new Annotation(AnnotationTypeEnum.NOTE);
        bookmark.setPath(pageReference);
        // A random UUID makes each note distinct, so saving one always counts as New.
        bookmark.setId(UUID.randomUUID().toString());

        bookmark.setIssueId(_issueId);
        bookmark.setUserId(_userId);
        // annotId is stored as the title and annotTitle as the note text. getNotes(String) returns
        // only annotations whose title has a value.
        bookmark.setTitle(annotId);

        bookmark.setModificationDate(getDateWithLocalOffset());
        bookmark.setCreationDate(getDateWithLocalOffset());

        bookmark.setNote(annotTitle);
        bookmark.setMetadata(annotMetadata);
        return bookmark;
    }

    /**
     * Returns a list of notes for a specific page
     * @param sectionIndex
     * @param spreadIndex
     * @param pageIndex
     * @return List<IAnnotation>
     */
    public List<IAnnotation> getNotes(int sectionIndex, int spreadIndex, int pageIndex) {
        String pageReference = getPageReference(sectionIndex, spreadIndex, pageIndex);
        return getNotes(pageReference);
    }

    /**
     * Returns a list of annotations for a specific page reference
     * @param pageReference
     * @return List<IAnnotation>
     */
    public List<IAnnotation> getNotes(String pageReference) {
        // Returns null, not an empty list, when nothing is loaded or the reference is empty, so
        // callers must check for null.
        List<IAnnotation> list = null;
        if (_annotations != null && !TextUtils.isEmpty(pageReference)) {
            list = new ArrayList<IAnnotation>();
            // Matches non-bookmark annotations whose path equals the reference exactly and whose
            // title has a value, ordered by location.
            final And predicate = QueryFactory.and(
                    QueryFactory.and(
                            QueryFactory.not(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue())),
                            QueryFactory.equal(IAnnotationAttributes.ANNOTATION_REFERENCE, pageReference)),
                    QueryFactory.has(IAnnotationAttributes.ANNOTATION_TITLE));
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate, QueryFactory.queryOptions(_orderByPageLocation));
            for (IAnnotation iAnnotation : it) {
                list.add(iAnnotation);
            }
        }
        return list;
    }

    /**
     * Returns all annotations that are not bookmarks in this annotation manager
     * @return List<IAnnotation>
     */
    public List<IAnnotation> getAnnotationsAndNotes() {
        List<IAnnotation> list = new ArrayList<IAnnotation>();
        if (_annotations != null) {
            // Returns everything except bookmarks, ordered by location.
            final Not predicate = QueryFactory.not(QueryFactory.equal(IAnnotationAttributes.ANNOTATION_TYPE, AnnotationTypeEnum.BOOKMARK.getValue()));
            ResultSet<IAnnotation> it = _annotations.retrieve(predicate, QueryFactory.queryOptions(_orderByPageLocation));
            for (IAnnotation iAnnotation : it) {
                list.add(iAnnotation);
            }
        }
        return list;
    }

    /**
     * Returns the live collection itself, not a copy, or null before the first load. Changes made
     * through it bypass persistence and listener notification.
     */
    public IndexedCollection<IAnnotation> getAnnotations() {
        return _annotations;
    }

    /**
     * Saves a specific annotation
     * @param annotation
     */
    private void internalSave(final IAnnotation annotation) {
        // Each save runs on its own AsyncTask; the caller has already updated the in-memory state
        // and notified listeners.
        new AsyncTask<IAnnotation, Object, Object>() {
            @Override
            protected Object doInBackground(IAnnotation... annots) {
                try {
                    IAnnotation annot = annots[0];
                    if (annot != null) {
                        // This refreshes the date from create with the offset-corrected
                        // device clock.
                        long now = getDateWithLocalOffset();
                        annot.setModificationDate(now);

                        // Deleted annotations are saved too, carrying their deleted flag. The row
                        // stays in the repository, but load skips it.
                        _annotationsEntities.getAnnotationRepository().save(annot);

                        // Records the modification date of the annotation just saved, keyed by
                        // app, user and issue.
                        ReferenceCaches refCache = new ReferenceCaches();
                        refCache.setAppId(_appId);
                        refCache.setUserId(_userId);
                        refCache.setRefId(_issueId);
                        refCache.setModificationDate(annot.getModificationDate());

                        _annotationsEntities.getReferenceCachesRepository().save(refCache);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(annotation);
    }

    /**
     * Gets the IAnnotation corresponding to the passed in id
     * @param annotationId
     * @return {@link IAnnotation}
     */
    public IAnnotation getAnnotation(String annotationId) {
        // Served by the hash index on ID. _annotations is read directly here, so the first load
        // must have completed before this is called.
        final Equal predicate = QueryFactory.equal(IAnnotationAttributes.ANNOTATION_ID, annotationId);
        ResultSet<IAnnotation> it = _annotations.retrieve(predicate);
        // Returns null when no annotation has the ID.
        return it.size() > 0 ? it.uniqueResult() : null;
    }

    /**
     * Method that allows to save an annotation
     * Call of this method will add it in memory and in db
     * @param annotation {@link IAnnotation}
     */
    public void save(IAnnotation annotation) {
        if (_annotations != null) {
            // If the same instance is saved again, the type stays Updated and the instance is
            // neither removed nor re-added.
            ModificationType modification = ModificationType.Updated;
            // Looking for annotation to update if exists
            IAnnotation current = getAnnotation(annotation.getId());
            // An unknown ID adds the annotation as New.
            if (current == null) {
                modification = ModificationType.New;
                _annotations.add(annotation);
            } else if (current != annotation) {
                modification = ModificationType.Updated;
                _annotations.remove(current);
                _annotations.add(annotation);
            }

            // Clears any deleted flag, so saving a previously deleted object restores it.
            annotation.isDeleted(false);

            // Persisting is queued before listeners run but completes later on a background
            // thread.
            internalSave(annotation);
            performAnnotationUpdated(annotation, modification);
        }
    }

    /**
     * Delete the given annotation
     * @param annotation {@link IAnnotation}
     */
    public void delete(IAnnotation annotation) {
        if (annotation != null) {
            // The stored instance is looked up by ID, so a copy with the same ID also deletes it;
            // unknown IDs are ignored.
            IAnnotation current = getAnnotation(annotation.getId());
            if (current != null) {
                // The flag is set on the stored object before it leaves memory, so both listeners
                // and the persisted row see it as deleted.
                current.isDeleted(true);
                _annotations.remove(current);
                performAnnotationUpdated(current, ModificationType.Deleted);
                internalSave(current);
            }
        }
    }

    /**
     * Toggles bookmark state on the specified page
     * @param pageReference
     * @param annotTitle
     * @param annotMetadata
     */
    public void toggleBookmark(String pageReference, String annotTitle, String annotMetadata) {
        // The application configuration's orientation decides whether the toggle acts on one page
        // or on the whole spread.
        Configuration config = _context.getApplicationContext().getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mode
            IAnnotation bookmark = getBookmark(pageReference);
            if (bookmark == null) {
                save(createBookmark(pageReference, annotTitle, annotMetadata));
            } else {
                delete(bookmark);
            }
        } else {
            // Landscape mode
            String basePageRef = pageReference.substring(0, pageReference.length() - 1);
            List<IAnnotation> bookmarks = getBookmarks(basePageRef);
            // Any bookmark on the spread causes all of them to be removed. Only when none exists
            // is one created, and then only for the given page.
            if (bookmarks != null && bookmarks.size() > 0) {
                for (IAnnotation bookmark : bookmarks) {
                    delete(bookmark);
                }
            } else {
                save(createBookmark(pageReference, annotTitle, annotMetadata));
            }
        }
    }

    /**
     * @return the current time corrected by the measured network date difference
     */
    public long getDateWithLocalOffset() {
        long date = System.currentTimeMillis();
        return date + _timeDiff;
    }

    public String getIssueId() {
        return _issueId;
    }

    /**
     * Stored as given, without the constructor's empty-string normalisation. It is used by the
     * next load and by annotations created or saved afterwards.
     */
    public void setIssueId(String newIssueId){
        _issueId = newIssueId;
    }

    public String getUserId() {
        return _userId;
    }

    /**
     * Like setIssueId, this affects the next load, later creates and saves, and synchronize.
     */
    public void setUserId(String newUserId) {
        _userId = newUserId;
    }

    public String getAppId() {
        return _appId;
    }

    /**
     * Used by internalSave and synchronize from then on.
     */
    public void setAppId(String appId) {
        _appId = appId;
    }

    /**
     * Scratch buffer reused by getPageReference.
     */
    StringBuilder _stringBuilder = new StringBuilder();
    /**
     * Built in the constructor from the counter flag.
     */
    protected OrderByOption<IAnnotation> _orderByPageLocation;
}
