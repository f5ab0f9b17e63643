/*
 * Drags child items of a multi-drag-drop element by touch. On OnDown it looks up the drag item
 * under the touch point, raises it in z-order and records the offset between the touch and the
 * item's origin. Horizontal and vertical scroll events then move that origin one axis at a time,
 * clamp it with setLegalBounds and report a hover zone. TouchUp reports a drop and clears the
 * drag. The container's screen position is read once and reused until requestLocationRefresh is
 * called, and while dragLocked is set every gesture is consumed and nothing moves.
 */
package com.ralvavan.dp.reader.layoutelements.multipledragdrop;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;

public class MultipleDragDropEventWellListener extends EventWellListener<LEMultipleDragDrop>
{
   /**
    * Item being dragged. It is null whenever no drag is in progress, which is what the scroll
    * handlers and TouchUp test.
    */
   private LayoutElement<?> draggedElement = null;
   /**
    * Screen position of the layout container, filled by getLocationOnScreen and subtracted from
    * touch coordinates to get container-local positions.
    */
   private int[] containerScreenOrigin = new int[2];
   /**
    * Touch point minus item origin at OnDown, in whole pixels. It keeps the item at the same grip
    * point while moving, so the item's corner does not jump under the finger.
    */
   private int[] dragOffset = new int[2];
   private boolean dragLocked = false;
   /**
    * True until the container origin has been read; requestLocationRefresh sets it again.
    */
   private boolean locationPending = true;
   private boolean gestureBlocked = false;

   public MultipleDragDropEventWellListener(LEMultipleDragDrop layoutElement)
   {
      super(layoutElement);
   }

   public void setDragLocked(boolean dragLocked)
   {
      this.dragLocked = dragLocked;
   }

   public void setGestureBlocked(boolean blocked) {
      gestureBlocked = blocked;
   }

   @Override
   public boolean beginGesture(final com.ralvavan.dp.reader.engine.GestureEngine.GestureType gType,
         final com.ralvavan.dp.reader.engine.GestureEngine.GestureContext gContext, final Constants.Point point)
   {
      // The superclass must accept the gesture and the element must be visible; otherwise only the
      // locked state can make this method return true.
      boolean toReturn = super.beginGesture(gType, gContext, point) && getLayoutElement().getVisibility() == View.VISIBLE;
      if(!this.dragLocked)
      {
         if(locationPending)
         {
            // The screen origin is refreshed here even when the gesture is then blocked or
            // rejected, but never while the drag is locked.
            _layoutElement.getLayoutContainerParent().getLocationOnScreen(containerScreenOrigin);
            locationPending = false;
         }
         if(toReturn && !gestureBlocked)
         {
            switch(gType)
            {
               case OnDown:
                  // An empty or null id means no drag item lies under the touch, so the gesture is
                  // declined.
                  String dragItemId = getLayoutElement().findDragItemAt(point);
                  if(!TextUtils.isEmpty(dragItemId))
                  {
                     draggedElement = _layoutElement.getLEMap().get(dragItemId);
                     if(draggedElement != null)
                     {
                        ViewGroup parent = (ViewGroup) draggedElement.getParent();
                        if(parent != null)
                        {
                           // Removing and re-adding places the item at index childCount - 1 of the
                           // reduced list, just before the last remaining child.
                           parent.removeView(draggedElement);
                           parent.addView(draggedElement, parent.getChildCount() - 1);
                        }
                     }
                     // Example: container origin (100, 200), left padding 10 and touch x 150 give
                     // a local x of 40; with an item origin x of 30, the offset is 10.
                     updateDragOffset(point);
                     getLayoutElement().getLayoutContainerParent().bringChildToFront(draggedElement);
                  }
                  else
                  {
                     toReturn = false;
                  }
                  break;
               case TouchUp:
                  if(draggedElement != null)
                  {
                     // The drop is reported before draggedElement is cleared, because notifyZone
                     // reads it.
                     notifyZone(LEMultipleDragDropDescription.ZoneType.DROP);
                     draggedElement = null;
                     resetDragOffset();
                  }
                  // TouchUp is never consumed, whether or not a drag ended.
                  toReturn = false;
                  break;
               // Scrolls are claimed only while an item is being dragged and are left to other
               // listeners otherwise.
               case ScrollHorizontal:
                  if(draggedElement == null)
                  {
                     toReturn = false;
                  }
                  break;
               case ScrollVertical:
                  if(draggedElement == null)
                  {
                     toReturn = false;
                  }
                  break;
               default:
                  toReturn = false;
                  break;
            }
         }
      }
      // a locked drag still consumes every gesture; a stopped edition takes none
      return this.dragLocked || toReturn && !gestureBlocked;
   }

