/*
 * Background task that downloads the feed at params[0], turns each item element into a JSON object
 * and passes the array to a FeedListener on the main thread. fetchFeed opens the connection, and
 * parseFeed reads the XML with a DOM parser. Each item keeps headlines, link, description,
 * imageUrl, publishDate and a numeric uid. Network and parse failures give an empty array, and
 * nothing is delivered once the task is cancelled.
 */
package com.melrenex.whatsnews;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RssFeedTask extends AsyncTask {
	private FeedListener<String> listener;
	private URL url = null;
	private Context context = null;
	
	public RssFeedTask(Context context, FeedListener<String> listener) {
		super();
		this.context = context;
		
		this.listener = listener;
	}
	
	@Override
	  protected void onPreExecute() {
	    super.onPreExecute();
	  }

	  @Override
	  protected JSONArray doInBackground(Object... values) {
	    return fetchFeed(((String[]) values));
	  }

	  @Override
	  protected void onPostExecute(Object result) {
	    deliverResult(((JSONArray) result));
	  }

	  @Override
	  protected void onProgressUpdate(Object... values) {
	    reportProgress(((Long[]) values));
	  }
	  
	  protected void reportProgress(Long... values){
		  super.onProgressUpdate(values);
	  }
	  
	  protected JSONArray fetchFeed(String... params) {
		    HttpURLConnection urlConnection = null;
		    String urlString = null;
		  	JSONArray rssFeed = new JSONArray();
		    // A task cancelled before it runs skips the request and returns the empty array.
		    if (!isCancelled()) {
		      try {
		        urlString = params[0];
		        url = new URL(urlString);
		        urlConnection = (HttpURLConnection) url.openConnection();
		        
		        try{
		  			//parse the rss from input stream
		  			rssFeed = parseFeed(urlConnection.getInputStream());

		  		} catch (IOException e) {
		  			e.printStackTrace();
		  		}
		      } catch (MalformedURLException e) {
		    	  e.printStackTrace();
		      } catch (IOException e) {
		        e.printStackTrace();
		      } finally {
		        if (urlConnection != null)
		          urlConnection.disconnect();
		      }
		    }
		    return rssFeed;
		  }

		  protected void deliverResult(JSONArray result) {
		    super.onPostExecute(result);
		    // A task cancelled during the download still finishes its work, but the listener is
		    // not called.
		    if (!this.isCancelled())
		      listener.onFeedLoaded(result);
		  }

		  @Override
		  protected void onCancelled() {
		    super.onCancelled();
		  }
	
		private JSONArray parseFeed(InputStream inputStream) {
			String title = null;
			String link = null;
			String description = null;
			String publishDate = "";
			JSONObject jsonObject = null;
			JSONArray rssFeed = null;
			// Item ids start at 10000 and rise by one in document order, so the third item gets
			// uid 10002.
			int messageNum = 10000;
			try {     
				if (inputStream != null){
				  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				  DocumentBuilder builder = factory.newDocumentBuilder();//use DOM parser
				  Document document = builder.parse(inputStream);
				  Element feedElement = document.getDocumentElement();

				  // getElementsByTagName searches all descendants, so items are found at any depth
				  // under the root.
				  NodeList items = feedElement.getElementsByTagName("item");
				  rssFeed = new JSONArray();
				  
				  for (int i = 0; i < items.getLength(); i++) {   

					  Node currentItem = items.item(i);
					  NodeList properties = currentItem.getChildNodes();
					  // one object per item, whatever the order of its elements
					  jsonObject = new JSONObject();

					  for (int j = 0; j < properties.getLength(); j++) {
						  Node property = properties.item(j);
						  String name = property.getNodeName();

						  // Names match case-insensitively. An element an item lacks leaves its
						  // key out of that item's object rather than carrying over the previous
						  // item's value.
						  if (name.equalsIgnoreCase("title")) {
							  title  = property.getTextContent().trim();
							  jsonObject.put("headlines", title);
						  }else if (name.equalsIgnoreCase("link")) {
							  link = property.getTextContent().trim();
							  jsonObject.put("link", link);
						  } else if (name.equalsIgnoreCase("description")) {
							  StringBuilder htmlDescription = new StringBuilder();
							  NodeList descNodes = property.getChildNodes();

							  for (int d1 = 0; d1 < descNodes.getLength(); d1++) {//concatenate the description
								  // Child values are joined so that text split over several text
								  // or CDATA nodes forms one HTML string.
								  htmlDescription.append(descNodes.item(d1).getNodeValue());
							  }
							  //strip the markup and any non US-ASCII characters
							  description = Html.fromHtml(htmlDescription.toString()).toString()
									  .replaceAll("[^\\x00-\\x7F]", "").trim();
							  
							  // For example, <p>café</p> becomes caf: the tags are dropped and é
							  // falls outside that range.
							  jsonObject.put("description", description);

							  //extract the image url from the img tag of the description
							  String html = htmlDescription.toString();
							  // The lookbehind matches only the exact text <img src=" with double
							  // quotes and captures up to the closing quote. Each match overwrites
							  // imageUrl, so the last image wins, and a description without one
							  // adds no imageUrl key.
							  Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
						      Matcher matcher = pattern.matcher(html);
							  while (matcher.find()){
								  String url = matcher.group();
								  if(url != null){
									  //set image url in json object
									  jsonObject.put("imageUrl", url);									 
								  }else{
									  jsonObject.put("imageUrl", "");
								  }
							  }
						  }
						  else if (name.equalsIgnoreCase("pubDate")) {
							  // Unlike the other fields, the date text is stored untrimmed.
							  publishDate = property.getTextContent();
							  jsonObject.put("publishDate", publishDate);
						  }
					  }
					  jsonObject.put("uid", Integer.toString(messageNum));
					  rssFeed.put(jsonObject);
					  messageNum++;
				  }

				  return rssFeed;
				}
			} catch (Exception e) {
				// a document that is not a feed gives no items
				e.printStackTrace();
				// Any error discards the items already built and returns an empty array.
				return new JSONArray();
			}
			return rssFeed;
		}
}
