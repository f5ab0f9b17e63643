/*
 * Describes a checkbox quiz element on top of the shared answer and score bookkeeping, adding a
 * one-answer mode and the image paths for checked and unchecked boxes. The score range depends on
 * that mode: one answer reuses the parent's single best and worst scores, while several answers
 * add up everything that can be gained or lost at once.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.util.Map;

public class LECheckboxDescription extends LEParentQuizDescription {

    /**
     * Set by the last checkImage or uncheckImage tag and read by the next path tag to pick which
     * of the two path fields it fills.
     */
    private boolean _isCheckImage;
    private String _checkImagePath;
    private String _uncheckImagePath;
    private boolean _oneAnswerOnly = false;

    public LECheckboxDescription(String type) {
        super(type);
    }

    @Override
    public void updateValue(String tag, String value) {
        // The parent handles typeId and score first, and the tags below only add checkbox
        // settings; a non-numeric value for a numeric tag here throws NumberFormatException.
        super.updateValue(tag, value);
        if (tag.equals("oneAnswerOnly")) {
            // Only the value 1 sets the flag and nothing clears it, so a later 0 leaves an earlier
            // 1 in force.
            if (Integer.parseInt(value) == 1) {
                _oneAnswerOnly = true;
            }
        } else if (tag.equals("checkImage") || tag.equals("uncheckImage")) {
            // The value, not which of the two tags arrived, decides the flag, so a path tag must
            // come after it to land in the right field.
            if (Integer.parseInt(value) == 0) {
                _isCheckImage = false;
            } else {
                _isCheckImage = true;
            }
        } else if (tag.equals("path")) {
            if (_isCheckImage) {
                _checkImagePath = value;
            } else {
                _uncheckImagePath = value;
            }
        }
    }

    @Override
    public double getMaxScore() {
        double maxScore = 0;
        if (_oneAnswerOnly) {
            maxScore = super.getMaxScore();
        } else {
            // Sums the positive scores of correct answers: correct A=2 and B=3 with wrong C=-1
            // give 5, where the one-answer mode gives 3.
            for (Map.Entry<String, Double> entry : _scores.entrySet()) {
                maxScore += (getCorrectAnswer().contains(entry.getKey())) ? Math.max(0, entry.getValue()) : 0;
            }
        }
        return maxScore;
    }

    @Override
    public double getMinScore() {
        double minScore = 0;
        if (_oneAnswerOnly) {
            minScore = super.getMinScore();
        } else {
            // Adds only negative scores on wrong answers, so the same example gives -1.
            for (Map.Entry<String, Double> entry : _scores.entrySet()) {
                minScore += (!getCorrectAnswer().contains(entry.getKey())) ? Math.min(0, entry.getValue()) : 0;
            }
        }
        return minScore;
    }

    @Override
    public String getDefaultText() {
        return null;
    }

    public String getCheckImagePath() {
        return _checkImagePath;
    }

    public String getUncheckImagePath() {
        return _uncheckImagePath;
    }

    public boolean getOneAnswerOnly() {
        return _oneAnswerOnly;
    }
}
