/*
 * Declares the operations a note and bookmark button bar offers to its controller, and the
 * callbacks it raises when its buttons are tapped or the counter needs refreshing.
 */
package com.ralvavan.dp.reader.gui.quickaction;

public interface ActionButtonsContract {

	void hide();

	void show();

	void setNumberOfNotes(int numberOfNotes);

	void setBookmarkChecked(boolean checked);

	void addListener(OnActionButtonListener listener);

	void removeListener(OnActionButtonListener listener);

	void flashButtons();

	interface OnActionButtonListener {

		void openNotes();

		void openCreateNote();

		void toggleBookmark();

		void refreshCounter();
	}

}
