/*
 * Sends one multipart HTTP POST on its own thread. The constructor builds the URL and an empty
 * form body, addPostData and addJPGData add parts, and post starts the thread. run executes the
 * request, reports timing or errors to analytics and retries failures. On success it hands itself
 * to CResManager.processQuery, which can read the reply through getStringResponse or
 * getByteResponse. Static counters track requests created and completed, and the completed count
 * decides whether and which error message is shown.
 */
package com.garvinor.free.chat.cr;

import com.garvinor.free.chat.R;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnection extends Thread {
	private String Url = "";
	HttpClient httpclient;
	public static int RequestCount = 0;
	public static int CompletedRequestCount = 0;
	HttpResponse response;
	MultipartEntity reqEntity;
	HttpPost httppost;
	public String mImageUrl;
	public int mType;
	private int repeat_count = 0;
	
    public HttpConnection(String url,int type){
    	HttpParams httpParameters = new BasicHttpParams();
    	// Allows 10 s to connect and 12 s of silence while reading.
    	int timeoutConnection = 10000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	int timeoutSocket = 12000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    	httpclient = new DefaultHttpClient(httpParameters);
        
        // unregistered users pass partner and referrer along
        String extraParams = "";
    	if(CUserDataStorage.m_UserId<0){
    		if(CUserDataStorage.Partner!=null)
    	          extraParams += "&par="+ CUserDataStorage.Partner;
    		if(CUserDataStorage.Referrer!=null)
      	          extraParams += "&ref="+ CUserDataStorage.Referrer;
    	}
    	
    	Url = "http://"+url.replaceAll("///","/").replaceAll("//", "/")+extraParams;
    	httppost = new HttpPost( Url );
    	reqEntity = new MultipartEntity();
    	// Counted at construction, whether or not post is ever called.
    	RequestCount++;
    	mType = type;
    }
    
    public void addPostData(String param,String data){
    	 try { 
    		 // A failure here is ignored, so the part is simply left out of the request.
    		 reqEntity.addPart(param, new StringBody(data, Charset.forName("UTF-8"))); 
		} catch (Exception e) { 
			
		} 
    } 
    public void addJPGData(String param,byte[] data){
    	try { 
    		 // The parameter name is also used as the file name of the JPEG part.
    		 reqEntity.addPart(param, new ByteArrayBody(data,"image/jpeg",param));
		} catch (Exception e) { 
			
		} 
    }
    
    public void post(){
	   // Runs run on a new thread. A Thread starts only once, so each object sends one request.
	   this.start();	
    }
    
    public void run(){
    	try{
    		long timeStartQuery = System.currentTimeMillis(); 
    		httppost.setEntity(reqEntity);
			response = httpclient.execute(httppost);
    		CAnalytics.onQuery(Url, System.currentTimeMillis()-timeStartQuery);
    	}catch(Exception ex){
    		CAnalytics.onErrorQuery(Url, ex.toString());
    		ex.printStackTrace();
    		// retry the request up to three times
    		if (repeat_count<3){
    			repeat_count++;
    			// The retry calls run recursively on the same thread, giving up to four attempts
    			// in all. The counter belongs to this object.
    			run();
    			return;
    		}
    		CAnalytics.onErrorQueryRepeat(Url, ex.toString());
    		// The dialog appears only while no request has completed in the process.
    		if(MainActivity.Instance!=null && HttpConnection.CompletedRequestCount==0)
    		 ShowErrMessage();
    		return;
    	}
    	try{
    		// Processing errors are printed, and the request still counts as completed.
    		CResManager.processQuery(this);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	CompletedRequestCount++;
    }
	
    public String getStringResponse(){
    	String text = null;
    	try{
    		text = EntityUtils.toString(response.getEntity());
    	}catch(Exception e){
    		e.printStackTrace();
    	 // On failure the caller gets a small HTML body holding the localized load-error text
    	 // instead of the reply.
    	 text = "<body>"+MainActivity.Instance.getText(R.string.textErrorOnLoadPage)+"</body>";
    	}
    	return text;
    }
    
    public byte[] getByteResponse(){
    	byte[]mas = null;
    	try{
    		// Returns null on failure.
    		mas = EntityUtils.toByteArray(response.getEntity());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return mas;
    }
    
    public void ShowErrMessage(){
    	// With nothing completed and CGame.hasAuth set, message 1 is shown. Otherwise message 0 is
    	// shown unless MainActivity.bShowErrMessage is already set.
    	if(CompletedRequestCount<=0 && CGame.hasAuth){
    		MainActivity.Instance.ShowErrMessage(1);
    	}else{
    		if(!MainActivity.bShowErrMessage)
    			MainActivity.Instance.ShowErrMessage(0);	
    	}
    }
}
