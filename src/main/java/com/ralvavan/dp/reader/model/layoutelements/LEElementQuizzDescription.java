/*
 * Describes a quiz layout element by pairing fields common to every quiz (id, question, text
 * style, background color, linked layout element ids) with a type-specific
 * ILEElementQuizDescription. That delegate comes from LEElementQuizDescriptionFactory for a given
 * element type string. Answer, choice, score and default-text calls pass straight through to it.
 * updateValue feeds it key/value pairs and then refreshes the cached element type. The delegate
 * must exist before any of these calls, so the element type has to be given first, through the
 * String constructor or setElementType.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.ILEElementQuizDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LEElementQuizDescriptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LEElementQuizzDescription extends LayoutElementDescription
{
    /**
     * Fixes the serialization version of this element.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Node and value names for quiz element definitions; this class itself reads none of them.
     */
    public static final String NODE_ELEMENT_QUIZ = "elementQuizz";
    public static final String NODE_ELEMENT_TYPE = "elementType";
    public static final String NODE_MULTI_CHOICE = "multichoice";
    public static final String NODE_QUESTION = "question";
    public static final String NODE_FREETEXT = "freeText";
    public static final String NODE_TEXT_CHOICE = "textChoice";
    public static final String NODE_CHOICES = "choices";
    public static final String NODE_CHILD_CHOICE = "choice";
    public static final String NODE_CHECKBOXES = "checkboxes";
    public static final String NODE_CHILD_CHECK_IMAGE = "checkImage";
    public static final String NODE_CHILD_UNCHECK_IMAGE = "uncheckImage";
    public static final String NODE_CHILD_CHECKBOX = "checkbox";
    public static final String NODE_VALUE_SCORE = "score";
    public static final String NODE_VALUE_ONE_ANSWER_ONLY = "oneAnswerOnly";
    public static final String NODE_VALUE_CHECK_ACCENTS = "checkAccents";
    public static final String NODE_VALUE_CASE_SENSITIVE = "caseSensitive";
    public static final String NODE_VALUE_DEFAULT_TEXT = "defaultText";
    public static final String NODE_CHILD_TEXT_STYLE = "textStyle";
    public static final String NODE_CHILD_FILE_SOURCE = "fileSource";
    public static final String NODE_CHILD_OBJECT_REFERENCE = "objectReference";
    public static final String NODE_VALUE_PATH = "path";
    public static final String NODE_VALUE_TYPE_ID = "typeId";
    public static final String NODE_VALUE_ID = "id";
    public static final String NODE_VALUE_BACKGROUND_COLOR = "backgroundColor";

    /**
     * Type-specific delegate holding answers, choices, scores and default text. It stays null
     * until the String constructor or setElementType creates it, and every delegating method needs
     * it.
     */
    private ILEElementQuizDescription _LEElementQuizDescription;
    private String _elementQuizId;
    /**
     * Cached copy of the delegate's type. The String constructor does not fill it, so
     * getElementType returns null until setElementType or updateValue runs.
     */
    private String _elementType;
    private String _question;
    private List<String> _layoutElementIds;
    private int _backgroundColor;


    private TextStyle _textStyle;

    /**
     * Builds the delegate from elementType through the factory singleton. It also turns on the
     * inherited user interaction flag, which the no-arg constructor leaves as the superclass set
     * it.
     */
    public LEElementQuizzDescription(String elementType)
    {
        super();
        _userInteractionEnable = true;
        _LEElementQuizDescription = LEElementQuizDescriptionFactory.getInstance().createLEElementQuiz(elementType);
        _layoutElementIds = new ArrayList<String>();
    }

    /**
     * Leaves the delegate null, so call setElementType before any delegating method.
     */
    public LEElementQuizzDescription()
    {
        super();
        _layoutElementIds = new ArrayList<String>();
    }

    /**
     * Forwards one key/value pair to the delegate, then reads its type back so _elementType
     * follows any change the update made.
     */
    public void updateValue(String key, String value)
    {
        _LEElementQuizDescription.updateValue(key, value);
        _elementType = _LEElementQuizDescription.getElementType();
    }

    public void addAnswer(String index, boolean isCorrect)
    {
        _LEElementQuizDescription.addAnswer(index, isCorrect);
    }

    public void removeAnswer(String index)
    {
        _LEElementQuizDescription.removeAnswer(index);
    }

    public boolean isCorrectAnswer(String index)
    {
        return _LEElementQuizDescription.isCorrectAnswer(index);
    }

    public List<String> getCorrectAnswer()
    {
        return _LEElementQuizDescription.getCorrectAnswer();
    }

    /**
     * Returns the live list, so callers' edits change this element. addLayoutElementId appends
     * without checking for duplicates or null.
     */
    public List<String> getLayoutElementIds()
    {
        return _layoutElementIds;
    }

    public void addLayoutElementId(final String layoutElementId)
    {
        _layoutElementIds.add(layoutElementId);
    }

    public String getElementQuizId()
    {
        return _elementQuizId;
    }

    public void setElementQuizId(final String elementQuizId)
    {
        _elementQuizId = elementQuizId;
    }

    public String getElementType()
    {
        return _elementType;
    }

    public void setElementType(final String elementType)
    {
        // Replaces the delegate with a fresh one, so any answers added earlier are dropped. The
        // type is set on the new delegate and then read back from it, so the cache and the
        // delegate agree.
        _LEElementQuizDescription = LEElementQuizDescriptionFactory.getInstance().createLEElementQuiz(elementType);
        _LEElementQuizDescription.setElementType(elementType);
        _elementType = _LEElementQuizDescription.getElementType();
    }

    public String getQuestion()
    {
        return _question;
    }

    public void setQuestion(final String question)
    {
        _question = question;
    }

    public String getDefaultText()
    {
        return _LEElementQuizDescription.getDefaultText();
    }

    public List<String> getChoices()
    {
        return _LEElementQuizDescription.getChoices();
    }

    public Map<String, Double> getScores()
    {
        return _LEElementQuizDescription.getScores();
    }

    public ILEElementQuizDescription getLEElementQuiz()
    {
        return _LEElementQuizDescription;
    }

    public TextStyle getTextStyle()
    {
        return _textStyle;
    }

    public void setTextStyle(TextStyle textStyle)
    {
        this._textStyle = textStyle;
    }

    @Override
    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }
}
