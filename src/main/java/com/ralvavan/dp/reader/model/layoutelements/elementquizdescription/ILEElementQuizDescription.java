/*
 * Contract for one quiz element's description. Parsed tag/value pairs fill it through updateValue,
 * and answers are registered with their correctness and scores. Callers then read the choices, the
 * correct answers and the score range used for grading.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.util.List;
import java.util.Map;

public interface ILEElementQuizDescription {

    public void updateValue(String tag, String value);

    public void setElementType(String elementType);

    public String getElementType();

    public void addAnswer(String value, boolean isCorrect);

    public void removeAnswer(String value);

    public List<String> getCorrectAnswer();

    public boolean isCorrectAnswer(String value);

    public List<String> getChoices();

    public Map<String, Double> getScores();

    public String getDefaultText();

    public double getMinScore();

    public double getMaxScore();
}
