/*
 * Adapts a list of annotations to rows. Each row shows the title in large bold blue text with a
 * colon, followed by the note, rendered from HTML.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

public class NotesAdapter extends ArrayAdapter<IAnnotation> {

    private LayoutInflater inflater;
    private int layoutResource;
    /**
     * The same list the superclass holds, so changes its owner makes to it show after
     * notifyDataSetChanged.
     */
    private List<IAnnotation> notes;

    public NotesAdapter(Context context, int layoutResource, List<IAnnotation> objects) {
        super(context, layoutResource, objects);
        inflater = LayoutInflater.from(context);
        this.layoutResource = layoutResource;
        notes = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView noteTextView = null;
        // The TextView is cached as a tag keyed by its own id, so a reused row skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            noteTextView = (TextView) convertView.findViewById(AppResources.id.note_text);
            convertView.setTag(AppResources.id.note_text, noteTextView);
        } else {
            noteTextView = (TextView) convertView.getTag(AppResources.id.note_text);
        }

        IAnnotation annotation = notes.get(position);
        // Title and note are joined into the HTML string by concatenation, so a null title or note
        // appears as the text null.
        noteTextView.setText(Html.fromHtml("<big><big><b><font color='#0474F2'>" + annotation.getTitle() + ":</font></b></big></big> " + annotation.getNote()));
        return convertView;
    }
}
