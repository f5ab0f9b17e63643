/*
 * Renders one annotation row: the quoted annotated text styled by annotation type, an optional
 * title-and-note block, a page label and a preview image loaded from a file. updateModel and
 * bindAnnotation fill the same inflated views, so each bind rewrites the visibility, text, line
 * limits and image of a reused row. setColors recolours the text views and the note icon.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.utils.adapter.AFItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class AnnotationItemView extends AFItem {

    protected View contentView;
    protected SimpleDraweeView previewImage;
    protected TextView textView;
    protected TextView noteView;
    protected TextView pageTextView;
    protected View noteLayout;
    protected ImageView noteIcon;

    /**
     * Casts the model to AnnotationItem, so any other model type throws ClassCastException.
     */
    @Override
    public void updateModel(Object model) {
        bindAnnotation((AnnotationItem) model);
    }

    public AnnotationItemView(Context context) {
        super(context);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's own layout attributes are ignored and
        // addView attaches it with default params.
        contentView = vi.inflate(AppResources.layout.afdpreader_annotations_item_view, null);
        addView(contentView);

        previewImage = (SimpleDraweeView) contentView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_preview);
        textView = (TextView) contentView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_text);
        noteView = (TextView) contentView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_note);
        pageTextView = (TextView) contentView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_page_text);
        noteLayout = contentView.findViewById(AppResources.id.afdpreaderengine_annotations_item_view_note_Layout);
        noteIcon = (ImageView) contentView.findViewById(AppResources.id.imageViewNote);
    }

    /**
     * bindAnnotation later sets textView to white, so a foreground colour set here on textView
     * lasts only until the next bind.
     */
    public void setColors(@ColorInt int foregroundColor, @ColorInt int backgroundColor) {
        textView.setTextColor(foregroundColor);
        noteView.setTextColor(foregroundColor);
        pageTextView.setTextColor(foregroundColor);
        noteIcon.setColorFilter(foregroundColor);
    }

    public void bindAnnotation(AnnotationItem annotitionItem) {
        IAnnotation annotation = annotitionItem.getAnnotation();
        // Null or empty text hides the quoted line. Otherwise line breaks are stripped and the
        // text is wrapped in double quotes before styling.
        if (!TextUtils.isEmpty(annotation.getText())) {
            textView.setVisibility(VISIBLE);
            String fullText = "\"" + annotation.getText().replace("\n", "") + "\"";
            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(fullText);
            // Masking keeps the RGB bits and forces alpha to 0xFF, so 0x80FF0000 becomes
            // 0xFFFF0000 and a translucent annotation colour shows as solid text.
            int color = annotation.getColor();

            // Each span covers the whole string, quotes included. A type other than these three
            // gets no span and shows as plain text.
            if (annotation.getType() == AnnotationTypeEnum.HIGHLIGHT) {
                spannableText.setSpan(new ForegroundColorSpan(color & 0xffffff | 0xff000000), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (annotation.getType() == AnnotationTypeEnum.UNDERLINE) {
                spannableText.setSpan(new UnderlineSpan(), 0, fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableText.setSpan(new ForegroundColorSpan(color & 0xffffff | 0xff000000), 0, fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else if (annotation.getType() == AnnotationTypeEnum.CROSS_OUT) {
                // The cross-out colour is first scaled by 1.5 with ColorUtils, then made opaque
                // like the other types.
                int colorCrossOut = ColorUtils.adjustColor(color, 1.5f);
                colorCrossOut = colorCrossOut & 0xffffff | 0xff000000;
                spannableText.setSpan(new StrikethroughSpan(), 0, fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableText.setSpan(new ForegroundColorSpan(colorCrossOut), 0, fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            textView.setText(spannableText);
        } else {
            textView.setVisibility(GONE);
        }

        // A title becomes bold HTML followed by a colon: title Idea and note Check give
        // <b>Idea:</b> Check. A title alone still makes the note block visible.
        String title = !TextUtils.isEmpty(annotation.getTitle()) ? "<b>" + annotation.getTitle() + ":</b> " : "";
        String note = title + (!TextUtils.isEmpty(annotation.getNote()) ? annotation.getNote() : "");
        // With no note the text may fill the height and take five lines. With a note it wraps its
        // content and is limited to three lines.
        if (TextUtils.isEmpty(note)) {
            noteLayout.setVisibility(GONE);
            textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            textView.setMaxLines(5);
        } else {
            noteLayout.setVisibility(VISIBLE);
            noteView.setText(Html.fromHtml(note));
            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setMaxLines(3);
        }

        // The localized page label, then one space, then the page number.
        String pageNumber = String.format("%s %s", getResources().getString(AppResources.string.afdpreadermodel_menubar_label_page), annotitionItem.getPageNumber());
        pageTextView.setText(pageNumber);
        // The previous bitmap is dropped before the new file URI is set, so a reused row does not
        // keep the old preview.
        previewImage.setImageBitmap(null);
        // Sets the base text colour. The ForegroundColorSpans set above still take precedence
        // inside their range.
        textView.setTextColor(Color.WHITE);
        File previewFile = new File(annotitionItem.getPreviewPath());

        previewImage.setImageURI(Uri.fromFile(previewFile));
    }
}
