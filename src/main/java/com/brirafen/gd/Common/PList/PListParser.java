/*
 * Reads an XML property list from a stream into a list of flat key-to-value maps, one map for each
 * closing dict tag, and looks values up by map position and key. parse walks pull-parser events
 * and remembers the latest key text. It stores each typed value under that key in a scratch map.
 * Closing a dict copies the scratch map into the list and empties it; array tags and nesting depth
 * are not tracked.
 */
package com.brirafen.gd.Common.PList;

import android.util.Xml;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PListParser {
    /**
     * Holds the map from the most recently closed dict, which is also the last element of
     * mPlistArray.
     */
    protected HashMap<String, Object> mPlistHashMap = new HashMap<>();
    /**
     * One map per closed dict, in document order; the index passed to getValue picks among these.
     */
    protected ArrayList<HashMap<String,Object>> mPlistArray = new ArrayList<>();

    /**
     * A null stream leaves both collections empty, so every getValue call returns null.
     */
    public PListParser(InputStream mFile) {
        mPlistHashMap = new HashMap<>();
        if (mFile != null) {
            parse(mFile);
        }
    }

    public void parse(InputStream inFile) {
        // Clearing first makes each call replace earlier results rather than add to them.
        mPlistHashMap.clear();
        mPlistArray.clear();
        XmlPullParser parser = android.util.Xml.newPullParser();
        try {
            // auto-detect the encoding from the stream
            parser.setInput(inFile, null);
            int eventType = parser.getEventType();
            boolean done = false;
            String key = null;
            // Gathers pairs until the next closing dict; a value seen before any key is stored
            // under a null key.
            HashMap paramHash = new HashMap();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("array")
                            || name.equalsIgnoreCase("dict")) {

                    } else if (name.equalsIgnoreCase("key")) {
                        // nextText returns the element's text and moves to its end tag, so the key
                        // waits for the following value element.
                        key = parser.nextText();
                    } else if (name.equalsIgnoreCase("integer")) {
                        // Text that is not a number throws NumberFormatException, which the outer
                        // catch logs, ending the parse with the dicts closed so far.
                        paramHash.put(key,
                                Integer.valueOf(parser.nextText()));
                    } else if (name.equalsIgnoreCase("string")) {
                        paramHash.put(key, parser.nextText());
                    } else if (name.equalsIgnoreCase("date")) {
                        paramHash.put(key, parseDate(parser.nextText()));
                    } else if (name.equalsIgnoreCase("true")) {
                        // true and false are empty elements, so the tag name alone gives the
                        // Boolean.
                        paramHash.put(key, true);
                    } else if (name.equalsIgnoreCase("false")) {
                        paramHash.put(key, false);
                    } else if (name.equalsIgnoreCase("float")) {
                        paramHash.put(key, Float.valueOf(parser.nextText()));
                    } else if (name.equalsIgnoreCase("long")) {
                        paramHash.put(key, Long.valueOf(parser.nextText()));
                    } else if (name.equalsIgnoreCase("double")) {
                        paramHash.put(key, Double.valueOf(parser.nextText()));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("dict")) {
                        // A shallow copy is stored so that clearing the scratch map below keeps
                        // the saved entries; for a nested dict, the inner pairs form their own map
                        // and the outer map gets only the pairs after it.
                        mPlistHashMap = (HashMap<String, Object>) paramHash.clone();
                        mPlistArray.add(mPlistHashMap);
                        paramHash.clear();
                    } else if (name.equalsIgnoreCase("array")) {

                    } else if (name.equalsIgnoreCase("plist")) {
                        // The closing plist tag stops the loop even if more events follow.
                        paramHash = null;
                        done = true;
                    }
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT && !done);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the zone suffix into a form the z pattern letter accepts: a trailing Z becomes
     * GMT-00:00, otherwise GMT is put before the last six characters, so +02:00 becomes GMT+02:00;
     * shorter text without Z throws StringIndexOutOfBoundsException.
     */
    public static Date parseDate(String datestring) throws ParseException {
        String xmlDate = datestring;
        String tempDate = null;
        if (xmlDate.endsWith("Z") == true) {
            tempDate = xmlDate.substring(0, xmlDate.length() - 1)
                    + "GMT-00:00";
        } else {

            String part0 = xmlDate.substring(0, xmlDate.length() - 6);
            String part1 = xmlDate.substring(xmlDate.length() - 6,
                    xmlDate.length());

            tempDate = part0 + "GMT" + part1;
        }
        SimpleDateFormat iso8601 = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssz");
        return iso8601.parse(tempDate);
    }

    /**
     * Get a configuration object using a key.
     *
     * @param key
     *            Key value to use
     * @return Object for the configuration value, or null if the key doesn't
     *         exist
     */
    private Object getConfigurationObject(int index,String key) {
        // An index past the last parsed dict gives null; a negative index still throws from get.
        if(mPlistArray.size() <= index){
            return null;
        }
        HashMap<String, Object> plistHashMap = mPlistArray.get(index);
        return plistHashMap.get(key);
    }

    /**
     * Return a value
     *
     * @param key
     *            Key of the value
     * @return Object or null if the value cannot be found
     */
    public Object getValue(int index,String key) {
        // Values come back as Integer, Long, Float, Double, String, Date or Boolean, as stored by
        // parse.
        return getConfigurationObject(index,key);
    }
}
