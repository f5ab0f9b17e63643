/*
 * Drives a quiz question answered through one text field: for "multichoice" and "choices" the
 * answer is picked from a popup list, and for "textChoice" it is typed. initialize builds the
 * field and a placeholder image, then preload builds the list adapter and popup and captures the
 * base text size. release opens the popup or the keyboard, and selectItem writes the picked choice
 * into the field. During a rescale, a bitmap from the host's getSelfBitmap is shown in place of
 * the field, and the live field comes back a second later. The field's text is the only answer
 * state; checking, scoring, saving and restoring all read or write it.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.checkbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.framework.utils.view.DensityUtils;

import java.util.List;
import java.util.Map;

public class DropdownQuizzElement extends BaseQuizzElement {
    private EditText inputField;
    private PopupWindow choicesPopup;
    private ListView choicesList;
    private ArrayAdapter<String> choicesAdapter;
    /**
     * Passed back into getSelfBitmap on each load and replaced by its result.
     */
    protected Bitmap cachedBitmap;
    /**
     * Lower bound, in pixels, for the popup list's width; initialize sets it to 150 dp.
     */
    private int minPopupWidth;
    /**
     * Base text size in pixels. It starts at 12, and preload replaces it with the field's size
     * after styling, cut down to a whole number.
     */
    private float textSize = 12f;
    private LEImage image;
    /**
     * True from loadImage until revealRunnable runs; meanwhile it blocks repeat loads and makes
     * the field skip measuring its text.
     */
    private boolean loading;

    /**
     * Ends a rescale: it sizes the field to the host's current bounds and shows it, fades the
     * bitmap image out over 200 ms, and clears loading so the next loadImage can run.
     */
    private Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
            if (inputField != null) {
                inputField.setLayoutParams(new FrameLayout.LayoutParams((int) quizzElement.getBounds().size.width, (int) quizzElement.getBounds().size.height));
                inputField.setVisibility(View.VISIBLE);
                inputField.invalidate();
            }

            image.setVisibilityWithAnimation(View.INVISIBLE, (long) 200);
            quizzElement.requestLayout();
            quizzElement.invalidate();
            loading = false;
        }
    };

    public DropdownQuizzElement(Context context, LEElementQuizz quizzElement) {
        super(context, quizzElement);
    }

    @Override
    public void setFactorScale(Handler handler, double scale) {
        // Removing the pending reveal first means that rescales less than a second apart keep the
        // bitmap up and reveal only once, 1000 ms after the last call.
        handler.removeCallbacks(revealRunnable);
        loadImage();
        handler.postDelayed(revealRunnable, 1000);

        // Size is in raw pixels: the base size captured in preload times the parent scale, e.g.
        // 12 px at scale 1.5 gives 18 px.
        this.inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(this.textSize * this.quizzElement.getParentScale()));
    }

    /**
     * Runs once per rescale cycle, since calls made while loading is true do nothing. If building
     * the bitmap throws OutOfMemoryError, the error is printed and loading stays true until
     * revealRunnable clears it.
     */
    public void loadImage() {
        if (!loading) {
            loading = true;
            try {
                cachedBitmap = quizzElement.getSelfBitmap(cachedBitmap);
                image.setImageBitmap(cachedBitmap);
                updateImageVisibility();
            }
            catch (OutOfMemoryError er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Builds the choices popup; it starts neither focusable nor touchable, and release switches
     * both on just before showing it.
     */
    private void createPopup() {
        choicesPopup = new PopupWindow(context);
        choicesPopup.setBackgroundDrawable(context.getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_popup_background));
        choicesPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        choicesPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        choicesPopup.setOutsideTouchable(true);
        choicesPopup.setFocusable(false);
        choicesPopup.setTouchable(false);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The list's width is the widest item (at least minPopupWidth) plus padding, capped at 400
        // dp. For example, items at most 120 dp wide give 150 dp plus padding, and a 500 dp item
        // gives 400 dp.
        choicesList = new ListView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthSpec = MeasureSpec.makeMeasureSpec(Math.min(this.measureContentWidth() + getPaddingLeft() + getPaddingRight(),
                        DensityUtils.dpToPx(400)), MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightMeasureSpec);
            }

            public int measureContentWidth() {
                int width = minPopupWidth;
                View view = null;
                // Reuses one row view as convertView across the loop and measures each item
                // without constraints; this relies on the adapter set below being present before
                // measuring.
                for (int i = 0; i < this.getAdapter().getCount(); i++) {
                    view = this.getAdapter().getView(i, view, this);
                    view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    if (view.getMeasuredWidth() > width)
                        width = view.getMeasuredWidth();
                }
                return width;
            }
        };

        choicesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Item clicks are handled by the host element, not by this controller.
        choicesList.setOnItemClickListener(quizzElement);
        choicesList.setAdapter(choicesAdapter);
        choicesList.setBackgroundColor(Color.DKGRAY);

        LinearLayout popupLayout = new LinearLayout(context);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        popupLayout.addView(choicesList, listParams);
        choicesPopup.setContentView(popupLayout);
    }

    /**
     * Must run before preload. It builds the placeholder image and the answer field and adds only
     * the field to the host; updateImageVisibility adds the image on the first load.
     */
    @Override
    public void initialize() {
        minPopupWidth = DensityUtils.dpToPx(150);

        this.image = new LEImage(this.context);
        this.image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.image.setBackgroundColor(Color.TRANSPARENT);
        this.image.setVisibility(View.VISIBLE);

        LEImageDescription desc = new LEImageDescription();
        this.image.setLayoutElementDescription(desc);

        // The answer field ignores touches until release has focused it.
        inputField = new AppCompatEditText(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return inputField.isFocused() && super.onTouchEvent(event);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // While a bitmap load is in progress, the field takes exactly the size it is
                // offered instead of measuring its text.
                if (!loading) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                }
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
            }
        };
        inputField.setFocusable(false);
        inputField.setFocusableInTouchMode(false);
        inputField.setClickable(false);
        // Plain text with the visible-password variation, a common way to keep keyboards from
        // offering suggestions while the text stays readable.
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        inputField.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Done hides the keyboard and consumes the action; other actions are left to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ( (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) ).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }

                return handled;
            }
        });
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus makes the field untouchable again until the next release.
                if (view == inputField && !b) {
                    inputField.setFocusable(false);
                    inputField.setFocusableInTouchMode(false);
                    inputField.setClickable(false);
                }
                else if (view == inputField) {
                }
            }
        });

        this.quizzElement.addView(inputField);
    }

    /**
     * Must run after initialize, because it uses inputField and image.
     */
    @Override
    public void preload() {
        // In both list and drop-down form, each row gets the host's "dropdown" text style in black
        // when the host has one.
        choicesAdapter = new ArrayAdapter<String>(
                context,
                EngineResources.LayoutIds.afdpreaderengine_quizzelement_popup_item,
                quizzElement.getLayoutElementDescription().getChoices()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView res = (TextView) super.getView(position, convertView, parent);
                if (quizzElement.hasTextStyle()) {
                    quizzElement.setTextViewStyle(res, Color.BLACK, res.getGravity(), res.getTextSize(), "dropdown");
                }
                return res;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView res = (TextView) super.getDropDownView(position, convertView, parent);
                if (quizzElement.hasTextStyle()) {
                    quizzElement.setTextViewStyle(res, Color.BLACK, res.getGravity(), res.getTextSize(), "dropdown");
                }
                return res;
            }
        };

        // createPopup hands choicesAdapter to the list, so the adapter has to exist first.
        createPopup();

        inputField.setHint(quizzElement.getLayoutElementDescription().getDefaultText());
        this.image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.image.preload();

        inputField.setPadding(10, 0, 10, 0);

        // Styles the field at a base of 12, then reads back its real pixel size for setFactorScale
        // to scale; the cast drops any fraction, so 18.6 px becomes 18.
        this.quizzElement.setTextViewStyle(this.inputField, Color.BLACK, Gravity.CENTER, 12, "dropdown");
        this.textSize = (int) this.inputField.getTextSize();
    }

    @Override
    public void start() {
    }

    @Override
    public void refresh() {
    }

    /**
     * Swaps the live field for the bitmap image. On first use the image is added to the host; if
     * it was faded out, it is faded back in; in both cases the field is hidden. If image is null,
     * initialize runs again first. The final check restarts the fade-in when both views are
     * visible at once.
     */
    public void updateImageVisibility() {
        if (this.image != null) {
            if (this.image.getParent() == null) {
                this.image.setVisibility(View.VISIBLE);
                this.inputField.setVisibility(View.INVISIBLE);

                this.quizzElement.addView(this.image);
            } else if (this.image.getParent() != null && this.image.getVisibility() == View.INVISIBLE) {
                this.image.setVisibilityWithAnimation(View.VISIBLE, 0);
                this.inputField.setVisibility(View.INVISIBLE);
            }
        } else {
            initialize();

            this.quizzElement.addView(this.image);

            this.inputField.setVisibility(View.INVISIBLE);
        }

        if (this.image != null && this.image.getParent() != null && this.image.getVisibility() == View.VISIBLE && this.inputField.getVisibility() == View.VISIBLE) {
            this.image.stopVisibilityAnimation();
            this.image.setVisibility(View.INVISIBLE);

            this.image.setVisibilityWithAnimation(View.VISIBLE, 0);
            this.inputField.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * position indexes choicesAdapter. The chosen text is shown in black, which clears any check
     * colour. For list types the popup is closed and made inert again, undoing release;
     * "textChoice" leaves the popup alone.
     */
    @Override
    public void selectItem(int position) {
        inputField.setText(choicesAdapter.getItem(position));
        inputField.setTextColor(Color.BLACK);
        String elType = quizzElement.getLayoutElementDescription().getElementType();
        if (elType.equalsIgnoreCase("multichoice") ||
                elType.equalsIgnoreCase("choices") ) {
            choicesPopup.setFocusable(false);
            choicesPopup.setTouchable(false);
            choicesPopup.dismiss();
        }
    }

    /**
     * Does nothing once stopEdition has been called. List types open the popup under the field;
     * "textChoice" makes the field editable and asks for the keyboard.
     */
    @Override
    public void release() {
        if (disabled) {
            return;
        }

        String elType = quizzElement.getLayoutElementDescription().getElementType();
        if (elType.equalsIgnoreCase("multichoice") ||
                elType.equalsIgnoreCase("choices")) {
            choicesPopup.setFocusable(true);
            choicesPopup.setTouchable(true);
            choicesPopup.showAsDropDown(inputField);
        }
        else if (elType.equalsIgnoreCase("textChoice")) {
            inputField.setFocusable(true);
            inputField.setFocusableInTouchMode(true);
            inputField.setClickable(true);
            inputField.requestFocus();
            ( (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Fills in only the first correct answer, or empties the field when there is none; the colour
     * is reset so an earlier check colour does not linger.
     */
    @Override
    public void showAnswers() {
        List<String> correct = quizzElement.getLayoutElementDescription().getCorrectAnswer();
        inputField.setTextColor(Color.BLACK);
        if (correct != null && correct.size() > 0) {
            inputField.setText(correct.get(0));
        } else {
            inputField.setText("");
        }
    }

    /**
     * An empty field keeps its colour; otherwise the text turns green or red according to
     * isCorrectAnswer.
     */
    @Override
    public void checkAnswers() {
        if (!TextUtils.isEmpty(inputField.getText().toString())) {
            if (quizzElement.getLayoutElementDescription().isCorrectAnswer(inputField.getText().toString()))
                inputField.setTextColor(Color.GREEN);
            else
                inputField.setTextColor(Color.RED);
        }
    }

    /**
     * Reports 1 or 0 correct out of 1. Unlike checkAnswers, this judges an empty field too.
     */
    @Override
    public void sendCheckResult(LEQuizz quizz) {
        quizz.setCheckResult(quizzElement.getLayoutElementDescription().isCorrectAnswer(inputField.getText().toString()) ? 1 : 0, 1);
    }

    /**
     * choicesList is created in preload, so reset must not run before it.
     */
    @Override
    public void reset() {
        inputField.setText("");
        inputField.setTextColor(Color.BLACK);
        choicesList.setItemChecked(-1, true);
    }

    /**
     * Does nothing without a user key. Values are stored per element ID, so user key "u" reads
     * "quizz_element_value_u" when the load-touch flag is set (and clears the flag), otherwise
     * "quizz_element_value_tmp_u". A null value shows as an empty field.
     */
    @Override
    public void restoreState() {
        String suffix = LEQuizz.getUserPersistanceKey();
        if (!TextUtils.isEmpty(suffix)) {
            String fetchedText = null;
            if (quizzElement.isLoadTouch()) {
                fetchedText = ElementStorage.getInstance(context).getValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_" + suffix, "");
                quizzElement.setLoadTouch(false);
            } else {
                fetchedText = ElementStorage.getInstance(context).getValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_tmp_" + suffix, "");
            }
            if (fetchedText == null) {
                fetchedText = "";
            }
            this.inputField.setText(fetchedText);
        }
    }

    /**
     * Mirrors restoreState: with the save-touch flag set, it writes the committed key and clears
     * the flag; otherwise it writes the temporary key.
     */
    @Override
    public void saveState() {
        String suffix = LEQuizz.getUserPersistanceKey();
        if (!TextUtils.isEmpty(suffix)) {
            if (quizzElement.isSaveTouch()) {
                ElementStorage.getInstance(context).putValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_" + suffix, inputField.getText().toString());
                quizzElement.setSaveTouch(false);
            } else {
                ElementStorage.getInstance(context).putValue(quizzElement.getLayoutElementDescription().getID(), "quizz_element_value_tmp_" + suffix, inputField.getText().toString());
            }
        }
    }

    /**
     * Builds one scored result from the field text: correctness, computeScore, and min and max
     * from the quiz model. Completed means the text is non-empty, and the tincan map comes from
     * buildResultMap for the element type.
     */
    @Override
    public void sendScore(LEQuizz parent) {
        LEQuizz.QuizzResult result = new LEQuizz.QuizzResult();
        result.setCorrect(quizzElement.getLayoutElementDescription().isCorrectAnswer(inputField.getText().toString()));
        result.setScore(computeScore());
        result.setScored(true);
        result.setMinScore(quizzElement.getLayoutElementDescription().getLEElementQuiz().getMinScore());
        result.setMaxScore(quizzElement.getLayoutElementDescription().getLEElementQuiz().getMaxScore());
        result.setTitle(quizzElement.getLayoutElementDescription().getQuestion());
        result.setName(quizzElement.getLayoutElementDescription().getDisplayName());
        result.setUserResponse(inputField.getText().toString());
        result.setCompleted(!TextUtils.isEmpty(inputField.getText().toString()));
        result.setId(quizzElement.getQuizNumberText());
        result.setTincan(buildResultMap(quizzElement.getLayoutElementDescription().getElementType()));

        parent.addResult(result);
    }

    /**
     * A listed score counts only if its sign matches correctness: positive for a correct answer,
     * negative for a wrong one. Anything else, including an unlisted choice or a zero, gives 0.
     * With scores {A: 2, B: -1} and A correct, A gives 2 and B gives -1; if B were listed as 1, it
     * would give 0.
     */
    public double computeScore() {
        Map<String, Double> scores = quizzElement.getLayoutElementDescription().getLEElementQuiz().getScores();
        List<String> correctAnswers = quizzElement.getLayoutElementDescription().getLEElementQuiz().getCorrectAnswer();
        String selectedChoice = inputField.getText().toString();
        Double choiceScore = scores.get(selectedChoice);
        if (choiceScore == null) {
            return 0d;
        }
        if ((correctAnswers.contains(selectedChoice) && choiceScore > 0)
                || (!correctAnswers.contains(selectedChoice) && choiceScore < 0)) {
            return choiceScore;
        }
        return 0d;
    }
}
