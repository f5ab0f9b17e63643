/*
 * Displays a quiz whose behaviour comes from a QuizzController chosen by the description's element
 * type. onPreload builds the controller on the UI thread and waits for it, onStart starts and
 * refreshes it, and state save and restore reach it only for persistent descriptions. Named
 * actions come in through onAction and go to handleAction, except the quiz-number request, which
 * runs a QuizIdentifierTask whose result comes back through onActionData. Every call on the
 * controller is skipped while it is null. The save and load flags record whether those actions
 * have run.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.QuizIdentifierTask;
import com.ralvavan.dp.reader.layoutelements.quizz.checkbox.QuizzController;
import com.ralvavan.dp.reader.layoutelements.quizz.checkbox.QuizzElementFactory;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.utils.SafeHandler;

import java.util.List;
import java.util.Map;

/**
 * Quiz layout element.
 */
public class LEElementQuizz extends LayoutElement<LEElementQuizzDescription>  implements AdapterView.OnItemClickListener   ,ActionDataListener<Map<String, String>>
{
	/**
	 * Null until initController runs, and stays null if the factory returns none for the element
	 * type.
	 */
	private QuizzController controller;
	
	private QuizzTouchHandler wellListener;
	
	private String elementQuizId;
	
	/**
	 * Null until onActionData receives a "number" entry.
	 */
	private Integer quizNumber;
	
	/**
	 * Set to true only by the "save" action; cleared only through the setter.
	 */
	private boolean saveTouch;
	
	/**
	 * Set to true only by the "load" action; cleared only through the setter.
	 */
	private boolean loadTouch;
	
	public LEElementQuizz(Context context)
	{
		super(context);
		
		createWellListener();
		saveTouch = false;
		loadTouch = false;
	}
	
	public void createWellListener()
	{
		wellListener = new QuizzTouchHandler(this);
	}
	
	private void initController()
	{
		setBackgroundColor(_layoutElementDescription.getBackgroundColor());
		
		controller = QuizzElementFactory.getInstance().createElement(getLayoutElementDescription().getElementType(), getContext(), this);
		elementQuizId = getLayoutElementDescription().getElementQuizId();
		
		// The cast needs the context to be an Activity and throws ClassCastException otherwise;
		// adjust-resize makes the window shrink when the soft keyboard opens.
		Activity activity = (Activity) getContext();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		if(controller != null)
		{
			controller.initialize();
		}
	}
	
	@Override
	public void onPreload()
	{
	   // Preload in UI thread in order to have the controller created.
	   Runnable runnable = new Runnable()
	   {
		   @Override
		   public void run()
		   {
			   initController();
			   
			   if(null != controller)
			   {
				   // Preload the controller.
				   controller.preload();
			   }
		   }
	   };
	   
	   // Created before preload returns, so that the quiz's restore and the element's start find it.
	   SafeHandler.getInstance().postAndWait(runnable);
	}
	
	@Override
	public void onLoad()
	{
	}
	
	@Override
	public void onStart()
	{
		if(controller != null)
		{
			// Refresh follows start so the freshly started controller redraws its current state.
			controller.start();
			controller.refresh();
		}
	}
	
	@Override
	public void onPause()
	{
	}
	
	@Override
	public void onUnload()
	{
	}
	
	@Override
	public void onDestroy()
	{
	}
	
	/*-----------------------------------------------------------*/
	/*					Save State management					 */
	/*-----------------------------------------------------------*/
	
	@Override
	protected void onRestoreLEState()
	{
		// The base state is restored first, then the controller's answers on top of it.
		super.onRestoreLEState();
		
		// Restoring the result
		if(_layoutElementDescription.isPersistent() && controller != null)
		{
			// Restore the state
			controller.restoreState();
		}
	}
	
	@Override
	protected boolean onSaveLEState()
	{
		// Saving the result
		if(_layoutElementDescription.isPersistent() && controller != null)
		{
			// Save the state
			controller.saveState() ;
		}
		
		// The controller saves before the base class, and the base class's result is what the
		// caller receives.
		return super.onSaveLEState();
	}
	
	@Override
	public void setFactorScale(double scale)
	{
		super.setFactorScale(scale);
		
		if(controller != null)
		{
			// The controller gets the element's handler along with the scale.
			controller.setFactorScale(_handler , scale) ;
		}
	}
	
