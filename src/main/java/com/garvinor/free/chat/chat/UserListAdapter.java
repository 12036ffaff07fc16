/*
 * Adapts the chat user list into rows of the userlist_item layout. Each row gets the user's nick
 * and avatar bitmap, and the arrow is hidden on the current user's own row. A recycled convertView
 * is reused when one is given.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvinor.free.chat.R;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<CChatUserAvatar> {
	private final Context context_;
	private final List<CChatUserAvatar> values_;
	private LayoutInflater inflater_; 
	

	public UserListAdapter(Context context, List<CChatUserAvatar> values) {
		super(context, R.layout.userlist_item, values);
		context_ = context;
		values_ = values;
		inflater_ = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A position past the end of the list, for example after the list has shrunk, returns null
		// instead of a row.
		if(position >= values_.size())
			return null;
		
		View rowView = null;
		if(convertView == null)
			rowView = inflater_.inflate(R.layout.userlist_item, parent, false);
		else
			rowView = convertView;
		
		TextView textView = (TextView) rowView.findViewById(R.id.nickLabel);
		ImageView avaView = (ImageView) rowView.findViewById(R.id.avatarView);
		ImageView arrowView = (ImageView) rowView.findViewById(R.id.arrowImage);
		
		CChatUserAvatar ava;
		try
		{
			ava = values_.get(position);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	
		
		// Visibility is set in both branches because a recycled row keeps whatever arrow state it
		// had before.
		if(ava.getUserId().equals(CGameChat.Instance.getMyUserId()))
		{
			arrowView.setVisibility(View.GONE);
		}
		else
		{
			arrowView.setVisibility(View.VISIBLE);
		}
		
		textView.setText(ava.getNick());
		avaView.setImageBitmap(ava.getAvatarBitmap());
		
		return rowView;
	}	
	
	
}
