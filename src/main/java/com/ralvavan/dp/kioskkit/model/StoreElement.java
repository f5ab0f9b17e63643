/*
 * Maps one element of a store to a row of the ORMLite table "StoreElement", holding an id, a type
 * and a link to its parent StoreModel. ORMLite fills it through the no-argument constructor and
 * the annotated fields, while other code builds it from a StoreElementInfo together with its
 * parent model.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.model.StoreElementInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName=StoreElement.DB_TABLE_NAME)
public class StoreElement implements Serializable {

    // ==================================== //
    // =========== Table Fields =========== //
    // ==================================== //

    public static final String DB_TABLE_NAME = "StoreElement";

    /**
     * Column names are public so queries can refer to the same strings as the annotations.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String TYPE_FIELD_NAME = "type";

    // ==================================== //
    // =========== DB Fields ============== //
    // ==================================== //

    @DatabaseField(columnName=ID_FIELD_NAME, dataType= DataType.STRING, id=true)
    protected String _id;

    /**
     * ENUM_STRING stores the constant's name, so renaming a StoreElementType constant leaves
     * existing rows unmatched.
     */
    @DatabaseField(columnName=TYPE_FIELD_NAME, dataType=DataType.ENUM_STRING)
    protected StoreElementInfo.StoreElementType _type;

    /**
     * foreignAutoRefresh makes ORMLite load the whole StoreModel each time an element is read, and
     * the index speeds up lookups of the elements of one model.
     */
    @DatabaseField(index = true, foreign = true, foreignAutoRefresh =true)
    private StoreModel _storeModel;

    // =================================== //
    // =========== Constructors =========== //
    // =================================== //

    public StoreElement() {

        // Defaults keep the id and type non-null until ORMLite or a setter fills them.
        this._id = "";
        this._type = StoreElementInfo.StoreElementType.UNKNOWN;
    }


    /**
     * Create a shop element linked to a give store model
     * @param storeModel The parent store model
     * @param storeElementInfo The info to create the element with
     */
    public StoreElement(@NonNull StoreModel storeModel, @NonNull StoreElementInfo storeElementInfo) {

        this._storeModel = storeModel;
        // The id becomes the primary key, so two infos with the same id map to the same row.
        this._id = storeElementInfo.getId();
        this._type = storeElementInfo.getType();

    }

    // ================================ //
    // =========== Methods ============ //
    // ================================ //


    public StoreModel getStoreModel() {
        return _storeModel;
    }


    public void setStoreModel(StoreModel _storeModel) {
        this._storeModel = _storeModel;
    }

    public String getId() {
        return _id;
    }


    public void setId(String _id) {
        this._id = _id;
    }


    public StoreElementInfo.StoreElementType getType() {
        return _type;
    }


    public void setType(StoreElementInfo.StoreElementType _type) {
        this._type = _type;
    }

    // ================================ //
    // =========== Tools ============ //
    // ================================ //

    @Override
    public String toString() {
        return "{StoreElement - id:" + this._id + " type:" + this._type + "}";
    }

}
