package com.ralvavan.dp.kioskkit.model.enums;

/**
 * This enum allows you to know the type of the items in the category.
 */
public enum CategoryTypeOfItems {

    /**
     * Each constant's code is what getCode returns and what valueOf maps back; changing one code
     * means changing the matching case in valueOf.
     */
    CATEGORY(0),
    TITLE(1),
    ISSUE(2);

    private final int _code;

    private CategoryTypeOfItems(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    /**
     * This method allows to create a {@link CategoryTypeOfItems} instance against the value it represents
     *
     * @param value int code of the {@link CategoryTypeOfItems}.
     * @return a {@link CategoryTypeOfItems} instance, or null if the code is unknown.
     */
    public static CategoryTypeOfItems valueOf(int value) {
        // Stays null for any code other than 0, 1 or 2, so callers must check the result.
        CategoryTypeOfItems result = null;

        switch (value) {
            case 0:
                result = CATEGORY;
                break;
            case 1:
                result = TITLE;
                break;
            case 2:
                result = ISSUE;
                break;
            default:
                break;
        }

        return result;
    }
}
