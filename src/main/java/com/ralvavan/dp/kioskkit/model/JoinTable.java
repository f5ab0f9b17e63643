package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of the join tables between two objects (CategoryIssue, CategoryTitle): each link is a row
 * with a generated integer key.
 */
public abstract class JoinTable implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String ID_FIELD_NAME = "id";
    /**
     * generatedId: the database assigns the key on insert, so a new row leaves it at 0.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    protected int _id;
}
