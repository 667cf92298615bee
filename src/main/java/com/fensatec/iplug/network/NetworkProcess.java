package com.fensatec.iplug.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fensatec.iplug.CommonFunction;
import com.fensatec.iplug.param.IPlugConst;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkProcess extends Thread {
	
	private String m_targetURL = "";
	private byte[] m_requestBody = null;
	private Handler m_handler = null;
	
	private Context m_context = null;
	
    public NetworkProcess() {
    }
	
    public NetworkProcess(Context aContext) {
    	this.m_context = aContext;
    }
    
    public void run() {
    	HttpURLConnection conn = null;
    	DataOutputStream dataOS = null;
    	// initialize the result of http
    	Boolean bResult = false;
    	// initialize the retry count
    	int iRetryCount = 0;
    	
    	while(true) {
    		try {

    			bResult = false;
    			
        		// gain the network semaphore
        		CommonFunction.g_semNetworkProc.acquire();
        		// add log
        		Log.i("IPLUG", CommonFunction.getTime() + "Firmware Update: " + m_targetURL);
        		// trying to open the http connection
        		URL url = new URL(m_targetURL);
    		
        		conn = (HttpURLConnection)url.openConnection();
        		// set the connection parameters
        		conn.setRequestMethod("POST");
        		conn.setRequestProperty("Content-Type",  "multipart/form-data; boundary=----WebKitFormBoundary");
        		conn.setRequestProperty("Accept-Encoding", "gzip");
        		conn.setDoOutput(true);
        		conn.setDoInput(true);
        		conn.setUseCaches(false);
    	        // request data ready
        		dataOS = new DataOutputStream(conn.getOutputStream());
        		dataOS.write(m_requestBody, 0, m_requestBody.length);
    	        dataOS.flush();
    	        
    	        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
    	           InputStream is = conn.getInputStream();
    	           StringBuffer b = new StringBuffer();
    	           int ch;
    	           while ((ch = is.read()) != -1) {
    	               b.append((char) ch);
    	           }
    	           Log.i("IPLUG", CommonFunction.getTime() + b.toString());
					// set postResult success
					bResult = true;
    	        }
    	        // output the response message
    	        Log.i("IPLUG", CommonFunction.getTime() + conn.getResponseMessage());
    	        // close the DataOutputStream
    	        dataOS.close();
    	        // initialize the retry count
    	        iRetryCount = 0;
    		} catch(Exception ex) {
    			// output the exception message
    			Log.e("IPLUG", CommonFunction.getTime() + "NetworkProcess run: " + ex.getMessage());
    			
    			// add the retry count
            	iRetryCount++;
            	if(iRetryCount < 3)
            	{
            		// close this attempt's connection before the next one
            		if(conn != null)
            			conn.disconnect();
            		// release the network semaphore to retry
            		CommonFunction.g_semNetworkProc.release();
            		continue;
            	}

				// initialize the retry count
				iRetryCount = 0;
    		}
    		// disconnect the http connection
    		if(conn != null)
    			conn.disconnect();
    		
    		// initialize the messager
    		Message message = new Message();
    		
			if (bResult) {
				// post result
				message.what = IPlugConst.HTTP_POST_SUCC;
				Log.i("IPLUG", CommonFunction.getTime() + "Firmware version update succeed.");
			} else {
				// post result
				message.what = IPlugConst.HTTP_POST_FAIL;
				Log.i("IPLUG", CommonFunction.getTime() + "Firmware version update failed.");
			}
			// send the message
			this.m_handler.sendMessage(message);
    	}
    }
    
    public void startThread() {
    	// release the network semaphore
    	CommonFunction.g_semNetworkProc.release();
    }
    
    public void setTargetUrl(String targetURL) {
    	this.m_targetURL = targetURL;
    }
    
    public void setRequestBody(byte[] requestBody) {
    	this.m_requestBody = requestBody;
    }
    
    public void setHandler(Handler handler) {
    	this.m_handler = handler;
    }
}
