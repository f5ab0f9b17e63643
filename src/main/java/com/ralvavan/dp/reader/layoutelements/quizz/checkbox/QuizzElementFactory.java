/*
 * Maps an element type string, matched without regard to case, to the controller that drives that
 * kind of question, through one shared instance that is created on first use.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.checkbox;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;

public class QuizzElementFactory {
    private static QuizzElementFactory instance;

    private QuizzElementFactory() {}

    public static QuizzElementFactory getInstance() {
        if (instance == null) {
            instance = new QuizzElementFactory();
        }
        return instance;
    }

    /**
     * "multichoice", "choices" and "textChoice" share DropdownQuizzElement, "checkboxes" gets
     * CheckboxQuizzElement and "freeText" gets FreeTextQuizzElement. Any other type returns null,
     * so callers must handle a missing controller.
     */
    public QuizzController createElement(String elementType, Context context, LEElementQuizz element) {
        QuizzController controller = null;
        if (elementType.equalsIgnoreCase("multichoice") ||
                elementType.equalsIgnoreCase("choices") ||
                elementType.equalsIgnoreCase("textChoice")) {
            controller = new DropdownQuizzElement(context, element);
        }
        else if (elementType.equalsIgnoreCase("checkboxes")) {
            controller = new CheckboxQuizzElement(context, element);
        }
        else if (elementType.equalsIgnoreCase("freeText")) {
            controller = new FreeTextQuizzElement(context, element);
        }
        return controller;
    }
}
