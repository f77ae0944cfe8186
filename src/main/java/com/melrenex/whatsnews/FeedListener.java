/*
 * Callback through which RssFeedTask hands the parsed feed items to its caller.
 */
package com.melrenex.whatsnews;

import org.json.JSONArray;

public interface FeedListener<Result>
{
  public void onFeedLoaded(JSONArray result);
}
