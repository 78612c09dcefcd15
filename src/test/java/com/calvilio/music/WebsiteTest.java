package com.calvilio.music;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import songsite.SongSite;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Called once for the class; a second start would return at once because the server is already
     * set.
     */
    @BeforeClass public static void site()throws Exception{SongSite.start();}

    /**
     * Gives null when call completes and otherwise the exception's message, so each failure is
     * checked by its text.
     */
    private static String message(Throwing call){try{call.run();return null;}catch(Exception error){return error.getMessage();}}
    interface Throwing{void run()throws Exception;}

    @Test public void arrayFindsTheNamedVariableInEachForm()throws Exception{
        // Brackets and quotes inside string literals, including the escaped quote, must not end
        // the array early.
        assertEquals("[\"a]\",\"b'\\\"[\"]",Website.array("<script>var songs = [\"a]\",\"b'\\\"[\"];</script>","songs").toString());
        assertEquals(2,Website.array("let songs=[[1],[2]]","songs").length());
        assertEquals(1,Website.array("const x=1; const songs =[{\"t\":\"]\"}]","songs").length());
        assertEquals(1,Website.array("window.songs = ['x'];","songs").length());
        // Only the exact name counts, so oldsongs and songsList are skipped and the one element 4
        // is returned.
        assertEquals(1,Website.array("var oldsongs = [1,2]; var songsList = [3]; var songs = [4];","songs").length());
        // A page with no exact match gives an empty array, not an exception.
        assertEquals(0,Website.array("<p>no list</p> var oldsongs = [1];","songs").length());
    }

    @Test public void trustedAllowsOnlyHttpsToTheTwoSites(){
        // The host matches case-insensitively and the explicit default port 443 is still accepted.
        assertTrue(Website.trusted("https://MUSIC.songsite.example:443/a"));
        assertTrue(Website.trusted("https://ebook.songsite.example/b"));
        assertFalse(Website.trusted("http://music.songsite.example/"));
        assertFalse(Website.trusted("https://music.songsite.example:8443/"));
        // User info in the URL is refused even when the host and scheme are right.
        assertFalse(Website.trusted("https://user@music.songsite.example/"));
        assertFalse(Website.trusted("https://songsite.example/"));
    }

    @Test public void getAndStreamAnswerFromTheSite()throws Exception{
        assertTrue(Website.plain(Website.get("https://ebook.songsite.example/readings/3.html")).contains("Bab pertama"));
        assertEquals("https://music.songsite.example/streams/101.wav",Website.stream("101"));
        assertEquals("https://music.songsite.example/streams/101-karaoke.wav",Website.stream("101","karaoke"));
        assertEquals("Versi lagu belum tersedia.",message(()->Website.stream("102","karaoke")));
        assertEquals("Lagu belum tersedia.",message(()->Website.stream("999")));
        // A 404 from the server comes back as an exception carrying its status code.
        assertEquals("Pelayan memberi HTTP 404. Cuba muat semula.",message(()->Website.get("https://music.songsite.example/missing")));
        assertEquals("Alamat kandungan tidak dibenarkan.",message(()->Website.get("https://elsewhere.example/")));
    }
}
