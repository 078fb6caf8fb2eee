/*
 * Provides two helpers for provider categories: name builds a comparison key from a display name,
 * and image picks the first usable http or https artwork URL from a category object.
 */
package com.quanotec.flix;

import java.net.URL;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normalizes provider category names and resolves category artwork URLs. */
public final class ProviderCategory {
    public static String name(String value){
        return Normalizer.normalize(value==null?"":value,Normalizer.Form.NFKC)
            .replaceAll("[\u200e\u200f\u202a-\u202e\u2066-\u2069]","")
            .replaceAll("\\s+"," ").trim().toLowerCase(Locale.ROOT);
    }

    public static String image(JSONObject category,String endpoint){
        String[] fields={"category_icon","category_icon_url","category_image",
            "category_image_url","category_logo","icon_big","icon","icon_url",
            "image","image_url","logo","logo_url","thumbnail","thumb","cover","poster"};
        for(String field:fields){
            String raw=string(category.opt(field));
            if(raw.isEmpty()||"null".equalsIgnoreCase(raw))continue;
            try{
                URL url=new URL(new URL(endpoint.endsWith("/")?endpoint:endpoint+"/"),
                    raw.replace("&amp;","&").replace(" ","%20"));
                if(url.getProtocol().equals("http")||url.getProtocol().equals("https"))return url.toString();
            }catch(Exception ignored){}
        }
        return "";
    }

    /**
     * Unwraps objects through url, src, original and path, and arrays through their first element;
     * any other value gives "".
     */
    static String string(Object value){
        if(value instanceof String)return ((String)value).trim();
        if(value instanceof JSONObject){
            JSONObject object=(JSONObject)value;
            for(String nested:new String[]{"url","src","original","path"}){
                String resolved=string(object.opt(nested));
                if(!resolved.isEmpty())return resolved;
            }
        }
        if(value instanceof JSONArray)return string(((JSONArray)value).opt(0));
        return "";
    }
}
