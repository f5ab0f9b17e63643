/*
 * Describes a drop-down or typed-choice quiz element, adding a placeholder text and two matching
 * options to the shared answer bookkeeping. Parsed tags fill the text and options. isCorrectAnswer
 * then compares a user's value against each correct answer, folding case and stripping accents as
 * those options allow.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import android.text.TextUtils;

import java.text.Normalizer;

public class LEDropDownDescription extends LEParentQuizDescription {

    protected String _defaultText;
    protected boolean _hasCaseSensitive;
    protected boolean _hasCheckAccents;

    public LEDropDownDescription(String type) {
        super(type);
    }

    @Override
    public void updateValue(String tag, String value) {
        super.updateValue(tag, value);
        if (tag.equalsIgnoreCase("defaultText")) {
            _defaultText = value;
        } else if (tag.equalsIgnoreCase("caseSensitive")) {
            // An empty value keeps the previous setting, any number other than 1 turns the option
            // off, and non-numeric text throws NumberFormatException.
            if (!TextUtils.isEmpty(value)) {
                _hasCaseSensitive = Integer.parseInt(value) == 1;
            }
        } else if (tag.equalsIgnoreCase("checkAccents")) {
            if (!TextUtils.isEmpty(value)) {
                _hasCheckAccents = Integer.parseInt(value) == 1;
            }
        }
    }

    @Override
    public void setElementType(String elementType) {
        // Folds the types into two: multiChoice or choices becomes multiChoice, and anything else,
        // null included, becomes textChoice. The constructor and the parent's typeId tag assign
        // the field directly, so only this call normalizes it.
        if (elementType != null && (elementType.equalsIgnoreCase("multiChoice") || elementType.equalsIgnoreCase("choices"))) {
            _elementType = "multiChoice";
        } else {
            _elementType = "textChoice";
        }
    }

    @Override
    public boolean isCorrectAnswer(String value) {
        // Stays false when there are no correct answers, and the loop stops at the first match.
        boolean answerResult = false;
        for (String correctAnswer : getCorrectAnswer()) {
            if (_hasCaseSensitive && _hasCheckAccents) {
                answerResult = correctAnswer.equals(value);
            } else if (_hasCaseSensitive && !_hasCheckAccents) {
                // NFD splits an accented letter into its base and a combining mark, and removing
                // non-ASCII drops the mark, so "Café" matches "Cafe". Any other non-ASCII
                // character is dropped as well.
                String deAccentCorrectAnswer = Normalizer.normalize(correctAnswer, Normalizer.Form.NFD);
                String deAccentValue = Normalizer.normalize(value, Normalizer.Form.NFD);
                deAccentCorrectAnswer = deAccentCorrectAnswer.replaceAll("[^\\p{ASCII}]", "");
                deAccentValue = deAccentValue.replaceAll("[^\\p{ASCII}]", "");

                answerResult = deAccentCorrectAnswer.equals(deAccentValue);
            } else if (!_hasCaseSensitive && _hasCheckAccents) {
                // Lowercasing uses the default locale, so "Yes" matches "yES" but "Café" does not
                // match "Cafe".
                String lowerCaseCorrectAnswer = correctAnswer.toLowerCase();
                String lowerCaseValue = value.toLowerCase();

                answerResult = lowerCaseCorrectAnswer.equals(lowerCaseValue);
            } else {
                // Lowercases before normalizing, so "CAFÉ" and "cafe" both reduce to "cafe" and
                // match.
                String lowerCaseCorrectAnswer = correctAnswer.toLowerCase();
                String lowerCaseValue = value.toLowerCase();

                String deAccentCorrectAnswer = Normalizer.normalize(lowerCaseCorrectAnswer, Normalizer.Form.NFD);
                String deAccentValue = Normalizer.normalize(lowerCaseValue, Normalizer.Form.NFD);
                deAccentCorrectAnswer = deAccentCorrectAnswer.replaceAll("[^\\p{ASCII}]", "");
                deAccentValue = deAccentValue.replaceAll("[^\\p{ASCII}]", "");

                answerResult = deAccentCorrectAnswer.equals(deAccentValue);
            }
            if (answerResult) {
                break;
            }
        }
        return answerResult;
    }

    @Override
    public String getDefaultText() {
        return _defaultText;
    }

    public boolean hasCaseSensitive() {
        return _hasCaseSensitive;
    }

    public boolean hasCheckAccents() {
        return _hasCheckAccents;
    }
}
