/*
 * Holds the answers and scores shared by all quiz descriptions and derives the correct answers and
 * the score range from them. Answers are added in order with their correctness. A following score
 * tag attaches to the most recently added answer, so a score must arrive after its answer.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LEParentQuizDescription implements ILEElementQuizDescription {

    protected String _elementType;
    /**
     * Insertion-ordered so choices keep the order they were added in; adding an existing answer
     * again updates its correctness but keeps its place.
     */
    protected Map<String, Boolean> _answers;
    protected Map<String, Double> _scores;
    protected double _minScore;
    protected double _maxScore;
    /**
     * Last answer given to addAnswer; before any call it is null, so an early score is stored
     * under a null key.
     */
    private String _tmpValue;

    public LEParentQuizDescription(String type) {
        super();
        _elementType = type;
        _answers = new LinkedHashMap<String, Boolean>();
        _scores = new LinkedHashMap<String, Double>();
        _minScore = 0;
        _maxScore = 0;
    }

    @Override
    public void updateValue(String tag, String value) {
        if (tag.equalsIgnoreCase("typeId")) {
            _elementType = value;
        } else if (tag.equalsIgnoreCase("score")) {
            if (!TextUtils.isEmpty(value)) {
                // A later score for the same answer replaces the earlier one, and an empty value
                // leaves the scores unchanged.
                _scores.put(_tmpValue, Double.valueOf(value));
            }
        }
    }

    public void addAnswer(String value, boolean isCorrect) {
        _tmpValue = value;
        _answers.put(value, isCorrect);
    }

    public void removeAnswer(String value) {
        _scores.remove(value);
        _answers.remove(value);
    }

    public List<String> getCorrectAnswer() {
        List<String> correctAnswers = new ArrayList<String>();
        for (String choice : _answers.keySet()) {
            if (_answers.get(choice)) {
                correctAnswers.add(choice);
            }
        }
        return correctAnswers;
    }

    public boolean isCorrectAnswer(String choice) {
        // Unknown answers count as wrong rather than failing.
        return (_answers.containsKey(choice)) ? _answers.get(choice) : false;
    }

    public List<String> getChoices() {
        return new LinkedList<String>(_answers.keySet());
    }

    public void setElementType(String elementType) {
        _elementType = elementType;
    }

    public String getElementType() {
        return _elementType;
    }

    public Map<String, Double> getScores() {
        // Returns the live map, so changes made by the caller affect later score ranges.
        return _scores;
    }

    public double getMaxScore() {
        List<String> correctAnswer = getCorrectAnswer();
        double maxScore = 0;
        for (Map.Entry<String, Double> entry : _scores.entrySet()) {
            // Keeps the highest score among correct answers, starting from 0: correct scores 2 and
            // 3 give 3, and a single correct score of -1 gives 0. Answers without a score are
            // ignored.
            maxScore = (correctAnswer.contains(entry.getKey())) ? Math.max(maxScore, entry.getValue()) : maxScore;
        }
        return maxScore;
    }

    public double getMinScore() {
        List<String> correctAnswer = getCorrectAnswer();
        double minScore = 0;
        for (Map.Entry<String, Double> entry : _scores.entrySet()) {
            // Mirrors the maximum: takes the lowest score among wrong answers and never goes above
            // 0.
            minScore = (!correctAnswer.contains(entry.getKey())) ? Math.min(minScore, entry.getValue()) : minScore;
        }
        return minScore;
    }
}
