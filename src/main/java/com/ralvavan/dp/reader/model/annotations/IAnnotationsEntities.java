package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.List;

/**
 * One annotation store, local or distant: the annotations, the date of the last change of each
 * issue's annotations (reference caches, keyed "appId#userId" and the issue id), and the date of
 * the last synchronization (application caches, keyed "appId#userId"). Annotations are stored
 * under their id and their parent "userId#issueId".
 */
public interface IAnnotationsEntities {

    Repository<IAnnotation> getAnnotationRepository();

    Repository<IReferenceCaches> getReferenceCachesRepository();

    Repository<IApplicationCaches> getApplicationCachesRepository();

    /**
     * The records of one kind. The criteria name the columns id, parent, ref_id, user_id,
     * modification_date and deleted.
     */
    interface Repository<T> {

        List<T> find(ObjectCriteria criteria);

        /**
         * @return the first record with this id, or null
         */
        T findOneById(String id);

        /**
         * @return a new record, not yet saved
         */
        T create();

        /**
         * Adds the record, or replaces the one with the same key.
         */
        void save(T entity);

        void delete(T entity);
    }
}
