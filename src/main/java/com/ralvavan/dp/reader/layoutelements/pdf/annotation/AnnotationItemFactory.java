/*
 * Builds an AnnotationItem by resolving the annotation's page-position location to a page of the
 * document. It then picks a preview path from the page's thumbnail or preview paths and computes a
 * page caption. It returns null when the document gives no page for that section and spread.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.Arrays;
import java.util.List;

public class AnnotationItemFactory
{
    public static AnnotationItem create(Context context_Ar, AVEDocument document_Ar, IAnnotation annotation_Ar)
    {
        AnnotationItem item = null;
        String previewPath = null;
        List<String> spreadPaths = null;

        // Assumes the annotation's location is a PagePositionLocation; any other type makes this
        // cast throw.
        PagePositionLocation pagePositionLocation = ((PagePositionLocation) annotation_Ar.getLocation()).getInternalLocation();
        Page page = document_Ar.getPage(context_Ar, pagePositionLocation.getNumSection(), pagePositionLocation.getNumSpread());
        if (page != null)
        {
            String[] splitArray;
            String thumbnailPath = page.getThumbnailFilePath();
            if (thumbnailPath != null)
            {
                // A thumbnail path may join several paths with ';', and the page index picks one.
                // "a;b" with page 1 gives "b". "a;b" with page 2 keeps the whole string. "a;"
                // splits to ["a"], so page 1 gives "a".
                splitArray = thumbnailPath.split(";");
                if (TextUtils.isEmpty(thumbnailPath) || !thumbnailPath.contains(";"))
                    previewPath = thumbnailPath;
                else if (pagePositionLocation.getNumPage() < splitArray.length)
                    previewPath = splitArray[pagePositionLocation.getNumPage()];
                else if (splitArray.length == 1)
                    previewPath = splitArray[0];
                else
                    previewPath = thumbnailPath;
            }
            else if ((previewPath = page.getPreviewFilePath()) != null)
                splitArray = previewPath.split(";");
            else
                splitArray = null;

            String pageNumber = SpreadHelper.getPageCaptionForDisplay(page, pagePositionLocation.getNumPage());

            // When the page has no caption, the numeric page index is shown instead.
            if (TextUtils.isEmpty(pageNumber))
                pageNumber = Integer.toString(SpreadHelper.getPageIndex(page, pagePositionLocation.getNumPage()));

            // Spread paths come from whichever string was split and are null when the page has
            // neither a thumbnail nor a preview path.
            spreadPaths = splitArray != null ? Arrays.asList(splitArray) : null;

            item = new AnnotationItem(previewPath, pageNumber, spreadPaths, annotation_Ar);
        }

        return item;
    }
}
