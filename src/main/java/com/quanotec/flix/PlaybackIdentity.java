/*
 * Hashes a canonical form of a media URL with SHA-256 into 64 hex characters, so a stream keeps
 * the same key when its short-lived query parameters change.
 */
package com.quanotec.flix;

import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Produces stable progress identities without retaining provider credentials. */
public final class PlaybackIdentity {
    /**
     * Parameter names are matched after URL-decoding and lowercasing, so Token and TOKEN are
     * dropped too.
     */
    private static final List<String> EPHEMERAL=Arrays.asList(
        "token","expires","expiry","exp","signature","sig","jwt","nonce","timestamp");

    public static String key(String url){
        String canonical=url;
        try{
            URI uri=new URI(url);
            List<String> query=new ArrayList<>();
            if(uri.getRawQuery()!=null)for(String part:uri.getRawQuery().split("&")){
                String name=URLDecoder.decode(part.split("=",2)[0],"UTF-8").toLowerCase(Locale.US);
                if(!EPHEMERAL.contains(name))query.add(part);
            }
            // Sorting makes the key independent of parameter order: "?b=2&token=x&a=1" becomes
            // "a=1&b=2".
            Collections.sort(query);
            StringBuilder signed=new StringBuilder();
            for(String part:query){if(signed.length()>0)signed.append("&");signed.append(part);}
            int port=uri.getPort();
            // The host is lowercased, ports 80 and 443 are dropped, and the scheme is left out. A
            // URI without a host contributes the text "null".
            canonical=String.valueOf(uri.getHost()).toLowerCase(Locale.US)+
                (port<0||port==80||port==443?"":":"+port)+uri.getRawPath()+"?"+signed;
        }catch(Exception malformed){
            // A URL that cannot be parsed is hashed exactly as given.
            canonical=url;
        }
        try{
            StringBuilder hex=new StringBuilder();
            for(byte value:MessageDigest.getInstance("SHA-256").digest(canonical.getBytes("UTF-8")))
                hex.append(String.format(Locale.US,"%02x",value&0xff));
            return hex.toString();
        }catch(Exception impossible){
            throw new IllegalStateException(impossible);
        }
    }
}
