package com.ralvavan.dp.reader.layoutelements.multipledragdrop;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.QuizIdentifierTask;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ActionZoneDragItemData;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ZoneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Drag-and-drop quiz element. It tracks which drag item sits in which drop zone, highlights
 * occupied zones, saves and restores placements per zone, and reports a score to the quiz view.
 * actionZonesData is keyed by zone id, then by drag item id, and each entry holds the correctness,
 * score, zone type, highlight color and actions for that pair.
 */
public class LEMultipleDragDrop extends LayoutElement<LEMultipleDragDropDescription> implements ActionDataListener<Map<String, String>> {

	/**
	 * Filled in onLoad from the description. Zone ids and drag item ids in the other maps all come
	 * from the keys of this map.
	 */
	private HashMap<String, HashMap<String, ActionZoneDragItemData>> actionZonesData;
	

	/** Indicate if the answers have been loaded once. If true, onStart restores the saved answers again */
	private boolean loaded = false;

	/** The gesture listener handling the drag and drop events */
	private MultipleDragDropEventWellListener dragListener = new MultipleDragDropEventWellListener(this);

	/** The data of all drag items currently placed in a drop zone. */
	private List<ActionZoneDragItemData> placedItems = new ArrayList<ActionZoneDragItemData>();

	/** The save flag. If true, the save will save placed items, otherwise save all temporary placedItems */
	private boolean saveRequested = false;

	/** The load flag. If true, the load will load placed items, otherwise load all temporary placedItems */
	private boolean loadRequested = false;

	/** A map containing all drag items */
	private HashMap<String, LayoutElement<?>> dragItemElements = new HashMap<String, LayoutElement<?>>();

	/** A map containing all drop zones */
	private HashMap<String, LayoutElement<?>> dropZoneElements = new HashMap<String, LayoutElement<?>>();

	/** A map containing the coordinates for each drag item */
	private HashMap<String, Point> originalPositions = new HashMap<String, Point>();
	
	/** Map containing all HighlightEntries associated to a specific dropZone indicated as a key **/
	Map<String, List<HighlightEntry>> highlightsByZone = new HashMap<String, List<HighlightEntry>>();	

	/** A map containing all correct correspondancy for each drag item. */
	private Map<String, List<String>> correctAnswers = new HashMap<String, List<String>>();

	/** The list describing all correct correspondencies */
	private List<String> responsePattern = new ArrayList<String>();

	/** The number of correct correspondencies */
	private int correctCount = 0;
	
	/** Defines the number of quiz for this LE **/
	private int quizNumber;

	/** To activate logging, put this attribute to true */
	private static boolean debugLogging = false;

	/** Attributes specific to the edition mode **/

	/** Defines if we can change anything related to the edition or not **/
	private boolean editionStopped;

	public LEMultipleDragDrop(final Context context) {
		super(context);

	}

	/**
	 * The listener keeps cached locations, so a new scale has to trigger a refresh or hit tests
	 * would use stale positions.
	 */
	@Override
	public void setFactorScale(double scale) {
		super.setFactorScale(scale);
		dragListener.requestLocationRefresh();
	}

	@Override
	public void onPreload() {
		this.setBackgroundColor(_layoutElementDescription.getBackgroundColor());
	}

	/**
	 * initElementMaps must run first, because buildAnswersMap2 reads the maps it fills.
	 */
	@Override
	public void onLoad() {
		initElementMaps();
		this.buildAnswersMap2();
	}

