package com.melrenex.whatsnews;

import android.content.Context;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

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
		String progressMsg = context.getResources().getString(R.string.establishing_connection);
	  }

	  @Override
	  protected String doInBackground(Object... values) {
	    return sendPost(((String[]) values));
	  }

	  @Override
	  protected void onPostExecute(Object result) {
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
	        	json = new JSONObject(params[0]);
		        urlString = json.getString("SERVER_URL");
		        json.remove("SERVER_URL");

		        url = new URL(urlString);

		        String outputLine = json.getString("REQUEST_TYPE") + "=" + json.getString("REQUIRED_ITEM");

		        /* Send data */
		        conn = (HttpURLConnection) url.openConnection();
		        conn.setDoInput (true);
				conn.setDoOutput (true);
				conn.setRequestMethod ("POST");
				HttpURLConnection.setFollowRedirects (true);
				// set the length of outputStream as the form field length
				conn.setRequestProperty ("Content-length", String.valueOf (outputLine.length()));
				conn.setRequestProperty ("Content-Type", "application/x-www- form-urlencoded");
				conn.setRequestProperty ("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");
		        DataOutputStream os = new DataOutputStream (conn.getOutputStream());
				os.writeBytes (outputLine);
				os.close();
				// Get response to the post request.
				DataInputStream is = new DataInputStream (conn.getInputStream());
				String line = "";
				while ((line = is.readLine ()) != null) {
					postResponse += line;
					
				}
				is.close();
			   
		      }catch(JSONException e){
		    	  e.printStackTrace();
		      }catch (MalformedURLException e) {
		    	  e.printStackTrace();
		      } catch (IOException e) {
		        e.printStackTrace();
		      }catch(Exception ex){
		    	  ex.printStackTrace();
		      }
		    
		    return postResponse;
		  }

		  protected void deliverResult(String result) {
		    super.onPostExecute(result);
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