   @Override
   public boolean endGesture(final com.ralvavan.dp.reader.engine.GestureEngine.GestureType gType,
         final com.ralvavan.dp.reader.engine.GestureEngine.GestureContext gContext)
   {
      return false;
   }

   @Override
   public GestureEngine.GestureResult scrollHorizontal(final MotionEvent e, final float scrollCount)
   {
      GestureEngine.GestureResult result = GestureEngine.GestureResult.NotHandled;
      if(this.dragLocked)
      {
         result = GestureEngine.GestureResult.Handled;
      }
      else if(draggedElement != null)
      {
         // Continuing the OnDown example, a move to x 180 gives a local x of 70 and a new origin x
         // of 60, keeping the 10 pixel grip offset.
         double x = e.getX() - containerScreenOrigin[0] - draggedElement.getLayoutContainerParent().getPaddingLeft();
         draggedElement.getBounds().origin.x = x - (double)dragOffset[0];
         // Clamping runs before updateBounds, so the view is laid out only at an allowed position.
         _layoutElement.setLegalBounds(draggedElement);
         draggedElement.updateBounds();
         notifyZone(LEMultipleDragDropDescription.ZoneType.HOOVER);
         result = GestureEngine.GestureResult.Handled;
      }
      return result;
   }

   @Override
   public GestureEngine.GestureResult scrollVertical(final MotionEvent e, final float scrollCount)
   {
      GestureEngine.GestureResult result = GestureEngine.GestureResult.NotHandled;
      if(this.dragLocked)
      {
         result = GestureEngine.GestureResult.Handled;
      }
      else if(draggedElement != null)
      {
         double y = e.getY() - containerScreenOrigin[1] - draggedElement.getLayoutContainerParent().getPaddingTop();
         draggedElement.getBounds().origin.y = y - (double)dragOffset[1];
         _layoutElement.setLegalBounds(draggedElement);
         draggedElement.updateBounds();
         notifyZone(LEMultipleDragDropDescription.ZoneType.HOOVER);
         result = GestureEngine.GestureResult.Handled;
      }
      return result;
   }

   private void notifyZone(LEMultipleDragDropDescription.ZoneType zoneType)
   {
      // Both hover and drop go through here. A matching zone id leads to handleDrop, and no zone
      // leads to releaseDragItem for the same item.
      String zoneId = _layoutElement.findDropZone(draggedElement, zoneType);
      if(zoneId != null) {
         _layoutElement.handleDrop(draggedElement, zoneId);
      } else {
         _layoutElement.releaseDragItem(draggedElement);
      }
   }

   @Override
   public boolean isHandledScroll(final com.ralvavan.dp.reader.engine.GestureEngine.GestureType gType,
         final com.ralvavan.dp.reader.engine.GestureEngine.GestureContext gContext)
   {
      return false;
   }

   /**
    * The next beginGesture call that is not locked rereads the container's screen origin.
    */
   public void requestLocationRefresh()
   {
      locationPending = true;
   }

   private void updateDragOffset(final Constants.Point point)
   {
      if(draggedElement != null)
      {
         double x = point.x - containerScreenOrigin[0] - draggedElement.getLayoutContainerParent().getPaddingLeft();
         double y = point.y - containerScreenOrigin[1] - draggedElement.getLayoutContainerParent().getPaddingTop();
         // The cast truncates toward zero, so an offset of 10.7 becomes 10.
         dragOffset[0] = (int)(x - draggedElement.getBounds().origin.x);
         dragOffset[1] = (int)(y - draggedElement.getBounds().origin.y);
      }
   }

   private void resetDragOffset()
   {
      dragOffset[0] = 0;
      dragOffset[1] = 0;
   }

}
