/*
 * Keeps a bookmark toggle button in step with the annotations manager and the page on screen, and
 * opens a dialog listing all bookmarks. The constructor registers every listener. A
 * feature-visibility listener loads bookmarks on a background task and shows them in a grid
 * dialog. A modification listener updates the toggle and shows a toast. Two page listeners refresh
 * the checked state. A button listener toggles the bookmark of the current page. hasBookmark is
 * the check they all share: one page in portrait, two in landscape.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.annotations.PageInfoJsonBuilder;
import com.ralvavan.dp.reader.engine.FeatureRequestListener;
import com.ralvavan.dp.reader.engine.GlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemFactory;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

public class BookmarkQuickActions {

	private ReaderView readerView;
	private AnnotationsManager annotationsManager;
	private Activity activity;
	private QuickActionButton actions;
	/**
	 * Non-null from the start of a load until its dialog has been shown. While it is set, further
	 * visibility requests are ignored, so only one dialog is built at a time.
	 */
	private AsyncTask<Object, Object, List<com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem>> bookmarkLoadTask = null;

	public BookmarkQuickActions(Activity activity,
			final AnnotationsManager annotationsManager, ReaderView readerView,
			QuickActionButton actions) {
		this.activity = activity;
		this.actions = actions;
		this.readerView = readerView;
		this.annotationsManager = annotationsManager;

		DispatchListenersManager.getInstance().addListener(
				FeatureRequestListener.class, new FeatureRequestListener() {

					@Override
					public void requestToggleFeatureWithAnimation(int feature,
							Object data) {
					}

					@Override
					public void requestFeatureVisibility(int feature,
							boolean visible, boolean animated, Object data) {
						// Now, display the bookmarks (the annotations feature, 6)
						if (feature == 6 && visible && bookmarkLoadTask == null) {
							// doInBackground builds the items off the UI thread. onPostExecute
							// runs on the UI thread, so views and the dialog are created there.
							bookmarkLoadTask = new AsyncTask<Object, Object, List<AnnotationItem>>() {
								@Override
								protected List<AnnotationItem> doInBackground(
										Object... params) {
									return loadBookmarks(params);
								}

								@Override
								protected void onPostExecute(
										List<AnnotationItem> result) {
									showBookmarks(result);
								}

								protected List<AnnotationItem> loadBookmarks(
										Object... params) {
									// Builds one item per bookmark, in the order the manager
									// returns them. With no bookmarks the list is empty, and the
									// dialog then shows its empty layout.
									List<AnnotationItem> bookmarks = new ArrayList<AnnotationItem>();
									for (IAnnotation a : annotationsManager
											.getBookmarks()) {
										AnnotationItem item = AnnotationItemFactory
												.create(BookmarkQuickActions.this.readerView
														.getContext(),
														BookmarkQuickActions.this.readerView
																.getAVEDocument(),
														a);
										bookmarks.add(item);
									}
									return bookmarks;
								}

								protected void showBookmarks(
										List<AnnotationItem> result) {
									final BookmarkAdapter adapter = new BookmarkAdapter(
											BookmarkQuickActions.this.activity,
											BookmarkQuickActions.this.annotationsManager,
											result,
											BookmarkItemView.class);
									View bookmarksView = BookmarkQuickActions.this.activity
											.getLayoutInflater()
											.inflate(
													AppResources.layout.afdpreader_layout_bookmarks_dialog,
													null);
									GridView list = (GridView) bookmarksView
											.findViewById(AppResources.id.list_bookmarks);
									// When the adapter has no items the GridView hides itself and
									// shows this layout in its place.
									list.setEmptyView(bookmarksView
											.findViewById(AppResources.id.empty_bookmarks_layout));

									AlertDialog.Builder builder = new AlertDialog.Builder(
											BookmarkQuickActions.this.activity);
									builder.setView(bookmarksView);

									// The dialog is created before the click listener is set,
									// because the listener dismisses it.
									final AlertDialog dialog = builder
											.create();

									list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {
											// The item is read from the adapter at click time, so
											// positions stay correct after rows are deleted with
											// their delete buttons.
											AnnotationItem item = (AnnotationItem) parent
													.getAdapter().getItem(
															position);
											IAnnotation a = item
													.getAnnotation();
											// Jumps to the location stored in the bookmark, then
											// closes the dialog.
											BookmarkQuickActions.this.readerView
													.goToLocation(a
															.getLocation());
											dialog.dismiss();
										}
									});

									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();

									dialog.show();
									// Cleared only after the dialog is shown, which lets the next
									// visibility request start a new load.
									bookmarkLoadTask = null;
								}
							};
							bookmarkLoadTask.execute();
						}
					}
				});

		this.annotationsManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {

			@Override
			public void onLoaded() {
				BookmarkQuickActions.this.actions
						.setBookmarkChecked(hasBookmark());
			}

			@Override
			public void onAnnotationUpdated(IAnnotation annotation,
					AnnotationsManager.ModificationType modification) {
				// -1 means no toast. Only a New or Deleted bookmark sets a message; other
				// annotation types and other modifications stay silent.
				int textRes = -1;
				if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
					BookmarkQuickActions.this.actions
							.setBookmarkChecked(BookmarkQuickActions.this
									.hasBookmark());
					// The flash comes after the checked state is updated, so the new state is what
					// appears.
					BookmarkQuickActions.this.actions.flashButtons();

					if (modification == AnnotationsManager.ModificationType.Deleted) {
						textRes = AppResources.string.afdpreader_unbookmark_this_page;
					} else if (modification == AnnotationsManager.ModificationType.New) {
						textRes = AppResources.string.afdpreader_bookmark_this_page;
					}
				}

				if (textRes != -1) {
					Toast.makeText(
							BookmarkQuickActions.this.readerView.getContext(),
							textRes, Toast.LENGTH_SHORT).show();
				}

			}
		});

		this.readerView.getGlobalListener().addListener(
				new GlobalListener.PageInArticleListener() {
					@Override
					public void onGoToPageInArticle(LayoutContainer container,
							int index, int article) {
						// Read after navigation, so it is the bookmark state of the page just
						// reached. The bar flashes only when that page is bookmarked; otherwise it
						// stays faded.
						boolean hadBookmark = hasBookmark();
						BookmarkQuickActions.this.actions
								.setBookmarkChecked(hasBookmark());
						if (hadBookmark) {
							BookmarkQuickActions.this.actions.flashButtons();
						}
					}
				});

		this.readerView.getGlobalListener().addListener(
				new GlobalListener.PageLoadedListener() {

					@Override
					public void onPageLoaded(LayoutContainer container) {
						// Once a page has loaded, the checked state is re-read without a flash.
						BookmarkQuickActions.this.actions
								.setBookmarkChecked(hasBookmark());
					}
				});

		this.actions.addListener(new QuickActionButton.OnQuickActionListener() {

			@Override
			public void onTriggered() {
				// Toggles the bookmark of the current page, passing its display caption and a JSON
				// description of the page. The button's checked state is not set here.
				annotationsManager.toggleBookmark(BookmarkQuickActions.this.readerView.getCurrentPageReference(), SpreadHelper.getPageCaptionForDisplay(BookmarkQuickActions.this.readerView.getCurrentLayoutContainer().getPageModel()), PageInfoJsonBuilder.buildPageInfoJson(BookmarkQuickActions.this.readerView));
			}
		});

	}

	/**
	 * In portrait only the current page is checked. In landscape, pages 0 and 1 are both checked
	 * and either bookmark counts: for example, left page unmarked and right page marked gives
	 * true. The second lookup runs only when the first finds nothing.
	 */
	private boolean hasBookmark() {
		boolean hasMark = false;

		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			hasMark = this.annotationsManager.getBookmark(readerView
					.getCurrentPageReference()) != null;
		} else {
			boolean firstPageBookmark = this.annotationsManager
					.getBookmark(readerView.getPageReferenceAt(0)) != null;

			if (!firstPageBookmark) {
				hasMark = this.annotationsManager.getBookmark(readerView
						.getPageReferenceAt(1)) != null;
			} else {
				hasMark = firstPageBookmark;
			}
		}

		return hasMark;
	}
}
