/*
 * Caches a provider's category lists per account in shared preferences and refreshes them in the
 * background. accept records a login session (request, token, key, endpoint) taken from a
 * successful flow response. start restores the cached groups into CategoryUi and
 * ProviderIconLibrary. Only when a group is missing or the cache is at least three days old does
 * it fetch all three modes on a worker thread with that session, then apply the results again on
 * the main thread. A refresh can run only after accept has stored a session for the same account
 * that start computes.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches and caches provider category artwork per account. */
public final class PanelCategoryArtwork {
    /**
     * Posts worker results back to the UI thread.
     */
    static final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Holds the accounts that have a refresh in flight. It is synchronized because the worker
     * thread removes entries.
     */
    static final Set<String> pending=Collections.synchronizedSet(new HashSet<String>());
    /**
     * MODES[i] is stored under GROUPS[i], so the "movies_cat" response lands in the "vod" key.
     */
    static final String[] MODES={"packages","movies_cat","series_cat"};
    static final String[] GROUPS={"live","vod","series"};

    /**
     * The password is not used. If the global lookup throws, the key is built with an empty first
     * part instead.
     */
    static String identity(String user,String password){
        try{return AccountIdentity.key(CustomerUpdates.global("F"),user);}
        catch(Exception impossible){return AccountIdentity.key("",user);}
    }

    public static void accept(Activity activity,JSONObject flowResponse){
        try{
            int status=flowResponse.optInt("status");
            // Only status 100 or 101 stores a session; any other status returns without changing
            // the stored one.
            if(status!=100&&status!=101)return;
            // The key and the sealed request are read by public field name through reflection. A
            // missing field, a wrong type or a parse failure all end in the catch, which only
            // logs.
            String key=(String)activity.getClass().getField("a0").get(activity);
            String sealed=(String)((Map<?,?>)activity.getClass().getField("R").get(activity)).get("json");
            if(sealed==null)return;
            StringBuilder open=new StringBuilder();
            // Each character is XORed with the key character at the same index modulo the key
            // length, which gives back the JSON text of the request.
            for(int i=0;i<sealed.length();i++)open.append((char)(sealed.charAt(i)^key.charAt(i%key.length())));
            JSONObject request=new JSONObject(open.toString());
            String account=identity(flowResponse.optString("username"),flowResponse.optString("password"));
            // A single session slot is shared by all accounts and tagged with the account, which
            // start compares before it uses the slot.
            activity.getSharedPreferences("plume-panel-art-session",Context.MODE_PRIVATE)
                .edit().putString("account",account).putString("request",request.toString())
                .putString("token",flowResponse.optString("token"))
                .putString("key",key).putString("endpoint",CustomerUpdates.global("F")).apply();
        }catch(Exception ignored){Log.w("PlumePanelIcons","Panel session unavailable");}
    }

    /**
     * Returns how many of the three groups parsed. A group that is empty or throws midway is not
     * counted, although categories captured before the failure stay captured.
     */
    static int restore(SharedPreferences store){
        int loaded=0;
        for(String group:GROUPS){
            String raw=store.getString(group,"");
            if(raw.isEmpty())continue;
            try{
                JSONArray categories=new JSONArray(raw);
                for(int i=0;i<categories.length();i++)
                    CategoryUi.capture(categories.getJSONObject(i),group);
                loaded++;
                Log.i("PlumePanelIcons",group+" restored_categories="+categories.length());
            }catch(Exception ignored){}
        }
        return loaded;
    }

