/*
 * Checks the quiz element descriptions that the singleton factory builds from a type name. Each
 * test creates one quiz, feeds it through addAnswer and updateValue, then reads its correctness or
 * score bounds. As the scores show, an updateValue("score", …) call applies to the answer added
 * just before it, so the calls must stay in this order.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizDescriptionTest {

    private final LEElementQuizDescriptionFactory _factory = LEElementQuizDescriptionFactory.getInstance();

    @Test
    public void dropDownComparesByItsCaseAndAccentFlags() {
        // A text-choice quiz ignores case and accents by default. So "etoile" matches the correct
        // "Étoile", while "lune" still counts as wrong because its loose match is an incorrect
        // answer.
        ILEElementQuizDescription quiz = _factory.createLEElementQuiz("textChoice");
        quiz.addAnswer("Étoile", true);
        quiz.addAnswer("Lune", false);

        assertTrue(quiz.isCorrectAnswer("etoile"));
        assertFalse(quiz.isCorrectAnswer("lune"));

        // Turning case sensitivity on rejects "etoile" but still accepts "Etoile", since accents
        // are still ignored.
        quiz.updateValue("caseSensitive", "1");
        assertFalse(quiz.isCorrectAnswer("etoile"));
        assertTrue(quiz.isCorrectAnswer("Etoile"));

        // With both flags on, only the exact spelling "Étoile" passes.
        quiz.updateValue("checkAccents", "1");
        assertFalse(quiz.isCorrectAnswer("Etoile"));
        assertTrue(quiz.isCorrectAnswer("Étoile"));
    }

    @Test
    public void checkboxScoresSumWithSeveralAnswersAndTakeTheBestWithOne() {
        ILEElementQuizDescription quiz = _factory.createLEElementQuiz("checkBoxes");
        quiz.addAnswer("a", true);
        quiz.updateValue("score", "2");
        quiz.addAnswer("b", true);
        quiz.updateValue("score", "3");
        quiz.addAnswer("c", false);
        quiz.updateValue("score", "-1");
        quiz.addAnswer("d", false);
        quiz.updateValue("score", "-2");

        // With several answers allowed, the bounds are sums: the maximum is 2 + 3 = 5 and the
        // minimum is -1 + -2 = -3.
        assertEquals(5, quiz.getMaxScore(), 0);
        assertEquals(-3, quiz.getMinScore(), 0);

        // With one answer only, the bounds become the single best score (3) and the single worst
        // score (-2).
        quiz.updateValue("oneAnswerOnly", "1");
        assertEquals(3, quiz.getMaxScore(), 0);
        assertEquals(-2, quiz.getMinScore(), 0);
    }

    @Test
    public void freeTextTakesAnyAnswerAndKeepsNone() {
        // The type name is given in upper case here and is still recognised.
        ILEElementQuizDescription quiz = _factory.createLEElementQuiz("FREETEXT");
        quiz.updateValue("defaultText", "Your answer");
        // The free-text quiz drops this answer: any input is correct and getCorrectAnswer stays
        // null.
        quiz.addAnswer("x", true);

        assertTrue(quiz.isCorrectAnswer("anything"));
        assertNull(quiz.getCorrectAnswer());
        assertEquals("Your answer", quiz.getDefaultText());
        // A type name the factory doesn't know yields null rather than an exception.
        assertNull(_factory.createLEElementQuiz("slider"));
    }
}
