/*
 * Coordinates a quiz made of other layout elements. It sends actions out to the child element ids
 * and gathers what the children report back through setCheckResult and addResult, then turns those
 * reports into a check popup or a scored submission. Gathering relies on the children calling back
 * while performOnElements runs: each list is cleared, the action is sent and the list is read in
 * one pass. Attempt counts are kept per element id and user mail in ElementStorage, restored in
 * onPreload and written in submitResults and onDestroy. A submission sends a start statement, one
 * statement per question and an end statement, as maps in xAPI (Tin Can) vocabulary, to a
 * QuizzWebServerControllerListener.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle order matters. onPreload sets userMail and the attempt state, and onLoad sets the
 * static appContext that createCheckPopup and showMissingInfoDialog read. onDestroy needs the
 * attemptType that onPreload assigned.
 */
public class LEQuizz extends LayoutElement<LEQuizzDescription> implements ActionDataListener<Map<String, String>>
{
    /**
     * Static, so it is shared by every quiz element: the missing-information dialog appears on the
     * first onStart and not again until some quiz runs onDestroy and clears it.
     */
    public static boolean missingInfoShown = false;

    private PopupWindow checkPopup;
    private AlertDialog missingInfoDialog;

    public int position = 0;
    /**
     * Ten density-independent pixels converted to pixels; the check popup uses this value and
     * twice this value as text margins.
     */
    private int spacing = DensityUtils.dpToPx(10);

    /**
     * Current attempt state; every branch of onPreload assigns it, and submitResults moves it
     * toward NoMoreAttempt.
     */
    private AttemptType attemptType;
    /**
     * Attempts left for a limited quiz. An unlimited quiz holds -1, which never passes the
     * greater-than-zero test in submitResults, so it is never decremented.
     */
    private int remainingAttempts;
    private WebServerControllerListener webServerListener;
    /**
     * Set only from a stored NoMoreAttempt in onPreload, so onStart locks the children again when
     * a finished quiz reopens.
     */
    private boolean noMoreAttempts = false;

    /**
     * Filled by addResult while the children handle getScore, then read by submitResults.
     */
    private List<QuizzResult> results;

    /**
     * Selects the statement shape built by buildStatement: launched, answered or completed.
     */
    public enum SubmitStep
    {
        startSubmit, scoreSubmit, endSubmit;
    }

    public LEQuizz(Context context)
    {
        super(context);
        position = 0;
        results = new ArrayList<LEQuizz.QuizzResult>();
        checkResults = new ArrayList<LEQuizz.CheckResult>();
    }

    @Override
    public void onPreload()
    {
        // Assigns the static userMail first, because both storage keys below are built from it.
        userMail = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData().getActorMail();
        int maxAttempt = _layoutElementDescription.getMaxAttempt();
        // An empty stored string means no attempt has been recorded for this user; a non-empty
        // string that matches no constant makes fromValue throw IllegalArgumentException.
        String attemptTypeString = ElementStorage.getInstance(getContext()).getString(getLayoutElementDescription().getID(), "quizz_key_" + userMail, "");
        if (!TextUtils.isEmpty(attemptTypeString))
        {
            attemptType = AttemptType.fromValue(attemptTypeString);
        }

        // Defaults to maxAttempt when nothing was stored, so a new user starts with the full
        // allowance.
        remainingAttempts = ElementStorage.getInstance(getContext()).getInt(getLayoutElementDescription().getID(), "quizz_attempt_key_" + userMail, maxAttempt);

        // A stored FirstAttempt or NotFirstAttempt keeps the remaining count read just above.
        if (attemptType != null)
        {
            if (attemptType == AttemptType.InfiniteAttempt)
            {
                remainingAttempts = -1;
            }
            else if (attemptType == AttemptType.NoMoreAttempt)
            {
                noMoreAttempts = true;
                remainingAttempts = 0;
            }
            else if (attemptType == AttemptType.NotFirstAttempt)
            {
            }
        }
        else
        {
            // No prior record: a maximum of zero or less means unlimited tries. Example:
            // maxAttempt 3 gives FirstAttempt with 3 remaining; maxAttempt 0 gives InfiniteAttempt
            // with -1.
            if (maxAttempt <= 0)
            {
                attemptType = AttemptType.InfiniteAttempt;
                remainingAttempts = -1;
            }
            else
            {
                attemptType = AttemptType.FirstAttempt;
                remainingAttempts = maxAttempt - 0;
            }

        }
    }

