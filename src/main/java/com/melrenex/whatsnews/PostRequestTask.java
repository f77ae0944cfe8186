/*
 * Background task that sends one form-encoded POST and hands the response text to a StringListener
 * on the main thread. params[0] is a JSON string carrying SERVER_URL, REQUEST_TYPE and
 * REQUIRED_ITEM. sendPost turns the last two into a single name=value field and reads the reply.
 * deliverResult passes the reply, or null on any failure, to the listener.
 */
package com.melrenex.whatsnews;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestTask extends AsyncTask{
	private StringListener<String> listener;
	private URL url = null;
	private Context context = null;
	
	public PostRequestTask(Context context, StringListener<String> listener) {
		super();
		this.context = context;		
		this.listener = listener;
	}
	
	@Override
	  protected void onPreExecute() {
	    super.onPreExecute();
	  }

	  @Override
	  protected String doInBackground(Object... values) {
	    return sendPost(((String[]) values));
	  }

	  @Override
	  protected void onPostExecute(Object result) {
	    // onPostExecute runs on the main thread, so the listener may touch views.
	    deliverResult(((String) result));
	  }

	  @Override
	  protected void onProgressUpdate(Object... values) {
	    reportProgress(((Long[]) values));
	  }
	  
	  protected void reportProgress(Long... values){
		  super.onProgressUpdate(values);
	  }
	  
	  protected String sendPost(String... params) {
		    HttpURLConnection conn = null;
		    String urlString = null;
		  	JSONObject json = null;
		  	String postResponse = "";
		    try{  
	        	// SERVER_URL, REQUEST_TYPE and REQUIRED_ITEM must all be present; a missing key
	        	// throws JSONException, and the result becomes null.
	        	json = new JSONObject(params[0]);
		        urlString = json.getString("SERVER_URL");
		        json.remove("SERVER_URL");

		        url = new URL(urlString);

		        // Both parts are URL-encoded, so a REQUEST_TYPE of news and a REQUIRED_ITEM of top
		        // stories produce the body news=top+stories.
		        String outputLine = URLEncoder.encode(json.getString("REQUEST_TYPE"), "UTF-8") + "=" + URLEncoder.encode(json.getString("REQUIRED_ITEM"), "UTF-8");

		        /* Send data */
		        conn = (HttpURLConnection) url.openConnection();
		        conn.setDoInput (true);
				conn.setDoOutput (true);
				conn.setRequestMethod ("POST");
				// This setter is static, so it changes redirect handling for every
				// HttpURLConnection in the process.
				HttpURLConnection.setFollowRedirects (true);
				// set the length of outputStream as the form field length
				conn.setRequestProperty ("Content-length", String.valueOf (outputLine.length()));
				conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty ("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");
		        DataOutputStream os = new DataOutputStream (conn.getOutputStream());
				os.writeBytes (outputLine);
				os.close();
				// Get response to the post request.
				BufferedReader is = new BufferedReader (new InputStreamReader (conn.getInputStream(), "UTF-8"));
				String line = "";
				while ((line = is.readLine ()) != null) {
					// Lines are joined without separators, so a two-line reply of a and b becomes
					// ab.
					postResponse += line;
					
				}
				is.close();
			   
		      }catch(JSONException e){
		    	  e.printStackTrace();
		    	  postResponse = null;
		      }catch (MalformedURLException e) {
		    	  e.printStackTrace();
		    	  postResponse = null;
		      } catch (IOException e) {
		        e.printStackTrace();
		        postResponse = null;
		      }catch(Exception ex){
		    	  ex.printStackTrace();
		    	  postResponse = null;
		      }finally{
		    	  if (conn != null)
		    		  conn.disconnect();
		      }
		    
		    // null when the request failed, so no empty reply stands in for an answer
		    return postResponse;
		  }

		  protected void deliverResult(String result) {
		    super.onPostExecute(result);
		    // Both branches pass the result through unchanged, so the listener must treat null as
		    // the failure signal.
		    if (result != null){
		      listener.onResult(result);
		    }else{
		    	listener.onResult(null);
		    }
		  }

		  @Override
		  protected void onCancelled() {
		    super.onCancelled();
		  }
	
}
