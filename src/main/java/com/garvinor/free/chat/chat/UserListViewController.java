/*
 * Manages a full-screen overlay that lists chat users. It stays hidden until showList and is
 * hidden again by closeList. The close button and every item tap call chatVC_.closeUserList.
 * Tapping a user fills the profile panel with that user's nick and id, passing -1 as the number,
 * and opens the panel with animation. The adapter wraps the list returned by
 * CGameChat.getUserList, and reloadUserList only redraws it without fetching the list again.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.Log;
import com.garvinor.free.chat.R;
import com.garvinor.free.chat.cr.MainActivity;

public class UserListViewController {
	private View userListLayout_;
	private UserListAdapter adapter_;
	private ListView userListView_;
	private ChatViewController chatVC_;
	
	
	public UserListViewController(Context context, ChatViewController chatViewController) {
		
		chatVC_ = chatViewController;
		userListLayout_ = LayoutInflater.from(context).inflate(R.layout.userlist, null);
		userListLayout_.setVisibility(View.GONE);
		ImageButton closeButton = (ImageButton)userListLayout_.findViewById(R.id.userlistClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chatVC_.closeUserList();
			}
		});
		adapter_ = new UserListAdapter(context, CGameChat.getUserList());
		userListView_ = (ListView) userListLayout_.findViewById(R.id.userList);
		userListView_.setAdapter(adapter_);
		
		
		userListView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try
				{
					CChatUserAvatar anItem = (CChatUserAvatar)parent.getItemAtPosition(position);
					// A null item, or one that throws, still closes the list because the finally
					// block runs.
					if(anItem == null) return;
					CGameChat.Instance.fillUserProfile(anItem.getNick(), anItem.getUserId(), -1);
					CGameChat.Instance.setProfileOpened(true, true);
				}
				catch(Exception e)
				{
					Log.e("clicked on non existing item!");
				} finally
				{
					chatVC_.closeUserList();
				}
			}
		});
	}
	
	public View getView()
	{
		return userListLayout_;
	}
	
	public void showList()
	{		
		// Layout and visibility are changed on the UI thread, so showList can be called from any
		// thread. closeList changes visibility directly, so it needs to be called on the UI
		// thread.
		MainActivity.Instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// MATCH_PARENT in both directions makes the list cover its parent. These params
				// expect a RelativeLayout parent.
				userListLayout_.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				userListLayout_.setVisibility(View.VISIBLE);
				reloadUserList();
				
			}
		});	
		
		
	}
	
	public void reloadUserList()
	{
		adapter_.notifyDataSetChanged();
	}
	
	public void closeList()
	{
		userListLayout_.setVisibility(View.GONE);
		
	}

}
