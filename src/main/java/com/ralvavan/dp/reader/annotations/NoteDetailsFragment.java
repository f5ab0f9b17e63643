/*
 * Shows and edits one note's title and text, and writes them back through AnnotationsManager when
 * the fragment is destroyed. The host passes the annotation, manager, page reference and metadata
 * through setters before the view is built, and onCreateView copies the annotation into the text
 * views. Unless markFinished was called first, onDestroy saves. A new note is created when no
 * annotation was given; otherwise the given one is updated in place.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

public class NoteDetailsFragment extends Fragment {

    private TextView titleView;
    private TextView noteTextView;
    private View contentView;

    private String pageReference;
    private String metadata;
    private AnnotationsManager manager;
    private IAnnotation annotation;
    /**
     * Set by markFinished so that onDestroy skips saving, which is how a cancel discards the
     * edits.
     */
    private boolean finished = false;

    public void setAnnotation(IAnnotation annotation) {
        this.annotation = annotation;
    }

    public static NoteDetailsFragment newInstance() {
        NoteDetailsFragment fragment = new NoteDetailsFragment();
        Bundle args = new Bundle();
        // The arguments Bundle stays empty. Every value comes through a setter and is held only in
        // a field.
        fragment.setArguments(args);
        return fragment;
    }

    public NoteDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(AppResources.layout.afdpreader_fragment_annotation_details, container, false);
        titleView = (TextView) contentView.findViewById(AppResources.id.note_title);
        noteTextView = (TextView) contentView.findViewById(AppResources.id.note_text);
        // LinkMovementMethod makes links in the note text clickable.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // With no annotation the views keep whatever the layout holds, as for a new note.
        if (annotation != null && contentView != null) {
            titleView.setText(annotation.getTitle());
            if (annotation.getNote() != null)
                noteTextView.setText(annotation.getNote());
        }
        return contentView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setPageReference(String pageReference) {
        this.pageReference = pageReference;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.menu.menu_annotation_details, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar; up navigation is turned
        // on here.
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns without a manager, or when both fields are empty, so an untouched new note is never
     * created.
     */
    private void saveNote() {
        if (manager == null) {
            return;
        }
        String title = titleView.getText().toString();
        String text = noteTextView.getText().toString();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
            return;
        }

        title = title == null ? "" : title;
        if (annotation == null) {
            // pageReference and metadata are used only here, when a new note is created.
            annotation = manager.createNote(pageReference, title, text, metadata);
        } else {
            // An existing note gets a modification date from the manager along with its new text
            // and title.
            annotation.setModificationDate(manager.getDateWithLocalOffset());
            annotation.setNote(text);
            annotation.setTitle(title);
        }
        manager.save(annotation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because saving happens in onDestroy, any way of leaving keeps the edits, back included,
        // unless markFinished was called.
        if (!finished)
            saveNote();
    }

    public void setManager(AnnotationsManager _manager) {
        manager = _manager;
    }

    public void markFinished() {
        this.finished = true;
    }
}
