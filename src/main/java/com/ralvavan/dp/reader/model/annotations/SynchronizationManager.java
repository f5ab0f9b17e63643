/*
 * Reconciles a user's annotation data for one application between two IAnnotationsEntities stores,
 * one distant and one local. Each side keeps an application caches record, keyed appId#userId,
 * whose synchronization date marks the last sync. Reference caches and annotations modified after
 * the local date are gathered from both sides, paired by id, and copied so that the newer
 * modification date wins. synchronize drives a run: it pairs reference caches by refId, calls
 * synchronizeIssue for each pair, reconciles the reference caches themselves, then writes a new
 * synchronization date. hasDistantChanges makes the same date comparison without writing anything.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.dao.ObjectCriteria;
import com.ralvavan.utils.dao.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SynchronizationManager {

	/**
	 * The two stores that every read and write goes to; the constructor sets them once, and
	 * synchronization writes to both.
	 */
	private IAnnotationsEntities _distantEntities;
	private IAnnotationsEntities _localEntities;

    public SynchronizationManager(IAnnotationsEntities distantEntities, IAnnotationsEntities localEntities) {
        _distantEntities = distantEntities;
        _localEntities = localEntities;
    }

    /**
     * Checks if some distant annotations have to be synchronized.
     */
    public boolean hasDistantChanges(String userId, String appId) {
        // A missing application caches record on either side counts as date 0. Example: a distant
        // date of 5000 with no local record compares 0 < 5000, so the result is true.
        boolean hasDistantChanges = false;

        IApplicationCaches distantData = getDistantApplicationCaches(appId, userId);
        IApplicationCaches localData = getLocalApplicationCaches(appId, userId);

        long distantSynchronizationDate = 0;
        long localSynchronizationDate = 0;

        if (distantData != null) {
            distantSynchronizationDate = distantData.getSynchronizationDate();
        }
        if (localData != null) {
            localSynchronizationDate = localData.getSynchronizationDate();
        }

        // With no distant date, both sides are compared as 0, so the result is false whatever the
        // local date holds.
        if (distantSynchronizationDate == 0) {
            localSynchronizationDate = 0;
        }

        if (localSynchronizationDate < distantSynchronizationDate) {
            hasDistantChanges = true;
        }

        return hasDistantChanges;
    }

    /**
     * Merges the local and distant reference caches and annotations of the user for the application.
     */
    public void synchronize(String userId, String appId) {
        // Variables
        IApplicationCaches distantData;
        IApplicationCaches localData;

        long localSynchronizationDate;
        long distantSynchronizationDate;

        long nextSynchronizationDate;

        List<IReferenceCaches> allDistantReferenceCaches = null;
        List<IReferenceCaches> allLocalReferenceCaches;

        HashMap<String, IssueCaches> issueCaches;

        // The clock offset from DeviceUtils is added to the device time to stamp the next
        // synchronization date, and offsets within ten minutes either way count as zero. Example:
        // an offset of 300000 ms becomes 0, while 900000 ms is kept and the date becomes now +
        // 900000.
        long timeDiff = DeviceUtils.getNetworkDateDifferenceSync();
        // less than 10 minutes
        if (Math.abs(timeDiff) <= 10 * 60 * 1000) {
            timeDiff = 0;
        }

        long unixDate = System.currentTimeMillis();

        nextSynchronizationDate = unixDate + timeDiff;

        // Nothing is read or written when either id is null or empty.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(appId)) {

            distantData = getDistantApplicationCaches(appId, userId);
            localData = getLocalApplicationCaches(appId, userId);

            localSynchronizationDate = 0;
            distantSynchronizationDate = 0;

            if (distantData != null) {
                distantSynchronizationDate = distantData.getSynchronizationDate();
            }
            if (localData != null) {
                localSynchronizationDate = localData.getSynchronizationDate();
            }

            // This uses the same date rule as hasDistantChanges. A distant date of 0 drops the
            // local date to 0, so every local reference cache and annotation modified after 0 is
            // gathered.
            if (distantSynchronizationDate == 0) {
                localSynchronizationDate = 0;
            }

            // Distant reference caches are fetched only when the distant date is newer. Otherwise
            // the list stays null, and every local cache found below is treated as missing on the
            // distant side.
            if (localSynchronizationDate < distantSynchronizationDate) {
                allDistantReferenceCaches = getDistantReferenceCaches(appId, userId, localSynchronizationDate);
            }

            allLocalReferenceCaches = getLocalReferenceCaches(userId, localSynchronizationDate);

            // Keyed by refId, each entry pairs the local and distant reference caches of one
            // issue. Distant entries go in first; each local one then fills in an existing entry
            // or starts a new one with no distant side.
            issueCaches = new HashMap<String, IssueCaches>();

            if (allDistantReferenceCaches != null) {
                for (IReferenceCaches distantRefCaches : allDistantReferenceCaches) {

                    IssueCaches ic = new IssueCaches(distantRefCaches.getRefId(), null, distantRefCaches);
                    issueCaches.put(distantRefCaches.getRefId(), ic);
                }
            }

            // The loop assumes the local repository returns a list, not null.
            for (IReferenceCaches localRefCaches : allLocalReferenceCaches) {
                IssueCaches ic = issueCaches.get(localRefCaches.getRefId());

                if (ic == null) {
                    ic = new IssueCaches(localRefCaches.getRefId(), localRefCaches, null);
                    issueCaches.put(localRefCaches.getRefId(), ic);
                } else {
                    ic.localReferenceCaches = localRefCaches;
                }
            }

            boolean hasLocalChanges = false;
            boolean hasDistantChanges = false;

            for (IssueCaches ic : issueCaches.values()) {
                // Annotations of the issue are reconciled before its reference caches, for every
                // refId found on either side.
                synchronizeIssue(userId, appId, ic.refId, localSynchronizationDate, distantSynchronizationDate);

                // A side that lacks the cache receives the other side's copy. When both are
                // present, the later modification date wins and equal dates change nothing.
                // Example: local 7000 and distant 9000 saves the distant cache locally.
                if (ic.localReferenceCaches == null) {
                    _localEntities.getReferenceCachesRepository().save(ic.distantReferenceCaches);
                    hasLocalChanges = true;
                } else if (ic.distantReferenceCaches == null) {
                    _distantEntities.getReferenceCachesRepository().save(ic.localReferenceCaches);
                    hasDistantChanges = true;
                } else {
                    long mdLocal = ic.localReferenceCaches.getModificationDate();
                    long mdDistant = ic.distantReferenceCaches.getModificationDate();

                    if (mdDistant > mdLocal) {
                        _localEntities.getReferenceCachesRepository().save(ic.distantReferenceCaches);
                        hasLocalChanges = true;
                    } else if (mdDistant < mdLocal) {
                        _distantEntities.getReferenceCachesRepository().save(ic.localReferenceCaches);
                        hasDistantChanges = true;
                    }
                }
            }

            // If anything was written to the distant side, a fresh application caches record
            // stamped with nextSynchronizationDate is saved to both stores, so their dates match
            // at the next comparison. If only local changes were made, the distant record is
            // copied to the local store.
            if ((hasDistantChanges && hasLocalChanges) || hasDistantChanges) {
                IApplicationCaches applicationCaches = _distantEntities.getApplicationCachesRepository().create();
                applicationCaches.setUserId(userId);
                applicationCaches.setAppId(appId);
                applicationCaches.setSynchronizationDate(nextSynchronizationDate);

                _distantEntities.getApplicationCachesRepository().save(applicationCaches);
                _localEntities.getApplicationCachesRepository().save(applicationCaches);

            } else if (hasLocalChanges) {
                _localEntities.getApplicationCachesRepository().save(distantData);
            }
        }
    }

	public IApplicationCaches getDistantApplicationCaches(String appId, String userId) {
		// Both stores key the record as appId, then "#", then userId; for app "a" and user "u" the
		// id is "a#u".
		return _distantEntities.getApplicationCachesRepository().findOneById(appId + "#" + userId);
	}

	public IApplicationCaches getLocalApplicationCaches(String appId, String userId) {
		return _localEntities.getApplicationCachesRepository().findOneById(appId + "#" + userId);
	}

	public List<IReferenceCaches> getDistantReferenceCaches(final String appId, final String userId, final long synchronizationDate) {

		// Matches the distant records whose id is appId#userId and whose modification date is
		// strictly after synchronizationDate.
		return _distantEntities.getReferenceCachesRepository().find(new ObjectCriteria() {
			{
				add(new QueryCondition("id", "EQ", appId + "#" + userId));
				add(new QueryCondition("modification_date", "GT", synchronizationDate));
			}
		});
	}

	public List<IReferenceCaches> getLocalReferenceCaches(final String userId, final long synchronizationDate) {

		// The local query binds userId as a parameter and writes the date into the condition text;
		// a date of 5000 gives "user_id=? AND modification_date>5000".
		return _localEntities.getReferenceCachesRepository().find(new ObjectCriteria() {

			@Override
			public String getStringConditions() {
				return "user_id=?" + " AND modification_date>" + synchronizationDate;
			}

			@Override
			public String[] getParams() {
				return new String[] { userId };
			}

		});

	}

	public List<IAnnotation> getAnnotationsAfterDate(final String userId, final String issueId, final long unixDate) {

		// Returns null only when both ids are empty. Otherwise it returns the distant annotations
		// whose parent is userId#issueId (user first) and whose modification date is strictly
		// after unixDate. Example: user "u" and issue "r" match parent "u#r".
		List<IAnnotation> ret = null;

		if (TextUtils.isEmpty(issueId) && TextUtils.isEmpty(userId)) {
			return ret;
		}

		ObjectCriteria objectCriteria = new ObjectCriteria() {
			{
				add(new QueryCondition("parent", "EQ", userId + "#" + issueId));
				add(new QueryCondition("modification_date", "GT", unixDate));
			}
		};

		ret = _distantEntities.getAnnotationRepository().find(objectCriteria);

		return ret;
	}

    /**
     * Reconciles the annotations of one reference, refId, between both stores, looking only at
     * annotations modified after localSynchronisationDate.
     */
    public void synchronizeIssue(String userId, String appId, String refId, long localSynchronisationDate, long distantSynchronizationDate) {

        List<IAnnotation> allDistantAnnotations = new ArrayList<IAnnotation>();
        Date dateofsynchro = new Date(localSynchronisationDate);

        // On recupere les annotations distants depuis la date de derniere synchro
        // das que la date de la derniere synchro stocke est inferiore a la date de synchro BDD
        if (localSynchronisationDate < distantSynchronizationDate || localSynchronisationDate == 0) {
            // A local date of 0 means no earlier sync, so distant annotations are read even when
            // the distant date is also 0; otherwise the list stays empty.
            allDistantAnnotations = getAnnotationsAfterDate(userId, refId, localSynchronisationDate);
        }

        // On recupere tous les annotations locales depuis la date de derniere synchro
        List<IAnnotation> allLocalAnnotations = _localEntities.getAnnotationRepository().find(new ObjectCriteria() {
            public String getStringConditions() {
                return "user_id=?" + " AND ref_id=? AND modification_date>" + localSynchronisationDate;
            }

            public String[] getParams() {
                return new String[] { userId, refId };
            }

        });

        // The loops below treat these results as the annotations present on only one side;
        // annotations present on both sides are handled by the id-matching loop instead.
        Collection<IAnnotation> onlyLocalAnnotations = CollectionsUtils.exclude(allLocalAnnotations, allDistantAnnotations);
        Collection<IAnnotation> onlyDistantAnnotations = CollectionsUtils.exclude(allDistantAnnotations, allLocalAnnotations);

        // Pairs annotations by id by scanning every local annotation for each distant one. The
        // distant copy wins only with a strictly later modification date, so equal dates push the
        // local copy to the distant store.
        for (IAnnotation distantAnnotation : allDistantAnnotations) {
            for (IAnnotation localAnnotation : allLocalAnnotations) {

                if (distantAnnotation.getId().equals(localAnnotation.getId())) {

                    if (distantAnnotation != null && localAnnotation != null) {
                        // keep the more recent
                        if (distantAnnotation.getModificationDate() > localAnnotation.getModificationDate()) {
                            _localEntities.getAnnotationRepository().save(distantAnnotation);
                        } else {
                            _distantEntities.getAnnotationRepository().save(localAnnotation);
                        }
                    } else {
                        _distantEntities.getAnnotationRepository().save(localAnnotation);
                    }
                }
            }
        }

        // Local-only annotations that are not deleted are sent to the distant store. A deleted one
        // created at or before the last sync is sent so the distant side records the deletion,
        // then removed locally. One created later cannot have been sent by an earlier sync, so it
        // is only removed locally.
        for (IAnnotation localAnnotation : onlyLocalAnnotations) {
            if (!localAnnotation.isDeleted()) {
                _distantEntities.getAnnotationRepository().save(localAnnotation);
            } else {
                if (localAnnotation.getCreationDate() <= localSynchronisationDate) {
                    _distantEntities.getAnnotationRepository().save(localAnnotation);
                    _localEntities.getAnnotationRepository().delete(localAnnotation);
                } else {
                    _localEntities.getAnnotationRepository().delete(localAnnotation);
                }
            }
        }

        // Distant-only annotations are mirrored locally: deleted ones are removed from the local
        // store, and the others are saved to it.
        for (IAnnotation distantAnnotation : onlyDistantAnnotations) {
            if (distantAnnotation.isDeleted()) {
                _localEntities.getAnnotationRepository().delete(distantAnnotation);
            } else {
                _localEntities.getAnnotationRepository().save(distantAnnotation);
            }
        }
    }

    /**
     * Pairs the local and distant reference caches of one refId. Either side may be null, and
     * entries built by synchronize always have at least one side set.
     */
    private static class IssueCaches {
        public String refId;
        public IReferenceCaches localReferenceCaches;
        public IReferenceCaches distantReferenceCaches;

        public IssueCaches(String refId, IReferenceCaches localReferenceCaches, IReferenceCaches distantReferenceCaches) {
            this.refId = refId;
            this.localReferenceCaches = localReferenceCaches;
            this.distantReferenceCaches = distantReferenceCaches;
        }
    }
}
