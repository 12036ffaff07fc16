/*
 * Holds a contact's name plus lists of phones and emails with their type codes, all set by the
 * caller and stored by reference. The single-string getters return the first entry or an empty
 * string. The JSON getters copy each entry into a new array.
 */
package com.garvinor.free.chat.cr;

import java.util.ArrayList;

import org.json.JSONArray;

public class ContactInfo {
	public String name;
	ArrayList<String> mPhones;
	ArrayList<Integer> mPhonesTypes;
	ArrayList<String> mEmails;
	ArrayList<Integer> mEmailsTypes;
	public void setName(String Name){
		name = Name;
	}
	public void setPhoneType(ArrayList<Integer> list){
		mPhonesTypes = list;
	}
	public void setPhone(ArrayList<String> list){
		mPhones = list;
	}
	public void setEmailType(ArrayList<Integer> list){
		mEmailsTypes = list;
	}
	public void setEmail(ArrayList<String> list){
		mEmails = list;
	}
	
	public String getPhoneString(){
		// Needs setPhone to have been called first. An empty list gives an empty string.
		if(mPhones.size()>0)
			return mPhones.get(0);
		return "";
	}
	
	public String getEmailString(){
		if(mEmails.size()>0)
			return mEmails.get(0);
		return "";
	}
	
	public JSONArray getPhones(){
		JSONArray res = new JSONArray();
		// Any exception is swallowed and the array built so far is returned, so a list that was
		// never set yields an empty array.
		try{
			 for(int i=0;i<mPhones.size();i++)
				 res.put(mPhones.get(i));
		}catch(Exception ex){
			
		}
		return res;
	}
	
	public JSONArray getEmails(){
		JSONArray res = new JSONArray();
		try{
			 for(int i=0;i<mEmails.size();i++)
				 res.put(mEmails.get(i));
		}catch(Exception ex){
			
		}
		return res;
	}
}
