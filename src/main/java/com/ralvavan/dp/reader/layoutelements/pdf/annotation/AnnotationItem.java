/*
 * Holds what one entry in an annotation list shows: a preview image path, a displayable page
 * number, the spread's preview paths and the annotation itself. Equality goes through the
 * annotation, so an item can match another item or a bare IAnnotation.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

public class AnnotationItem
{
    private String _previewPath;
    private String _pageNumber;
    private List<String> _spreadPreviews;

    private IAnnotation _annotation;

    public AnnotationItem(String previewsPath_Ar, String pageNumber_Ar, List<String> spreadPreviewPath_Ar, IAnnotation annotation_Ar)
    {
        _previewPath = previewsPath_Ar;
        _spreadPreviews = spreadPreviewPath_Ar;
        _annotation = annotation_Ar;
        _pageNumber = pageNumber_Ar;
    }

    public IAnnotation getAnnotation()
    {
        return _annotation;
    }

    public String getPreviewPath()
    {
        return _previewPath;
    }

    public List<String> getSpreadPreviewPath()
    {
        return _spreadPreviews;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean res = super.equals(o);

        // With no annotation, only identity counts. Otherwise another item's annotation, or an
        // IAnnotation given directly, is compared with the annotation's own equals.
        if (!res && _annotation != null)
            if (o instanceof AnnotationItem)
                res = _annotation.equals(((AnnotationItem) o)._annotation);
            else if (o instanceof IAnnotation)
                res = _annotation.equals(o);

        return res;
    }

    public String getPageNumber()
    {
        return _pageNumber;
    }

    public void setPageNumber(String pageNumber_Ar)
    {
        _pageNumber = pageNumber_Ar;
    }
}
