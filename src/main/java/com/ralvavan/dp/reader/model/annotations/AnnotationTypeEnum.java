package com.ralvavan.dp.reader.model.annotations;

/**
 * The kinds of annotation, with the number that the stores and the type attribute hold.
 */
public enum AnnotationTypeEnum {
    /**
     * These numbers are written to the stores, so changing one misreads the records already saved.
     */
    BOOKMARK(0),
    NOTE(1),
    HIGHLIGHT(2),
    UNDERLINE(3),
    CROSS_OUT(4);

    private final int _value;

    AnnotationTypeEnum(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
