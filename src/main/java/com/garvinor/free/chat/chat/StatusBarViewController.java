/*
 * Wires up a status bar that is already inflated: a logo button, an energy bar and a resources row
 * holding three icon labels for money and two star counts. A tap on any part is mapped by urlFor
 * to a link from CPort, and the main browser goes there only if that link is set. setResources
 * updates the counts and shows the resources row if it is hidden. setEnergyBar resizes and
 * recolours the energy fill. The fill's maximum width is measured from the bar image once and then
 * cached.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MainActivity;

public class StatusBarViewController {
		private View parentView_;
		private View energyFillRect;
		private IconedLabel moneyLabel, greenStarLabel, 
		redStarLabel;
		private int energyMaxWidth = -1;
		/**
		 * These flags mirror the visibility set through the two setters. setResources uses
		 * resourceVisible to decide whether the row still needs to be shown.
		 */
		boolean resourceVisible = false;
		boolean energyVisible = false;

		
		private enum SBParts {LOGO_PART, ENERGY_PART, RESOURCES_PART};
		
		StatusBarViewController(View parentView){
			Context ctx = parentView.getContext();
			assert(ctx != null);
			parentView_ = parentView;
			
			Button logoButton	 = (Button)parentView_.findViewById(R.id.statusBarLogo);
			logoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleClickFor(SBParts.LOGO_PART);
					
				}
			});		
		
			energyFillRect = parentView_.findViewById(R.id.energyFill);
			
			
			Resources r = null;
			try
			{
				r = ctx.getResources();
			}
			catch(NullPointerException e)
			{
			}
			// Without resources the constructor stops here, so the energy click handler and the
			// three labels are never created.
			if(r == null)
				return;
			
			RelativeLayout energyBarLayout = (RelativeLayout)parentView_.findViewById(R.id.energyStatusBar);
			energyBarLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleClickFor(SBParts.ENERGY_PART);
					
				}
			});
			
			
			LinearLayout resourcesView = (LinearLayout)parentView_ .findViewById(R.id.resourcesLayout);
			
			
			// The labels are inserted at indexes 0, 1 and 2, so they come before any existing
			// children in the order money, green star, red star.
			moneyLabel = new IconedLabel(ctx);
			moneyLabel.setText("");
			moneyLabel.setIcon(BitmapFactory.decodeResource(r, R.drawable.top_coins));
			resourcesView.addView(moneyLabel, 0, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			moneyLabel.setGravity(Gravity.LEFT | Gravity.CENTER);
			
			greenStarLabel = new IconedLabel(ctx);
			greenStarLabel.setText("");
			greenStarLabel.setIcon(BitmapFactory.decodeResource(r, R.drawable.top_star1));
			resourcesView.addView(greenStarLabel, 1, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			greenStarLabel.setGravity(Gravity.LEFT | Gravity.CENTER);
			
			redStarLabel = new IconedLabel(ctx);
			redStarLabel.setText("");
			redStarLabel.setIcon(BitmapFactory.decodeResource(r, R.drawable.top_star2));
			resourcesView.addView(redStarLabel, 2, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			redStarLabel.setGravity(Gravity.LEFT | Gravity.CENTER);
			
			resourcesView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleClickFor(SBParts.RESOURCES_PART);
					
				}
			});
	
}
		public View getView()
		{
			return parentView_;
		}
		
		public int getHeight() {
			RelativeLayout.LayoutParams rlp = 
					(RelativeLayout.LayoutParams) getView().getLayoutParams();
					assert(rlp != null);
					// Reads the height requested in the RelativeLayout params, not a measured
					// height. The cast requires the view to sit in a RelativeLayout.
					return rlp.height;
			
		}
		
		private void handleClickFor(SBParts part)
		{
			
			String uri = urlFor(part);
			if(uri != null) {
				CControl.getMainBrowser().GotoAddress(uri);
			}
			
		}
		
		/**
		 * Returns null when the tapped part's link is unset, and handleClickFor then does nothing.
		 */
		private String urlFor(SBParts part)
		{
			if(part == SBParts.LOGO_PART)
			{
				if(CPort.STATUSBAR_LOGO_LINK != null)
					return CPort.STATUSBAR_LOGO_LINK;
			}
			else if(part == SBParts.ENERGY_PART)
			{
				if(CPort.STATUSBAR_ENERGY_LINK != null)
					return CPort.STATUSBAR_ENERGY_LINK;
			}
			else if(part == SBParts.RESOURCES_PART)
			{
				if(CPort.STATUSBAR_RESOURCES_LINK != null)
					return CPort.STATUSBAR_RESOURCES_LINK;
			}
			return null;
		}
		public void setResources(int money, int star1, int star2)
		{
			// A negative value leaves its label unchanged, so counts can be updated one at a time.
			// For example, setResources(-1, 5, -1) changes only the green star.
			if(money >= 0)
				moneyLabel.setText(money + "");
			if(star1 >= 0)
				greenStarLabel.setText(star1 + "");
			if(star2 >= 0)
				redStarLabel.setText(star2 + "");
			if(!resourceVisible)
			{
				setResourcesVisible(true);
			}
		}
		public void setResourcesVisible(boolean visible)
		{
			resourceVisible = visible;
			parentView_.findViewById(R.id.resourcesLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		public void setEnergyBar(int fillPercent, int color)
		{
			// The width is measured once and then reduced by an inset of 6 medium-density units
			// plus one pixel. For example, a 300 px bar at a ratio of 2.0 gives 300 - 13 = 287.
			if(energyMaxWidth < 0) 
			{
				energyMaxWidth = MainActivity.getViewWidth(
					parentView_.findViewById(R.id.energyBarImg));
				energyMaxWidth -= 
					(int)(6.0 * MainActivity.getDeviceDPIToMediumRatio()) + 1;
			}
			if(fillPercent >= 0) {
				ViewGroup.LayoutParams lp = energyFillRect.getLayoutParams();
				// Uses integer percent of the cached width. For example, 287 * 50 / 100 gives 143
				// px.
				lp.width = energyMaxWidth * fillPercent / 100;
				energyFillRect.setLayoutParams(lp);
			}
			if(color != -1)
			{
				// -1 leaves the colour alone. Any other value is made fully opaque by OR-ing in
				// 0xFF000000, so 0x00FF00 becomes opaque green.
				energyFillRect.setBackgroundColor(0xFF000000 | color);
			}
		}
		public void setEnergyBarVisible(boolean visible)	{
			energyVisible = visible;
			parentView_.findViewById(R.id.energyStatusBar).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
}
