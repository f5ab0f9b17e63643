/*
 * Describes a free-text quiz element, which holds only an optional placeholder text. Answers are
 * never stored and every value counts as correct. The correct-answer and choice lists come back as
 * null, so callers must check for null before using them.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.util.List;

public class LEFreeTextDescription extends LEParentQuizDescription {

    protected String _defaultText;

    public LEFreeTextDescription(String type) {
        super(type);
    }

    @Override
    public void updateValue(String tag, String value) {
        super.updateValue(tag, value);
        if (tag.equalsIgnoreCase("defaultText")) {
            _defaultText = value;
        }
    }

    @Override
    public void addAnswer(String value, boolean isCorrect) {
        // Nothing to do
    }

    @Override
    public void removeAnswer(String value) {
        // Nothing to do
    }

    @Override
    public boolean isCorrectAnswer(String value) {
        return true;
    }

    @Override
    public List<String> getCorrectAnswer() {
        return null;
    }

    @Override
    public String getDefaultText() {
        return _defaultText;
    }

    @Override
    public List<String> getChoices() {
        return null;
    }
}
