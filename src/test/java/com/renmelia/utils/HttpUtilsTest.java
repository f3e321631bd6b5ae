/*
 * Checks that HttpUtils form-encodes parameter pairs, dropping null values, and adds a query to a
 * URL only when there are parameters.
 */
package com.renmelia.utils;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void encodeParamsSkipsNullsAndFormEncodes() throws Exception {
        List<Pair<String, String>> params = Arrays.asList(Pair.create("a", "x y"), Pair.create("b", (String) null),
                Pair.create("c&", "é=1"));
        assertEquals("a=x+y&c%26=%C3%A9%3D1", HttpUtils.encodeParams(params));
        assertEquals("", HttpUtils.encodeParams(null));
    }

    @Test
    public void appendGetParametersAddsAQueryOnlyForAList() throws Exception {
        // An empty list leaves the URL unchanged, with no "?".
        assertEquals("http://h/p", HttpUtils.appendGetParameters("http://h/p", new ArrayList<Pair<String, String>>()));
        assertEquals("http://h/p?k=v", HttpUtils.appendGetParameters("http://h/p", Arrays.asList(Pair.create("k", "v"))));
    }
}
