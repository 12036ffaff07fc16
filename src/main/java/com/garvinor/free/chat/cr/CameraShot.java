/*
 * Activity that opens the camera as soon as it is created, takes the captured bitmap from the
 * result, shrinks it and encodes it as JPEG, then uploads it on a new thread to the URL in
 * sendPhotoUrl, which must be set beforehand. It calls finish after every result, whatever the
 * request or result code.
 */
package com.garvinor.free.chat.cr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garvinor.free.chat.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CameraShot extends Activity {
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static String sendPhotoUrl;
	public static int UPLOAD_IMAGE_MAX_DIMENSION = 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camerashot);
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

        // start the image capture Intent
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
    		 if (resultCode == RESULT_OK) {
    		   Bitmap captureBmp = null;
				try {
					 Bundle extras = data.getExtras();
    			      // The camera may return a small bitmap in the "data" extra. When that is
    			      // absent, the image is read from the returned content URI.
    			      if(extras != null){
    			    	  captureBmp = (Bitmap) extras.get("data");
    			     }
    			      if(captureBmp==null){
    				    InputStream istr = getContentResolver().openInputStream(data.getData());
    				    captureBmp = BitmapFactory.decodeStream(istr);
    				    istr.close();
    			      }
    				  if(captureBmp!=null){
    				    sendPhoto(captureBmp);	
    				  }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
         }
         }
    	 
    	 finish();
      }
    
    public static byte[] imgMas;
    public static void sendPhoto(Bitmap captureBmp){
    	try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int w = captureBmp.getWidth();
			int h = captureBmp.getHeight();
			boolean compressResult = false;
			// Example: a 3000x2000 image gives k = 1024/3000, so the width becomes 1024 and the
			// height floor(2000*0.3413) = 682, which keeps the aspect ratio.
			if(w>UPLOAD_IMAGE_MAX_DIMENSION||h>UPLOAD_IMAGE_MAX_DIMENSION){
				// scale down so that the longer side fits the limit
				if(w>h){
					double k = (double)UPLOAD_IMAGE_MAX_DIMENSION/w;
					w = UPLOAD_IMAGE_MAX_DIMENSION;
					h = (int)Math.floor(h*k);
				}else{
					double k = (double)UPLOAD_IMAGE_MAX_DIMENSION/h;
					h = UPLOAD_IMAGE_MAX_DIMENSION;
					w = (int)Math.floor(w*k);
				}
			    final Bitmap tmp =Bitmap.createScaledBitmap(captureBmp, w, h, false);
			    // JPEG quality 80. Nothing is uploaded if compression reports failure.
			    compressResult = tmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			}else{
				compressResult = captureBmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			}
			if (compressResult) {
		    	 SendPhoto(bos.toByteArray());
		     }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void SendPhoto(byte[]mas){
    	// The bytes are handed to the thread through the static imgMas, which the thread reads
    	// when it runs.
    	imgMas = mas;
    	Thread t = new Thread() {
   		 public void run() {
   			 CResManager.SendPhoto(sendPhotoUrl, "Filedata", imgMas);
   		 }
    	};
    	t.start();
    }
}
