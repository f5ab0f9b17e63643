package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.Gson;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = Title.DB_TABLE_NAME)
public final class Title implements Serializable {

	// ==================================== //
	// =========== Table Fields =========== //
	// ==================================== //

	public static final String DB_TABLE_NAME = "Title";

	/**
	 * These names are used in the field annotations, so changing one renames the database column.
	 */
	public static final String ID_FIELD_NAME = "id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String DESCRIPTION_FIELD_NAME = "description";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String LANGUAGE_CODE_FIELD_NAME = "languageCode";
	public static final String PERIODICITY_FIELD_NAME = "periodicity";
	public static final String METADATA_FIELD_NAME = "metadata";
	public static final String CREATION_DATE_FIELD_NAME = "creationDate";
	public static final String ENABLE_FIELD_NAME = "enable";

	public static final String PRODUCTS_FIELD_NAME = "products";
	public static final String ISSUES_FIELD_NAME = "issues";

	// ==================================== //
	// =========== Attributes ============= //
	// ==================================== //

	private static final long serialVersionUID = 1L;

	// ==================================== //
	// =========== DB Fields ============== //
	// ==================================== //

	@DatabaseField(id = true, columnName = ID_FIELD_NAME)
	private String id;

	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;

	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
	private String description;

	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String type;

	@DatabaseField(columnName = LANGUAGE_CODE_FIELD_NAME)
	private String languageCode;

	@DatabaseField(columnName = PERIODICITY_FIELD_NAME)
	private String periodicity;

	@DatabaseField(columnName = METADATA_FIELD_NAME)
	private String metadata;

	/**
	 * DATE_LONG stores the date as milliseconds since the epoch.
	 */
	@DatabaseField(columnName = CREATION_DATE_FIELD_NAME, dataType= DataType.DATE_LONG)
	private Date creationDate;

	@DatabaseField(columnName = ENABLE_FIELD_NAME)
	private boolean enable;

	/**
	 * The collection is lazy: each iteration queries the database, and its iterators must be
	 * closed to release the cursor.
	 */
	@ForeignCollectionField(columnName = PRODUCTS_FIELD_NAME, eager = false)
	private ForeignCollection<Product> products;

	@ForeignCollectionField(columnName = ISSUES_FIELD_NAME, eager = false)
	private ForeignCollection<Issue> issues;

	// ================================ //
	// =========== Methods ============ //
	// ================================ //

	/**
	 * Return the id of the {@link Title}.
	 * @return The {@link Title} id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set the id of the {@link Title}.
	 * @param id The {@link Title} id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Return the name of the {@link Title}.
	 * @return The {@link Title} name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the {@link Title}.
	 * @param name The {@link Title} name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return the description of the {@link Title}.
	 * @return The {@link Title} description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the {@link Title}.
	 * @param description The {@link Title} description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Return the type of the {@link Title}.
	 * @return The {@link Title} type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the type of the {@link Title}.
	 * @param type The {@link Title} type.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Return the language of the {@link Title}.
	 * @return The {@link Title} language.
	 */
	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Set the language of the {@link Title}.
	 * @param languageCode The {@link Title} language.
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * Return the periodicity of the {@link Title}.
	 * @return The {@link Title} periodicity.
	 */
	public String getPeriodicity() {
		return periodicity;
	}

	/**
	 * Set the periodicity of the {@link Title}.
	 * @param periodicity The {@link Title} periodicity.
	 */
	public void setPeriodicity(String periodicity) {
		this.periodicity = periodicity;
	}

	/**
	 * Return the meta data of the {@link Title}.
	 * @return The {@link Title} meta data.
	 */
	public String getMetaData() {
		return metadata;
	}

	/**
	 * This is not a database field. It caches the parsed form of metadata, and setMetaData does
	 * not reset it, so an already parsed map stays in place after the text changes.
	 */
	public HashMap<String, Object> _metadatas;

	/**
	 * Return a {@link HashMap} which represent the meta data of the {@link Title}.
	 * @return THe {@link Title} meta data.
	 */
	public HashMap<String, Object> getMetaDatas() {
		if (_metadatas == null) {
			// The literal text "null" counts as no metadata. Gson serializes a null map as "null",
			// so a title built from a TitleInfo without metadata ends up with an empty map.
			if (getMetaData() != null && !getMetaData().equalsIgnoreCase("null"))
				_metadatas = JSONUtils.dictionaryWithJSONString(getMetaData());
			else
				_metadatas = new HashMap<String, Object>();
		}
		return _metadatas;
	}

