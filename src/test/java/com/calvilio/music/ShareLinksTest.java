package com.calvilio.music;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShareLinksTest {
    @Test public void webBuildsTheShareLinkAndRejectsBadSongs(){
        assertEquals("https://music.songsite.example/app-share/?track=7&lang=bm&from=app&title=",ShareLinks.web("7","bm",null));
        assertTrue(ShareLinks.web("7","ja","é".repeat(200)).endsWith("&title="+"%C3%A9".repeat(160)));
        assertThrows(IllegalArgumentException.class,()->ShareLinks.web("07","bm","x"));
        assertThrows(IllegalArgumentException.class,()->ShareLinks.web("7","BM","x"));
    }

    @Test public void songAcceptsOnlyWellFormedDeepLinks(){
        assertArrayEquals(new String[]{"12","tl"},ShareLinks.song("notebahmusic://song/?lang=tl&id=12"));
        assertNull(ShareLinks.song("notebahmusic://song?id=12&lang=tl&id=13"));
        assertNull(ShareLinks.song("notebahmusic://song?id=12&lang=tl&x=1"));
        assertNull(ShareLinks.song("notebahmusic://song?id=12&lang=tl#top"));
        assertNull(ShareLinks.song("notebahmusic://song/play?id=12&lang=tl"));
        assertNull(ShareLinks.song("notebahmusic://album?id=12&lang=tl"));
        assertNull(ShareLinks.song("notebahmusic://song?id=0&lang=tl"));
    }

    @Test public void copiedSongTakesDeepAndWebLinksOnly(){
        assertArrayEquals(new String[]{"5","ko"},ShareLinks.copiedSong("  https://music.songsite.example/app-share/?track=5&lang=ko&title=A%26B&from=app&install=1\n"));
        assertArrayEquals(new String[]{"5","ko"},ShareLinks.copiedSong("notebahmusic://song?id=5&lang=ko"));
        assertNull(ShareLinks.copiedSong("https://music.songsite.example/app-share/?track=5&lang=ko&track=6"));
        assertNull(ShareLinks.copiedSong("https://music.songsite.example/app-share/?track=5&lang=ko&ref=x"));
        assertNull(ShareLinks.copiedSong("https://Music.songsite.example/app-share/?track=5&lang=ko"));
        assertNull(ShareLinks.copiedSong("http://music.songsite.example/app-share/?track=5&lang=ko"));
        assertNull(ShareLinks.copiedSong("https://music.songsite.example/app-share?track=5&lang=ko"));
        assertNull(ShareLinks.copiedSong("https://music.songsite.example/app-share/?track=5&lang=ko#x"));
        assertNull(ShareLinks.copiedSong("https://music.songsite.example/app-share/?track=5&lang=ko&"+"a".repeat(8192)));
    }
}
