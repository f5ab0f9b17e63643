/*
 * Links the local annotation store on the device with a distant one through a
 * SynchronizationManager. The distant store comes from a factory class that the settings name and
 * that is loaded by reflection. The public methods pass the user and application ids straight to
 * the manager.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;

/**
 * Synchronizes the annotations of the local store with the distant store that the settings'
 * factory makes.
 */
public class AnnotationSynchronizationService {

    private final SynchronizationManager _synchronizationManager;

    public AnnotationSynchronizationService(Context context, AnnotationsSettings settings) {
        SynchronizationServiceFactory factory;
        try {
            // Needs the named class's public no-argument constructor; a class that is not a
            // SynchronizationServiceFactory fails the cast with a ClassCastException.
            factory = (SynchronizationServiceFactory) Class.forName(settings.getSynchServiceClassName()).newInstance();
        } catch (ReflectiveOperationException e) {
            // Class-not-found, instantiation and access failures all come out as
            // IllegalArgumentException, with the cause kept.
            throw new IllegalArgumentException("No synchronization factory " + settings.getSynchServiceClassName(), e);
        }
        // The distant store is made first, from the settings' own map, then the local store.
        _synchronizationManager = new SynchronizationManager(factory.createDistantEntities(context, settings.getDistantSettings()),
                new LocalAnnotationsEntities(context));
    }

    public boolean hasDistantChanges(String userId, String appId) {
        return _synchronizationManager.hasDistantChanges(userId, appId);
    }

    public void synchronize(String userId, String appId) {
        _synchronizationManager.synchronize(userId, appId);
    }
}
