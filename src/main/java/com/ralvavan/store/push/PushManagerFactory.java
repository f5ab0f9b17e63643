package com.ralvavan.store.push;

import android.content.Context;

/**
 * Gives the push manager of a push store.
 */
public final class PushManagerFactory {

    /**
     * The push stores.
     */
    public enum PushStoreProfile {
        GOOGLE
    }

    private PushManagerFactory() {
    }

    public static PushManager createPushManager(Context context, PushStoreProfile pushStoreProfile) {
        switch (pushStoreProfile) {
            case GOOGLE:
            // Every profile gets the Google manager, including any later one added without its own
            // case.
            default:
                return new GooglePushManager(context);
        }
    }
}
