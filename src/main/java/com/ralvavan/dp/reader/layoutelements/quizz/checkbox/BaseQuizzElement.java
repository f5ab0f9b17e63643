/*
 * Holds the state that quiz controllers share: the host quiz element, the context and an edit
 * lock. It gives them empty defaults for selectItem and release. buildResultMap turns the host's
 * choices and correct answers into a map tagged with an interaction type, which controllers attach
 * to the results they report.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.checkbox;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state for quiz controllers. disabled only goes from false to true here, through
 * stopEdition().
 */
public abstract class BaseQuizzElement implements QuizzController {
    protected LEElementQuizz quizzElement;
    protected Context context;
    protected boolean disabled;

    public BaseQuizzElement(Context context, LEElementQuizz quizzElement) {
        this.context = context;
        this.quizzElement = quizzElement;
        this.disabled = false;
    }

    /**
     * Empty defaults for selectItem and release; subclasses override only the ones they need.
     */
    @Override
    public void selectItem(int index) {

    }

    @Override
    public void release() {

    }

    @Override
    public void stopEdition() {
        disabled = true;
    }

    /**
     * The type is matched without regard to case: "multichoice", "choices" and "checkboxes" give
     * the multichoice map, "textChoice" gives the fill-in map, and any other value gives a map
     * holding only the type tag. interactionType must not be null.
     */
    protected Map<String, Object> buildResultMap(String interactionType) {
        Map<String, Object> result = new HashMap<>();
        String id = quizzElement.getElementQuizId();
        List<String> choices = quizzElement.getLayoutElementDescription().getChoices();
        List<String> correctAnswers = quizzElement.getLayoutElementDescription().getCorrectAnswer();
        if (interactionType.equalsIgnoreCase("multichoice")
                || interactionType.equalsIgnoreCase("choices")
                || interactionType.equalsIgnoreCase("checkboxes")) {
            result = buildMultiChoiceMap(id, choices, correctAnswers);
        } else if (interactionType.equalsIgnoreCase("textChoice")) {
            result = buildFillInMap(id, choices, correctAnswers);
        } else {
            result.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_OTHER");
        }

        return result;
    }

    /**
     * Keys each choice as the question id, a dash and its position, in list order; for example, id
     * "q1" with choices A and B gives "q1-0"→A and "q1-1"→B. Both lists must be non-null here.
     */
    private Map<String, Object> buildMultiChoiceMap(String questionId, List<String> choices, List<String> correctAnswers) {
        Map<String, Object> resultMap = new HashMap<>();
        Map<String, String> choicesMap = new LinkedHashMap<>();
        List<String> responsePattern = new ArrayList<>();
        responsePattern.addAll(correctAnswers);

        // Pre-populate choices map
        int i = 0;
        for (String c : choices) {
            choicesMap.put(questionId + "-" + i, c);
            i += 1;
        }
        resultMap.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_MULTICHOICES");
        resultMap.put("choices", choicesMap);
        resultMap.put("responsePattern", responsePattern);

        return resultMap;
    }

    /**
     * A null or empty correctAnswers gives an empty responsePattern instead of failing.
     */
    private Map<String, Object> buildFillInMap(String questionId, List<String> choices, List<String> correctAnswers) {
        Map<String, Object> resultMap = new HashMap<>();
        List<String> responsePattern = new ArrayList<>();
        if (correctAnswers != null && correctAnswers.size() > 0) {
            responsePattern.addAll(correctAnswers);
        }

        resultMap.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_FILLIN");
        resultMap.put("responsePattern", responsePattern);

        return resultMap;
    }
}
