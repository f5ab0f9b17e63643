/*
 * Backs a glasspane panel that lists the document's annotations and notes in one list and its
 * bookmarks in another. AnnotationBar builds its view once in initView, and an AnnotationBarImpl
 * then binds the two adapters and listeners to it. Both lists are reloaded in full by two
 * background tasks when the manager reports onLoaded or when the panel slides open, and are
 * changed one item at a time by the manager's modification events. Fading out and in detaches and
 * reattaches the adapters, so bindView must run before pause, resume, search or any load result
 * arrives.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.common.QuickActionManager;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.quickaction.NoteQuickActions;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemAdapter;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnnotationBar extends Glasspane.GlasspaneBar {
	
	/**
	 * Actions the annotation view can ask for: filtering, quick action toggling, opening an
	 * annotation and syncing.
	 */
	public interface AnnotationBarImplementation 
	{
		void search(String search);
		
		void displayQuickActionButtons(boolean display);
		
		boolean isQuickActionButtonsActivated();
		
		void process(IAnnotation annotation);
		
		void synchronize();
	}
	
	/**
	 * Holds the two backing lists shared by the adapters, the background loaders and the
	 * modification listener; subclasses only decide how to navigate to a location.
	 */
	public static abstract class AnnotationBarImpl implements AnnotationBarImplementation 
	{
		protected AnnotationView _annotationView;
		protected Context _context;
		protected AVEDocument _doc;
		
		/**
		 * Backing list of the filtered annotation adapter; it is replaced by reloads and edited by
		 * modification events.
		 */
		protected List<AnnotationItem> _annotationsAndNotesItem = new ArrayList<>();
		protected List<AnnotationItem> _bookmarksItem = new ArrayList<>();
		
		protected AnnotationItemAdapter _adapter;
		protected AFGenAdapter<AnnotationItem> _bookmarksAdapter;
		
		protected int _vibrantColor;
		protected int _accentColor;
		
		public AnnotationBarImpl(Context context, AVEDocument doc, @ColorInt int vibrantColor, @ColorInt int accentColor)
		{
			_context = context;
			_doc = doc;
			
			_vibrantColor = vibrantColor;
			_accentColor = accentColor;
		}
	
		public abstract void onGoToLocation(ReaderLocation readerLocation);
		
		/**
		 * Detaching the adapters while the bar is faded out means list changes only reach the
		 * views again after resume.
		 */
		void pause() 
		{
			_annotationView._listView.setAdapter(null);
			_annotationView._bookmarksListView.setAdapter(null);
		}
		
		void resume() 
		{
			// _adapter is null until bindView has run, so resume before binding does nothing.
			if (_adapter != null) 
			{
				_annotationView._listView.setAdapter(_adapter);
				_annotationView._bookmarksListView.setAdapter(_bookmarksAdapter);
			}
		}
		
		private void loadAnnotationsAndBookmarks()
		{
			// The two tasks run independently, and each replaces only its own list when it
			// finishes. onPostExecute runs on the UI thread, so the lists and adapters are only
			// touched there.
			new AsyncTask<Object, Object, List<AnnotationItem>>() 
			{
				@Override
				protected List<AnnotationItem> doInBackground(Object... params) {

					List<IAnnotation> annotations = _doc.getAnnotationsManager().getAnnotationsAndNotes();

					List<AnnotationItem> newItem = new ArrayList<>();

					for(IAnnotation iAnnotation : annotations)
					{
						// The factory can return null for an annotation it cannot render; such
						// annotations are skipped.
						AnnotationItem item = AnnotationItemFactory.create(_context, _doc, iAnnotation);

						if (item != null)
							newItem.add(item);
					}

					return newItem;
				}

				@Override
				protected void onPostExecute(List<AnnotationItem> annotationItems) 
				{
					super.onPostExecute(annotationItems);

					// An empty result clears the old items, so a document whose last annotation
					// was removed elsewhere is cleared by a reload.
					if (annotationItems != null) {
						_annotationsAndNotesItem.clear();
						_annotationsAndNotesItem.addAll(annotationItems);

						_adapter.notifyDataSetChanged();
					}
				}
			}.execute();
		
			new AsyncTask<Object, Object, List<AnnotationItem>>() 
			{
				@Override
				protected List<AnnotationItem> doInBackground(Object... params) {

					List<IAnnotation> annotations = _doc.getAnnotationsManager().getBookmarks();

					List<AnnotationItem> newItem = new ArrayList<>();

					for (IAnnotation iAnnotation : annotations)
					{
						AnnotationItem item = AnnotationItemFactory.create(_context, _doc, iAnnotation);

						if (item != null)
							newItem.add(item);
					}

					return newItem;
				}

				@Override
				protected void onPostExecute(List<AnnotationItem> annotationItems) 
				{
					super.onPostExecute(annotationItems);

					if (annotationItems != null) {
						_bookmarksItem.clear();
						_bookmarksItem.addAll(annotationItems);

						_bookmarksAdapter.notifyDataSetChanged();
					}
				}
			}.execute();

			
		}
		
		public void bindView(AnnotationView annotationView)
		{			
			_annotationView = annotationView;
			
			// Each row is colored at getView time, so the colors given at construction apply to
			// recycled views too.
			_adapter = new AnnotationItemAdapter(_context, _annotationsAndNotesItem, AnnotationItemView.class){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);

					((AnnotationItemView)view).setColors(_vibrantColor, _accentColor);

					return view;
				}
			};
			
			_bookmarksAdapter  = new AFGenAdapter<AnnotationItem>(_context, _bookmarksItem, BookmarkItemView.class){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					
					((BookmarkItemView)view).setColors(_vibrantColor, _accentColor);

					return view;
				}
			};
			
			_annotationView._listView.setAdapter(_adapter);
			_annotationView._bookmarksListView.setAdapter(_bookmarksAdapter);
			
			// Deletes started from a bookmark row are forwarded to the annotations manager.
			DispatchListenersManager.getInstance().addListener(BookmarkItemView.AnnotationDeleteListener.class, new BookmarkItemView.AnnotationDeleteListener()
			{
				@Override
				public void onDeleteAnnotation(IAnnotation annotation) 
				{
					_doc.getAnnotationsManager().delete(annotation);
				}
			});
			
			// Orders by section, then spread, then page. For example, section 2 spread 1 against
			// section 2 spread 3 gives -2, so the first item comes first. Pages 4 and 5 give -1,
			// or 1 in right-to-left mode, which puts page 5 first. Pairs without page positions
			// compare as 0, and because Collections.sort is stable they keep their order.
			Comparator<AnnotationItem> annotationItemComparator = new Comparator<AnnotationItem>() 
			{
				@Override
				public int compare(AnnotationItem lhs, AnnotationItem rhs) 
				{
					int ret = 0;
					if(lhs.getAnnotation() != null && rhs.getAnnotation() != null
							&& rhs.getAnnotation().getLocation() != null
							&& lhs.getAnnotation().getLocation() instanceof PagePositionLocation 
							&& rhs.getAnnotation().getLocation() instanceof PagePositionLocation)
					{	
						PagePositionLocation  lhsLoc = (PagePositionLocation )lhs.getAnnotation().getLocation();
						PagePositionLocation  rhsLoc = (PagePositionLocation )rhs.getAnnotation().getLocation();
						ret = lhsLoc.getNumSection() - rhsLoc.getNumSection();
						if (ret == 0) {
							ret = lhsLoc.getNumSpread() - rhsLoc.getNumSpread();
						}
						if (ret == 0) {
							ret = lhsLoc.getNumPage() - rhsLoc.getNumPage();
							if (_doc.isRightToLeftMode()) {
								ret *= -1;
							}
						}
					}
					return ret;
				}
			};
			
			// This listener stays registered on the manager; initView's null guard means bindView
			// runs only once per bar.
			_doc.getAnnotationsManager().addModificationListener(new AnnotationsManager.AnnotationsModificationListener()
			{
				@Override
				public void onLoaded() 
				{
					loadAnnotationsAndBookmarks();
				}
				
				@Override
				public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType) 
				{
					// A fresh item is built from the event, so removal depends on it matching the
					// listed item through equals.
					AnnotationItem item = AnnotationItemFactory.create(_context, _doc, annotation);
					if (item == null)
						return;
					// Anything that is not a bookmark goes to the annotation list. Updated is
					// handled as a remove followed by an add, then a re-sort puts the item back at
					// its position.
					if(annotation.getType() != AnnotationTypeEnum.BOOKMARK)
					{
						if(modificationType == AnnotationsManager.ModificationType.Deleted)
						{
							_annotationsAndNotesItem.remove(item);
						}
						else if(modificationType == AnnotationsManager.ModificationType.New)
						{
							_annotationsAndNotesItem.add(item);
						}
						else if(modificationType == AnnotationsManager.ModificationType.Updated)
						{
							_annotationsAndNotesItem.remove(item);
							_annotationsAndNotesItem.add(item);
						}
						Collections.sort(_annotationsAndNotesItem, annotationItemComparator);
						_adapter.notifyDataSetChanged();
					}
					else {
						// For bookmarks only Deleted and New change the list; other modification
						// types only re-sort it.
						if(modificationType == AnnotationsManager.ModificationType.Deleted)
						{
							_bookmarksItem.remove(item);
						}
						else if(modificationType == AnnotationsManager.ModificationType.New)
						{
							_bookmarksItem.add(item);
						}
						Collections.sort(_bookmarksItem, annotationItemComparator);
						_bookmarksAdapter.notifyDataSetChanged();
					}
				}
			});

			_annotationView._listView.setOnTouchListener(new SwipeDismissListViewTouchListener(_annotationView._listView, new SwipeDismissListViewTouchListener.DismissCallbacks()
			{
				@Override
				public void onDismiss(ListView listView, int[] position)
				{
					// Only the first dismissed position is handled; it is a row of the filtered
					// list shown.
					AnnotationItem item = _adapter.getItem(position[0]);
					
					// The row leaves the list when the manager reports the deletion through the
					// modification listener above.
					_doc.getAnnotationsManager().delete(item.getAnnotation());
					_adapter.notifyDataSetChanged();
				}
				
				@Override
				public boolean canDismiss(int position)
				{
					// Every row can be swiped away.
					return true;
				}
			}));

			_annotationView.addStateChangedListener(new SlidingView.OnSlidingViewStateChangedListener()
			{
				@Override
				public void onSlidingViewStateChanged(boolean isOpend)
				{
					// The lists are reloaded on each opening of the panel, so changes made while
					// it was closed show up.
					if (isOpend)
						loadAnnotationsAndBookmarks();
				}
			});
		}
		
		@Override
		public void search(String search)
		{
			// Only the annotation list is filtered; the bookmark list always shows every item.
			_adapter.getFilter().filter(search);
		}
		
		@Override
		public void displayQuickActionButtons(final boolean activated) {
			DispatchListenersManager.getInstance().perform(new DispatchEvent<NoteQuickActions.OnVisibilityChangeListener>(NoteQuickActions.OnVisibilityChangeListener.class) 
			{
				@Override
				public void dispatch(NoteQuickActions.OnVisibilityChangeListener listener) 
				{
					// The activation flag is set inside dispatch, together with notifying each
					// visibility listener.
					QuickActionManager.getInstance().setActivated(activated);
					listener.onVisibilityChanged(activated);
				}
			});
		}
		
		@Override
		public boolean isQuickActionButtonsActivated() {
			return QuickActionManager.getInstance().isActivated();
		}
		

		@Override
		public void process(IAnnotation annotation)
		{
			if (annotation != null) {
				
				// The reader navigates first. Non-bookmark annotations are then opened through the
				// bookmark controller, which needs the context to be a ReaderActivity.
				onGoToLocation(annotation.getLocation());
				
				if(!annotation.getType().equals(AnnotationTypeEnum.BOOKMARK)) {
					((ReaderActivity) _context).getBookmarkController().openAnnotation(annotation);
				}
			}
		}

		@Override
		public void synchronize() {
			_doc.getAnnotationsManager().synchronize();
		}
	}

	private AnnotationView _annotationView;
	
	private AnnotationBarImpl _impl;
	
	/**
	 * The search argument is unused here. The colors are read from the glasspane when the impl is
	 * built.
	 */
	private AnnotationBarImpl buildImpl(Context context, String search, final AVEDocument doc, final ReaderView readerView)
	{
		return new AnnotationBarImpl(context, doc, getGlasspane().getContentVibrantColor(), getGlasspane().getContentAccentColor()){
			
			@Override
			public void onGoToLocation(ReaderLocation readerLocation) {
				// Navigation from the panel goes straight to the reader view and passes true to
				// goToLocation.
				readerView.goToLocation(readerLocation, true);
			}
		};
	}
	
	public AnnotationBar(Glasspane glassPane) {
		super(glassPane, 6, 0);
	}
	
	@NonNull
	@Override
	public View initView(@NonNull Context context, String search, @NonNull AVEDocument doc, @NonNull ReaderView readerView)
	{
		// The view and impl are built only on the first call; later calls return the same view and
		// ignore the new arguments.
		if (_annotationView == null)
		{
			_impl = buildImpl(context, search, doc, readerView);
			
			_annotationView = new AnnotationView(context, _impl);
			
			_annotationView.setLayoutParams(new GlasspaneLayout.LayoutParams(-1, -1, GlasspaneLayout.LayoutParams.Position.CONTENT));

			ViewUtils.setBackgroundCompat(_annotationView.getContentView(), getGlasspane().getContentPanelBackground());
			// bindView runs after the view exists, because it sets adapters and touch and state
			// listeners on the view's lists.
			_impl.bindView(_annotationView);
			_annotationView.setColors(getGlasspane().getContentVibrantColor(), getGlasspane().getContentAccentColor());
			_annotationView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
		}
		
		return _annotationView;
	}

	@NonNull
	@Override
	public View getView()
	{
		// This is null until initView has run.
		return _annotationView;
	}

	@Override
	public void onFadeOut(boolean animated)
	{
		if (_annotationView != null)
		{
			// The panel is closed before the adapters are detached.
			_annotationView.setState(false);
			_impl.pause();
		}
	}

	@Override
	public void onFadeIn(boolean animated)
	{
		if (_annotationView != null)
		{
			// Only the adapters are reattached; the panel stays closed until setFeatureState opens
			// it.
			_impl.resume();
		}
	}	
	
	/**
	 * Set the state of the annotation bar.
	 *
	 * @param state     state of the annotation bar
	 */
	@Override
	public void setFeatureState(boolean state, boolean animated, Object data)
	{
		// This dereferences _annotationView, so initView must have run before the feature state is
		// set.
		super.setFeatureState(state, animated, data);
		_annotationView.setState(state, animated);
	}

	@Override
	public boolean getBarState() {
		// View.isShown is true only when the view and all of its ancestors are visible, so a
		// hidden parent makes the bar report closed.
		return _annotationView.isShown();
	}
	
}
