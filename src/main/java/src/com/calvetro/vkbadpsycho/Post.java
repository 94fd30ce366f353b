/*
 * Parses one wall post from JSON: its text, like count, id and attachments. Photo-like attachments
 * become PhotoAttachment and links become LinkAttachment, each keeping its owning post. Any
 * JSONException ends parsing silently, so fields not yet reached keep their defaults (null text, 0
 * counts, lists holding only what was already added).
 */
package com.calvetro.vkbadpsycho;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public String json;
    /**
     * Holds PhotoAttachment objects in attachment order; the row loaders index image views by this
     * order.
     */
    public List photos = new ArrayList();
    public List links = new ArrayList();
    public String text;
    public int likeCount;
    public int id;

    public Post(String jsonString) {
        try {
            json = jsonString;
            JSONObject postJson = new JSONObject(jsonString);
            // The order matters on failure: without "likes", id stays 0 even if present.
            text = postJson.getString("text");
            likeCount = postJson.getJSONObject("likes").getInt("count");
            id = postJson.getInt("id");
            // A post without "attachments" throws here, keeping its text, likes and id but leaving
            // both lists empty.
            JSONArray attachmentsArray = postJson.getJSONArray("attachments");
            if (attachmentsArray != null) {
                for (int i = 0; i < attachmentsArray.length(); i = i + 1) {
                    JSONObject attachmentJson = attachmentsArray.getJSONObject(i);
                    String type = attachmentJson.getString("type");
                    // These three types all read pid, src and src_big from a sub-object named
                    // after the type. Other types are skipped.
                    if ((type.equals("photo")) || (type.equals("posted_photo")) || type.equals("app")) {
                        JSONObject photoJson = attachmentJson.getJSONObject(type);
                        PhotoAttachment photo = new PhotoAttachment(this, photoJson.getInt("pid"), photoJson.getString("src"), photoJson.getString("src_big"));
                        photos.add(photo);
                    } else if (type.equals("link")) {
                        JSONObject linkJson = attachmentJson.getJSONObject(type);
                        LinkAttachment link = new LinkAttachment(this, linkJson.getString("url"), linkJson.getString("title"), linkJson.getString("description"), linkJson.getString("image_src"));
                        links.add(link);
                    }
                }
            }
        } catch (JSONException ex) {
        }
    }
}
