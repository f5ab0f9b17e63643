/*
 * Defines the CQEngine attributes that read values from an IAnnotation so the annotation
 * collection can index, filter and sort on them. Each attribute is a stateless anonymous
 * SimpleAttribute whose getValue calls one getter. The three location attributes unpack a
 * PagePositionLocation into section, spread and page numbers and fall back to 0 for a missing
 * location or one of any other kind.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;

/**
 *
 * Abstract class listing all annotation attributes
 */
public abstract class IAnnotationAttributes {

    /**
     * Backs the hash index and both the exact and prefix ID queries; bookmark IDs carry the
     * "BOOKMARK#" prefix.
     */
    public static final Attribute<IAnnotation, String> ANNOTATION_ID = new SimpleAttribute<IAnnotation, String>("annotationId") {
        @Override
        public String getValue(IAnnotation annotation) {
            return annotation.getId();
        }
    };

    public static final Attribute<IAnnotation, String> ANNOTATION_ISSUE_ID = new SimpleAttribute<IAnnotation, String>("annotationIssueId") {
        @Override
        public String getValue(IAnnotation annotation) {
            return annotation.getIssueId();
        }
    };

    /**
     * Exposes the enum's integer value, so queries compare against AnnotationTypeEnum values
     * through getValue().
     */
    public static final Attribute<IAnnotation, Integer> ANNOTATION_TYPE = new SimpleAttribute<IAnnotation, Integer>("annotationType") {
        @Override
        public Integer getValue(IAnnotation annotation) {
            return annotation.getType().getValue();
        }
    };

    /**
     * Holds the page reference string, such as "2/5/1", and is indexed together with the type.
     */
    public static final Attribute<IAnnotation, String> ANNOTATION_REFERENCE = new SimpleAttribute<IAnnotation, String>("annotationReference") {
        @Override
        public String getValue(IAnnotation annotation) {
            return annotation.getPath();
        }
    };

    public static final Attribute<IAnnotation, ReaderLocation> ANNOTATION_LOCATION = new SimpleAttribute<IAnnotation, ReaderLocation>("annotationLocation") {
        @Override
        public ReaderLocation getValue(IAnnotation annotation) {
            return annotation.getLocation();
        }
    };

    /**
     * Together with the spread and page attributes, this forms the sort key of the listings.
     */
    public static final Attribute<IAnnotation, Integer> ANNOTATION_ARTICLE_LOCATION = new SimpleAttribute<IAnnotation, Integer>("articleLocation") {
        @Override
        public Integer getValue(IAnnotation annotation) {
            ReaderLocation readerLocation = annotation.getLocation();
            if (readerLocation != null && readerLocation instanceof PagePositionLocation) {
                return ((PagePositionLocation) readerLocation).getNumSection();
            }
            // Annotations without a page position sort as if they were in section 0.
            return 0;
        }
    };

    public static final Attribute<IAnnotation, Integer> ANNOTATION_SPREAD_LOCATION = new SimpleAttribute<IAnnotation, Integer>("spreadLocation") {
        @Override
        public Integer getValue(IAnnotation annotation) {
            ReaderLocation readerLocation = annotation.getLocation();
            if (readerLocation != null && readerLocation instanceof PagePositionLocation) {
                return ((PagePositionLocation) readerLocation).getNumSpread();
            }
            return 0;
        }
    };

    public static final Attribute<IAnnotation, Integer> ANNOTATION_PAGE_LOCATION = new SimpleAttribute<IAnnotation, Integer>("pageLocation") {
        @Override
        public Integer getValue(IAnnotation annotation) {
            ReaderLocation readerLocation = annotation.getLocation();
            if (readerLocation != null && readerLocation instanceof PagePositionLocation) {
                return ((PagePositionLocation) readerLocation).getNumPage();
            }
            return 0;
        }
    };

    public static final Attribute<IAnnotation, Boolean> ANNOTATION_DELETED = new SimpleAttribute<IAnnotation, Boolean>("annotationDeleted") {
        @Override
        public Boolean getValue(IAnnotation annotation) {
            return annotation.isDeleted();
        }
    };

    /**
     * Notes need a value here to be returned by getNotes(String), which filters with has().
     */
    public static final Attribute<IAnnotation, String> ANNOTATION_TITLE = new SimpleAttribute<IAnnotation, String>("annotationTitle") {
        @Override
        public String getValue(IAnnotation annotation) {
            return annotation.getTitle();
        }
    };
}
