package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.StringUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Product.DB_TABLE_NAME)
public final class Product implements Serializable, Comparable<Product> {
    //Keep this
	private static final long serialVersionUID = 1L;

	public static final String	DB_TABLE_NAME = "Product";

	public static final String	ID_FIELD_NAME = "id";
	public static final String	LABEL_FIELD_NAME = "label";
	public static final String	KIND_FIELD_NAME = "kind";
	public static final String	SKU_FIELD_NAME = "sku";
	public static final String	SUBSCRIPTIONINTERVAL_FIELD_NAME = "subscriptionInterval";
	public static final String	TYPE_FIELD_NAME = "type";
	public static final String	TYPEOFISSUE_FIELD_NAME = "typeOfIssue";
	public static final String	TYPEOFISSUEFILTER_FIELD_NAME = "typeOfIssueFiltered";
	public static final String	SUBSCRIBEFAMILY_FIELD_NAME = "subscribe_family";
	public static final String	SUBSCRIPTIONS_FIELD_NAME = "subscriptions";
	public static final String	IS_SUBSCRIBED_FIELD_NAME = "isSubscribed";
	public static final String	PRICE_FIELD_NAME = "price";
	
	/** Increment value for auto id */
	private static int autoIncrId = 0;
	
	@DatabaseField(canBeNull = false,columnName = ID_FIELD_NAME, id = true)
	private String id;

	@DatabaseField(columnName = LABEL_FIELD_NAME)
	private String label;

	@DatabaseField(columnName = KIND_FIELD_NAME)
	private int kind;

	@DatabaseField(columnName = SKU_FIELD_NAME, index = true)
	private String sku;

	@DatabaseField(canBeNull = true, columnName = SUBSCRIPTIONINTERVAL_FIELD_NAME)
	private String subscriptionInterval;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
	private Title title;

	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String type;

	@DatabaseField(columnName = TYPEOFISSUE_FIELD_NAME)
	private String typeOfIssue;

	@DatabaseField(canBeNull = true, columnName = IS_SUBSCRIBED_FIELD_NAME)
	private boolean _subscribed;

	@DatabaseField(columnName = TYPEOFISSUEFILTER_FIELD_NAME)
	private String typeOfIssueFiltered;

	/**
	 * Subscription products are linked back through their subscriptionFamily foreign field. The
	 * collection is lazy, so reading it needs an open DAO.
	 */
	@ForeignCollectionField(columnName = SUBSCRIPTIONS_FIELD_NAME)
	private ForeignCollection<Product> subscriptions;

	@DatabaseField(columnName = PRICE_FIELD_NAME)
	private String price;