	@Override
	public EventWellListener<?> getEventWellListener()
	{
		return this.wellListener;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		if(controller != null)
		{
			// The clicked position is passed to the controller as is.
			controller.selectItem(position);
		}		
	}
	
	/**
	 * Release the controller
	 */
	public void releaseController(){
		if(controller != null)
		{
			controller.release();
		}
	}
	
	/**
	 * Initialize the TextViews Style using the xml options
	 * 
	 * @param correctionView
	 * @param colorText
	 */
	public void setTextViewStyle(TextView correctionView, int colorText, int baseGravity, float textSize, String elementType) {
		// Only views that are not "dropdown" get match-parent layout params, and only views that
		// are not "freetext" are centred vertically.
		correctionView.setHintTextColor(Color.parseColor("#B2B2B2"));
        correctionView.setBackgroundColor(Color.TRANSPARENT);
        if(!elementType.equals("dropdown")){
        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
        	layoutParams.setMargins(0, 0, 0, 0);
        	correctionView.setLayoutParams(layoutParams);
        }
        if(!elementType.equals("freetext")){
        	correctionView.setGravity(Gravity.CENTER_VERTICAL);
        }
        
        TextStyle style = getLayoutElementDescription().getTextStyle();
        // A style without a font path is ignored here and the else branch applies.
        if (style != null && TextUtils.isEmpty(style.getFontPath()) == false) {
			correctionView.setTypeface(Typeface.createFromFile(style.getFontPath()));
			correctionView.setIncludeFontPadding(true);
			float zoom = 2f;
			// The style size is doubled and used in pixels: a size of 20 gives 40 px, and with
			// bounds 40 px high the limit is 30 px, so 30 px is used unless the type is
			// "freetext".
			Float scaleTextSize = style.getTextSize() * zoom;
			float heightScreen = (float) getBounds().size.height;
			if (scaleTextSize != null) {
				if (  scaleTextSize > heightScreen * 0.75 && !elementType.equals("freetext")) {
					correctionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (heightScreen * 0.75));
				} else {
					correctionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize);
				}
			} else {
				correctionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float) (heightScreen * 0.75));
			}
			if (!TextUtils.isEmpty(style.getTextColor())) {
				// Color.parseColor throws IllegalArgumentException when the style's color string
				// cannot be parsed.
				correctionView.setTextColor(Color.parseColor(style.getTextColor()));
			} else {
				correctionView.setTextColor(colorText);
			}
			if (Float.valueOf(style.getLineSpacing()) != null) {
				correctionView.setLineSpacing(style.getLineSpacing(), 1f);
			}
			
			// Text Alignment
			if (!TextUtils.isEmpty(style.getTextAlignment())) {
				// "right" maps to RIGHT, "center" to CENTER_HORIZONTAL, and any other value to
				// LEFT.
				int gravity = Gravity.LEFT;
				if (style.getTextAlignment().equals("right")) {
					gravity = Gravity.RIGHT;
				} else if (style.getTextAlignment().equals("center")) {
					gravity = Gravity.CENTER_HORIZONTAL;
				}
				if(!elementType.equals("freetext")){
					correctionView.setGravity(gravity | Gravity.CENTER_VERTICAL);
				} else {
					correctionView.setGravity(gravity);
				}
			} else {
				correctionView.setGravity(baseGravity);
			}
		} else {
			// With no font path, "freetext" takes the given size in setTextSize's default unit,
			// while other types take 75% of the bounds height in pixels.
			correctionView.setTextColor(colorText);
			correctionView.setGravity(baseGravity  | Gravity.CENTER_VERTICAL);
			if(elementType.equals("freetext")){
				correctionView.setTextSize(textSize);
			} else {
				correctionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((float) getBounds().size.height * 0.75));
			}
		}
	}
	
	/**
	 * Resolve the text sise in function of the xml options
	 * @param defaultTextSize
	 * @return The resolved text size.
	 */
	public float resolveTextSize(float defaultTextSize) {
		float finalSize;
		TextStyle style = getLayoutElementDescription().getTextStyle();
		// When a style is present its size is returned and the default is not used.
		if (style != null && Float.valueOf(style.getTextSize()) != null) {
			finalSize = getLayoutElementDescription().getTextStyle().getTextSize();
		} else {
			finalSize = defaultTextSize;
		}
		return finalSize;
	}
	
	/**
	 * Return if the xml includes the element style
	 * @return true if there is a style for the xml element.
	 */
	public boolean hasTextStyle() {
		TextStyle style = getLayoutElementDescription().getTextStyle();
		return style != null;
	}
	
	/**
	 * Return the quiz number
	 * @return the quiz number as a String
	 */
	public String getQuizNumberText() {
		// Gives "null" until onActionData has set the number.
		return "" + quizNumber;
	}
	
	/**
	 * Handle an action
	 * @param action
	 */
	public void handleAction(AveGenAction action) {
		
		// Without a controller every action is dropped; names that match no branch are ignored.
		if(controller != null){
			/**
			 * SAVE
			 */
			if(action.getActionName().equals("save")){
				// "save" and "load" set their flags, while the "ForCreation" variants make the
				// same controller call and leave the flags untouched.
				saveTouch = true;
				controller.saveState();
			} 
			
			/* SAVE For Creation */
			else if (action.getActionName().equals("saveForCreation")) {
				controller.saveState();
				
			}
			
			/**
			 * SHOW
			 */
			else if(action.getActionName().equals("show")){
				controller.showAnswers();
			} 
			
			/**
			 * RESET
			 */
			else if(action.getActionName().equals("reset")){
				controller.reset();
			}  
			
			/**
			 * LOAD
			 */
			else if(action.getActionName().equals("load")){
				loadTouch = true;
				controller.restoreState();
			} 
			
			/**
			 * LOAD For Creation
			 */
			else if(action.getActionName().equals("loadForCreation")){
				controller.restoreState();
			} 
			
			/**
			 * stopEdition
			 */
			else if (action.getActionName().equals("stopEdition")) {
				controller.stopEdition();
			}
		}
	}
	
	/**
	 * Handle a view action
	 * @param view
	 * @param action
	 */
	@Override
	public void onAction(View view ,final AveGenAction action) {
		// "check" marks the answers and then sends the result only when the view is an LEQuizz.
		if(action.getActionName().equals("check"))
		{
			if (controller != null) {
				controller.checkAnswers();
				if (view instanceof LEQuizz) {
					LEQuizz item = (LEQuizz) view;
					controller.sendCheckResult(item);
				}
			}
		}
		
		/**
		 * Check the current answer with the model answer and send the score to main.
		 */
		else if(action.getActionName().equals("getScore"))
		{
			if (controller != null) {
				if (view instanceof LEQuizz) {
					controller.sendScore((LEQuizz) view);
				}
			}
		}
		
		/**
		 * Request the element quiz number asynchronously.
		 */
		if(action.getActionName().equals("elementQuizIdentifier"))
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					QuizIdentifierTask task = new QuizIdentifierTask(action);
					task.setActionDataListener(LEElementQuizz.this);
					task.execute();
				}
			};
			
			// The task is started from the element's handler, and its result arrives later through
			// onActionData.
			_handler.post(runnable);
		}
		else
		{
			handleAction(action);
		}
	}
	
	@Override
	public void onActionData(AveGenAction action, List<Map<String, String>> actionResult)
	{
		// Get the quiz id.
		 if(action.getActionName().equals("elementQuizIdentifier"))
		 {
			 // Only the first result map is read; an empty or absent "number" leaves quizNumber as
			 // it was, and a non-numeric value makes Integer.valueOf throw NumberFormatException.
			 if(actionResult != null && actionResult.size() > 0)
			 {
				 Map<String, String> result = actionResult.get(0);

				 if(result != null && result.size() > 0 && result.get("number") != null)
				 {
					 quizNumber = Integer.valueOf(result.get("number"));
				 }
			 }
		 }
	}
	
	public String getElementQuizId() {
		return elementQuizId;
	}

	public void setElementQuizId(String elementQuizId) {
		this.elementQuizId = elementQuizId;
	}

	/**
	 * Returns null before preload has created the controller.
	 */
	public QuizzController getLEElementQuiz() {
		return controller;
	}

	public boolean isSaveTouch() {
		return saveTouch;
	}

	public void setSaveTouch(boolean saveTouch) {
		this.saveTouch = saveTouch;
	}

	public boolean isLoadTouch() {
		return loadTouch;
	}

	public void setLoadTouch(boolean loadTouch) {
		this.loadTouch = loadTouch;
	}
}
