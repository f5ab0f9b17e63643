package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Source;

/**
 * A source of an issue as the kiosk shows it: with whether it is downloading and whether its
 * document can be read, as they were when the issue controller last looked.
 */
public class SourceKiosk extends Source {

    private static final long serialVersionUID = 1L;

    /**
     * Both are false until setDownloadState is first called. They are a snapshot and do not follow
     * the download afterwards.
     */
    private boolean _downloading;
    private boolean _readable;

    public SourceKiosk(Source source) {
        super(source);
    }

    public boolean isDownloading() {
        return _downloading;
    }

    public boolean isReadable() {
        return _readable;
    }

    public void setDownloadState(boolean downloading, boolean readable) {
        _downloading = downloading;
        _readable = readable;
    }
}