	@Override
	public void onStart() {		
		// Removing before adding keeps the listener registered once, even when onStart runs
		// several times on the same instance.
		EventWellLayout.getInstance(_parentLayoutContainer.getContext()).removeEventWellListener(dragListener);
		EventWellLayout.getInstance(_parentLayoutContainer.getContext()).addEventWellListener(dragListener);
		// loaded is only set by loadAnswers, so nothing is restored on the first start unless a
		// load already happened.
		if (loaded) {
			loadAnswers();
		}
		// Reapplies the gesture block after a restart, so a stopped edition stays locked.
		if(editionStopped)
			setEditionStopped(editionStopped);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onUnload() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public EventWellListener<?> getEventWellListener() {
		return dragListener;
	}

	/**
	 * Initialize actionZonesData and all layoutElements : dragItemElements & dropZoneElements
	 */
	private void initElementMaps() {

		actionZonesData = this.getLayoutElementDescription().getActionZonesDataMap().getMap();
		
		/** actionZonesData exploration for debug **/
		if(debugLogging)
		{
			Iterator<Entry<String, HashMap<String, ActionZoneDragItemData>>> iterOfMap = actionZonesData.entrySet().iterator();
			Entry<String, HashMap<String, ActionZoneDragItemData>> entry;
			
			while(iterOfMap.hasNext())
			{
				entry = iterOfMap.next();
				Log.d("DragNDrop_debug", "ZoneID=" + entry.getKey()+" can contain :");
				
				Iterator<Entry<String, ActionZoneDragItemData>> iterOfMap2 = entry.getValue().entrySet().iterator();
				Entry<String, ActionZoneDragItemData> entry2;
				
				while(iterOfMap2.hasNext())
				{
					entry2 = iterOfMap2.next();
					Log.d("DragNDrop_debug", "   DragItemId=" + entry2.getKey()+" : Couple("+entry2.getValue().toString()+")");
				}
			}
		}
		
		// A zone or item id that has no child in the parent container is still stored as a key,
		// with a null value. Later lookups must allow for that.
		HashMap<String, LayoutElement<?>> layoutElementMap = this.getLayoutContainerParent().getChildrenCollection();

		Set<String> zoneSet  = actionZonesData.keySet();
		Iterator<String> zoneIter = zoneSet.iterator();

		String actionZoneId = "";
		String dragItemId;

		while(zoneIter.hasNext())
		{
			actionZoneId = zoneIter.next();

			if(actionZonesData.get(actionZoneId) != null)
			{
				// A zone is registered once, even if several entries refer to it.
				if(!this.dropZoneElements.containsKey(actionZoneId))
					this.dropZoneElements.put(actionZoneId, layoutElementMap.get(actionZoneId));
				
				Set<String> dragItemSet = actionZonesData.get(actionZoneId).keySet();
				Iterator<String> dragItemIter = dragItemSet.iterator();

				while(dragItemIter.hasNext())
				{
					dragItemId = dragItemIter.next();

					// An item allowed in several zones is registered and has its start position
					// recorded only the first time it is seen.
					if(!this.dragItemElements.containsKey(dragItemId))
					{
						
						this.dragItemElements.put(dragItemId, layoutElementMap.get(dragItemId));
						
						if(this.dragItemElements != null && this.dragItemElements.get(dragItemId) != null && this.dragItemElements.get(dragItemId).getBounds() != null)
						{
							Point position = this.dragItemElements.get(dragItemId).getBounds().origin;
							// The position is copied into a new Point because the bounds origin is
							// changed in place while dragging. This copy is what resetPositions
							// returns items to.
							originalPositions.put(dragItemId, new Point(position.x, position.y));
						}
					}
				}
			}
		}
	}	

	/**
	 * Build for each drag item the list of the related drop Zones (only the correct one). All correct correspondencies are stored in the responsePattern field.
	 * When a drag item is correct in several drop zones with the same best score, all these zones are kept
	 * as correct zones for this drag item.
	 */
	private void buildAnswersMap2()
	{
		if(this.actionZonesData == null || this.dragItemElements == null || this.dropZoneElements == null || this.correctAnswers == null || this.responsePattern == null)
		{
			throw new NullPointerException("LEMultipleDrag&Drop : buildAnswersMap() => Some DragNDrop map aren't initialized !");
		}
		
		Set<String> dragItemKeys = this.dragItemElements.keySet();
		Iterator<String> dragIter = dragItemKeys.iterator();
		String currentDragItemId;
		
		while(dragIter.hasNext())
		{
			currentDragItemId = dragIter.next();
			
			//We save the correct zone for the current DragItem
			List<String> correctZonesForCurrentDragItem = new ArrayList<String>();
			
			//Save current score
			double currentMax = 0.0;			
			
			// We iterate on every DropZone to see if the current DragItem can or need to be dropped in...
			Set<String> dropZoneKeys = this.dropZoneElements.keySet();
			Iterator<String> zoneIter = dropZoneKeys.iterator();
			String currentDropZoneId;
			
			while(zoneIter.hasNext())
			{
				currentDropZoneId = zoneIter.next();
				ActionZoneDragItemData actionZoneDragItemData = this.actionZonesData.get(currentDropZoneId).get(currentDragItemId);
				
				if(actionZoneDragItemData != null)
				{
					if(actionZoneDragItemData.isCorrect())
					{
						// If the DragItem is correct in this DropZone..
						double correctScore = Math.max(0, actionZoneDragItemData.getScore());
						
						// Scores below zero are clamped to 0. A correct pair with score 0 still
						// counts, because it equals the starting maximum. Example: correct scores
						// 2, 5 and 5 leave the two zones with score 5 as the correct zones.
						if(correctScore > currentMax)		//The correct score is better
						{
							correctZonesForCurrentDragItem.clear();
							correctZonesForCurrentDragItem.add(currentDropZoneId);
							
							currentMax = correctScore;
						}
						else if(correctScore == currentMax)		//Same score
						{
							correctZonesForCurrentDragItem.add(currentDropZoneId);
						}
						
						//Also add the response in the answer key used in the sent result
						String responseValue = currentDragItemId + "[.]" + currentDropZoneId;
						this.responsePattern.add(responseValue);
					}
				}
			}
			// Check if the current DragItem can be dropped in at least one DropZone and if we store this data or not.
			if(!correctZonesForCurrentDragItem.isEmpty())
			{
				// correctCount counts drag items with at least one correct zone, not correct
				// pairs. sendScore relies on this difference.
				this.correctCount++;
				this.correctAnswers.put(currentDragItemId, correctZonesForCurrentDragItem);
			}
		}
	}

	/**
	 * Finds the dragItem at the coordinates passed as parameters. If two drag item contains the coordinates, the nearest
	 * to the coordinates is returned.
	 * @param coordinates coordinates for which we need to know if there is a drag item
	 * @return The drag item ID if it exists or null, if there is no drag item at the coordinates.
	 */
	public String findDragItemAt(Point coordinates)
	{
		Iterator<Entry<String, LayoutElement<?>>> iter = this.dragItemElements.entrySet().iterator();
		String bestCandidate = null;
		double bestScore = 0;
		while(iter.hasNext())
		{
			Entry<String, LayoutElement<?>> entry = iter.next();
			if((entry.getValue() != null) && (entry.getValue().getEventWellListener().isContainsGesture(coordinates)))
			{
				if(null == bestCandidate)
				{
					bestCandidate = entry.getKey();
					bestScore = squaredDistance(coordinates, entry.getValue());
				}
				else
				{
					double currentScore = squaredDistance(coordinates, entry.getValue());
					if(currentScore < bestScore)
					{
						bestCandidate = entry.getKey();
						bestScore = currentScore;
					}
				}
			}
		}
		return bestCandidate;
	}

	/** 
	 * private method used to know the ID of the drag item from its layout element.
	 * @param layoutElement The layout element of the dragitem we want to find the ID of
	 * @return The Id of the DragItem if it exists, or null if the layout element is not associated to a dragItem
	 */
	private String findDragItemId(LayoutElement<?> layoutElement)
	{
		Iterator<String> iter = this.dragItemElements.keySet().iterator();
		String dragItemID = null;
		while(iter.hasNext())
		{
			dragItemID = iter.next();
			if(layoutElement == this.dragItemElements.get(dragItemID))
				return dragItemID;
		}
		return null;
	}	

	/**
	 * Return the square distance bewteen the position in parameter and the center of the layout element.
	 * @param position The position from which we want the distance
	 * @param layoutElement The layout from which we want the distance
	 * @return The distance (pythagoras - without the square root)
	 */
	public double squaredDistance(Point position, LayoutElement<?> layoutElement) {
		Point center = layoutElement.getRectInScreenPhone().getCenter();
		double xdist = center.x - position.x;
		double ydist = center.y - position.y;
		return xdist * xdist + ydist * ydist;
	}	

	/**
	 * Set the bounds of the element passed as parameter to the allowed boundaries for the LayoutElement
	 * since the element can't be dropped out of the layoutElement. This must be used only for handling drag item.
	 * @param layoutElement The layout element for which we need to correct the positioning (All drag item from this LE)
	 */
	public void setLegalBounds(LayoutElement<?> layoutElement)
	{
		Rect currentItemBounds = layoutElement.getBounds();
		Rect parentBounds = this.getBounds();
		//If the bounds are located in a not allowed area, we set it to the closest allowed area.
		if(currentItemBounds.origin.x < parentBounds.origin.x)
			currentItemBounds.origin.x = parentBounds.origin.x;
		else if(currentItemBounds.origin.x + currentItemBounds.size.width > parentBounds.origin.x + parentBounds.size.width)
		{
			currentItemBounds.origin.x = parentBounds.origin.x + parentBounds.size.width - currentItemBounds.size.width;
		}
		if(currentItemBounds.origin.y < parentBounds.origin.y)
			currentItemBounds.origin.y = parentBounds.origin.y;
		else if(currentItemBounds.origin.y + currentItemBounds.size.height > parentBounds.origin.y + parentBounds.size.height)
		{
			currentItemBounds.origin.y = parentBounds.origin.y + parentBounds.size.height - currentItemBounds.size.height;
		}
	}

	/**
	 * Registers the drop of a drag item in the given action zone
	 * @param dragItemLE The drag item layout element
	 * @param dropActionZoneID The id of the action zone the item was dropped in
	 */
	public void handleDrop(LayoutElement<?> dragItemLE, String dropActionZoneID) {

		if(this.actionZonesData.get(dropActionZoneID) != null)
		{
			String dragItemID = this.findDragItemId(dragItemLE);			
			ActionZoneDragItemData actionZoneDragItemData = this.actionZonesData.get(dropActionZoneID).get(dragItemID);

			if(actionZoneDragItemData != null && this.placedItems != null)
			{
				// A pair that is already placed is skipped, so its actions and highlight are not
				// applied twice when the same drop is reported again.
				if(!this.placedItems.contains(actionZoneDragItemData))
				{
					//We perform all associated AveActions, then store the placed item.
					this.performOnAveActions(actionZoneDragItemData.getAveActionDescriptions());
					this.placedItems.add(actionZoneDragItemData);					
					
					/** Highlight the action zone. **/					
					addHighlight(actionZoneDragItemData);
				}
			}
		}
	}
	
	/**
	 * Removes all resources (placedItems, highlights...) associated with this drag item
	 * @param dragItemLE the element to remove.
	 */
	public void releaseDragItem(LayoutElement<?> dragItemLE) {
		String dragItemId = findDragItemId(dragItemLE);
		if (dragItemId != null) {
			removeItem(dragItemId);
		}
	}
	
	/**
	 * Removes all resources (placedItems, highlights...) associated to the dragItem with the given Id.
	 * @param dragItemId is the Id of a item present in the collection dragItem stored in the data 
	 */
	public void removeItem(String dragItemId) {
		ActionZoneDragItemData actionZoneDragItemData = null;
		// Only the first placed entry for the item is removed. The loop stops at the first match.
		for (Iterator<ActionZoneDragItemData> iterator = placedItems.iterator(); iterator.hasNext();) {
			ActionZoneDragItemData currentItem = iterator.next();
			if (currentItem.getDragItemId().contentEquals(dragItemId)) {
				actionZoneDragItemData = currentItem;
				break;
			}
		}
		
		// An item that is not placed anywhere leaves the state unchanged.
		if (actionZoneDragItemData == null) return;
		
		if(this.placedItems.remove(actionZoneDragItemData))
		   this.removeHighlight(actionZoneDragItemData.getActionZoneId(),actionZoneDragItemData.getDragItemId(), actionZoneDragItemData.getHighlightColor());	
	}
	
	///////////////////////Management Layout methodes///////////////////////////////////
	
	/**
	 * Adds a highlight to the LE corresponding to the parameters of actionZoneDragItemData
	 * @param actionZoneDragItemData contains the drop zone and the highlight color
	 */
	private void addHighlight(ActionZoneDragItemData actionZoneDragItemData)
	{
			LayoutElement element = this.dropZoneElements.get(actionZoneDragItemData.getActionZoneId());
			
			// Each placed pair adds its own full-size layer to the zone. Layers stack in the order
			// items are dropped.
			if (element != null && actionZoneDragItemData.hasHighlight())
			{					
				LinearLayout linearLayout = new LinearLayout(this.getContext()); 
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				linearLayout.setLayoutParams(params);
				
				//If the DropZone element already as one ore more highlight we stack the new one.
				//Set the new highlight parameters
				linearLayout.setBackgroundColor(actionZoneDragItemData.getHighlightColor()); 
				element.addView(linearLayout);
					
				//Save the last added highlight.
				String zone = actionZoneDragItemData.getActionZoneId();
				
				// The list is stored back under the zone, so the first highlight in a zone creates
				// its entry.
				List<HighlightEntry> highlights = highlightsByZone.get(zone);
				HighlightEntry newHighlight = new HighlightEntry(actionZoneDragItemData.getHighlightColor(), zone, actionZoneDragItemData.getDragItemId(), linearLayout);

				if (highlights == null) 
					highlights = new ArrayList<HighlightEntry>();

				highlights.add(newHighlight);
				highlightsByZone.put(zone, highlights);

				Animation currentAlphaAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
				currentAlphaAnimation.setDuration(2 * 1000);
				linearLayout.startAnimation(currentAlphaAnimation);
			}
			
	}

	/**
	 * Remove the highlight of the given drag item from the drop zone
	 * @param zone the id of the drop zone
	 * @param dragItemId the id of the drag item which added the highlight
	 * @param highlightColor the color of the highlight
	 */
	private void removeHighlight(String zone, String dragItemId, int highlightColor)
	{
		LayoutElement element = this.dropZoneElements.get(zone);
		
		if (element != null)
		{
				boolean dragItemPresent = false;		
			    List<HighlightEntry> highlights = highlightsByZone.get(zone);
				    
			    if (highlights != null)
			    {
		    		//If a highlight with the same parameters exists
			    	HighlightEntry entryToFind = null;
			    	
				    for (HighlightEntry entry: highlights)
				    {
				    	if (entry.getDragItemId() == dragItemId && entry.getColor() == highlightColor)
				    	{	
				    		entryToFind = entry;
				    		dragItemPresent = true;
				    		break;
				    	}
				    }
				    
				    if (entryToFind != null)
				    {
				    	LinearLayout linearLayout = entryToFind.getLayout();
				    	
				    	// The fade-out is started only when this is the zone's last highlight. The
				    	// view is removed right after in every case.
				    	if (dragItemPresent  && highlights.size() == 1)
				    	{
				    		Animation currentAlphaAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
							currentAlphaAnimation.setDuration(1000);
							linearLayout.startAnimation(currentAlphaAnimation);
				    	}
				    	
				    	element.removeView(linearLayout);
				    
				    	highlights.remove(entryToFind);
				    	highlightsByZone.put(zone, highlights);
				    }
			    }			   			    
		}		
	}
	
	/**
	 * Find the drop zone element at the position of the param dragItemLE
	 * @param dragItemLE The drag item layout element we are using to find the correct dropZoneLayout
	 * @return A DropZone element
	 */
	public String findDropZone(LayoutElement<?> dragItemLE, ZoneType zoneType) {		
		String currentZoneId;
		Iterator<String> iter = this.dropZoneElements.keySet().iterator();
		while(iter.hasNext())
		{			
			currentZoneId = iter.next();

			//Check the type of zone we want to find
			ZoneType currentZoneType = ZoneType.UNDEFINED;
			if(this.actionZonesData.get(currentZoneId) != null)
			{				
				String dragItemID = this.findDragItemId(dragItemLE);
				if(this.actionZonesData.get(currentZoneId).get(dragItemID) != null)
				{
					currentZoneType = this.actionZonesData.get(currentZoneId).get(dragItemID).getZoneType();
				}
			}

			//If the current LE is a dropzone or a hoover...
			if((ZoneType.HOOVER == currentZoneType) || (currentZoneType == zoneType))
			{
				// The test uses the item's center, so an item that only partly overlaps a zone
				// counts as inside it when its center is.
				if(this.dropZoneElements.get(currentZoneId) != null && this.dropZoneElements.get(currentZoneId).getBounds().contains(dragItemLE.getBounds().getCenter()))
				{
					return currentZoneId;
				}
			}			
		}
		return null;
	}	


	/**
	 * @return the layoutElementCollection containing all the child dragitems
	 */
	public HashMap<String, LayoutElement<?>> getLEMap() {
		return dragItemElements;
	}

	/**
	 * Manage the actions delivered by activity when events occur on the page. The action can only be of type AveGenAction.
	 * @param action The action with an action name indicated the appropriate method to launch.
	 */
	public void handleAction(AveGenAction action)
	{
		// Action names are compared exactly. Any unknown name is ignored.
		if (action.getActionName().equals("show")) {
			this.showCorrectAnswers();
		}
		else if (action.getActionName().equals("reset")) {
			this.resetPositions();
		}
		else if (action.getActionName().equals("load")) {
			// The flag selects the permanent storage key and a reset before placing.
			// "loadForCreation" leaves the flag false and reads the temporary key.
			this.loadRequested = true;
			this.loadAnswers();
		}
		else if (action.getActionName().equals("loadForCreation")) {
			this.loadAnswers();
		}
		else if (action.getActionName().equals("save")) {
			this.saveRequested = true;
			this.saveAnswers();
		}
		else if (action.getActionName().equals("saveForCreation")) {			
			this.saveAnswers();
		}		
		/** Edition action zone **/
		else if (action.getActionName().equals("stopEdition")) {
			this.editionStopped = true;
			setEditionStopped(editionStopped);
		}
	}

	/**
	 * Save all the placedItems of the current element. If the save request comes from an create action instead of a save
	 * action, the placedItems are temporally saved.
	 */
	private void saveAnswers() {
		String key = LEQuizz.getUserPersistanceKey();
		if(!TextUtils.isEmpty(key))
		{
			boolean saveTriggered = false;
			Set<String> actionZones = this.dropZoneElements.keySet();

			String itemsToSave;
			Iterator<String> zoneIter = actionZones.iterator();
			while(zoneIter.hasNext())
			{
				itemsToSave = "";
				String actionZone = zoneIter.next();
				for (Iterator<ActionZoneDragItemData> iterator = this.placedItems.iterator(); iterator.hasNext(); ) {
					ActionZoneDragItemData actionZoneDragItemData = iterator.next();
					itemsToSave = (actionZoneDragItemData.getActionZoneId().contentEquals(actionZone)?itemsToSave + actionZoneDragItemData.getDragItemId() + ",":itemsToSave);
				}
				if(this.saveRequested)
				{
					ElementStorage.getInstance(this.getLayoutContainerParent().getContext()).putValue(actionZone,
							"quizz_element_value_" + key, itemsToSave);
					saveTriggered = true;
				}
				else
				{
					ElementStorage.getInstance(this.getLayoutContainerParent().getContext()).putValue(actionZone,
							"quizz_element_value_tmp_" + key, itemsToSave);
				}
			}

			if(saveTriggered)
			{
				// The flag is cleared only after a permanent save, so a later "saveForCreation"
				// writes to the temporary key again.
				this.saveRequested = false;
			}
		}
	}

	/**
	 * Load all the placedItems of the current element. If the saved request comes from an create action instead of a load
	 * action, the placedItems are restored from the temporary placedItems save.
	 */
	private void loadAnswers() {

		// Set before any early return, so later onStart calls restore answers even if nothing
		// could be loaded this time.
		this.loaded = true;
		
		if(this.dragItemElements != null && this.dragItemElements.size() > 0)
		{
			String key = LEQuizz.getUserPersistanceKey();
			if(!TextUtils.isEmpty(key))
			{
				boolean loadTriggered = false;
				Set<String> actionZones = this.dropZoneElements.keySet();

				Map<String, Point> dragItemsToPlace = new HashMap<String, Point>();
				
				Iterator<String> zoneIter = actionZones.iterator();
				while(zoneIter.hasNext())
				{
					String actionZone = zoneIter.next();

					String itemsToLoad;
					if(this.loadRequested)
					{
						itemsToLoad = ElementStorage.getInstance(this.getLayoutContainerParent().getContext()).getValue(actionZone,
								"quizz_element_value_" + key, "");
						loadTriggered = true;
					}
					else
					{
						itemsToLoad = ElementStorage.getInstance(this.getLayoutContainerParent().getContext()).getValue(actionZone,
								"quizz_element_value_tmp_" + key, "");
					}

					// Splitting "a,b," or "" yields empty pieces, and the isEmpty check below
					// skips them.
					List<String> itemsList = new ArrayList<String>(Arrays.asList(itemsToLoad.split(",")));
					//For all dragItems in the DropZone...
					for (String string : itemsList) {
						if(!TextUtils.isEmpty(string))
						{
							//We store the position of all the dragItems that must be stored in this zone.
							double dragItemCenterX = this.dropZoneElements.get(actionZone).getBounds().getCenter().x - this.dragItemElements.get(string).getBounds().size.width / 2;		
							double dragItemCenterY = this.dropZoneElements.get(actionZone).getBounds().getCenter().y - this.dragItemElements.get(string).getBounds().size.height / 2;
							dragItemsToPlace.put(string, new Point(dragItemCenterX, dragItemCenterY));
						}
					}					
				}
				
				// Only an explicit load first sends every item home and clears placements and
				// highlights. A temporary load places items on top of the current state.
				if(loadRequested)
				{
					this.resetPositions();
				}				
				
				// Every drop below is animated. The placement is registered in onAnimationEnd,
				// through findDropZone and handleDrop.
				for (Iterator<Entry<String, Point>> iterator = dragItemsToPlace.entrySet().iterator(); iterator.hasNext();) {
					Entry<String, Point> currentEntry = iterator.next();					
					LayoutElement<?> dragItem = this.dragItemElements.get(currentEntry.getKey());					
					dropElementAt(dragItem, currentEntry.getValue());					
				}				

				if(loadTriggered)
				{
					this.loadRequested = false;
				}
			}
		}
	}


	/**
	 * Moves every item that has a correct zone to the center of that zone. Items that are already
	 * placed can be moved as well.
	 */
	private void showCorrectAnswers() {

		if(this.correctAnswers != null && this.dragItemElements != null && this.dropZoneElements != null && this.placedItems != null)
		{
			Iterator<Entry<String, List<String>>> iter = this.correctAnswers.entrySet().iterator();
			while(iter.hasNext())
			{
				Entry<String, List<String>> entry = iter.next();
				
				// Index 0 picks the first correct zone. If the item already sits in one of its
				// correct zones, that zone is kept instead, so it does not jump to another valid
				// zone.
				int id = 0;


				//If the dragItem is a correct dragItem which can be use in 2 different place...
				if(entry.getValue().size() > 1)
				{
					Iterator<ActionZoneDragItemData> placedItemsIter = this.placedItems.iterator();									
					
					while(placedItemsIter.hasNext())
					{
						ActionZoneDragItemData actionZoneDragItemData = placedItemsIter.next();
						
						if(entry.getKey().equals(actionZoneDragItemData.getDragItemId()))
						//If the current place is correct
						{
							String actionZoneId = actionZoneDragItemData.getActionZoneId();
							if(entry.getValue().contains(actionZoneId))
							{
								id = entry.getValue().indexOf(actionZoneId);
							}
							break;
						}
					}
				}

				//Set center coordinates corresponding to the middle point of the related drop zone.
				LayoutElement<?> dropZone = dropZoneElements.get(entry.getValue().get(id));
				LayoutElement<?> dragItem = dragItemElements.get(entry.getKey());
				if(dropZone == null || dragItem == null)
					continue;
				double correctCenterX = dropZone.getBounds().getCenter().x - dragItem.getBounds().size.width / 2;
				double correctCenterY = dropZone.getBounds().getCenter().y - dragItem.getBounds().size.height / 2;

				dropElementAt(dragItem, new Point(correctCenterX, correctCenterY));
			}
		}
		else
		{
			Log.d("DragNDrop_debug", "Not initialized !");
		}
	}

	/**
	 * Perform an animation to go from the drag item current coordinates to the original coordinates
	 * (stored during the initElementMaps() function)
	 */
	private void resetPositions() {
		
		Iterator<String> originIter = this.originalPositions.keySet().iterator();
		while(originIter.hasNext())
		{
			String dragItemId = originIter.next();
			LayoutElement<?> dragItem = this.dragItemElements.get(dragItemId);
			if(dragItem != null)
			{
				// Stored origins are multiplied by the parent scale to match the current on-screen
				// size.
				slideElementTo(dragItem, new Point(this.originalPositions.get(dragItemId).x * this._parentScale, this.originalPositions.get(dragItemId).y * this._parentScale));
			}
		}	
		
		//Clear all highlights
		Set<Entry<String, List<HighlightEntry>>> allEntries = highlightsByZone.entrySet();
		Entry<String, List<HighlightEntry>> entry = null;
		
		String zone;
		LayoutElement element;
		Iterator<Entry<String, List<HighlightEntry>>> iterator = allEntries.iterator();

		while (iterator.hasNext())
		{				
			entry = iterator.next();
			zone = entry.getKey();
			element = this.dropZoneElements.get(zone);
			
			if (element != null)
			{					
			    List<HighlightEntry> highlights = highlightsByZone.get(zone);
				
			    if (entry != null)
			    {
			    	int nbHighlights = highlights.size();
			    	// Assumes the highlight layers are the last children of the zone. They were
			    	// appended with addView, so the last count of children is removed.
			    	element.removeViews(element.getChildCount() - nbHighlights, nbHighlights);			    	
			    }					
			}
		
		}
		highlightsByZone.clear();
		placedItems.clear();
		// Resets re-run the gesture block so a stopped edition remains locked afterwards.
		if(editionStopped)
			this.setEditionStopped(true);
	}

	/**
	 * Move a drag item to the given destination, trough a sliding animation.
	 * @param dragItem layout element of the drag item we want to move
	 * @param destination coordinates where we want to put the drag item
	 */
	private void slideElementTo(final LayoutElement<?> dragItem, final Point destination) {
		// TranslateAnimation takes offsets relative to the current origin, hence destination minus
		// origin. The real bounds change only when the animation ends.
		TranslateAnimation animation = new TranslateAnimation(0,
				(float) (destination.x - dragItem.getBounds().origin.x),
				0,
				(float) (destination.y - dragItem.getBounds().origin.y));
		animation.setDuration(1000);
		animation.setFillEnabled(true);
		dragItem.startAnimation(animation);
		// Dragging is blocked for the length of the animation so the user cannot grab the item
		// while it moves.
		dragItem.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				//We set the drag item drag locked for the entire animation. The user can't touch the element.
				dragListener.setDragLocked(true);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// The final position is written to the bounds only at the end, so bounds and the
				// drawn position differ until then.
				dragItem.getBounds().origin.x = destination.x;
				dragItem.getBounds().origin.y = destination.y;
				dragItem.updateBounds();
				//We set the drag item drag unlocked when the animation is finished
				dragListener.setDragLocked(false);
			}
		});
	}

	/**
	 * Move a drag item (from the drag item passed in parameters) to the destination coordinates passed in parameters
	 * and handle the collision between the drag item and the drop zones.
	 * The drop is registered by calling handleDrop(LayoutElement<?>, String) after the animation.
	 * @param dragItem the LayoutElement that we want to move
	 * @param destination the bounds coordinates where we want to put the element
	 */
	private void dropElementAt(final LayoutElement<?> dragItem, final Point destination) {
		TranslateAnimation animation = new TranslateAnimation(0,
				(float) (destination.x - dragItem.getBounds().origin.x),
				0,
				(float) (destination.y - dragItem.getBounds().origin.y));
		animation.setDuration(1000);
		animation.setFillEnabled(true);
		dragItem.startAnimation(animation);
		dragItem.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				//We set the drag item drag locked for the entire animation. The user can't touch the element.
				dragListener.setDragLocked(true);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				dragItem.getBounds().origin.x = destination.x;
				dragItem.getBounds().origin.y = destination.y;
				dragItem.updateBounds();
				
				// Only zones of type DROP, or HOOVER, register a placement after an animated move.
				String dropZoneID = findDropZone(dragItem, ZoneType.DROP);
				// An item sits in one zone at a time, so a placement elsewhere is released first.
				ActionZoneDragItemData target = (dropZoneID == null) ? null : actionZonesData.get(dropZoneID).get(findDragItemId(dragItem));
				if(target == null || !placedItems.contains(target))
					releaseDragItem(dragItem);
				if(dropZoneID != null)
					handleDrop(dragItem, dropZoneID);
				
				//We set the drag item drag unlocked when the animation is finished
				dragListener.setDragLocked(false);
			}
		});

	}

	private void checkAnswers(View quizzView) {
		if (quizzView instanceof LEQuizz)
		{
			// good and wrong count only placed pairs whose zone is a registered drop zone. The
			// total checked is good plus wrong.
			int good = 0, wrong = 0;

			Set<String> actionZones = dropZoneElements.keySet();
			
			for (Iterator<String> iterator = actionZones.iterator(); iterator.hasNext();) {
				String actionZone = iterator.next();

				for (Iterator<ActionZoneDragItemData> dragItemIterator = this.placedItems.iterator(); dragItemIterator.hasNext();) {
					ActionZoneDragItemData actionZoneDragItemData = dragItemIterator.next();

					if(actionZoneDragItemData.getActionZoneId().contentEquals(actionZone) && actionZoneDragItemData.isCorrect())
					{						
						good++;
					}
					else if (actionZoneDragItemData.getActionZoneId().contentEquals(actionZone) && !actionZoneDragItemData.isCorrect())
					{
							wrong++;
					}
				}
			}
			((LEQuizz) quizzView).setCheckResult(good, good + wrong);
		}		
	}

	/**
	 * Compute the score for this LE and add the result to the quiz view.
	 * @param quizzView The quiz view storing all scores from every quizz of the activity
	 */
	private void sendScore(View quizzView)
	{
		if(debugLogging)
		{
			Log.d("DragNDrop_debug", "All scores (TotalMinScore:"+_layoutElementDescription.getMinScore()+", TotalMaxScore:"+_layoutElementDescription.getMaxScore()+") :");
			for (ActionZoneDragItemData dragItemData: this.placedItems)
				Log.d("DragNDrop_debug", "  "+dragItemData.toString());
		}

		/** Construction of the tincan parameter to be sent with the quiz **/
		//DragNDrop, Matching in Tincan
		Map<String, Object> tincanMap = new HashMap<String, Object>();
		List<String> whatUserselectedList = new ArrayList<String>();
		String userReponse = "";
		boolean correct;
		double score = 0;

		//We calculate the score.
		double maxScore = 0;		
		// Correct placements add their score, clamped to 0 or more. Wrong placements add their
		// score, clamped to 0 or less. Example: correct scores 3 and 2 with one wrong score of -1
		// give 4.
		double negativeScore = 0;
		String currentDragItemId = "";


		tincanMap.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_MATCHING");
		tincanMap.put("source", this.getLayoutElementDescription().getSourceItems());
		tincanMap.put("target", this.getLayoutElementDescription().getTargetZones());
		tincanMap.put("responsePattern", this.responsePattern);

		//Construction of the tincan parameter to be sent with the quiz : end

		//We iterate on every placed drag item
		
		for (ActionZoneDragItemData dragItemZoneData: this.placedItems)
		{
			currentDragItemId = dragItemZoneData.getDragItemId();

			//Add the user answer to the tincan parameter to be sent with the quiz : begin
			if (!TextUtils.isEmpty(userReponse))
				userReponse += "[,]";
			
			//If the user placed the correct element
			if(dragItemZoneData.isCorrect())
			{
				maxScore += Math.max(0, dragItemZoneData.getScore());
			}
			else
			{
				negativeScore += Math.min(dragItemZoneData.getScore(), 0);
			}
			
			String userDragItemResponse = currentDragItemId + "[.]" + dragItemZoneData.getActionZoneId();
			
			userReponse += userDragItemResponse;
			whatUserselectedList.add(userDragItemResponse);
		}

		double totalScore = maxScore + negativeScore;
		score = totalScore;

		//Correct when the user placed exactly as many entries of the response pattern as there are drag items with a correct zone, and nothing else.
		List<String> remainingPattern = new ArrayList<String>(responsePattern);
		remainingPattern.removeAll(whatUserselectedList);
		correct = whatUserselectedList.size() == this.correctCount && remainingPattern.size() == this.responsePattern.size() - this.correctCount;

		//We create the QuizzResult final object to send.
		LEQuizz.QuizzResult quizzResult = new LEQuizz.QuizzResult();
		quizzResult.setScore(score);
		quizzResult.setCorrect(correct);
		quizzResult.setScored(true);
		quizzResult.setTitle(this.getLayoutElementDescription().getQuestion());
		quizzResult.setName(this.getLayoutElementDescription().getDisplayName());
		quizzResult.setMaxScore(getLayoutElementDescription().getMaxScore());
		quizzResult.setMinScore(getLayoutElementDescription().getMinScore());
		quizzResult.setUserResponse(userReponse);

		quizzResult.setId(""+this.quizNumber);
		// Completed means at least one item was placed.
		quizzResult.setCompleted(!TextUtils.isEmpty(quizzResult.getUserResponse()));
		

		quizzResult.setTincan(tincanMap);

		if(debugLogging)
			Log.d("DragNDrop_debug", quizzResult.toString());

		((LEQuizz)quizzView).addResult(quizzResult);

	}

	@Override
	public void onAction(View view, final AveGenAction action) {

		if (action.getActionName().equals("check")) {			
			checkAnswers(view);
		}
		else if(action.getActionName().equals("getScore")) {			
			sendScore(view);
		}
		else if (action.getActionName().equals("elementQuizIdentifier")) {
			// The task is started from the element's handler instead of directly from the action
			// callback.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					QuizIdentifierTask task = new QuizIdentifierTask(action);
					task.setActionDataListener(LEMultipleDragDrop.this);
					task.execute();
				}
			};
			_handler.post(runnable);
		}
		else
			this.handleAction(action);		
	}


	@Override
	public void onActionData(AveGenAction action, List<Map<String, String>> data) {
		if (action.getActionName().equals("elementQuizIdentifier"))
		{
			if (data != null && data.size() > 0)
			{
				Map<String, String> dataMap = data.get(0);
				if (dataMap != null && dataMap.size() > 0 && dataMap.get("number") != null)
				{
					// Integer.valueOf throws NumberFormatException if "number" is not an integer
					// string.
					int quizzNumber = Integer.valueOf(dataMap.get("number"));
					this.quizNumber = quizzNumber;
				}				
			}
		}		
	}
	
	/** Edition part **/
	
	/**
	 * Sets the edition status
	 * @param b if we have to stop edition or not
	 */
	private void setEditionStopped(boolean b)
	{
		this.editionStopped = b;
		dragListener.setGestureBlocked(b);
	}
	
	/**
	 * Internal class storing a highlight layout added to a drop zone for a placed drag item
	 */
	private class HighlightEntry
	{
		/** Defines the color of the highlight **/
		private Integer color;
		private String actionZoneId;
		/** Defines the id of the dragItem which has do the highlight**/
		private String dragItemId;
		/** Defines the layout containing the highlight **/
		private LinearLayout layout;
		
		public HighlightEntry(Integer color, String actionZoneId, String dragItemId, LinearLayout layout) {			
			this.color = color;
			this.actionZoneId = actionZoneId;
			this.dragItemId = dragItemId;
			this.layout = layout;
		}

		public String getActionZoneId() {
			return actionZoneId;
		}

		public String getDragItemId() {
			return dragItemId;
		}		

		public Integer getColor() {
			return color;
		}

		public LinearLayout getLayout() {
			return layout;
		}
		
		@Override
		public boolean equals(Object o)
		{
			boolean result = false;
			if (o instanceof HighlightEntry)
			{
				HighlightEntry entry2 = (HighlightEntry)o;  
				if (entry2.getDragItemId() == dragItemId && 
						entry2.getActionZoneId() == actionZoneId && 
						entry2.getColor() == color)
					result = true;
			}
			return result;
		}
		
		@Override
		public int hashCode()
		{
			// Throws NullPointerException if any of the three fields is null.
			return dragItemId.hashCode() + actionZoneId.hashCode() + color.hashCode();
		}
	}
}
