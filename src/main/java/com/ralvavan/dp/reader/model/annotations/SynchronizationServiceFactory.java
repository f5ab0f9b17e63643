package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;

import java.util.Map;

/**
 * Makes the distant annotation store of one service. Implementations are named in
 * AnnotationsSettings and built through their public no-argument constructor.
 */
public interface SynchronizationServiceFactory {

    /**
     * Builds a new distant store from the settings given; which keys it reads is up to each
     * implementation.
     */
    IAnnotationsEntities createDistantEntities(Context context, Map<String, Object> distantSettings);
}
