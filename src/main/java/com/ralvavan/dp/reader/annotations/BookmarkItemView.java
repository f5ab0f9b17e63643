/*
 * Shows one bookmark row with a preview image, a page label and a delete button. A click on delete
 * reports the bound item twice. First it goes to the single BookmarkDeleteListener set on this
 * view. Then it is sent as an AnnotationDeleteListener event through DispatchListenersManager.
 * Both paths read annotationItem, which bindAnnotation sets, so a row must be bound before its
 * button is clicked.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.adapter.AFItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class BookmarkItemView extends AFItem {

    private View rootView;
    private SimpleDraweeView previewImage;
    private TextView textView;
    private ImageView deleteButton;

    /**
     * Null until bindAnnotation runs. Both delete paths read it.
     */
    private AnnotationItem annotationItem = null;

    @Override
    public void updateModel(Object model) {
        bindAnnotation((AnnotationItem) model);
    }

    public BookmarkItemView(Context context) {
        super(context);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent with attachToRoot false lets the layout root's params be
        // built for this view; addView then attaches it.
        rootView = vi.inflate(AppResources.layout.afdpreader_bookmarks_item_view, this, false);
        addView(rootView);

        previewImage = (SimpleDraweeView) rootView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_preview_left);
        textView = (TextView) rootView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_text);
        deleteButton = (ImageView) rootView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_delete);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkItemView.this.notifyDelete();

                // The event is keyed by the AnnotationDeleteListener class. dispatch casts each
                // listener it is handed to that type and passes it the bound IAnnotation.
                DispatchEvent event = new DispatchEvent(BookmarkItemView.AnnotationDeleteListener.class) {
                    @Override
                    public void dispatch(Object listener) {
                        deliver((BookmarkItemView.AnnotationDeleteListener) listener);
                    }

                    public void deliver(BookmarkItemView.AnnotationDeleteListener listener) {
                        // annotationItem is read when the event is delivered, so it is whatever
                        // item is bound at that moment.
                        listener.onDeleteAnnotation(annotationItem.getAnnotation());
                    }
                };

                DispatchListenersManager.getInstance().perform(event);
            }
        });
    }

    public void setColors(@ColorInt int foregroundColor, @ColorInt int backgroundColor) {
        textView.setTextColor(foregroundColor);
        deleteButton.setColorFilter(foregroundColor);
    }

    public interface BookmarkDeleteListener {
        void onDeleteBookmark(AnnotationItem bookmarkItem);
    }

    /**
     * Holds one listener. A second setOnDeleteButtonClickListener call replaces the first, and
     * null turns the callback off.
     */
    private BookmarkDeleteListener deleteListener = null;

    private void notifyDelete() {
        if (deleteListener != null) {
            deleteListener.onDeleteBookmark(annotationItem);
        }
    }

    public void setOnDeleteButtonClickListener(BookmarkDeleteListener listener) {
        deleteListener = listener;
    }

    public interface AnnotationDeleteListener {
        void onDeleteAnnotation(IAnnotation annotation);
    }

    /**
     * Only the preview and the page label are filled. Colours from setColors are left as they are.
     */
    public void bindAnnotation(AnnotationItem annotitionItem) {
        annotationItem = annotitionItem;
        File previewFile = new File(annotationItem.getPreviewPath());
        previewImage.setImageURI(Uri.fromFile(previewFile));
        textView.setText(getResources().getString(AppResources.string.afdpreadermodel_menubar_label_page) + " " + annotationItem.getPageNumber());
    }
}
