/*
 * Builds and reads song links in two forms: a custom-scheme deep link read by song, and an https
 * share page on the music site built by web and read by copiedSong. Both readers accept only known
 * query keys, each at most once. They return a two-element array of id and language, or null on
 * any problem instead of throwing.
 */
package com.calvilio.music;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Builds web song links and accepts both the native deep link and the web share URL.
public final class ShareLinks {
    private ShareLinks(){}

    /**
     * Accepts exactly seven lowercase codes; null gives false.
     */
    public static boolean language(String value){
        return Arrays.asList("bm","en","ko","ja","zh","th","tl").contains(value);
    }

    /**
     * One to 19 digits with no leading zero, so "0" and "007" are rejected.
     */
    public static boolean id(String value){
        return value!=null&&value.matches("[1-9][0-9]{0,18}");
    }

    // Share links point at the website; the title is cut to 160 characters.
    public static String web(String id,String lang,String title){
        // Unlike the readers, the builder throws on a bad id or language.
        if(!id(id)||!language(lang))throw new IllegalArgumentException("Invalid song link");
        String shortTitle=title==null?"":title.substring(0,Math.min(160,title.length()));
        try{
            // UTF-8 form encoding turns spaces into '+', which URLDecoder in copiedSong turns back
            // into spaces.
            return "https://music.songsite.example/app-share/?track="+id+"&lang="+lang+"&from=app&title="+URLEncoder.encode(shortTitle,"UTF-8");
        }catch(Exception error){throw new IllegalArgumentException(error);}
    }

    public static String[] copiedSong(String clip){
        // Null input, or a clip longer than 8192 characters, is rejected before any parsing.
        if(clip==null||clip.length()>8192)return null;
        String value=clip.trim();
        // The deep-link form is tried first; only when it fails is the text read as a share URL.
        String[] deep=song(value);if(deep!=null)return deep;
        try{
            URI uri=new URI(value);
            if(!"https".equals(uri.getScheme())||!"music.songsite.example".equals(uri.getHost())||uri.getUserInfo()!=null||(uri.getPort()!=-1&&uri.getPort()!=443)||uri.getFragment()!=null||!"/app-share/".equals(uri.getPath())||uri.getRawQuery()==null)return null;
            Map<String,String> query=new HashMap<>();
            for(String pair:uri.getRawQuery().split("&")){
                String[] part=pair.split("=",2);
                if(part.length!=2)return null;
                String key=URLDecoder.decode(part[0],"UTF-8");
                String item=URLDecoder.decode(part[1],"UTF-8");
                // Duplicate keys are refused because put returns the previous value, so
                // "track=1&track=2" yields null. The title, from and install keys are allowed but
                // not returned.
                if(!Arrays.asList("track","lang","title","from","install").contains(key)||query.put(key,item)!=null)return null;
            }
            // For "track=42&lang=en&from=app" this returns {"42","en"}.
            return id(query.get("track"))&&language(query.get("lang"))?new String[]{query.get("track"),query.get("lang")}:null;
        }catch(Exception error){return null;}
    }

    public static String[] song(String value){
        try{
            URI uri=new URI(value);
            // The host must be "song" and the path empty or "/", so only the query carries data.
            if(!"notebahmusic".equals(uri.getScheme())||!"song".equals(uri.getHost())||uri.getPort()!=-1||uri.getUserInfo()!=null||uri.getFragment()!=null||!(uri.getPath().isEmpty()||"/".equals(uri.getPath()))||uri.getRawQuery()==null)return null;
            Map<String,String> query=new HashMap<>();
            for(String pair:uri.getRawQuery().split("&")){
                String[] part=pair.split("=",2);
                if(part.length!=2)return null;
                String key=URLDecoder.decode(part[0],"UTF-8"),item=URLDecoder.decode(part[1],"UTF-8");
                if(!Arrays.asList("id","lang").contains(key)||query.put(key,item)!=null)return null;
            }
            return id(query.get("id"))&&language(query.get("lang"))?new String[]{query.get("id"),query.get("lang")}:null;
        }catch(Exception error){return null;}
    }
}
