/*
 * Lists the notes of the current page, or of both spread pages in landscape, and lets the user
 * open notes, swipe them away, or multi-select and delete them. The notes list backs the adapter
 * and follows the manager through modificationListener, which is registered in onCreate and
 * removed in onDestroy. setManager and setPageReference must be called before onCreate, because
 * loading and registration both use them. Clicking a row passes its note to the host activity,
 * which must implement OnNoteSelectedListener.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class NotesListFragment extends Fragment implements AbsListView.OnItemClickListener {

    private OnNoteSelectedListener listener;
    private AbsListView listView;
    private ArrayAdapter<IAnnotation> adapter;
    private List<IAnnotation> notes;
    private AnnotationsManager manager;
    private String pageReference;

    public static NotesListFragment newInstance() {
        return new NotesListFragment();
    }

    /**
     * In portrait this returns the manager's list as is, or a new empty list. In landscape the notes
     * of spread pages 0 and 1 are merged into a new list.
     */
    private List<IAnnotation> loadNotes() {
        List<IAnnotation> notes = null;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            notes = manager.getNotes(pageReference);
            if (notes == null)
                notes = new ArrayList<>();
        } else {
            // In landscape both pages of the spread are shown
            PagePositionLocation pagePositionLocation = (PagePositionLocation) ReaderLocation.createReaderLocation(ReaderLocation.LOCATION_TYPE_PAGE_POSITION);
            pagePositionLocation.setLocation(pageReference);
            // Pages 0 and 1 of the spread are queried in turn with the same location object. A
            // null result for page 1 adds nothing.
            pagePositionLocation.setNumPage(0);

            List<IAnnotation> pageNotes = manager.getNotes(pagePositionLocation.getPath());
            if (pageNotes == null)
                pageNotes = new ArrayList<>();
            notes = pageNotes;
            pagePositionLocation.setNumPage(1);
            pageNotes = manager.getNotes(pagePositionLocation.getPath());
            if (pageNotes != null)
                notes.addAll(pageNotes);
        }
        return notes;
    }

    /**
     * Bookmarks are ignored. New notes are appended and deleted ones are removed by equality. Any
     * other modification type only invalidates the views.
     */
    AnnotationsManager.AnnotationsModificationListener modificationListener = new AnnotationsManager.AnnotationsModificationListener() {
        @Override
        public void onLoaded() {

        }

        @Override
        public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType type) {
            if (annotation.getType() == AnnotationTypeEnum.BOOKMARK)
                return;

            if (type == AnnotationsManager.ModificationType.New) {
                notes.add(annotation);
                adapter.notifyDataSetChanged();
            } else if (type == AnnotationsManager.ModificationType.Deleted) {
                notes.remove(annotation);
                adapter.notifyDataSetChanged();
            } else
                adapter.notifyDataSetInvalidated();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The loaded list is handed to the adapter, so notes and the adapter's data are the same
        // list.
        notes = loadNotes();

        adapter = new NotesAdapter(getActivity(), AppResources.layout.afdpreader_layout_notes_item, notes);
        // Registered after the adapter exists, because the callbacks use it.
        manager.addModificationListener(modificationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(AppResources.layout.fragment_annotation, container, false);
        listView = (AbsListView) result.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (listView instanceof ListView) {
            // Swipe-to-dismiss is attached only when the view is a ListView.
            listView.setOnTouchListener(new SwipeDismissListViewTouchListener(
                    (ListView) listView,
                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(int position) {
                            return true;
                        }

                        @Override
                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                            // Only the first dismissed position is used, and the note is deleted
                            // through the manager alone. notes changes only if the manager reports
                            // Deleted to modificationListener.
                            IAnnotation annotation = notes.get(reverseSortedPositions[0]);
                            manager.delete(annotation);
                        }
                    }));
        }
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Counts the checked rows for the action mode title. It is reset when a new action
            // mode starts.
            int checkedCount = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l,
                                                  boolean checked) {
                if (checked) {
                    checkedCount++;
                } else {
                    checkedCount--;
                }
                actionMode.setTitle(Integer.toString(checkedCount));
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                checkedCount = 0;
                actionMode.getMenuInflater().inflate(AppResources.menu.context_menu_annotations_multiselection, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean result = false;
                if (menuItem.getItemId() == AppResources.id.action_delete) {
                    SparseBooleanArray positions = listView.getCheckedItemPositions();
                    // Keys are visited from the highest checked position down, so removals do not
                    // shift the indices still to come: with rows 1 and 3 checked, row 3 goes
                    // first, then row 1. Entries whose value is false are unchecked rows and are
                    // skipped.
                    for (int i = positions.size() - 1; i >= 0; i--)
                        if (positions.valueAt(i)) {
                            // Here the note is removed from notes directly and is also deleted
                            // through the manager.
                            IAnnotation annotation = notes.remove(positions.keyAt(i));
                            manager.delete(annotation);
                        }
                    if (positions.size() > 0)
                        adapter.notifyDataSetChanged();
                    actionMode.finish();
                    result = true;

                    // Deleting the last note closes the host activity.
                    if (notes.size() == 0) {
                        getActivity().finish();
                    }
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnNoteSelectedListener; otherwise attaching fails with
        // ClassCastException.
        try {
            listener = (OnNoteSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onItemClick does nothing afterwards.
        listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != listener) {
            listener.onFragmentInteraction(notes.get(position));
        }
    }

    public interface OnNoteSelectedListener {
        void onFragmentInteraction(IAnnotation annotation);
    }

    public void setManager(AnnotationsManager _manager) {
        manager = _manager;
    }

    public void setPageReference(String pageReference) {
        this.pageReference = pageReference;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.menu.menu_annotations, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so that the manager stops calling into this fragment's list and adapter.
        manager.removeModificationListener(modificationListener);
    }
}
