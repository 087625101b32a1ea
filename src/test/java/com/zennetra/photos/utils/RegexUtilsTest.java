/*
 * Checks that RegexUtils edits one query parameter by name and leaves the rest of the URL,
 * fragment included, as it was.
 */
package com.zennetra.photos.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The query rules PhotoListAdapter rests on to turn a thumbnail URL into the one the grid loads.
 */
public class RegexUtilsTest {
    private static final String URL = "https://t.example/t/1?fid=1&thumbsize=9&size=c140_u90&dp-logid=77&dp-callid=0";

    @Test
    public void replaceSetsOnlyTheNamedParameter() {
        assertEquals("https://t.example/t/1?fid=1&thumbsize=9&size=c237_u177&dp-logid=77&dp-callid=0",
                RegexUtils.replace(URL, "size", "c237_u177"));
        // A value like $1 is inserted literally, not read as a regex group, and the fragment
        // survives.
        assertEquals("https://t.example/t/1?size=$1#top", RegexUtils.replace("https://t.example/t/1?size=2#top", "size", "$1"));
    }

    @Test
    public void removeQueryStringDropsTheParameterAndOneSeparator() {
        assertEquals("https://t.example/t/1?fid=1&thumbsize=9&size=c140_u90&dp-callid=0",
                RegexUtils.removeQueryString(URL, "dp-logid"));
        // Removing the first parameter takes the & after it and keeps the ?; removing the last
        // takes the & before it; a sole parameter goes with its ?.
        assertEquals("https://t.example/t/1?a=2", RegexUtils.removeQueryString("https://t.example/t/1?dp-logid=1&a=2", "dp-logid"));
        assertEquals("https://t.example/t/1?a=2", RegexUtils.removeQueryString("https://t.example/t/1?a=2&dp-logid=1", "dp-logid"));
        assertEquals("https://t.example/t/1#top", RegexUtils.removeQueryString("https://t.example/t/1?dp-logid=1#top", "dp-logid"));
    }
}