    public static void start(Context context){
        // The application context is used so the worker thread does not hold on to the activity.
        Context app=context.getApplicationContext();
        try{
            String account=identity(CustomerUpdates.global("m"),CustomerUpdates.global("n"));
            SharedPreferences cache=app.getSharedPreferences("plume-panel-art-cache-"+account,Context.MODE_PRIVATE);
            int restored=restore(cache);
            ProviderIconLibrary.save(app,cache);
            // The network is skipped only when all three groups restored and the last update is
            // newer than 3×24×60×60×1000 = 259,200,000 ms.
            if(restored==3&&System.currentTimeMillis()-cache.getLong("updated",0)<3L*24L*60L*60L*1000L)return;
            SharedPreferences session=app.getSharedPreferences("plume-panel-art-session",Context.MODE_PRIVATE);
            if(!account.equals(session.getString("account",""))){Log.w("PlumePanelIcons","Panel session not ready");return;}
            // add returns false while a refresh for this account is running, so a duplicate start
            // returns here.
            if(!pending.add(account))return;
            final String request=session.getString("request",""),key=session.getString("key","");
            final String token=session.getString("token",""),endpoint=session.getString("endpoint","");
            new Thread(()->{
                try{
                    // All three groups go into one editor. A failure in any mode skips the commit,
                    // and the cache keeps its previous contents.
                    SharedPreferences.Editor next=cache.edit();
                    for(int i=0;i<MODES.length;i++){
                        JSONObject body=new JSONObject(request).put("mode",MODES[i]).put("token",token);
                        next.putString(GROUPS[i],fetch(endpoint,key,body).toString());
                    }
                    // commit is used instead of apply so the write result can be checked before
                    // the UI is updated.
                    if(!next.putLong("updated",System.currentTimeMillis()).commit())throw new IOException("Artwork cache unavailable");
                    // The fresh cache is applied only if the same account is still signed in when
                    // the post runs.
                    main.post(()->{try{if(!account.equals(identity(CustomerUpdates.global("m"),CustomerUpdates.global("n"))))return;restore(cache);ProviderIconLibrary.save(app,cache);}catch(Exception ignored){}});
                }catch(Exception ignored){Log.w("PlumePanelIcons","Panel artwork refresh deferred");}
                finally{pending.remove(account);}
            },"Plume-PanelCategoryIcons").start();
        }catch(Exception ignored){}
    }

    static JSONArray fetch(String endpoint,String key,JSONObject body)throws Exception{
        // An empty key is rejected before the modulo below could divide by zero.
        if(key.isEmpty())throw new IOException("Missing session");
        StringBuilder escaped=new StringBuilder();
        for(char c:body.toString().toCharArray()){
            if(c>127)escaped.append(String.format(Locale.US,"\\u%04x",(int)c));else escaped.append(c);
        }
        byte[] raw=escaped.toString().getBytes("US-ASCII");
        byte[] material=key.getBytes("US-ASCII");
        for(int i=0;i<raw.length;i++)raw[i]=(byte)(raw[i]^material[i%material.length]);
        // The masked bytes are URL-encoded and sent as the single form field json.
        byte[] form=("json="+URLEncoder.encode(new String(raw,"US-ASCII"),"UTF-8")).getBytes("US-ASCII");
        HttpURLConnection connection=(HttpURLConnection)new URL(endpoint).openConnection();
        connection.setConnectTimeout(12000);connection.setReadTimeout(25000);connection.setDoOutput(true);
        connection.setRequestMethod("POST");connection.setRequestProperty("User-Agent","drydenting");
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        try{
            try(OutputStream output=connection.getOutputStream()){output.write(form);}
            // Any status other than 200 aborts with an IOException before the body is read.
            if(connection.getResponseCode()!=200)throw new IOException("Panel unavailable");
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            try(InputStream input=connection.getInputStream()){
                byte[] buffer=new byte[8192];int n;
                while((n=input.read(buffer))!=-1){
                    // Reading stops with an error once the body would exceed 8 MiB.
                    if(out.size()+n>8*1024*1024)throw new IOException("Panel size limit");
                    out.write(buffer,0,n);
                }
            }
            byte[] response=out.toByteArray();
            String text=new String(response,"UTF-8").trim();
            // A body that starts with "[" is returned as plain JSON. Any other body is unmasked
            // with the same key and then parsed.
            if(!text.startsWith("["))for(int i=0;i<response.length;i++)response[i]=(byte)(response[i]^material[i%material.length]);
            else return new JSONArray(text);
            return new JSONArray(new String(response,"UTF-8").trim());
        }finally{
            connection.disconnect();
        }
    }
}
