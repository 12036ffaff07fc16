/*
 * Builds a slide-in side menu from the menu layout, backed by a MenuAdapter over a Vector of
 * MenuItem, and tracks whether it is open. When closed, the panel sits just past the right screen
 * edge. When opened, it slides left by its own width. setSize must run before setOpened or getX,
 * because both positions are derived from width_. Tapping an item either runs a reserved local
 * action or sends the main browser to the item's URL, and the menu is closed through CGameChat
 * afterwards in every case. setMenuCounter updates one item's message count and returns the total
 * across the menu.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.MainActivity;

import java.util.List;
import java.util.Vector;

public class MenuViewController {
	private LinearLayout parentView_;
	private MenuAdapter adapter_;
	private ViewOffsetAnimator animator_;

	private boolean opened_;
	private int width_;
	
	public MenuViewController(Context ctx) {
		Vector<MenuItem> items = new Vector<MenuItem>();
		adapter_ = new MenuAdapter(ctx, items);
		parentView_ = (LinearLayout)LayoutInflater.from(ctx).inflate(R.layout.menu, null);
		ListView lv = (ListView)parentView_.findViewById(R.id.menuList);
		lv.setAdapter(adapter_);
		Button backButton	 = (Button)parentView_.findViewById(R.id.MenuBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CGameChat.Instance.setMenuOpened(false, true);		
			}
		});
		// Touches go to MainActivity first so a drag can move the panel. Consuming ACTION_UP
		// during a drag stops the ListView from also treating the release as an item tap.
		lv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainActivity.Instance.onTouch(v, event);
				if(MainActivity.Instance.isViewDragging() && event.getAction() == MotionEvent.ACTION_UP)
				{
					return true;
				}
				return false;
			}
		});
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try
					{
						MenuItem anItem = (MenuItem)parent.getItemAtPosition(position);
						String url = anItem.getUrl();
						// An item without a URL does nothing except close the menu, because the
						// finally block still runs after this return.
						if(url == null)
							return;

						// Two reserved URL values trigger local actions instead of browser
						// navigation.
						if(url.equals("__sound_settings"))
						{
							MainActivity.Instance.openMusicSettings();
						}
						else if(url.equals("__app_close"))
						{
							MainActivity.Instance.closeActivity();
						}						
						else
						{
							
							CControl.getMainBrowser().GotoAddress(anItem.getUrl());
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				    finally
				    {
				    	// This runs whether the action succeeded, threw or returned early, so
				    	// every tap closes the menu.
				    	CGameChat.Instance.setMenuOpened(false, true);						    	
				    }
				}
			});
		
	}
			
	public View getView()
	{
		return parentView_;
	}
		
	
	public void setSize(int width, int height)
	{
		width_ = width;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		// This is the closed position. With a screen width of 720 and a panel width of 300, the
		// left margin of 720 and the right margin of -300 place the panel at x 720 to 1020, fully
		// off screen.
		lp.rightMargin = -width_;
		lp.leftMargin = CCanvas.SCREEN_REAL_W;
		
		parentView_.setLayoutParams(lp);
	}
	
	public int getX()
	{
		// Finishing a running slide first makes the returned x match opened_ rather than a
		// mid-animation position.
		if(animator_ != null && !animator_.isFinished())
			animator_.finish();
		
		if(opened_)
		{
			// Example: a screen width of 720 and a width_ of 300 give an open x of 420.
			return CCanvas.SCREEN_REAL_W - width_;
		}
		else
		{
			return CCanvas.SCREEN_REAL_W;
		}
	}
		
	public void setOpened(boolean o, boolean animated)
	{
		opened_ = o;
		
		int x = o ? CCanvas.SCREEN_REAL_W - width_ : CCanvas.SCREEN_REAL_W;
		
		// The animated path replaces any previous animator, while the other path moves the view
		// straight to x.
		if(animated)
		{
			animator_ = new ViewOffsetAnimator(parentView_, x);
		
			animator_.start();

		}
		else
		{
			MainActivity.setViewX(parentView_, x, false);
		}
	}
		
	public List getList()
	{
		return adapter_.getVector();
	}
	
	public void reload()
	{
		adapter_.notifyDataSetChanged();
	}
	
	public int setMenuCounter(int menuId, int messageCount) {
		// This cast relies on getList returning the adapter's own Vector of MenuItem.
		Vector<MenuItem> items = (Vector<MenuItem>)getList();
		int counter = 0;
		for (MenuItem item : items) {
			if(item != null)
			{
				if(item.getMenuId() == menuId)
				{
					item.setMessageCount(messageCount);
				}
				// The sum includes every non-null item, including the one just updated. If the
				// counts are 2, 0 and 3 and this call sets the last item to 5, the method returns
				// 7.
				counter += item.getMessageCount();
			}
		}
		// Redraws the list so the changed count becomes visible.
		reload();
		return counter;
	}

}
