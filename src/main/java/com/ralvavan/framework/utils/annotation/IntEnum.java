package com.ralvavan.framework.utils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an int field that takes one of a fixed set of named values (read by the model editor).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IntEnum {

    /**
     * Every value the field may hold, each paired with its label.
     */
    IntEnumValue[] items();
}