	/**
	 * Set the meta data of the {@link Title}.
	 * @param metadata The {@link Title} meta data.
	 */
	public void setMetaData(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Return the creation date of the {@link Title}.
	 * @return The {@link Title} creation date.
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Set the creation date of the {@link Title}.
	 * @param creationDate The {@link Title} creation date.
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Check if the {@link Title} is enable.
	 * @return True if the {@link Title} if enable, False otherwise.
	 */
	public boolean isEnable() {
		return enable;
	}

	/**
	 * Set if the {@link Title} is enable.
	 * @param enable True if the {@link Title} if enable, False otherwise.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Return a list of {@link Issue} linked to the {@link Title}.
	 * @return The list of {@link Issue}.
	 */
	public List<Issue> getIssues() {
		// The result is a snapshot copy loaded now. It is empty when the collection is null, for
		// example on a Title built by getTitleFromTitleInfo.
		ArrayList<Issue> returnArray = new ArrayList<Issue>();
		if (issues != null) {
			returnArray = new ArrayList<Issue>(issues);
		}

		return returnArray;
	}

	/**
	 * Set the {@link ForeignCollection} of {@link Issue} linked to the {@link Title}.
	 * @param issues The {@link ForeignCollection} of {@link Issue}.
	 */
	public void setIssues(ForeignCollection<Issue> issues) {
		this.issues = issues;
	}

	/**
	 * Return a {@link Product} linked to the {@link Title} for a specific {@link Issue}.
	 * @param issue The {@link Issue} on which you want {@link Product}.
	 * @return The {@link Product}.
	 */
	public Product getProductForIssue(Issue issue) {

		Product returnProduct = null;
		// Like getProducts, this treats a null products collection as empty.
		if (products == null) {
			return returnProduct;
		}
		CloseableIterator<Product> iterator = products.closeableIterator();
		try {
			// The first product whose type of issue equals the issue's type is returned. The
			// result is null if none matches or iteration fails.
			while (iterator.hasNext() && returnProduct == null) {
				Product product = iterator.next();
				if (product.getTypeOfIssue() != null && product.getTypeOfIssue().equals(issue.getType())) {
					returnProduct = product;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the database cursor even when the loop stops early
				// or throws.
				iterator.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return returnProduct;
	}

	/**
	 * Return a list of {@link Product} linked to the {@link Title}.
	 * @return The list of {@link Product}.
	 */
	public ArrayList<Product> getProducts() {
		ArrayList<Product> productsArray = new ArrayList<Product>();
		if (products != null) {
			// A wrapped iterable is used so it can be closed. If iteration fails, the error is
			// logged and the products read so far are returned.
			CloseableWrappedIterable<Product> wrappedIteratorProducts = products.getWrappedIterable();

			try {
				for (Product product : wrappedIteratorProducts) {
					productsArray.add(product);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					wrappedIteratorProducts.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

		return productsArray;
	}

	/**
	 * Set the {@link ForeignCollection} of {@link Product} linked to the {@link Title}.
	 * @param products The {@link ForeignCollection} of {@link Product}.
	 */
	public void setProducts(ForeignCollection<Product> products) {
		this.products = products;
	}

	/**
	 * Return the serial version id of the {@link Title}.
	 * @return The {@link Title} serial version id.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * This builds a Title that is not yet saved. Its foreign collections stay null, so getIssues
	 * and getProducts return empty lists.
	 */
	public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
		Title title = new Title();
		title.setCreationDate(titleInfo.getCreationDate());
		title.setDescription(titleInfo.getDescription());
		title.setEnable(titleInfo.isEnable());
		title.setId(titleInfo.getId());
		title.setName(titleInfo.getName());
		title.setLanguageCode(titleInfo.getLanguageCode());
		title.setPeriodicity(titleInfo.getPeriodicity());

		Gson gson = new Gson();
		// The metadata is stored as JSON text, and getMetaDatas parses it back on demand.
		String jsonString = gson.toJson(titleInfo.getMetadata());
		title.setMetaData(jsonString);
		title.setType(titleInfo.getType());

		return title;
	}

	// ================================ //
	// =========== Tools ============ //
	// ================================ //

	@Override
	public String toString() {
		return "{Title id:" + this.id + " name:" + this.name + " metadatas:" + metadata + "}";
	}
}
