/*
 * Handles gestures on a PDF element according to its Click actions. A confirmed single tap runs
 * every Click action in the description. OnDown, TouchUp and the confirmed tap are claimed only
 * when at least one such action exists, and every other gesture type is declined. An element that
 * is invisible, or that the superclass rejects, never claims a gesture, and scrolls and gesture
 * ends are never handled here.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.view.View;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

public class LEPDFEventWellListener extends EventWellListener<AbsLEPDF<?>>
{
   
   public LEPDFEventWellListener(final AbsLEPDF<?> layoutElement)
   {
      super(layoutElement);
   }

   @Override
   public boolean beginGesture(final com.ralvavan.dp.reader.engine.GestureEngine.GestureType gType,
         final com.ralvavan.dp.reader.engine.GestureEngine.GestureContext gContext, final Constants.Point point)
   {
      boolean toReturn = super.beginGesture(gType, gContext, point);
      toReturn = toReturn && getLayoutElement().getVisibility() == View.VISIBLE;
      if(toReturn)
      {
         if(gType == GestureEngine.GestureType.LongPress)
         {
            
         }

         // Click actions are performed on a confirmed single tap
         if(gType == GestureEngine.GestureType.SingleTapUpConfirmed)
         {
            List<AveActionDescription> aveActions = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
            for(AveActionDescription aveAction : aveActions)
            {
               // Actions run in the order of the description's list.
               getLayoutElement().performOnAveAction(aveAction);
            }
            // The tap counts as handled only when there was at least one action to run.
            toReturn = aveActions.size() > 0;
         }
         else if (gType == GestureEngine.GestureType.OnDown)
         {
            // Down and up are claimed on the same condition as the tap, so an element with no
            // Click actions lets the whole touch pass through.
            toReturn = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click).size() > 0;
         }
         else if (gType == GestureEngine.GestureType.TouchUp)
         {
            toReturn = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click).size() > 0;
         }
         else
         {
            toReturn = false;
         }
      }
      return toReturn;
   }

   @Override
   public boolean endGesture(final com.ralvavan.dp.reader.engine.GestureEngine.GestureType gType,
         final com.ralvavan.dp.reader.engine.GestureEngine.GestureContext gContext)
   {
      return false;
   }
   
   @Override
   public boolean isHandledScroll(final com.ralvavan.dp.reader.engine.GestureEngine.GestureType gType,
         final com.ralvavan.dp.reader.engine.GestureEngine.GestureContext gContext)
   {
      return false;
   }

}
