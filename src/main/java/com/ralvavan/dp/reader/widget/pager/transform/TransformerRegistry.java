/*
 * Lazily created single registry mapping nine transition types to one transformer object each.
 * getTransformer hands out that shared object, so orientation or fade settings made on it affect
 * every caller of that type. A type with no entry returns null.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import com.ralvavan.dp.reader.model.PageTransition;

import java.util.HashMap;
import java.util.Map;

public class TransformerRegistry {

    private static TransformerRegistry instance = null;

    private Map<PageTransition.TransitionType, AbstractPageTransformer> transformers;


    private TransformerRegistry() {
        initTransformers();
    }

    private void initTransformers() {
        transformers = new HashMap<PageTransition.TransitionType, AbstractPageTransformer>();

        transformers.put(PageTransition.TransitionType.PUSH, new PushTransformer());
        transformers.put(PageTransition.TransitionType.REVEAL, new SlideFadeTransformer());
        transformers.put(PageTransition.TransitionType.MOVE_IN, new MoveInTransformer());
        transformers.put(PageTransition.TransitionType.DISSOLVE, new DissolveTransformer());
        transformers.put(PageTransition.TransitionType.CROSSFADE, new CrossfadeTransformer());
        transformers.put(PageTransition.TransitionType.FADE_THROUGH_BLACK, new FadeThroughBlackTransformer());

        transformers.put(PageTransition.TransitionType.PAGE_CURL, new PageCurlTransformer());
        transformers.put(PageTransition.TransitionType.PAGE_CURL_REVERSE, new PageCurlReverseTransformer());
        transformers.put(PageTransition.TransitionType.FLIP, new FlipTransformer());
    }

    /**
     * The first call constructs the registry and fills the map, and later calls return that same
     * object.
     */
    public static TransformerRegistry getInstance() {
        if (instance == null) {
            instance = new TransformerRegistry();
        }

        return instance;
    }


    public AbstractPageTransformer getTransformer(PageTransition.TransitionType type) {

        if (transformers == null) {
            initTransformers();
        }

        // HashMap accepts a null key, so a null type returns null here and does not throw.
        AbstractPageTransformer transformer = transformers.get(type);

        return transformer;
    }

}
