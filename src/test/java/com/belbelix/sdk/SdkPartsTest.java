/*
 * Checks small SDK value types by building each input in code and asserting the results. It covers
 * ad-type labels and limits, DynamicLayoutTemplate's choice of layout by orientation and its JSON
 * round trip, and StreamAdPositioning's slots. It also checks MediationInfo equality and
 * ByteArrayHttpBody's byte count and output.
 */
package com.belbelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.consts.SDK;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.nativead.StreamAdPositioning;
import com.belbelix.sdk.nativeassets.MediationInfo;
import com.belbelix.sdk.network.http.ByteArrayHttpBody;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {

    @Test
    public void adTypesCarryTheirLabelsAndLifetimes() {
        // INTERSTITIAL's label is not its constant name; parse matches "video" to VIDEO and
        // returns null, not an exception, for "STANDARD".
        assertEquals("FULLSCREEN", AdType.INTERSTITIAL.toString());
        assertEquals(30000L, AdType.BANNER.ttlMillis());
        assertEquals(1800000L, AdType.NATIVE.ttlMillis());
        assertEquals(1, AdType.VIDEO.adPoolMaxCapacity());
        assertSame(AdType.VIDEO, AdType.parse("video"));
        assertNull(AdType.parse("STANDARD"));
        assertEquals("4.7.3", SDK.getVersion());
    }

    @Test
    public void layoutTemplatePicksTheLayoutForTheOrientation() throws Exception {
        // Three layouts: one marked landscape, one with no meta, one marked DEFAULT in upper case.
        // Portrait has no entry of its own, so it must fall back to the DEFAULT one ("d"), not to
        // the meta-less one that comes before it.
        JSONArray layouts = new JSONArray()
                .put(new JSONObject("{\"meta\":{\"orientation\":\"landscape\"},\"n\":\"l\"}"))
                .put(new JSONObject("{\"n\":\"no meta\"}"))
                .put(new JSONObject("{\"meta\":{\"orientation\":\"DEFAULT\"},\"n\":\"d\"}"));
        DynamicLayoutTemplate template = new DynamicLayoutTemplate.Builder(
                new JSONObject("{\"url\":\"http://t.example/a\",\"etag\":\"e1\"}"))
                .setLayoutsFromArray(layouts).build();
        assertEquals("l", template.getLayout(Configuration.ORIENTATION_LANDSCAPE).getString("n"));
        assertEquals("d", template.getLayout(Configuration.ORIENTATION_PORTRAIT).getString("n"));
        assertTrue(template.isValid());
        assertFalse(template.newBuilder().setExpiration(1L).build().isValid());

        DynamicLayoutTemplate copy = new DynamicLayoutTemplate.Builder(template.asJson()).build();
        assertEquals("e1", copy.getETag());
        assertEquals("http://t.example/a", copy.getUrl());
        assertNull(new DynamicLayoutTemplate.Builder(new JSONObject("{\"etag\":\"x\"}")).build());
    }

    @Test
    public void streamPositionsRepeatFromTheLastStart() throws Exception {
        // Starts [5,2,-1,5] with period 4: 2 and 5 are slots and 3 is not, and 13 is a slot
        // because repeats run every 4 from the largest start, 5 (5, 9, 13, ...). nextAdPosition(2,
        // 20) finds the next slot after 2, which is 5.
        StreamAdPositioning positioning = new StreamAdPositioning.Builder(
                new JSONObject("{\"startPositions\":[5,2,-1,5],\"period\":4}")).build();
        assertTrue(positioning.isAdPosition(2));
        assertFalse(positioning.isAdPosition(3));
        assertTrue(positioning.isAdPosition(13));
        assertEquals(5, positioning.nextAdPosition(2, 20));
        // From 5 the next slot is 9, and an end bound of 9 excludes it, so the result is
        // NOT_FOUND.
        assertEquals(StreamAdPositioning.NOT_FOUND, positioning.nextAdPosition(5, 9));

        StreamAdPositioning periodOnly = new StreamAdPositioning.Builder(new JSONObject("{\"period\":3}")).build();
        assertTrue(periodOnly.isAdPosition(0));
        assertTrue(periodOnly.isAdPosition(6));
        assertNull(new StreamAdPositioning.Builder(new JSONObject("{}")).build());
    }

    @Test
    public void mediationInfoEqualityUsesEveryField() {
        // The same builder gives equal objects with equal hash codes; adding an adapter version,
        // or building without the SDK version, makes them unequal.
        MediationInfo.Builder builder = new MediationInfo.Builder().setPlatform("mopub").setSdkVersion("5.0");
        MediationInfo first = builder.build();
        assertEquals(first, builder.build());
        assertEquals(first.hashCode(), builder.build().hashCode());
        assertNotEquals(first, builder.setAdapterVersion("1").build());
        assertNotEquals(first, new MediationInfo.Builder().setPlatform("mopub").build());
    }

    @Test
    public void byteArrayBodyCountsUtf8BytesAndWritesThemAll() throws Exception {
        // "olá" is four UTF-8 bytes because á takes two, so the content length counts bytes, not
        // characters; the written bytes decode back to the same text.
        ByteArrayHttpBody body = new ByteArrayHttpBody("olá", "text/plain");
        assertEquals(4, body.getContentLength());
        assertEquals("text/plain", body.getContentType());
        assertEquals('o', body.getContent().read());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        assertEquals("olá", out.toString("UTF-8"));
    }
}
