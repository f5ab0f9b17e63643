/*
 * Drives a free-text quiz question: a multi-line text field inside a scroll view that fills the
 * host. The field stays inert until a short tap inside the scroll view activates it, puts the
 * cursor at the tap and asks for the keyboard. release or a loss of focus makes it inert again.
 * isTouchInside filters out touches near clipped edges of a partly visible host. The answer is
 * always reported as correct and unscored, and the text is saved and restored under the same
 * per-user key scheme as DropdownQuizzElement.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.checkbox;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.model.Constants;

public class FreeTextQuizzElement extends BaseQuizzElement {
    /**
     * Set by a short tap and cleared by release; the field ignores touches while it is false.
     */
    private boolean inputActive = false;
    /**
     * pressed and moveCount track one gesture in the scroll view and are reset when an up event
     * lands inside the area.
     */
    private boolean pressed = false;
    private int moveCount = 0;
    private EditText textInput;
    private ScrollView scrollView;

    public FreeTextQuizzElement(Context context, LEElementQuizz quizzElement) {
        super(context, quizzElement);
    }

    /**
     * setTextSize without a unit takes sp, unlike the pixel size used by DropdownQuizzElement; if
     * resolveTextSize gives 14 at parent scale 2, the field gets 28 sp.
     */
    @Override
    public void setFactorScale(Handler handler, double scale) {
        textInput.setTextSize((float) (quizzElement.resolveTextSize(14f) * quizzElement.getParentScale()));
    }

    @Override
    public void refresh() {

    }

    @Override
    public void initialize () {
        // Consumes only touches that isTouchInside accepts, and none once editing is disabled; a
        // rejected touch also makes the field inert.
        scrollView = new ScrollView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean touchInside = false;
                if (!disabled) {
                    Constants.Point point = new Constants.Point(event.getX(), event.getY());
                    touchInside = isTouchInside(point);
                    if (touchInside) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            pressed = true;
                            touchInside = super.onTouchEvent(event);
                        }
                        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            moveCount += 1;
                            touchInside = super.onTouchEvent(event);
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A short tap (few move events) activates text editing at the touched position
                            if (pressed && moveCount < 3) {
                                inputActive = true;
                                textInput.setFocusable(true);
                                textInput.setFocusableInTouchMode(true);
                                textInput.setClickable(true);
                                textInput.requestFocus();
                                // getOffsetForPosition works in content coordinates, so the scroll
                                // offset is added to y.
                                textInput.setSelection(textInput.getOffsetForPosition(event.getX(), event.getY() + getScrollY()));
                                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                            pressed = false;
                            moveCount = 0;
                        }
                    } else {
                        textInput.setFocusable(false);
                        textInput.setFocusableInTouchMode(false);
                        textInput.setClickable(false);
                    }
                }
                return touchInside;
            }
        };
        ViewGroup.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);
        textInput = new AppCompatEditText(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                Constants.Point p = new Constants.Point(event.getX(), event.getY());
                boolean inside = isTouchInside(p);
                // The field handles a touch only while editing is active and the touch passes
                // isTouchInside; otherwise it returns false and the touch goes to the scroll view.
                return inputActive && inside && inputActive && super.onTouchEvent(event);
            }
        };
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textInput.setLayoutParams(inputParams);
        textInput.setFocusable(false);
        textInput.setFocusableInTouchMode(false);
        textInput.setClickable(false);
        textInput.setSingleLine(false);
        textInput.setScrollContainer(true);
        // Losing focus makes the field inert again, so the next edit needs another short tap.
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (view == textInput && !isFocused) {
                    textInput.setFocusable(false);
                    textInput.setFocusableInTouchMode(false);
                    textInput.setClickable(false);
                }
            }
        });

        textInput.setHint(quizzElement.getLayoutElementDescription().getDefaultText());
        // Styled in black, aligned to the top, at a base size of 14 under the "freetext" style.
        this.quizzElement.setTextViewStyle(this.textInput, context.getResources().getColor(android.R.color.black), Gravity.TOP, 14, "freetext");

        scrollView.addView(textInput);
        quizzElement.addView(scrollView);
    }

    @Override
    public void preload() {

    }

    @Override
    public void showAnswers() {

    }

    @Override
    public void checkAnswers() {

    }

    /**
     * Unlike in DropdownQuizzElement, release here ends editing: it clears inputActive and focus,
     * and the focus listener keeps the field inert.
     */
    @Override
    public void release() {
        inputActive = false;
        textInput.setFocusable(false);
        textInput.setFocusableInTouchMode(false);
        textInput.setClickable(false);
        textInput.clearFocus();
    }

    /**
     * Applies the same scaled size as setFactorScale, so the first display matches later rescales.
     */
    @Override
    public void start() {
        textInput.setTextSize((float) (this.quizzElement.resolveTextSize(14f) * this.quizzElement.getParentScale()));
    }

    @Override
    public void reset() {
        textInput.setText("");
    }

    /**
     * A host counts as fully visible when no more than 5 px is hidden. For example, if a 1000 px
     * host shows only 400 to 1000, a touch at x 500 is 100 px from the clipped left edge and is
     * rejected, while one at 600 is accepted.
     */
    public boolean isTouchInside(Constants.Point touchPos) {
        RectF bounds = quizzElement.getBounds().toRectF();
        int width = (int) (bounds.right - bounds.left);
        Rect r = new Rect();
        quizzElement.getLocalVisibleRect(r);
        int widthLeft = r.left;
        int widthRight = r.right;

        int widthVisible = widthRight - widthLeft;
        // Touches within 150px of a clipped edge of a partly visible element are ignored
        return (widthVisible >= width-5 || widthLeft <= 0 || !(touchPos.x-widthLeft < 150)) && (widthVisible >= width-5 || widthLeft != 0 && widthLeft <= 0 || widthRight >= width || !(widthRight - touchPos.x < 150));
    }

    /**
     * Reads the same keys that saveState writes; an empty or missing value shows as an empty
     * field.
     */
    @Override
    public void restoreState() {
        String suffix = LEQuizz.getUserPersistanceKey();
        if (!TextUtils.isEmpty(suffix)) {
            String set = null;
            if (quizzElement.isLoadTouch()) {
                set = ElementStorage.getInstance(context).getValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_" + suffix, "");
                quizzElement.setLoadTouch(false);
            } else {
                set = ElementStorage.getInstance(context).getValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_tmp_" + suffix, "");
            }
            if (TextUtils.isEmpty(set)) {
                set = "";
            }
            textInput.setText(set);
        }
    }

    @Override
    public void saveState() {
        String suffix = LEQuizz.getUserPersistanceKey();
        if (!TextUtils.isEmpty(suffix)) {
            if (quizzElement.isSaveTouch()) {
                ElementStorage.getInstance(context).putValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_" + suffix, textInput.getText().toString());
                quizzElement.setSaveTouch(false);
            } else {
                ElementStorage.getInstance(context).putValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_tmp_" + suffix, textInput.getText().toString());
            }
        }
    }

    /**
     * Free text adds nothing to the check result.
     */
    @Override
    public void sendCheckResult(LEQuizz parent) {

    }

    /**
     * Free text is not graded: the result is marked correct and unscored, with no score or min
     * score set, and completed means the text is non-empty. The tincan map gets the "other" tag
     * unless the element type is one that buildResultMap knows.
     */
    @Override
    public void sendScore(LEQuizz parent) {
        LEQuizz.QuizzResult result = new LEQuizz.QuizzResult();
        result.setCorrect(true);
        result.setScored(false);

        result.setMaxScore(quizzElement.getLayoutElementDescription().getLEElementQuiz().getMaxScore());
        result.setTitle(quizzElement.getLayoutElementDescription().getQuestion());
        result.setName(quizzElement.getLayoutElementDescription().getDisplayName());
        result.setUserResponse(textInput.getText().toString());
        result.setCompleted(!TextUtils.isEmpty(textInput.getText().toString()));
        result.setId(quizzElement.getQuizNumberText());
        result.setTincan(buildResultMap(quizzElement.getLayoutElementDescription().getElementType()));

        parent.addResult(result);
    }
}
