/*
 * Connects a note and bookmark button bar to the annotations manager, the reader view and the
 * notes screen. The constructor flashes the bar, hides it when quick actions are disabled, and
 * registers six listener fields. unregister removes those same six instances. Page and annotation
 * events recount the notes on the visible page or spread, update the counter and the bookmark
 * toggle, and flash the bar. Button taps and create-note requests store extras in
 * ActivityExtraReference and start NotesActivity.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.common.QuickActionManager;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.annotations.PageInfoJsonBuilder;
import com.ralvavan.dp.reader.engine.GlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.pdf.customisation.SelectionCustomiser;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;

import java.util.ArrayList;
import java.util.List;

public class NoteQuickActions {

	private ReaderView readerView;
	private AnnotationsManager annotationsManager;
	private Activity activity;
	private ActionButtonsContract actionButtons;
	private AVEDocument document;
	/**
	 * Size of the last non-null list getNotes returned. openNotes uses it to choose the mode.
	 */
	private int noteCount;

	public NoteQuickActions(Activity activity, AnnotationsManager annotationsManager, ReaderView readerView, ActionButtonsContract actionButtons) {
		this.activity = activity;
		this.actionButtons = actionButtons;
		this.readerView = readerView;
		this.annotationsManager = annotationsManager;

		this.actionButtons.flashButtons();
		document = this.readerView.getAVEDocument();

		// Listeners are registered even when quick actions are disabled, so a later visibility
		// event can still show the bar.
		if (!QuickActionManager.getInstance().isEnabled()) {
			this.actionButtons.hide();
		}

		this.annotationsManager.addModificationListener(modificationListener);
		this.readerView.getGlobalListener().addListener(goToPageListener);
		this.readerView.getGlobalListener().addListener(pageChangeListener);
        this.actionButtons.addListener(actionButtonsListener);
        DispatchListenersManager.getInstance().addListener(SelectionCustomiser.OnCreateNoteRequest.class, createNoteRequestListener);
        DispatchListenersManager.getInstance().addListener(OnVisibilityChangeListener.class, visibilityListener);
	}

	/**
	 * Portrait returns the current page's notes. Landscape merges the notes of pages 0 and 1: for
	 * example, 2 and 3 notes give 5. A null list for page 0 is replaced by a new empty list so
	 * page 1's notes can still be appended, which means landscape never returns null.
	 */
	private List<IAnnotation> getNotes() {
		List<IAnnotation> notes;
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			    notes = this.annotationsManager.getNotes(this.readerView.getCurrentPageReference());
		} else {
			List<IAnnotation> annotationList = new ArrayList<IAnnotation>();
		
			notes=this.annotationsManager.getNotes(this.readerView.getPageReferenceAt(0));
			final List<IAnnotation> notes2=this.annotationsManager.getNotes(this.readerView.getPageReferenceAt(1));
			
			if(notes==null){
			    notes = annotationList;
		    }

			if(notes2!=null){
			    notes.addAll(notes2);
		    }

		}
		
		// Side effect: noteCount is updated whenever a list comes back. A null result keeps the
		// previous count.
		if(notes!=null){
			noteCount=notes.size();
		}
		return notes;
	}

	/**
	 * True if the current page (portrait), or either of pages 0 and 1 (landscape), has a bookmark.
	 * The second page is looked up only when the first has none.
	 */
	private boolean hasBookmark() {
		boolean hasMark=false;
		
	 	if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			 hasMark=this.annotationsManager.getBookmark(this.readerView.getCurrentPageReference())!=null;
		}else{
		
			final boolean firstPageBookmark=this.annotationsManager.getBookmark(this.readerView.getPageReferenceAt(0))!=null;
			 
			if(!firstPageBookmark){
				hasMark=this.annotationsManager.getBookmark(this.readerView.getPageReferenceAt(1))!=null;
			}else{
				hasMark=firstPageBookmark;
			}
			
		}
		
		return hasMark;
	}

	/**
	 * Field initializers run before the constructor body, so these listener instances already
	 * exist when the constructor registers them. They are the same objects unregister later
	 * removes.
	 */
	AnnotationsManager.AnnotationsModificationListener modificationListener = new AnnotationsManager.AnnotationsModificationListener() {

		@Override
		public void onLoaded() {
			// A null list leaves the counter as it was, but the bookmark toggle is always set.
			List<IAnnotation> notes = getNotes();
			if (notes != null) {
				actionButtons.setNumberOfNotes(notes.size());
			}

			actionButtons.setBookmarkChecked(hasBookmark());
		}

		@Override
		public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modification) {
			List<IAnnotation> notes = getNotes();
			// A non-bookmark change with a list updates the counter, and a bookmark change updates
			// the toggle; either case flashes. A non-bookmark change that gets a null list changes
			// nothing.
			if (notes != null && annotation.getType() != AnnotationTypeEnum.BOOKMARK) {
				actionButtons.setNumberOfNotes(notes.size());
				actionButtons.flashButtons();
			} else if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
				actionButtons.setBookmarkChecked(hasBookmark());
				actionButtons.flashButtons();
			}

			// -1 means no toast. New and Deleted notes or bookmarks each get a message; other
			// types and modification kinds stay silent.
			int textRes = -1;
			if (annotation.getType() == AnnotationTypeEnum.NOTE) {
				if (modification == AnnotationsManager.ModificationType.Deleted) {
					textRes = AppResources.string.note_deleted;
				} else if (modification == AnnotationsManager.ModificationType.New) {
					textRes = AppResources.string.note_added;
				}
			} else if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
				if (modification == AnnotationsManager.ModificationType.Deleted) {
					textRes = AppResources.string.afdpreader_unbookmark_this_page;
				} else if (modification == AnnotationsManager.ModificationType.New) {
					textRes = AppResources.string.afdpreader_bookmark_this_page;
				}
			}

			if (textRes != -1) {
				Toast.makeText(readerView.getContext(), textRes,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	GlobalListener.PageInArticleListener goToPageListener = new GlobalListener.PageInArticleListener() {
		@Override
		public void onGoToPageInArticle(LayoutContainer container, int index, int article) {
			final List<IAnnotation> notes = getNotes();
			// Flashes when a count was obtained or the page has a bookmark. In landscape getNotes
			// never returns null, so there it always flashes.
			boolean needAnim = false;
			if (notes != null) {
				needAnim = true;
				actionButtons.setNumberOfNotes(notes.size());
			}

			boolean hadBookmark = hasBookmark();
			actionButtons.setBookmarkChecked(hasBookmark());
			if (needAnim || hadBookmark) {
				actionButtons.flashButtons();
			}
		}
	};

	GlobalListener.PageLoadedListener pageChangeListener = new GlobalListener.PageLoadedListener() {

		@Override
		public void onPageLoaded(LayoutContainer container) {
			// Counting runs in doInBackground and the views are updated in onPostExecute on the UI
			// thread. A null list counts as 0, which hides the counter.
			new AsyncTask<Object, Object, Integer>() {
				@Override
				protected Integer doInBackground(Object... params) {
					List<IAnnotation> notes = getNotes();
					if (notes != null) {
						return notes.size();
					} else {
						return 0;
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					updateNoteCount(result);
				}

				protected void updateNoteCount(Integer result) {

					actionButtons.setNumberOfNotes(result);
					actionButtons.setBookmarkChecked(hasBookmark());
					// Unlike the navigation listener, every page load flashes the bar.
					actionButtons.flashButtons();
				}
			}.execute();
		}
	};

	ActionButtonsContract.OnActionButtonListener actionButtonsListener = new ActionButtonsContract.OnActionButtonListener() {

		@Override
		public void openNotes() {
			// Mode is 1 when the last count was non-zero and 0 otherwise; openCreateNote always
			// passes 0.
			int mode = noteCount == 0 ? 0 : 1;
			// Extras go to a shared holder keyed by the activity class, not into the Intent, so
			// they must be stored before startActivity.
			ActivityExtraReference.getInstance().putExtras(NotesActivity.class, annotationsManager, readerView.getCurrentPageReference(), mode, null,
					PageInfoJsonBuilder.buildPageInfoJson(readerView));
			activity.startActivity(new Intent(activity, NotesActivity.class));
		}

		@Override
		public void openCreateNote() {
			ActivityExtraReference.getInstance().putExtras(NotesActivity.class, annotationsManager, readerView.getCurrentPageReference(), 0,
					null, PageInfoJsonBuilder.buildPageInfoJson(readerView));
			activity.startActivity(new Intent(activity, NotesActivity.class));
		}

		@Override
		public void toggleBookmark() {
			annotationsManager.toggleBookmark(readerView.getCurrentPageReference(),
					SpreadHelper.getPageCaptionForDisplay(readerView.getCurrentLayoutContainer().getPageModel()),
					PageInfoJsonBuilder.buildPageInfoJson(readerView));

		}

		@Override
		public void refreshCounter() {
			// The recount runs 500 ms later through the reader view's handler, with the same steps
			// as goToPageListener.
			readerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					final List<IAnnotation> notes = getNotes();
					boolean needAnim = false;
					if (notes != null) {
						needAnim = true;
						actionButtons.setNumberOfNotes(notes.size());
					}

					boolean hadBookmark = hasBookmark();
					actionButtons.setBookmarkChecked(hasBookmark());
					if (needAnim || hadBookmark) {
						actionButtons.flashButtons();
					}
				}
			}, 500);
		}
	};

	SelectionCustomiser.OnCreateNoteRequest createNoteRequestListener = new SelectionCustomiser.OnCreateNoteRequest() {
		@Override
		public boolean onCreateNote(IAnnotation annotation) {
			// A note request from a text selection passes that annotation with mode 0 and returns
			// true in every case.
			ActivityExtraReference.getInstance().putExtras(NotesActivity.class, annotationsManager, readerView.getCurrentPageReference(),
					0, annotation, PageInfoJsonBuilder.buildPageInfoJson(readerView));
			activity.startActivity(new Intent(activity, NotesActivity.class));
			return true;
		}
	};

	OnVisibilityChangeListener visibilityListener = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Showing also flashes, so the bar becomes briefly visible. Hiding leaves any running
			// animation alone.
			if (visible) {
				actionButtons.show();
				actionButtons.flashButtons();
			} else {
				actionButtons.hide();
			}
		}
	};

	/**
	 * Opens a note of the document, to read or edit it.
	 */
	public void openAnnotation(IAnnotation annotation) {
		// Unlike the other entry points, this uses the annotation's own path and metadata rather
		// than the current page, so it can open a note that is not on screen.
		ActivityExtraReference.getInstance().putExtras(NotesActivity.class, annotationsManager, annotation.getPath(), 0, annotation, annotation.getMetadata());
		activity.startActivity(new Intent(activity, NotesActivity.class));
	}

	/**
	 * Removes exactly the instances the constructor added; after this call the bar receives no
	 * further updates from this object.
	 */
	public void unregister() {
		annotationsManager.removeModificationListener(modificationListener);
		readerView.getGlobalListener().removeListener(goToPageListener);
		readerView.getGlobalListener().removeListener(pageChangeListener);
		actionButtons.removeListener(actionButtonsListener);
		DispatchListenersManager.getInstance().removeListener(SelectionCustomiser.OnCreateNoteRequest.class, createNoteRequestListener);
		DispatchListenersManager.getInstance().removeListener(OnVisibilityChangeListener.class, visibilityListener);
	}

	/**
	 * Dispatched by type through DispatchListenersManager: true shows the bar and flashes it,
	 * false hides it.
	 */
	public static interface OnVisibilityChangeListener {
		public void onVisibilityChanged(boolean visible);
	}
}
