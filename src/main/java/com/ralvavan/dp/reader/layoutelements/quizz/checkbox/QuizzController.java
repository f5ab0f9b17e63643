package com.ralvavan.dp.reader.layoutelements.quizz.checkbox;

import android.os.Handler;

import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;

/**
 * What a question element (LEElementQuizz) asks of the controller of its kind of question
 * (checkboxes, choices, typed text, free text).
 */
public interface QuizzController {

    /** Reads the question's settings and builds its views. */
    void initialize();

    /** Fills the views with the question's choices. */
    void preload();

    void start();

    void refresh();

    /** The question was tapped: shows its input. */
    void release();

    /** The page was zoomed: the texts follow the scale. */
    void setFactorScale(Handler handler, double scale);

    /** A choice of the list was picked. */
    void selectItem(int index);

    /** Shows the right answers in place of the reader's. */
    void showAnswers();

    /** Clears the reader's answer. */
    void reset();

    /** Shows the answer saved for the reader of the quiz. */
    void restoreState();

    /** Saves the reader's answer for the reader of the quiz. */
    void saveState();

    /** The answer can no longer be changed. */
    void stopEdition();

    /** Shows whether the reader's answer is right. */
    void checkAnswers();

    /** Tells the quiz how many answers are right, of how many. */
    void sendCheckResult(LEQuizz quizz);

    /** Gives the quiz the result of the question, with its score. */
    void sendScore(LEQuizz quizz);
}