    @Override
    public void onLoad()
    {
        // The stored user tells whether the saved answers belong to the current mail; the
        // comparison ignores case.
        String currentUser = ElementStorage.getInstance(getContext()).getString(getLayoutElementDescription().getID(), "quiz_check_user_" + userMail, "");

        // disableAutoSave, enableAutoSave, createCheckPopup and showMissingInfoDialog read these
        // statics, so they only work after some quiz has loaded, and each later load replaces the
        // values.
        appContext = getContext();
        elementId = getLayoutElementDescription().getID();

        if (!TextUtils.isEmpty(currentUser) && currentUser.equalsIgnoreCase(userMail))
        {
            //On restaure la réponse du quiz
            boolean editable = ElementStorage.getInstance(getContext()).getBoolean(getLayoutElementDescription().getID(), QUIZ_AUTOSAVE, false);
            // Saved answers are restored when the stored autosave flag is true or the description
            // asks for autosave.
            if (editable || _layoutElementDescription.isAutoSaved())
            {
                AveGenAction lAction = new AveGenAction("loadForCreation");
                handleAction(lAction);
            }
        }
        else
        {
            // For a first or different user, the mail is recorded so the next load can restore
            // this user's answers.
            ElementStorage.getInstance(getContext()).put(getLayoutElementDescription().getID(), "quiz_check_user_" + userMail, userMail);
        }

        // The flag is reset to true on every load, so disableAutoSave only affects the next load
        // if it is called after this point.
        ElementStorage.getInstance(getContext()).put(getLayoutElementDescription().getID(), QUIZ_AUTOSAVE, Boolean.valueOf(true));

        // Numbers the children after any restore has been requested.
        sendElementIdentifiers();
    }

    /** Static values and methods to toggle autosave of the quiz element. **/
    private static Context appContext;
    private static String userMail;
    private static String elementId;
    private static final String QUIZ_AUTOSAVE = "quiz_auto_save";

    /**
     * Does nothing until onLoad has set appContext and elementId. It writes the flag only for the
     * most recently loaded quiz.
     */
    public static void disableAutoSave()
    {
        if (appContext != null && !TextUtils.isEmpty(elementId))
        {
            ElementStorage.getInstance(appContext).put(elementId, QUIZ_AUTOSAVE, Boolean.valueOf(false));
        }
    }

    public static void enableAutoSave()
    {
        if (appContext != null && !TextUtils.isEmpty(elementId))
        {
            ElementStorage.getInstance(appContext).put(elementId, QUIZ_AUTOSAVE, Boolean.valueOf(true));
        }
    }

    /**
     * Falls back to "NoUser" when no mail is known, so callers always get a non-empty key.
     */
    public static String getUserPersistanceKey()
    {
        return TextUtils.isEmpty(userMail) ? "NoUser" : userMail;
    }

