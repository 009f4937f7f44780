package com.brirafen.gd.OTAU;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CS-key database: &lt;cskeys&gt;&lt;build id="N"&gt;&lt;key name="" id="" offset=""
 * length=""/&gt;…&lt;/build&gt;…&lt;/cskeys&gt;, one build element for each firmware build id.
 */
public class CsKeyXmlParser {

    /** A database on the device's storage, used before the bundled one when present. */
    public static final String CSKEY_XML_FILE = "/sdcard/CSR/cskey_db.xml";

    /** The keys of the given build; an empty list when the database has no such build. */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        ArrayList<CskeyItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "build".equals(parser.getName())) {
                inBuild = Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
            } else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName())) {
                inBuild = false;
            } else if (event == XmlPullParser.START_TAG && "key".equals(parser.getName()) && inBuild) {
                items.add(new CskeyItem(parser.getAttributeValue(null, "name"),
                        Integer.parseInt(parser.getAttributeValue(null, "id")),
                        Integer.parseInt(parser.getAttributeValue(null, "offset")),
                        Integer.parseInt(parser.getAttributeValue(null, "length"))));
            }
        }
        return items;
    }
}