	/**
	 * Self-referencing foreign key. A subscription row points at its family product, which is
	 * loaded automatically.
	 */
	@DatabaseField(canBeNull = true, columnName = SUBSCRIBEFAMILY_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
	private Product subscriptionFamily;

	// *****************************************
	// Getters and Setters
	// *****************************************

	public Product() {
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the Type Of Issue of the product.
	 *
	 * @return Type Of Issue
	 */
	public String getTypeOfIssue() {
		return typeOfIssue;
	}

	/**
	 * Sets the typeOfIssue.
	 *
	 * @param typeOfIssue the new typeOfIssue
	 */
	public void setTypeOfIssue(String typeOfIssue) {
        this.typeOfIssue = typeOfIssue;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * setType.
	 *
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the sku.
	 *
	 * @return the sku
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * Sets the sku.
	 *
	 * @param sku the new sku
	 */
	public void setSku(String sku) {
		this.sku = sku;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 *
	 * @param label the new label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the price.
	 *
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * Sets the price.
	 *
	 * @param price the new price
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Gets the subscription interval.
	 *
	 * @return the subscriptionInterval
	 */
	public String getSubscriptionInterval() {
		return subscriptionInterval;
	}

	/**
	 * Sets the subscription interval.
	 *
	 * @param subscriptionInterval the new subscriptionInterval
	 */
	public void setSubscriptionInterval(String subscriptionInterval) {
		this.subscriptionInterval = subscriptionInterval;
	}

	/**
	 * Gets the serialversionuid.
	 *
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Gets the title.
	 *
	 * @return the Title
	 */
	public Title getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 *
	 * @param title the title
	 */
	public void setTitle(Title title) {
		this.title = title;
	}

	/**
	 * Sets the typeOfIssueFiltered.
	 *
	 * @param typeOfIssueFiltered the typeOfIssueFiltered
	 */
	public void setTypeOfIssueFiltered (String typeOfIssueFiltered) {
		this.typeOfIssueFiltered = typeOfIssueFiltered;
	}

    /**
     * Sets the typeOfIssueFiltered.
     *
     * @param typeOfIssueFiltered the typeOfIssueFiltered
     */
	public void setTypeOfIssueFiltered (List<String> typeOfIssueFiltered){
		// The list is stored as a single string column via arrayToCommaSeparatedString.
		this.typeOfIssueFiltered = StringUtils.arrayToCommaSeparatedString(typeOfIssueFiltered);
	}

	/**
	 * Gets the typeOfIssueFiltered.
	 *
	 * @return the typeOfIssueFiltered.
	 */
	public String getTypeOfIssueFiltered() {
		return this.typeOfIssueFiltered;
	}

    /**
     * Splits the stored string on ",", the separator setTypeOfIssueFiltered(List) joins with. The
     * field must be non-null here, and an empty string gives a one-element list holding "".
     */
    public List<String> getTypeOfIssueFilteredList() {
        String[] splittedBrut = this.typeOfIssueFiltered.split(",");
        List<String> splitted = new ArrayList<String>();
        for (String split : splittedBrut) {
            splitted.add(split);
        }
        return splitted;
    }

	/**
	 * Sets the product kind.
	 *
	 * @param kind the product kind
	 */
	public void setKind(ConnectionGlobals.ProductKind kind) {
		// Stored as the enum's integer code, and mapped back to the enum in getKind.
		this.kind = kind.getProductKind();
	}

	/**
	 * Gets the product kind.
	 *
	 * @return the product kind
	 */
	public ConnectionGlobals.ProductKind getKind() {
		return ConnectionGlobals.ProductKind.getProductKind(this.kind);
	}

	/**
	 * Sets the subscription family product.
	 *
	 * @param product - Product
	 */
	public void setSubscriptionFamily(Product product) {
		this.subscriptionFamily = product;
	}
	
	/**
	 * Gets the subscription family product.
	 *
	 * @return Product 
	 */
	public  Product getSubscriptionFamily() {
		return this.subscriptionFamily;
	}

	/**
	 * Sets the list of subscription product.
	 *
	 * @param subscriptions the new subscriptions
	 */
	public void setSubscriptions(ForeignCollection<Product> subscriptions) {
		this.subscriptions = subscriptions;
	}
	
	/**
	 * Gets the list of subscription product.
	 *
	 * @return List<Product> 
	 */
	public List<Product> getSubscriptions() {
        // Copies the lazy foreign collection into a List, which iterates it against the database.
        return CollectionsUtils.collectionToList(this.subscriptions);
	}
	
	public static Product getProductFromProductInfo(ProductInfo productInfo, Title title){
		Product product = new Product();
		product.updateProductFromProductInfo(productInfo, title);
		return product;
	}
	
	/**
	 * Overwrites this product's fields in place. Subscribed state, price, subscriptions and
	 * subscription family are left as they are.
	 */
	public void updateProductFromProductInfo(ProductInfo productInfo, Title title){
		this.setId(productInfo.getProductId());
        // The id is replaced with an auto id when it is empty or is the literal text "null", as
        // can happen when a missing value has been turned into a string.
        if (TextUtils.isEmpty(this.getId()) || this.getId().equals("null")) {
            this.setId(getAutoId());
        }

		this.setLabel(productInfo.getLabel());
		this.setSku(productInfo.getSku());
		this.setSubscriptionInterval(productInfo.getSubscriptionInterval());
		this.setTitle(title);
		this.setType(productInfo.getType());
		this.setTypeOfIssue(productInfo.getTypeOfIssue());
        this.setTypeOfIssueFiltered(productInfo.getTypeOfIssueFiltered());
		this.setKind(productInfo.getProductKind());
	}

    /**
     * Pre-increments, so the first call returns "auto1", then "auto2", and so on. The counter is
     * not synchronized.
     */
    public static String getAutoId() {
        return "auto" + ++autoIncrId;
    }

    public void setSubscribed(boolean _subscribed) {
        this._subscribed = _subscribed;
    }

    public boolean isSubscribed() {
        return _subscribed;
    }

    /**
     * Orders by label and then by id. Both products need non-null labels, and they need non-null
     * ids when the labels tie.
     */
    @Override
    public int compareTo(@NonNull Product o) {

        int labelcompare = this.label.compareTo(o.getLabel());
        if (labelcompare == 0) {
            return this.id.compareTo(o.getId());
        } else {
            return labelcompare;
        }
    }

	/**
	 * Equality by id only, with two null ids counting as equal. The argument is cast to Product
	 * without a type check, so only Products should be compared. hashCode is not overridden.
	 */
	@Override
	public boolean equals(Object o) {
        boolean res = false;

		if (o != null) {
			String oId = ((Product)o).getId();
            if (this.id == null && oId == null) {
                res = true;
            } else if (this.id != null && oId != null) {
                res = this.id.contentEquals(oId);
            } else {
                res = false;
            }
		}

		return res;
	}

	@Override
	public String toString() {
        StringBuilder s = new StringBuilder(50);
        s.append("[Product id=").append(this.id);
        s.append(" label=").append(this.label);
        s.append(" kind=").append(this.kind);
        s.append(" sku=").append(this.sku);
        s.append(" isSubscribed=").append(this._subscribed);
        // Printing resolves the subscriptions collection, which may query the database.
        s.append(" sub=").append(CollectionsUtils.collectionToList(this.subscriptions));
        s.append("]");

		return s.toString();
	}
}
