/*
 * Drives a checkbox or radio-button quiz made of one toggle action per answer. initialize reads
 * the image paths, the single-answer flag and the choices from the description and decodes both
 * images; preload then needs all of these to build the actions, so initialize must run first.
 * Boxes change state only by performing their action on the quiz element, and updateAnswer keeps
 * checkedIds in step with the user's picks. saveState writes checkedIds to storage, and
 * restoreState reads them back and flips the boxes until they match. Scoring and result reporting
 * read each box's checked flag against the description's correct answers.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.checkbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.model.actions.AveActionBindImageToCheckbox;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LECheckboxDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CheckboxQuizzElement extends BaseQuizzElement
{

    private String checkImagePath;
    private String uncheckImagePath;
    private boolean oneAnswerOnly = false;
    private boolean initialized = false;
    private boolean allCorrect = false;
    /**
     * Matched to the layout element ids by index in preload, so choice i belongs to box i.
     */
    private List<String> choices;
    private Bitmap checkImage;
    private Bitmap uncheckImage;
    /**
     * Keyed by content id and kept in insertion order. That order decides which box reset
     * reselects in single-answer mode, which box showAnswers picks among tied best answers, and
     * the NoName numbering in buildAnswerString.
     */
    private Map<String, AveActionBindImageToCheckbox> checkboxes = new LinkedHashMap<String, AveActionBindImageToCheckbox>();
    /**
     * Content ids the user has selected, in the order they were picked. updateAnswer maintains it
     * and saveState writes it out; in single-answer mode preload seeds it with the first id.
     */
    private List<String> checkedIds = new ArrayList<String>();
    private List<String> elementIds = new ArrayList<String>();

    public CheckboxQuizzElement(Context context, LEElementQuizz element)
    {
        super(context, element);
    }

    @Override
    public void initialize()
    {
        // Every read casts the quiz description to LECheckboxDescription, so this element works
        // only with checkbox descriptions; any other type throws ClassCastException.
        checkImagePath = ((LECheckboxDescription) quizzElement.getLayoutElementDescription().getLEElementQuiz()).getCheckImagePath();
        uncheckImagePath = ((LECheckboxDescription) quizzElement.getLayoutElementDescription().getLEElementQuiz()).getUncheckImagePath();
        oneAnswerOnly = ((LECheckboxDescription) quizzElement.getLayoutElementDescription().getLEElementQuiz()).getOneAnswerOnly();
        choices = quizzElement.getLayoutElementDescription().getLEElementQuiz().getChoices();
        // oneAnswerOnly is assigned above because both decode methods use it to choose radio or
        // checkbox defaults.
        checkImage = decodeCheckBitmap();
        uncheckImage = decodeUncheckBitmap();
    }

    @Override
    public void setFactorScale(Handler update, double zoomFactor)
    {

    }

    @Override
    public void refresh()
    {

    }

    /**
     * The boxes themselves stop taking changes, not only this controller.
     */
    @Override
    public void stopEdition()
    {
        setStopEditions(true);
    }

    @Override
    public void start()
    {

    }

    /**
     * A non-empty path is decoded from file, and BitmapFactory returns null if that file cannot be
     * decoded. Otherwise the platform's radio or checkbox off drawable is used, depending on
     * oneAnswerOnly.
     */
    public Bitmap decodeUncheckBitmap()
    {
        String filePath = null;
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!TextUtils.isEmpty(uncheckImagePath))
        {
            filePath = uncheckImagePath;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        else
        {
            if (oneAnswerOnly)
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.radiobutton_off_background);
            }
            else
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.checkbox_off_background);
            }

        }
        return bitmap;
    }

    /**
     * Same choice as decodeUncheckBitmap, but with the on drawables as defaults.
     */
    public Bitmap decodeCheckBitmap()
    {
        String filePath = null;
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!TextUtils.isEmpty(checkImagePath))
        {
            filePath = checkImagePath;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        else
        {
            if (oneAnswerOnly)
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.radiobutton_on_background);

            }
            else
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.checkbox_on_background);
            }
        }
        return bitmap;
    }

    /**
     * Checked correct answers add only positive scores and checked wrong ones only negative ones,
     * so a +2 correct and -1 wrong give 1.0. Sets allCorrect from the current selection.
     */
    private double computeScore()
    {
        double score = 0.0f;
        List<String> correctAnswer = quizzElement.getLayoutElementDescription().getCorrectAnswer();
        int correctCount = 0;
        int incorrectCount = 0;
        for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
        {
            AveActionBindImageToCheckbox action = entry.getValue();
            if (action.isCheck())
            {
                if (correctAnswer.contains(action.getAnswer()))
                {
                    // The clamps mean a correct answer configured with -1 adds 0 instead of
                    // subtracting, and a wrong answer configured with +1 adds 0.
                    score = score + Math.max(0.0f, action.getScore());
                    correctCount++;
                }
                else
                {
                    score = score + Math.min(0.0f, action.getScore());
                    incorrectCount++;
                }
            }
        }

        // With correct answers {A, B}, checking only A gives correctCount 1 of 2, so allCorrect is
        // false even with no wrong picks. With an empty correct list, it is true only when nothing
        // is checked.
        allCorrect = incorrectCount == 0 && correctCount == correctAnswer.size();
        return score;
    }

    @Override
    public void showAnswers()
    {
        // setStopEditions overwrites disabled, so the original value is kept here to relock the
        // boxes once the actions below have been performed.
        boolean wasDisabled = disabled;
        if (wasDisabled)
        {
            setStopEditions(false);
        }

        List<String> correctAnswer = quizzElement.getLayoutElementDescription().getCorrectAnswer();
        List<String> checkedAnswer = new ArrayList<String>();
        if (oneAnswerOnly)
        {
            // keep the correct answers with the highest score
            double maxValue = 0.0f;
            Iterator<Map.Entry<String, Double>> it = quizzElement.getLayoutElementDescription().getScores().entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry<String, Double> entry = it.next();
                String key = entry.getKey();
                if (correctAnswer.contains(key))
                {
                    double value = entry.getValue().doubleValue();
                    if (value > maxValue)
                    {
                        maxValue = value;
                        checkedAnswer.clear();
                        checkedAnswer.add(key);
                    }
                    else if (value == maxValue)
                    {
                        checkedAnswer.add(key);
                    }
                }
            }
        }

        // lastAction ends as the last unchecked best answer in map order. It is performed only
        // when no best answer is already checked, so at most one radio gets selected.
        AveActionBindImageToCheckbox lastAction = null;
        boolean bestAnswerChecked = false;

        for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
        {
            String contentID = entry.getValue().getAnswer();
            AveActionBindImageToCheckbox action = entry.getValue();
            if (oneAnswerOnly && checkedAnswer.contains(contentID))
            {
                if (action.isCheck())
                {
                    bestAnswerChecked = true;
                }
                else
                    lastAction = action;
            }
            else
            {
                // In multi-answer mode each unchecked correct box is performed. Every other
                // checked box is performed too, including checked non-best boxes in single-answer
                // mode.
                if (!oneAnswerOnly && correctAnswer.contains(contentID))
                {
                    if (!action.isCheck())
                    {
                        quizzElement.performOnAveAction(action);
                    }
                }
                else
                {
                    if (action.isCheck())
                    {
                        quizzElement.performOnAveAction(action);
                    }
                }
            }
        }

        if (oneAnswerOnly && !bestAnswerChecked && lastAction != null)
        {
            quizzElement.performOnAveAction(lastAction);
        }

        if (wasDisabled)
        {
            setStopEditions(true);
        }
    }


    @Override
    public void checkAnswers()
    {
        List<String> correctAnswer = quizzElement.getLayoutElementDescription().getCorrectAnswer();
        for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
        {
            if (correctAnswer.contains(entry.getValue().getAnswer()))
            {
            }
        }

    }

    @Override
    public void reset()
    {

        boolean wasDisabled = disabled;
        if (wasDisabled)
        {
            setStopEditions(false);
        }

        // Single-answer reset reselects the first box in preload order, the same default preload
        // sets. With no boxes, iterator().next() throws NoSuchElementException.
        if (oneAnswerOnly)
        {
            String key = checkboxes.keySet().iterator().next();
            if (!checkboxes.get(key).isCheck())
            {
                quizzElement.performOnAveAction(checkboxes.get(key));
            }
        }
        else
        {
            // Multi-answer reset performs each checked box once, leaving none selected.
            for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
            {
                if (entry.getValue().isCheck())
                {
                    quizzElement.performOnAveAction(entry.getValue());
                }
            }
        }

        if (wasDisabled)
        {
            setStopEditions(true);
        }
    }

    @Override
    public void restoreState()
    {
        // Marks that later preload calls must restore state.
        initialized = true;
        // Without a user persistence key, nothing is restored.
        String userPersistenceKey = LEQuizz.getUserPersistanceKey();
        if (!TextUtils.isEmpty(userPersistenceKey))
        {
            String storageValue;

            // A pending load-touch flag reads the committed key and is cleared, so only that one
            // load uses it; other loads read the temporary key. saveState writes the same pair of
            // keys.
            if (quizzElement.isLoadTouch())
            {
                storageValue = ElementStorage.getInstance(context).getValue(quizzElement.getLayoutElementDescription().getID(),
                        "quizz_element_value_" + userPersistenceKey,
                        "");

                quizzElement.setLoadTouch(false);
            }
            else
            {
                storageValue = ElementStorage.getInstance(context).getValue(quizzElement.getLayoutElementDescription().getID(),
                        "quizz_element_value_tmp_" + userPersistenceKey,
                        "");
            }

            int numericalValue = -1;
            if (numericalValue < checkboxes.size())
            {
                // An empty stored value performs every checked box and returns, so nothing is
                // restored from the list.
                if (TextUtils.isEmpty(storageValue) == true)
                {
                    for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
                    {
                        if (entry.getValue().isCheck())
                        {
                            quizzElement.performOnAveAction(entry.getValue());
                        }
                    }
                    return;
                }
                // String.split drops trailing empty strings, so the separator that saveState
                // appends after the last id yields no empty entry.
                List<String> answers = new ArrayList<String>(Arrays.asList(storageValue.split("ralvavanSeparator")));

                // A box is performed only when its checked state differs from whether its content
                // id is in the stored list. Boxes that already match are left alone.
                for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
                {
                    AveActionBindImageToCheckbox checkbox = entry.getValue();
                    if (answers.contains(checkbox.getContentID()))
                    {
                        if (!checkbox.isCheck())
                        {
                            quizzElement.performOnAveAction(checkbox);
                        }
                    }
                    else
                    {
                        if (checkbox.isCheck())
                        {
                            quizzElement.performOnAveAction(checkbox);
                        }

                    }
                }

            }
        }
    }

    @Override
    public void saveState()
    {
        String userPersistenceKey = LEQuizz.getUserPersistanceKey();
        if (!TextUtils.isEmpty(userPersistenceKey))
        {
            // Each id is followed by the separator, so checkedIds [x, y] become x, separator, y,
            // separator. An empty list stores an empty string.
            String value = "";
            for (String string : checkedIds)
            {
                value = value + string + "ralvavanSeparator";

            }
            // The save-touch flag sends one save to the committed key and is then cleared. Every
            // other save goes to the temporary key.
            if (quizzElement.isSaveTouch())
            {
                ElementStorage.getInstance(context).putValue(quizzElement.getLayoutElementDescription().getID(),
                        "quizz_element_value_" + userPersistenceKey,
                        value);
                quizzElement.setSaveTouch(false);
            }
            else
            {
                ElementStorage.getInstance(context).putValue(quizzElement.getLayoutElementDescription().getID(),
                        "quizz_element_value_tmp_" + userPersistenceKey,
                        value);
            }
        }
    }

    @Override
    public void sendCheckResult(LEQuizz element)
    {
        // The total passed on is the number of checked boxes, not the number of correct answers.
        // Checking correct A and wrong C gives setCheckResult(1, 2).
        int correctCount = 0;
        int notCorrectCount = 0;
        List<String> correctAnswer = quizzElement.getLayoutElementDescription().getCorrectAnswer();
        for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
        {
            AveActionBindImageToCheckbox action = entry.getValue();
            if (action.isCheck() && correctAnswer.contains(action.getAnswer()))
            {
                correctCount++;
            }
            else if (action.isCheck() && !correctAnswer.contains(action.getAnswer()))
            {
                notCorrectCount++;
            }
        }
        element.setCheckResult(correctCount, correctCount + notCorrectCount);
    }

    public String buildAnswerString()
    {
        String answersId = "";
        // i is incremented before use, so a nameless checked box gets its 1-based position in map
        // order. A nameless checked third box after a checked A gives "A,NoName3".
        int i = 1;
        for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
        {
            AveActionBindImageToCheckbox action = entry.getValue();
            String answer = action.getAnswer();
            boolean isChecked = action.isCheck();

            i++;
            if (isChecked)
            {
                if (!TextUtils.isEmpty(answersId))
                {
                    answersId = answersId + ",";
                }
                if (TextUtils.isEmpty(answer))
                {
                    answersId = answersId + "NoName" + (i - 1);
                }
                else
                {
                    answersId = answersId + answer;
                }
            }
        }
        return answersId;
    }

    @Override
    public void sendScore(LEQuizz quizz)
    {
        LEQuizz.QuizzResult quizzResult = new LEQuizz.QuizzResult();
        // computeScore has to run before setCorrect because it is what sets allCorrect.
        quizzResult.setScore(computeScore());
        quizzResult.setCorrect(allCorrect);
        quizzResult.setScored(true);
        quizzResult.setTitle(quizzElement.getLayoutElementDescription().getQuestion());
        quizzResult.setName(quizzElement.getLayoutElementDescription().getDisplayName());
        quizzResult.setMaxScore(quizzElement.getLayoutElementDescription().getLEElementQuiz().getMaxScore());
        quizzResult.setMinScore(quizzElement.getLayoutElementDescription().getLEElementQuiz().getMinScore());
        quizzResult.setUserResponse(buildAnswerString());
        quizzResult.setId(quizzElement.getQuizNumberText());

        // completed only when the user gave an answer
        quizzResult.setCompleted(!TextUtils.isEmpty(quizzResult.getUserResponse()));

        quizzResult.setTincan(buildResultMap(quizzElement.getLayoutElementDescription().getElementType()));
        quizz.addResult(quizzResult);
    }

    @Override
    public void preload()
    {
        Map<String, Double> scoresMap = quizzElement.getLayoutElementDescription().getScores();
        elementIds = quizzElement.getLayoutElementDescription().getLayoutElementIds();
        // choices.get(i) pairs the i-th layout id with the i-th choice, so choices needs at least
        // as many entries as elementIds or get throws IndexOutOfBoundsException.
        for (int i = 0; i < elementIds.size(); i++)
        {
            AveActionBindImageToCheckbox action = new AveActionBindImageToCheckbox();
            action.setTriggerType(AveActionDescription.TriggerType.Click);
            action.setContentId(elementIds.get(i));
            action.setCheckboxId(quizzElement.getElementQuizId());
            // In single-answer mode the first box starts checked and its id seeds checkedIds,
            // which updateAnswer reads as the current radio.
            if (oneAnswerOnly && i == 0)
            {
                action.setHasToBeChecked(true);
                checkedIds.add(elementIds.get(i));
            }
            action.setCheckImage(checkImage);
            action.setUncheckImage(uncheckImage);
            action.setAnswer(choices.get(i));
            action.setScore(scoresMap.get(choices.get(i)));
            // A repeated content id replaces the earlier map entry, although both actions are
            // still performed.
            checkboxes.put(action.getContentID(), action);
            quizzElement.performOnAveAction(action);
        }

        // Restoring happens only after every box exists, since restoreState iterates checkboxes.
        if (initialized)
        {
            restoreState();
        }

        // The lock is reapplied so the newly built boxes stop taking changes as well.
        if (disabled)
        {
            setStopEditions(disabled);
        }
    }

    public void updateAnswer(String id, boolean isChecked)
    {
        // An uncheck event in single-answer mode changes nothing here, because the old radio is
        // switched off when a new one is chosen.
        if (oneAnswerOnly && isChecked)
        {
            // Relies on checkedIds holding the default from preload. Selecting another
            // radio toggles the old one off.
            String oldId = checkedIds.get(0);
            if (!oldId.equals(id))
            {
                checkedIds.clear();
                checkedIds.add(id);

                checkboxes.get(oldId).setIsUpdated(true);
                quizzElement.performOnAveAction(checkboxes.get(oldId));
            }
        }
        else if (!oneAnswerOnly && isChecked)
        {
            // A repeated check adds the id twice, and List.remove drops only its first occurrence.
            checkedIds.add(id);
        }
        else if (!oneAnswerOnly && !isChecked)
        {
            checkedIds.remove(id);
        }

    }

    /**
     * In single-answer mode the already selected id is refused, so tapping the chosen radio cannot
     * clear it. In multi-answer mode every id is allowed.
     */
    public boolean isAnswerAllowed(String id)
    {
        if (checkedIds.contains(id) && oneAnswerOnly)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Also overwrites the disabled field, so showAnswers and reset keep its value beforehand to
     * restore the lock.
     */
    private void setStopEditions(boolean disabled)
    {
        this.disabled = disabled;
        for (Map.Entry<String, AveActionBindImageToCheckbox> entry : checkboxes.entrySet())
        {
            entry.getValue().setStopEdition(disabled);
        }
    }
}
