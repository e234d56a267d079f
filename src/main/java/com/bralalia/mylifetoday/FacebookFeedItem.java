/*
 * Mutable holder for one news feed post, filled while parsing and then written to the feed
 * database. Its strings start as null and its like and comment counts as zero.
 */
package com.bralalia.mylifetoday;

public class FacebookFeedItem
{
  public String feed_id = null;
  public String from_id = null;
  public String from_name = null;
  public String feed_type = null;
  public String feed_message = null;
  public String feed_story = null;
  public String feed_caption = null;
  public String feed_picture = null;
  public String feed_description = null;
  public String feed_source = null;
  public String feed_link = null;
  public String feed_created_time = null;
  public int feed_like_count = 0;
  public int feed_comment_count = 0;
}
