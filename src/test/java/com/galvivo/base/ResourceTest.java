/*
 * Passes short XML documents to Resource.readXmlToJSON and checks the JSON shape it returns.
 * Attributes become keys prefixed with "@", element text is trimmed, and repeated sibling elements
 * are gathered into an array. When an element has both attributes and text, the text goes under
 * "#text". A document that does not parse yields null instead of an exception.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvivo.example.FreshAppRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** XML, as hive_config is written, read into JSON. */
@RunWith(FreshAppRunner.class)
public class ResourceTest {

    @Test
    public void attributesRepeatedElementsAndTextBecomeJson() throws Exception {
        // The zone text is padded with spaces to check trimming. The two tracker siblings check
        // array gathering, and the second tracker has both an attribute and text.
        JSONObject json = Resource.readXmlToJSON(xml("<properties><zone> sandbox </zone>"
                + "<providers><google serverClientId=\"id1\"/></providers>"
                + "<trackers><tracker name=\"a\"/><tracker name=\"b\">note</tracker></trackers></properties>"));

        JSONObject properties = json.getJSONObject("properties");
        assertEquals("sandbox", properties.getString("zone"));
        assertEquals("id1", properties.getJSONObject("providers").getJSONObject("google").getString("@serverClientId"));
        assertEquals(2, properties.getJSONObject("trackers").getJSONArray("tracker").length());
        assertEquals("b", properties.getJSONObject("trackers").getJSONArray("tracker").getJSONObject(1).getString("@name"));
        assertEquals("note", properties.getJSONObject("trackers").getJSONArray("tracker").getJSONObject(1).getString("#text"));
    }

    @Test
    public void aDocumentThatIsNoXmlGivesNull() {
        // The zone element is never closed, so parsing fails and the method is expected to answer
        // null.
        assertNull(Resource.readXmlToJSON(xml("<properties><zone>sandbox</properties>")));
    }

    /**
     * Encodes the literal as UTF-8, so the parser reads exactly its characters.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