    @Override
    public void onStart()
    {
        // A quiz already out of attempts reopens read-only: every child is told to stop editing.
        if (noMoreAttempts)
        {
            AveGenAction lAction = new AveGenAction("stopEdition");
            performOnElements(lAction);
        }
        updateAttemptBoxes();

        // Shows the dialog only once across all quiz elements, until onDestroy clears the shared
        // flag.
        if (!missingInfoShown)
        {
            missingInfoShown = true;
            showMissingInfoDialog();
        }
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onUnload()
    {
        // Asks every child to save its answers so that onLoad can restore them with
        // loadForCreation.
        AveGenAction lAction = new AveGenAction("saveForCreation");
        handleAction(lAction);
    }

    @Override
    public void onDestroy()
    {
        if (checkPopup != null)
        {
            checkPopup.dismiss();
        }

        if (missingInfoDialog != null)
        {
            missingInfoDialog.dismiss();
        }
        // Clears the shared flag so the next quiz shown can warn again about missing connection
        // data.
        missingInfoShown = false;

        // Persists the attempt state under the same keys onPreload reads, relying on attemptType
        // having been set there.
        ElementStorage.getInstance(getContext()).put(getLayoutElementDescription().getID(), "quizz_key_" + userMail, attemptType.getValue());
        ElementStorage.getInstance(getContext()).put(getLayoutElementDescription().getID(), "quizz_attempt_key_" + userMail, Integer.valueOf(remainingAttempts));
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        return null;
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
    {
        super.setLayoutElementDescription(layoutElementDescription);

        // A null listener leaves any listener already held in place. Without a
        // QuizzWebServerControllerListener, submitResults sends nothing and changes no attempt
        // state.
        if (getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null)
        {
            webServerListener = getLayoutElementDescription().getReaderSettings().getWebServerControllerListener();
        }
    }

    /**
     * Copies the action once per child id so each copy carries its own content id, then dispatches
     * the whole batch in one performOnAveActions call.
     */
    private void performOnElements(AveGenAction action)
    {
        List<AveActionDescription> aveActionList = new ArrayList<AveActionDescription>();
        for (String elementId : getLayoutElementDescription().getLayoutElementIds())
        {
            AveGenAction copyAction = new AveGenAction(action);
            copyAction.setContentId(elementId);
            aveActionList.add(copyAction);
        }

        performOnAveActions(aveActionList);
    }

    /**
     * Gives each child its index in getLayoutElementIds order. Example: ids [a, b, c] receive
     * numbers 0, 1 and 2 in their action XML.
     */
    private void sendElementIdentifiers()
    {
        int i = 0;
        for (String elementId : getLayoutElementDescription().getLayoutElementIds())
        {
            AveGenAction elementIdentifier = new AveGenAction("elementQuizIdentifier");
            elementIdentifier.setContentId(elementId);
            elementIdentifier.setTypeId("elementQuizIdentifier");
            elementIdentifier.setActionXml("<action typeId=\"elementQuizIdentifier\" name=\"elementQuizIdentifier\"><actionData number=\"" + i + "\"/></action>");
            performOnAveAction(elementIdentifier);
            i++;
        }
    }

    /**
     * Forwards only the listed action names to all children and ignores any other name. onLoad,
     * onUnload and onAction use it.
     */
    public void handleAction(AveGenAction action)
    {
        if (action.getActionName().equals("save"))
        {
            performOnElements(action);
        }
        else if (action.getActionName().equals("saveForCreation"))
        {
            performOnElements(action);
        }
        else if (action.getActionName().equals("show"))
        {
            performOnElements(action);
        }
        else if (action.getActionName().equals("resetSelection"))
        {
            performOnElements(action);
        }
        else if (action.getActionName().equals("reset"))
        {
            performOnElements(action);
        }
        else if (action.getActionName().equals("load"))
        {
            performOnElements(action);
        }
        else if (action.getActionName().equals("loadForCreation"))
        {
            performOnElements(action);
        }
    }

    @Override
    public void onActionData(AveGenAction action, List<Map<String, String>> dataList)
    {
    }

    @Override
    public void onAction(View view, AveGenAction action)
    {
        // Check clears earlier reports and asks each child to check itself. It then sums the
        // counts the children push back through setCheckResult during that broadcast.
        if (action.getActionName().equals("check"))
        {
            checkResults.clear();
            performOnElements(action);

            int nbCorrect = 0;
            int nbTotal = 0;

            for (CheckResult result : checkResults)
            {
                // Null entries are skipped in the totals.
                if (result != null)
                {
                    nbCorrect += result.getCorrect();
                    nbTotal += result.getTotal();
                }
            }

            // The percentage uses Math.max(nbTotal, 1), so zero questions gives 0 instead of a
            // division by zero, and the cast truncates. Example: 2 correct of 3 gives 66.66, shown
            // as 66, with 3 - 2 = 1 wrong.
            checkPopup = createCheckPopup(nbCorrect, nbTotal - nbCorrect, (int) (((float) nbCorrect / (float) Math.max(nbTotal, 1)) * 100) );
            int popupWidth = checkPopup.getContentView().getMeasuredWidth();
            int popupHeight = checkPopup.getContentView().getMeasuredHeight();
            int btnHeight = view.getHeight();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Places the popup just under the button, shifted left by a quarter of the popup's
            // measured width.
            checkPopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - (popupWidth / 4), location[1] + btnHeight);
        }
        else if (action.getActionName().equals("submit"))
        {
            // Submission gathers fresh results: children answer getScore by calling addResult,
            // then the collected list is scored and sent.
            results.clear();

            AveGenAction getScore = new AveGenAction("getScore");
            performOnElements(getScore);

            submitResults(results);
        }
        else
        {
            // Any other name goes through handleAction, which forwards only the names it knows.
            handleAction(action);
        }

    }

    /**
     * Builds a three-line summary in black text: percentage, correct count and wrong count. The
     * popup is neither focusable nor touchable, and it takes its background from appContext, which
     * onLoad sets.
     */
    private PopupWindow createCheckPopup(int nbCorrect, int nbWrong, int scoreRate)
    {
        PopupWindow popup = new PopupWindow(getContext());

        popup.setBackgroundDrawable(ContextCompat.getDrawable(appContext, EngineResources.DrawableIds.afdpreaderengine_popup_background));
        popup.setWidth(LayoutParams.WRAP_CONTENT);
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        popup.setTouchable(false);

        LinearLayout layoutesp = new LinearLayout(getContext());
        layoutesp.setOrientation(LinearLayout.VERTICAL);
        LayoutParams mLParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The first two lines get no bottom margin; the last line's params add one so the box
        // closes with the same spacing.
        mLParams.setMargins(spacing * 2, spacing, spacing * 2, 0);
        LayoutParams mLParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mLParams2.setMargins(spacing * 2, spacing, spacing * 2, spacing);

        TextView scoreTextView = new TextView(getContext());

        String score = getResources().getString(EngineResources.StringIds.afdpreaderengine_lequizz_check_percentresult, Integer.valueOf(scoreRate));
        scoreTextView.setText(score);
        scoreTextView.setTextColor(Color.BLACK);

        TextView correctTextView = new TextView(getContext());

        String correct = getResources().getString(EngineResources.StringIds.afdpreaderengine_lequizz_check_correctanswers, Integer.valueOf(nbCorrect));
        correctTextView.setText(correct);
        correctTextView.setTextColor(Color.BLACK);

        TextView wrongTextView = new TextView(getContext());

        String wrong = getResources().getString(EngineResources.StringIds.afdpreaderengine_lequizz_check_incorrectanswers, Integer.valueOf(nbWrong));
        wrongTextView.setText(wrong);
        wrongTextView.setTextColor(Color.BLACK);

        layoutesp.addView(scoreTextView, mLParams);
        layoutesp.addView(correctTextView, mLParams);
        layoutesp.addView(wrongTextView, mLParams2);

        popup.setContentView(layoutesp);
        return popup;
    }

    /**
     * Filled by setCheckResult while the children handle check, then summed in onAction.
     */
    private List<CheckResult> checkResults;

    /**
     * The counts one child reports for a check.
     */
    public class CheckResult
    {
        public int correct;
        public int total;

        public CheckResult(int nbCorrect, int nbTotal)
        {
            correct = nbCorrect;
            total = nbTotal;
        }

        public int getCorrect()
        {
            return correct;
        }

        public int getTotal()
        {
            return total;
        }
    }

    /**
     * Each call appends one entry: CheckResult keeps identity equality, so a freshly built
     * instance is never already in the list.
     */
    public void setCheckResult(int nbBonnes, int nbTotal)
    {
        CheckResult result = new CheckResult(nbBonnes, nbTotal);
        if (!checkResults.contains(result))
        {
            checkResults.add(result);
        }
    }

    /**
     * Writes the remaining count into each attempt box element through a setText action, or
     * "infinite" for an unlimited quiz. Example: a limited quiz with 2 left sends the text "2" to
     * every box.
     */
    private void updateAttemptBoxes()
    {
        for (String attemptBoxId : getLayoutElementDescription().getAttemptBoxesList())
        {
            String attempts = "infinite";
            if (attemptType != AttemptType.InfiniteAttempt)
            {
                attempts = Integer.toString(remainingAttempts);
            }
            AveGenAction setTextAction = new AveGenAction("setText");
            setTextAction.setTypeId("setText");
            setTextAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + attempts + "\"/></action>");
            setTextAction.setContentId(attemptBoxId);
            performOnAveAction(setTextAction);
        }
    }

