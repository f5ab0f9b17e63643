package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The layout of a store screen, whose StoreElements point at it.
 */
@DatabaseTable(tableName = StoreModel.DB_TABLE_NAME)
public class StoreModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "StoreModel";

    public static final String ID_FIELD_NAME = "id";

    /**
     * The id from the server is the primary key, so two models with the same id are the same row.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, dataType = DataType.STRING, id = true)
    protected String _id;

    public StoreModel() {
        // The constructor used by ORMLite when loading rows.
        this._id = "";
    }

    /**
     * Only the id is taken from the server's info.
     */
    public StoreModel(StoreModelInfo storeModelInfo) {
        this._id = storeModelInfo.getId();
    }

    public String getId() {
        return _id;
    }
}
