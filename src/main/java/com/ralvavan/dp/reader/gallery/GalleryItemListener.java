package com.ralvavan.dp.reader.gallery;

/**
 * Told when a thumbnail of the gallery is double tapped.
 */
public interface GalleryItemListener {

    /**
     * The thumbnail itself is passed, so its bitmap and the place of its picture can be read.
     */
    void onGalleryItemDoubleTapPressed(ImageGalleryItem item);
}