    /**
     * Each constant's string is what gets stored in ElementStorage under the quizz_key_ prefix.
     */
    public enum AttemptType
    {
        FirstAttempt("FIRST_ATTEMPT"), NotFirstAttempt("NOT_FIRST_ATTEMPT"), InfiniteAttempt("INFINITE_ATTEMPTS"), NoMoreAttempt("NO_MORE_ATTEMPT");

        private String value;

        private AttemptType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }

        /**
         * Matches on the stored string, not the constant name, and throws IllegalArgumentException
         * when nothing matches.
         */
        public static AttemptType fromValue(String value)
        {
            for (AttemptType enumValue : AttemptType.values())
            {
                if (enumValue.getValue().equals(value))
                {
                    return enumValue;
                }
            }
            throw new IllegalArgumentException("'" + value + "' is not a valid message for the AttemptType enum.");
        }
    }

    /**
     * One question's outcome as reported by a child. submitResults also builds one for the
     * quiz-wide final result.
     */
    public static class QuizzResult
    {
        private double score = 0f;
        private double minScore = 0f;
        private double maxScore = 0f;
        /**
         * Defaults to correct and unscored. The scored flag decides whether the score fields enter
         * the totals and the statement.
         */
        private boolean correct = true;
        private boolean completed = false;
        private String name = null;
        private String userResponse = null;
        private String id;
        private Map<String, Object> tincan = new HashMap<String, Object>();
        private String title;
        private boolean scored = false;

        public Map<String, Object> getTincan()
        {
            return tincan;
        }

        public void setTincan(Map<String, Object> mapItemMap)
        {
            tincan = mapItemMap;
        }

        public double getScore()
        {
            return score;
        }

        public void setScore(double score)
        {
            this.score = score;
        }

        public double getMinScore()
        {
            return minScore;
        }

        public void setMinScore(double minScore)
        {
            this.minScore = minScore;
        }

        public double getMaxScore2()
        {
            return maxScore;
        }

        public void setMaxScore(double maxScore)
        {
            this.maxScore = maxScore;
        }

        public boolean isCorrect()
        {
            return correct;
        }

        public void setCorrect(boolean correct)
        {
            this.correct = correct;
        }

        public boolean isCompleted()
        {
            return completed;
        }

        public void setCompleted(boolean completed)
        {
            this.completed = completed;
        }

        /**
         * Prefers title, then name, then id. Example: an empty title with name "Q1" gives "Q1".
         */
        public String getLabel()
        {
            return !TextUtils.isEmpty(title) ? title : (!TextUtils.isEmpty(name) ? name : getId());
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        /**
         * Returns name unless name is empty and title is not, so a null name with an empty title
         * returns null.
         */
        public String getDisplayName()
        {
            return TextUtils.isEmpty(name) && !TextUtils.isEmpty(title) ? title : name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getUserResponse()
        {
            return userResponse;
        }

        public void setUserResponse(String answer)
        {
            userResponse = answer;
        }

        public boolean isScored()
        {
            return scored;
        }

        public void setScored(boolean scored)
        {
            this.scored = scored;
        }

        /**
         * Two results are equal when their names match and their user responses match, with null
         * and empty strings treated alike; score, id and title are not compared.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof QuizzResult)
            {
                QuizzResult objResult = (QuizzResult) obj;
                boolean nameStatus = (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(objResult.name) && name.contentEquals(objResult.name))
                                     || (TextUtils.isEmpty(name) && TextUtils.isEmpty(objResult.name));
                boolean userResponseStatus = (!TextUtils.isEmpty(userResponse) && !TextUtils.isEmpty(objResult.userResponse) && userResponse.contentEquals(objResult.userResponse))
                                             || (TextUtils.isEmpty(userResponse) && TextUtils.isEmpty(objResult.userResponse));

                return nameStatus && userResponseStatus;
            }

            return false;
        }

        @Override
        public String toString()
        {
            return "Result=" + getScore() + ", isCorrect=" + isCorrect() + ", Question=" + getLabel() + ", DisplayName=" + getDisplayName() + ", MaxScore=" + getMaxScore2() + ", MinScore=" + getMinScore() + ", UserResult=" + getUserResponse() + ", ID=" + getId() + ", isCompleted=" + isCompleted() + ", \nTincan : " + getTincan().toString();
        }
    }

    /**
     * Uses QuizzResult.equals, so a second report with the same name and user response is dropped
     * even if its id or score differs.
     */
    public void addResult(QuizzResult result)
    {
        if (!results.contains(result))
        {
            results.add(result);
        }
    }

    /**
     * Rescales each scored question so that the scored maxima add up to the description's maximum
     * score. Example: scored maxima 2 and 3 with a description maximum of 10 give a factor of 2,
     * so scores 1 and 3 become a total of 8. Unscored results are left out of every sum.
     */
    public void submitResults(List<QuizzResult> resultList)
    {
        double maxMaxScore = 0;
        for (QuizzResult result : resultList)
        {
            if (result.isScored())
            {
                maxMaxScore += result.getMaxScore2();
            }
        }
        // A negative sum of maxima is raised to zero before the division.
        maxMaxScore = Math.max(0, maxMaxScore);
        double maxScoreFactor = getLayoutElementDescription().getMaxScore() / maxMaxScore;

        double totalMinScore = 0;
        for (QuizzResult result : resultList)
        {
            if (result.isScored())
            {
                totalMinScore += result.getMinScore() * maxScoreFactor;
            }
        }

        // The reported minimum is capped at zero, so a positive summed minimum is sent as 0.
        totalMinScore = Math.min(0, totalMinScore);

        double totalScore = 0;
        boolean oneScored = false;
        for (QuizzResult result : resultList)
        {
            if (result.isScored())
            {
                totalScore += (result.getScore() * maxScoreFactor);
                oneScored = true;
            }
        }

        // All attempt bookkeeping happens inside these checks, so a missing or different kind of
        // listener leaves the attempt state untouched.
        if (webServerListener != null)
        {
            if (webServerListener instanceof QuizzWebServerControllerListener)
            {
                QuizzResult finalResult = new QuizzResult();
                finalResult.setMaxScore(Math.max(0, getLayoutElementDescription().getMaxScore()));
                finalResult.setMinScore(totalMinScore);
                finalResult.setScored(oneScored);
                boolean isOK = totalScore >= getLayoutElementDescription().getPassScore();

                // Rejects the submission, sending and storing nothing, when the quiz is closed or
                // when a limited quiz fails with no attempts left.
                if (attemptType == AttemptType.NoMoreAttempt || (!isOK && remainingAttempts <= 0 && attemptType != AttemptType.InfiniteAttempt))
                { return; }

                // An unlimited quiz holds -1 and skips this block. Example: a fail with 2 left
                // gives 1 left and NotFirstAttempt; a fail with 1 left gives 0 and NoMoreAttempt;
                // a pass closes the quiz whatever remains.
                if (remainingAttempts > 0)
                {
                    if (attemptType != AttemptType.InfiniteAttempt)
                    {
                        remainingAttempts--;
                        attemptType = AttemptType.NotFirstAttempt;
                    }

                    // Parsed as (limited and none left) or passed, so a pass closes the quiz even
                    // with tries remaining.
                    if (attemptType != AttemptType.InfiniteAttempt && remainingAttempts <= 0 || isOK)
                    {
                        attemptType = AttemptType.NoMoreAttempt;
                    }
                }

                ((QuizzWebServerControllerListener) webServerListener).onRequestReceived(buildStatement(SubmitStep.startSubmit, null));
                // Every result is sent, scored or not, between the launched statement just above
                // and the completed statement below. The attempt state has already changed at this
                // point, so the end statement reports the updated counts.
                for (QuizzResult result : resultList)
                {
                    ((QuizzWebServerControllerListener) webServerListener).onRequestReceived(buildStatement(SubmitStep.scoreSubmit, result));
                }
                // With no scored question, the quiz is reported as correct and completed with a
                // score of zero.
                if (!oneScored)
                {
                    finalResult.setCorrect(true);
                    finalResult.setScore(0);
                    finalResult.setCompleted(true);
                }
                else
                {
                    finalResult.setCorrect(isOK);
                    finalResult.setScore(totalScore);
                    // Completion means passed or out of attempts, so a failed try with attempts
                    // left is sent as not completed.
                    finalResult.setCompleted(isOK || attemptType == AttemptType.NoMoreAttempt);
                }

                ((QuizzWebServerControllerListener) webServerListener).onRequestReceived(buildStatement(SubmitStep.endSubmit, finalResult));

                // A pass also closes an unlimited quiz here, since the earlier block skipped it,
                // and all children stop accepting edits.
                if (isOK || attemptType == AttemptType.NoMoreAttempt)
                {
                    attemptType = AttemptType.NoMoreAttempt;
                    AveGenAction action = new AveGenAction("stopEdition");
                    performOnElements(action);
                }
                updateAttemptBoxes();

                // Save quizz attempt status
                ElementStorage.getInstance(getContext()).put(getLayoutElementDescription().getID(), "quizz_key_" + userMail, attemptType.getValue());
                ElementStorage.getInstance(getContext()).put(getLayoutElementDescription().getID(), "quizz_attempt_key_" + userMail, Integer.valueOf(remainingAttempts));

                // Runs after the state is stored, so the choice of action list sees the updated
                // attemptType.
                performResultActions(isOK);
            }
        }
    }

    /**
     * Picks successActions on a pass and badTryActions when tries remain or are unlimited.
     * Otherwise it picks failActions, which after a fail means the last attempt was used. An empty
     * or missing list runs nothing.
     */
    private void performResultActions(boolean passedQuizz)
    {
        String actionType = "";
        if (passedQuizz)
        {
            actionType = "successActions";
        }
        else if (attemptType == AttemptType.NotFirstAttempt || attemptType == AttemptType.InfiniteAttempt)
        {
            actionType = "badTryActions";
        }
        else
        {
            actionType = "failActions";
        }

        if (!TextUtils.isEmpty(actionType))
        {
            List<AveActionDescription> actions = _layoutElementDescription.getAveActionDescriptionFromType(actionType);
            if (actions != null && actions.size() > 0)
            {
                performOnAveActions(actions);
            }
        }
    }

    /**
     * Shows a dialog only when at least one connection value is empty, listing one line per
     * missing value under a heading. The dialog is kept in a field so onDestroy can dismiss it.
     */
    private void showMissingInfoDialog()
    {
        QuizzConnectionData connectionData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
        String endPoint = connectionData.getEndPoint();
        String userName = connectionData.getUserName();
        String password = connectionData.getPassword();
        String actorName = connectionData.getActorName();
        String actorEmail = connectionData.getActorMail();

        if (TextUtils.isEmpty(endPoint) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(actorName) || TextUtils.isEmpty(actorEmail))
        {
            String missingInformations = appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_missing_informations);

            if (TextUtils.isEmpty(endPoint))
            {
                missingInformations += "\n - " + appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_lrs_endpoint);
            }

            if (TextUtils.isEmpty(userName))
            {
                missingInformations += "\n - " + appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_lrs_username);
            }

            if (TextUtils.isEmpty(password))
            {
                missingInformations += "\n - " + appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_lrs_password);
            }

            if (TextUtils.isEmpty(actorName))
            {
                missingInformations += "\n - " + appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_student_name);
            }

            if (TextUtils.isEmpty(actorEmail))
            {
                missingInformations += "\n - " + appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_student_email);
            }

            AlertDialog.Builder missingInfoPopup = new AlertDialog.Builder(appContext);
            missingInfoPopup.setTitle(appContext.getResources().getString(EngineResources.StringIds.afdpreaderengine_lequiz_missing_informations_title));
            missingInfoPopup.setMessage(missingInformations);
            missingInfoPopup.setPositiveButton("Ok", null);

            missingInfoDialog = missingInfoPopup.create();
            missingInfoDialog.show();
        }
    }

    /**
     * Produces a flat map for the listener to turn into a statement. The map holds the connection
     * values, the verb for the step, the object and its definition, and the result fields when a
     * result is given.
     */
    public Map<String, Object> buildStatement(SubmitStep step, QuizzResult result)
    {
        String strVerb = "";
        if (step == SubmitStep.startSubmit)
        {
            strVerb = "launched";
        }
        else if (step == SubmitStep.scoreSubmit)
        {
            strVerb = "answered";
        }
        else
        {
            strVerb = "completed";
        }

        // The xAPI verb IRI is built from the chosen verb; any step other than start or score
        // yields completed.
        String verbId = "http://adlnet.gov/expapi/verbs/" + strVerb;

        QuizzConnectionData connectionData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();

        // Use the values above to build the required Map:
        Map<String, Object> mapItemMap = new HashMap<String, Object>();

        // The connection and actor values go into every statement, whatever the step.
        mapItemMap.put("EDUCATION_DATAMAP_ENDPOINT", connectionData.getEndPoint());
        mapItemMap.put("EDUCATION_DATAMAP_USERNAME", connectionData.getUserName());
        mapItemMap.put("EDUCATION_DATAMAP_PASSWORD", connectionData.getPassword());
        mapItemMap.put("EDUCATION_DATAMAP_ACCOUNT_HOMEPAGE", connectionData.getAccountHomePage());
        mapItemMap.put("EDUCATION_DATAMAP_ACCOUNT_NAME", connectionData.getAccountName());
        mapItemMap.put("EDUCATION_DATAMAP_ACTOR_NAME", connectionData.getActorName());
        mapItemMap.put("EDUCATION_DATAMAP_ACTOR_MBOX", connectionData.getActorMail());
        mapItemMap.put("EDUCATION_DATAMAP_GROUPING_ID", "http://apps.example/app/com.example.newsstand.hd");

        // Start and end statements describe the quiz activity itself. Answered statements use the
        // activity id plus "-" plus the result id, so scoreSubmit needs a non-null result.
        if (step == SubmitStep.startSubmit || step == SubmitStep.endSubmit)
        {
            mapItemMap.put("EDUCATION_DATAMAP_OBJECT_ID", getLayoutElementDescription().getActivityId());
        }
        else
        {
            mapItemMap.put("EDUCATION_DATAMAP_OBJECT_ID", getLayoutElementDescription().getActivityId() + "-" + result.getId());
        }

        // Only per-question statements name the quiz activity as their parent.
        if (step == SubmitStep.scoreSubmit)
        {
            mapItemMap.put("EDUCATION_DATAMAP_PARENT_ID", getLayoutElementDescription().getActivityId());
        }

        if (step != SubmitStep.scoreSubmit)
        {
            mapItemMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", getLayoutElementDescription().getActivityName());

            mapItemMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", getLayoutElementDescription().getActivityDescription());

            // Tries are reported only on the end statement, after submitResults has already
            // updated them; an unlimited quiz reports both as infinite.
            if (step == SubmitStep.endSubmit)
            {
                if (attemptType == AttemptType.InfiniteAttempt)
                {
                    mapItemMap.put("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES", "infinite");
                    mapItemMap.put("EDUCATION_DATAMAP_OBJECT_MAXIMUM_TRIES", "infinite");
                }
                else
                {
                    mapItemMap.put("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES", Integer.toString(remainingAttempts));
                    mapItemMap.put("EDUCATION_DATAMAP_OBJECT_MAXIMUM_TRIES", Integer.toString(getLayoutElementDescription().getMaxAttempt()));
                }
            }
        }
        else
        {
            // Per-question definitions use the result's display name as the name and its label as
            // the description. When the label is empty, the description falls back to the object
            // id form.
            if (result != null)
            {
                mapItemMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", result.getDisplayName());
                if (!TextUtils.isEmpty(result.getLabel()))
                {
                    mapItemMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", result.getLabel());
                }
                else
                {
                    mapItemMap.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", getLayoutElementDescription().getActivityId() + "-" + result.getId());
                }

            }
        }

        mapItemMap.put("EDUCATION_DATAMAP_VERB_ID", verbId);
        mapItemMap.put("EDUCATION_DATAMAP_VERB_DISPLAY", strVerb);

        // The start statement passes null, so it carries no result fields.
        if (result != null)
        {
            mapItemMap.put("EDUCATION_DATAMAP_RESULT_SUCESS", result.isCorrect());
            mapItemMap.put("EDUCATION_DATAMAP_RESULT_REPONSE", result.getUserResponse());
            mapItemMap.put("EDUCATION_DATAMAP_RESULT_COMPLETION", result.isCompleted());

            // Score fields are sent only for scored results; the final result counts as scored
            // when any question was.
            if (result.isScored())
            {
                mapItemMap.put("EDUCATION_DATAMAP_RESULT_SCORE", result.getScore());
                mapItemMap.put("EDUCATION_DATAMAP_RESULT_SCORE_MIN", result.getMinScore());
                mapItemMap.put("EDUCATION_DATAMAP_RESULT_SCORE_MAX", result.getMaxScore2());
            }

            // Only per-question statements carry the result's tincan interaction map.
            if (step == SubmitStep.scoreSubmit)
            {
                mapItemMap.put("EDUCATION_DATAMAP_OBJECT_INTERACTION", result.getTincan());
            }
        }

        return mapItemMap;
    }

}
