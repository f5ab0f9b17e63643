package com.ralvavan.utils.share;

/**
 * The share services that a DefaultShare can be limited to.
 */
public class ShareServiceFactory {

    public enum ShareServiceEnum {
        /**
         * DefaultShare checks this package for installation and sends the intent to it.
         */
        GMAIL("com.google.android.gm");

        private final String _packageName;

        ShareServiceEnum(String packageName) {
            _packageName = packageName;
        }

        /**
         * @return the package of the app that gives the service
         */
        public String getPackageName() {
            return _packageName;
        }
    }
}
