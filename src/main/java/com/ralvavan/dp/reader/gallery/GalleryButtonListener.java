package com.ralvavan.dp.reader.gallery;

/**
 * Told when a button of the GalleryNavigationBar is pressed.
 */
public interface GalleryButtonListener {

    /**
     * Each method answers one button of the bar. A bar shows only one of the gallery and
     * fullscreen buttons.
     */
    void onQuitButtonPressed();

    void onGalleryButtonPressed();

    void onFullscreenButtonPressed();

    void onDetailButtonPressed();
}
