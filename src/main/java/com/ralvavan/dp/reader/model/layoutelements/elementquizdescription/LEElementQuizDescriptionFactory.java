/*
 * Builds the quiz description that matches an element type name, compared without regard to case,
 * through one shared factory instance.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

public class LEElementQuizDescriptionFactory {

    public final static String ELEMENT_TYPE_CHOICES = "choices";
    public final static String ELEMENT_TYPE_MULTICHOICE = "multiChoice";
    public final static String ELEMENT_TYPE_TEXTCHOICE = "textChoice";
    public final static String ELEMENT_TYPE_CHECKBOXES = "checkBoxes";
    public final static String ELEMENT_TYPE_FREETEXT = "freeText";
    private static LEElementQuizDescriptionFactory _instance;

    private LEElementQuizDescriptionFactory() {

    }

    /**
     * Creates the instance on the first call without any locking and returns that same one
     * afterwards.
     */
    public static LEElementQuizDescriptionFactory getInstance() {
        if (_instance == null) {
            _instance = new LEElementQuizDescriptionFactory();
        }
        return _instance;
    }

    public ILEElementQuizDescription createLEElementQuiz(String elementType) {
        // The three choice types share the drop-down description and keep the name as passed. An
        // unknown name returns null, and a null name throws NullPointerException.
        if (elementType.equalsIgnoreCase(ELEMENT_TYPE_MULTICHOICE) || elementType.equalsIgnoreCase(ELEMENT_TYPE_CHOICES) || elementType.equalsIgnoreCase(ELEMENT_TYPE_TEXTCHOICE)) {
            return new LEDropDownDescription(elementType);
        } else if (elementType.equalsIgnoreCase(ELEMENT_TYPE_FREETEXT)) {
            return new LEFreeTextDescription(elementType);
        } else if (elementType.equalsIgnoreCase(ELEMENT_TYPE_CHECKBOXES)) {
            return new LECheckboxDescription(elementType);
        }
        return null;
    }
}
