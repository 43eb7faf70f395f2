/*
 * Parses an XML document read from a StringReader with an XmlPullParser and stores the values it
 * finds in fields that the getters return. The constructor checks the root element and its first
 * child, then either throws VastException or InvalidVastXML, or walks that child's children,
 * collecting text values, URL lists and a media map. CompanionAdParser, Creative and IconParser
 * each take the same parser while it sits on their element and consume that element;
 * AdParamsParser turns embedded JSON into settings with defaults. Every tag name, attribute name
 * and log prefix is rebuilt at run time by a decode method over its class's own byte table. Each
 * handler must leave the parser on the END_TAG of the element it consumed, so that the enclosing
 * next() loop stays in step.
 */
package com.velraria.info;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An instance is complete once its constructor returns. There are no setters, so the getters
 * report what that single parse found, with null for anything that was not present.
 */
final class XmlParser {

	/**
	 * Read only by the outer decode. Each call walks a run of this table as successive
	 * differences, so changing any byte changes every string whose run covers that index,
	 * including calls whose arguments are themselves taken from this table.
	 */
	private static final byte[] DATA = {47, 66, -23, -83, 30, 6, -8, -3, 18, 36, -67, 85, -10, 12, -7, -6, -42, -25, -11,
            79, -12, 13, -7, -42, -25, -12, -4, 2, 11, 36, -67, 38, 46, 1, -2, 4, -55, -25, 41, 4, 5, 6, -88, 53, 14, 7,
            -44, -25, 36, 19, -16, 14, 3, -10, 11, -13, -68, 79, -12, 13, -7, -42, -25, 36, -16, 39, -4, -14, 9, -76,
            87, -16, 14, 2, -9, 7, 0, -51, -25, -11, 81, 3, -8, -5, 3, -42, -25, 37, 4, 3, -12, 15, 1, -9, 7, 0, -77,
            42, 28, -41, -25, -20, 19, 2, -25, -25, 19, -2, 1, -12, 10, -10, 23, -16, 14, 2, -9, 7, 0, 38, 9, -20, 12,
            -2, -4, -67, 87, -20, 19, 2, -83, 57, -10, 32, 37, 4, 3, -12, 15, 1, -9, 7, 0, 13, 0, 7, -14, 10, 7, -17, 0,
            18, -11, 86, -2, -8, -46, -25, 13, 1, -3, -53, -10, 1, 74, -10, 0, 5, 6, -8, 1, -61, 66, 4, -10, -55, 72,
            -68, -1, 54, 12, -11, -51, 56, 0, -3, 20, 2, -2, -12, 15, -68, 59, 13, -6, 0, -72, 78, 3, -2, -11, 3, 15, 1,
            -69, 66, -12, 13, -7, 15, -2, -14, 3, 3, 15, 35, -2, 5, -16, 21, -88, 54, -2, -8, -14, -25, -11, 68, 19, -2,
            -55, -25, 35, -8, -5, 7, 6, -6, 34, 15, -15, -66, 27, 38, 6, -9, -4, 2, -68, 66, 4, -67, 85, -18, 7, 10, -9,
            0, -1, 18, -13, 12, 19, 2, -83, 87, -16, 14, 2, -9, 7, 0, -51, -25, 36, -26, -4, 2, -18, 20, 2, -1, -20, 19,
            2, 3, -10, 2, 8, -49, -25, 48, -12, -3, 20, -10, 14, -16, 3, -10, 2, 8, 4, 6, -4, -41, -25, 36, 19, -16, 14,
            3, -10, 11, -13, 14, -4, 36, 38, 46, 1, -2, 4, -55, -25, 34, -18, 20, 2, -1, -56, -25, 35, -2, 5, -16, 21,
            34, 15, -15, 16, -8, 8, 5, -10, 7, 0, 36, -16, 39, -5, 2, -14, 9, 36, -15, 22, 12, -7, -6, 46, 1, -2, 4, 18,
            18, 2, -9, 6, -6, -70, 87, -20, 19, 2, -83, 57, 22, 0, -45, 1, 1, 1, 1, 1, 1, -15, 1};
	/**
	 * In the shown code this is only read, as an operand in decode arguments such as seed - 2.
	 * Changing it would change the strings those calls produce.
	 */
	private static int seed = 52;
	/**
	 * Passed as the namespace to every require and getAttributeValue call, including those in the
	 * inner classes. For require, a null namespace means only the event type and name are checked.
	 */
	private static String namespace = null;
	private String version;
	/**
	 * Read from the first child's attribute. Creative.getId returns it through the enclosing
	 * instance.
	 */
	private String adId;
	private String adTitle;
	/**
	 * attrValue and elementText are set by one child branch and are only logged; no getter returns
	 * them.
	 */
	private String attrValue;
	private String elementText;
	private String adDescription;
	private String impressionUrl;
	private String clickUrl = null;
	private String verificationUrl;
	/**
	 * Stays null until the first matching child is read. Each entry maps the id attribute name and
	 * the tag name to that element's attribute value and text.
	 */
	private List<HashMap<String, String>> adUrls;
	/**
	 * Replaced, not merged, each time its tag appears, so only the last occurrence is kept.
	 */
	private HashMap<String, String> singleMap;
	/**
	 * Keys are decoded names. Values are CompanionAdParser or Creative objects, so callers must
	 * cast according to the key.
	 */
	private HashMap<String, Object> mediaMap;

	/**
	 * Logs the message behind a fixed prefix.
	 */
    private static void log(CharSequence message) {
    	// The prefix is rebuilt on every call. decode interns its result, so repeated calls share
    	// one String instance.
    	AdLog.info(decode(DATA[133], DATA[35], 96) + message);
    }

    /**
     * All parsing happens here. An XmlPullParserException or IOException, or a JSONException from
     * AdParamsParser, propagates to the caller, so no partly built object is returned.
     */
    public XmlParser(StringReader strReader) throws VastException, InvalidVastXML, XmlPullParserException, Exception, Throwable {
    	AdLog.info(decode(DATA[31], DATA[112], 359));
    	// Created before parsing begins, so getMediaMap returns an empty map rather than null when
    	// no media child appears.
    	mediaMap = new HashMap<String, Object> ();
    	
    	XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // With namespace processing on, getName returns local names without prefixes, so the name
        // comparisons below ignore any prefix.
        pullParserFactory.setNamespaceAware(true);

        // get XML-Pull Parser
        XmlPullParser parser = pullParserFactory.newPullParser();
        // Turns off one parser feature, named by a decoded string, before input is attached and
        // parsing starts.
        parser.setFeature(decode(DATA[44], DATA[183], 153), false);
        parser.setInput(strReader);

        // nextTag skips whitespace-only text, and next() does not report comments or processing
        // instructions. Any other content before the root, such as non-blank text, makes nextTag
        // throw XmlPullParserException.
        parser.nextTag();
        // Fails with XmlPullParserException unless the parser is on a START_TAG whose name matches
        // the decoded root name.
        parser.require(XmlPullParser.START_TAG, namespace, decode(DATA[133], DATA[27], 277));
        
        // Null when the root has no such attribute. The value is only logged and stored.
        this.version = parser.getAttributeValue(namespace, decode(DATA[76], DATA[40], 108));
        AdLog.info(decode(DATA[133], DATA[13], 256) + version);
        
        // Moves to the root's first child. If the root has no children, this lands on the root's
        // own END_TAG, and getName returns the root's name, which then goes through the same two
        // checks.
        parser.nextTag();
        // A first child with this decoded name ends the parse: its code attribute and text are
        // logged and thrown as VastException. The same decoded name is compared again in the title
        // branch inside the loop below.
        if (parser.getName().equals(decode(-DATA[289], DATA[52], DATA[52] | 0x160))) {
        	// May be null. VastException then keeps its code at 0.
        	String errorCode = parser.getAttributeValue(namespace, decode(DATA[52], DATA[35], 272));
        	String desc = XmlParser.readText(parser);
        	log(decode(DATA[215], DATA[5], 320) + errorCode + decode(DATA[153], DATA[5], 313) + desc);
            throw new VastException(desc, errorCode);
        }else if(!parser.getName().equals(decode(DATA[43], DATA[76], DATA[76] | 0x138))) {
        	throw new InvalidVastXML(decode(-DATA[379], DATA[44], 114));
        }
        
        log(decode(-DATA[379], DATA[28], 238));
        
        // Uses the same decoded attribute name as the URL id read in the list branch below.
        this.adId = parser.getAttributeValue(namespace, decode(DATA[21], DATA[76], DATA[76] | 0x137));
        
        // Walks the direct children of the first child. The loop stops at the first END_TAG it
        // meets, so each branch must leave the parser on the END_TAG of the child it handled.
        // After the loop the constructor returns, and siblings after the first child are not read.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace text between tags arrives as TEXT events and is skipped here.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            // For a tag written as <tag/> the parser still reports START_TAG and then END_TAG.
            // nextTag moves onto that END_TAG, so the loop's next() continues after it.
            if(parser.isEmptyElementTag()) {
            	log(decode(-DATA[289], DATA[68], DATA[238] - 1) + tagName);
            	parser.nextTag();
            }else{
	            if (tagName.equals(decode(-DATA[289], DATA[52], DATA[52] | 0x160))) {
					// readText leaves the parser on this child's END_TAG, as the loop requires.
					adTitle = readText(parser);
					log(decode(DATA[43], DATA[288], DATA[288] | 0x10) + adTitle);
				} else if (tagName.equals(decode(DATA[43], DATA[5], DATA[5] | 0x150))) {
					// Reads the same decoded attribute name as the root's version attribute.
					attrValue = parser.getAttributeValue(namespace, decode(DATA[76], DATA[40], 108));
					elementText = readText(parser);
					log(decode(DATA[43], DATA[91], DATA[192] - 1) + attrValue + decode(DATA[164], DATA[5], DATA[21]) + elementText);
				} else if (tagName.equals(decode(DATA[43], DATA[40], DATA[40] | 0x158))) {
					// getClickThrough returns this value.
					adDescription = readText(parser);
					log(decode(DATA[43], DATA[288], DATA[35]) + adDescription);
				} else if (tagName.equals(decode(seed - 2, DATA[68], 332))) {
					// Null unless the matching child appears. A repeated child overwrites the
					// earlier value.
					impressionUrl = readText(parser);
					log(decode(seed - 2, DATA[35], 233) + impressionUrl);
				} else if (tagName.equals(decode(DATA[43], DATA[288], DATA[288] | 0x126))) {
	            	clickUrl  = readText(parser);
	            	log(decode(DATA[43], DATA[44], DATA[97] + 1) + clickUrl);
	            } else if (tagName.equals(decode(DATA[215], DATA[35], DATA[35] | 0x143))) {
	            	verificationUrl = readText(parser);
	            	log(decode(DATA[215], DATA[110], 210) + verificationUrl);
	            } else if (tagName.equals (decode(DATA[31], DATA[40], 227))) {
	            	// A fresh map each time, so an earlier occurrence's values are discarded.
	            	singleMap = new HashMap<String, String>();
	            	String adSysAttri = parser.getAttributeValue(namespace, decode(DATA[68], DATA[52], 293));
	            	String adSysAttri2 = parser.getAttributeValue(namespace, decode(DATA[49], DATA[5], 101));
	            	String adTagValue = readText(parser);
	            	
	            	// Each key repeats the decode call used to read its value, so every key equals
	            	// the attribute or tag name it came from. A missing attribute is stored as a
	            	// null value.
	            	singleMap.put(decode(DATA[68], DATA[52], 293), adSysAttri);
	            	singleMap.put(decode(DATA[49], DATA[5], 101), adSysAttri2);
	            	singleMap.put(decode(DATA[31], DATA[40], 227), adTagValue);
	            	
                    log(decode(DATA[68], DATA[40], 280) + adSysAttri + decode(DATA[164], DATA[40], DATA[40] | 0xd8) + adSysAttri2 + decode(DATA[164], DATA[45], DATA[164]) + adTagValue);
	            }else if(tagName.equals(decode(-DATA[379], DATA[288], 129))) {
	            	// Created lazily, so getAdUrls stays null for documents without this child.
	            	if(adUrls == null) {
	            		adUrls = new ArrayList<HashMap<String, String>> ();
	            	}
	            	HashMap<String, String> map = new HashMap<String,String> ();
	            	String urlId = parser.getAttributeValue(namespace, decode(DATA[21], DATA[76], DATA[76] | 0x137));
	            	String urlValue = readText(parser);
	            	
	            	map.put(decode(DATA[21], DATA[76], DATA[76] | 0x137), urlId);
	            	map.put(decode(-DATA[379], DATA[288], 129), urlValue);
	            	
	            	// Entries keep document order, and duplicates are kept.
	            	adUrls.add(map);
	            	log(decode(-DATA[379], DATA[21], DATA[80] + 1) + urlId + decode(DATA[164], DATA[40], 147) + urlValue);
	            } else if(tagName.equals(decode(-DATA[77], DATA[5], DATA[5] | 0x118))) {
	            	// This attribute on the wrapper picks the handler below. When it is absent it
	            	// is null and falls to the last branch.
	            	String apiFramework = parser.getAttributeValue(namespace, decode(DATA[43], DATA[27], 269));
	            	log(decode(DATA[219], DATA[35], 297) + apiFramework);
	            	
	            	if(mediaMap == null) {
	            		mediaMap = new HashMap <String, Object> ();
	            	}
	            	// CompanionAdParser moves into the wrapper and consumes its first element. The
	            	// nextTag after it steps from that element's END_TAG to the wrapper's END_TAG,
	            	// which works only when the wrapper holds that one element.
	            	if(apiFramework != null && apiFramework.equals(decode(-DATA[149], DATA[40], 250))) {
	            		CompanionAdParser companionAd = new CompanionAdParser(parser);
	            		// A later wrapper with the same attribute value replaces this entry.
	            		mediaMap.put(decode(-DATA[149], DATA[40], 250), companionAd);
	            		parser.nextTag();
	            	}else if(apiFramework != null && apiFramework.equals(decode(DATA[49], DATA[288], DATA[288] | 0x82))) {
	            		// Handled the same way as the branch above, under a second decoded key.
	            		CompanionAdParser otherCompanionAd = new CompanionAdParser(parser);
	            		mediaMap.put(decode(DATA[49], DATA[288], DATA[288] | 0x82), otherCompanionAd);
	            		parser.nextTag();
	            	} else {
	            		// Depth of the wrapper's START_TAG. Its END_TAG reports the same depth,
	            		// which the skip loop below uses to stop.
	            		int depth = parser.getDepth();
	            		// For a wrapper with no child elements, this lands on the wrapper's own
	            		// END_TAG. The name check then fails, and the skip loop exits at once.
	            		parser.nextTag();
	            		tagName = parser.getName();
	            		if(tagName != null && tagName.equals(decode(DATA[97], DATA[35], DATA[178]))) {
		            		// Creative does not advance first: it checks the START_TAG the parser
		            		// is already on, then reads that element through to its END_TAG.
		            		Creative creative = new Creative(parser);
		            		mediaMap.put(decode(DATA[76], DATA[52], DATA[186]), creative);
		            		// Steps from the Creative element's END_TAG to the wrapper's END_TAG,
		            		// as in the companion branches.
		            		parser.nextTag();
	            		} else {
	            			// Any other first child is skipped with the rest of the wrapper, so the
	            			// parser ends on the wrapper's END_TAG.
	            			while(parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
	            				// With the wrapper at depth 3, END_TAGs of its descendants report
	            				// depth 4 or more and keep the loop going. The wrapper's END_TAG
	            				// reports 3 and stops it.
	            				parser.next();
	            			}
	            		}
	            	}
	            }
            }
        }
    }


	/**
     * Reads the text of the current element and moves on to its end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        // Locks on the parser object, so the read and the follow-up move form one step for any
        // other code that also synchronizes on this parser.
        synchronized(parser) {
	        // nextText needs the parser on a START_TAG. It returns the element's text, or an empty
	        // string when there is none, and throws XmlPullParserException if the element holds
	        // child elements. On success it leaves the parser on the END_TAG.
	        result = parser.nextText();
	        // Moves on only if nextText left the parser somewhere other than an END_TAG, so every
	        // caller can rely on ending at one.
	        if (parser.getEventType() != XmlPullParser.END_TAG) {
	            parser.nextTag();
	        }
        }
        return result;
    }
    
    /**
     * Turns an attribute value into an int, with 0 for null or for anything Integer.parseInt
     * rejects. For example, "640" gives 640, "-5" gives -5, and "640.5" or " 640" give 0.
     */
    private static int parseIntOrZero(String val) {
    	int result = 0;
    	if(val == null) {
    		return result;
    	}
    	try {
    		result = Integer.parseInt(val);
    	}catch(NumberFormatException e ) {
    		result = 0;
    	}catch (Exception e) {
    		result = 0;
    	}
		return result;
    }
    
    public final String getClickThrough() {
    	// Null when the element that sets adDescription did not appear.
    	return adDescription;
    }
    
    public final List<HashMap<String, String>> getAdUrls () {
    	// Returns the field itself, not a copy. It is null when no URL child appeared.
    	return adUrls;
    }
    
	public final String getImpressionUrl() {
		return impressionUrl;
	}

	
	public final String getClickUrl() {
		return clickUrl;
	}

	public final String getAdTitle() {
		return adTitle;
	}

	//Holds the companion ads and the linear creative.
	public final HashMap<String, Object> getMediaMap() {
		// Returned without copying, so callers see, and can change, the parser's own map.
		return mediaMap;
	}

	/**
	 * Rebuilds an obfuscated string from the encoded table.
	 */
	private static String decode(int base, int length, int offset) {
		// Builds length + 2 bytes. The first is 118 - base, and each later byte is the previous
		// one plus DATA at the next index, starting from offset + 5, minus 1. Example: length 3
		// gives five bytes and reads DATA[offset + 5] through DATA[offset + 8].
		int position = offset + 4;
		byte[] data = DATA;
		int size = length + 2;
		int value = 118 - base;
		byte[] chars = new byte[size];
		int last = size - 1;
		int count;
		if (data == null) {
			value = position + value - 1;
			count = 0;
		} else {
			count = 0;
		}
		while (true) {
			// The cast keeps only the low 8 bits of the running int value.
			chars[count] = (byte) value;
			int next = count + 1;
			if (count == last) {
				// String(byte[], int hibyte) with hibyte 0 maps each byte b to the char b & 0xff,
				// so negative bytes become chars 128 to 255. intern makes equal results share one
				// instance.
				return new String(chars, 0).intern();
			}
			position++;
			value = data[position] + value - 1;
			count = next;
		}
	}
	
    /**
     * Non-static inner class, so it is created with an enclosing XmlParser. It expects the parser
     * on the wrapper's START_TAG, moves to the wrapper's first element itself, and returns with
     * the parser on that element's END_TAG.
     */
    public class CompanionAdParser {
    	/**
    	 * Hides the outer table inside this class: the decode calls and unqualified DATA here use
    	 * these bytes. log, readText and parseIntOrZero still resolve to the outer static methods.
    	 */
    	private static final byte[] DATA = {122, -41, 64, -123, -46, 0, -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21,
                -22, -12, 1, -8, 12, -3, 44, 24, -39, -7, 8, 3, -3, 67, -37, -46, 0, -5, 13, -15, 3, -8, -1, 76, -86, 0,
                15, -4, -10, 0, -7, 5, 69, -71, -19, 15, -11, -8, 68, -19, 15, -11, -8, 10, -74, 1, -6, 0, -3, -14, 56,
                24, -42, -5, -6, -7, 87, -86, 17, -8, 69, -75, -7, 76, -69, -17, 11, 2, -21, 9, -15, 15, 41, 24, -46, 0,
                -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21, -32, 15, -4, -10, 0, -7, 5, -46, 0, -5, 13, -15, 3, -8,
                -1, -17, 11, 2, -21, 9, -15, 15, 15, -39, 7, 9, -46, 0, -5, 13, -15, 3, -8, -1, 76, -54, -32, 15, -4,
                -10, 0, -7, 5, 69, -71, -19, 15, -11, -8, 56, 24, -20, 3, -18, 10, 44, 24, -46, 5, -1, 74, -55, -31, 4,
                48, 24, -31, -14, 15, -14, 6, 67, -87, 1, 4, 48, 24, -32, 15, -4, -10, 0, -7, 5, -46, 0, -5, 13, -15, 3,
                -8, -1, 41, -43, 1, 4, -10, 21, -32, 15, -4, -10, 0, -7, 5, 43, 24, -42, -5, -6, -7, 87, -86, 17, -8,
                69, -75, -7, 76, -37, -46, 0, -5, 13, -15, 3, -8, -1, 76, -86, 0, 15, -4, -10, 0, -7, 5, 43, 24, -32,
                15, -4, -10, 0, -7, 5, 32, -51, 15, -11, -8, -1, 1, -46, 15, -14, 6, 17, -21, -16, 2, -8, 1, 13, -4, 1,
                -6, 0, -3, -14, -45, -10, 30, -19, -21, 2, 56, 24, -14, 5, -1, -8, -21, -16, 2, -8, 1, 13, -4, -46, 0,
                -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21, -22, -12, 1, -8, 12, -3, -45, -10, 30, -19, -21, 2, 12,
                3, -18, 10, 10, -53, -35, 17, -21, 9, 4, 65, -87, 1, 4, 48, 24, 10, -87, 1, 4, 48, 24, -35, 17, -21, 9,
                4, 15, -21, -16, 2, -8, 1, 13, -4, -17, 11, 2, -21, 9, -15, 15, 15, -39, 7, 9, 41, 24, -46, 0, -5, 13,
                -15, 3, -8, -1, 43, -37, -17, 13, -19, -3, 8, -7, 5, 69, -69, -14, 0, -5, 13, -15, 3, -8, -1, 76, -67,
                -5};
    	/**
    	 * Hides the outer seed. Here seed >>> 2 is 28, and seed - 5 is 108.
    	 */
    	private static int seed = 113;
    	private String staticUrl;
    	private String creativeType;
    	private String htmlUrl;
    	private String iframeUrl;
    	private String companionClickThrough;
    	private String altText;
    	/**
    	 * Both are 0 when the attribute is missing or not a plain integer, because parseIntOrZero
    	 * is used.
    	 */
    	private int width;
    	private int height;
    	
    	/**
    	 * Both sets are created lazily and stay null until a matching element appears. As HashSets
    	 * they drop duplicate URLs and keep no order.
    	 */
    	private Set<String> trackingEventMap, companionClickTracking;

		public CompanionAdParser(XmlPullParser parser) throws XmlPullParserException, IOException {
			log(decode(376, DATA[7], DATA[56]));
			parser.nextTag();
			// Fails with XmlPullParserException unless the wrapper's first element has the decoded
			// name.
			parser.require(XmlPullParser.START_TAG, namespace, decode(365, DATA[17], DATA[17] + 2));
			
			// Walks the children of the required element and ends on that element's END_TAG, where
			// the caller's nextTag takes over.
			while (parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String companionTag = parser.getName();
				if(parser.isEmptyElementTag()) {
					log(decode(DATA[332], DATA[61], DATA[25] + 1) + companionTag);
					parser.nextTag();
				} else if(companionTag.equals(decode(seed - 5, DATA[25], DATA[25] - 1))){
					this.width = parseIntOrZero(parser.getAttributeValue(namespace, decode(316, 28, -DATA[79])));
					this.height = parseIntOrZero(parser.getAttributeValue(namespace, decode(266, 27, 60)));
					
					log(decode(152, 26, DATA[211]) + width + decode(DATA[68], DATA[25] - 1, DATA[5]) + height);
					
					// Walks this sized child's children. The loop stops at the sized child's
					// END_TAG, so each branch must end on its own child's END_TAG.
					while(parser.next() != XmlPullParser.END_TAG) {
						if(parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String tagValue = parser.getName();
						if(parser.isEmptyElementTag()) {
							log(decode(DATA[332], DATA[61], DATA[25] + 1) + tagValue);
							parser.nextTag();
						} else if(tagValue.equals(decode(279, DATA[17], seed >>> 2))) {
							htmlUrl = readText(parser);
							log(decode(158, DATA[25] - 1, DATA[25] - 1 + 5) + htmlUrl);
						} else if(tagValue.equals(decode(seed | 0x8c, -DATA[52], DATA[278] - 1))) {
							iframeUrl = readText(parser);
							log(decode(167, DATA[17], DATA[17] | 8) + iframeUrl);
						} else if(tagValue.equals(decode(339, -DATA[52], -DATA[26]))) {
							// The attribute must be read before readText, because after nextText
							// the parser is on the END_TAG, which carries no attributes.
							creativeType = parser.getAttributeValue(namespace, decode(seed + 3, DATA[17], -DATA[167]));
							staticUrl = readText(parser);
							log(decode(352, -DATA[52], -DATA[167]) + creativeType + decode(320, -DATA[52], DATA[5]) + staticUrl);
						} else if(tagValue.equals(decode(310, 26, DATA[17]))) {
							altText = readText(parser);
							log(decode(271, DATA[25], DATA[17]) + altText);
						} else if(tagValue.equals(decode(290, DATA[22], DATA[25] - 1))) {
							companionClickThrough = readText(parser);
							log(decode(DATA[11], DATA[61], DATA[25] - 1) + companionClickThrough);
						} else if(tagValue.equals(decode(DATA[74], DATA[84], DATA[25] - 1))) {
							// Each matching element adds one URL. Repeats collapse in the set.
							String ccText = readText(parser);
							
							if(companionClickTracking == null) {
								companionClickTracking = new HashSet<String> ();
							}
							companionClickTracking.add(ccText);
							log(decode(185, DATA[87], DATA[25] - 1) + ccText);
						} else if(tagValue.equals(decode(240, -DATA[52], DATA[12] - 1))) {
							log(decode(DATA[17], DATA[14], DATA[14] | 0x1c));
							while(parser.next() != XmlPullParser.END_TAG) {
								if(parser.getEventType() != XmlPullParser.START_TAG) {
									continue;
								}
								String cEvent = parser.getName();
								if(parser.isEmptyElementTag()) {
									log(decode(208, DATA[5], DATA[5] | 0x19) + cEvent);
									parser.nextTag();
								} else if(cEvent.equals(decode(178, DATA[25] + 1, DATA[12] - 1))) {
									if(trackingEventMap == null) {
										trackingEventMap = new HashSet<String>();
									}
									// The event attribute is only logged. The set keeps the text
									// alone, so URLs from different events merge together.
									String evTagAttri = parser.getAttributeValue(namespace, decode(52, seed >>> 2, DATA[68] + 1));
									String evTagData = readText(parser);

									log(decode(seed | 0xe, DATA[130], DATA[130] | 0x10) + evTagAttri + decode(333, 26, DATA[5]) + evTagData);
									
									//adding to the set
									trackingEventMap.add(evTagData);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * @return the staticUrl
		 */
		public String getStaticUrl() {
			return staticUrl;
		}


		/**
		 * @return the creativeType
		 */
		public String getCreativeType() {
			return creativeType;
		}


		/**
		 * @return the htmlUrl
		 */
		public String getHtmlUrl() {
			return htmlUrl;
		}


		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}


		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}


		/**
		 * @return the altText
		 */
		public String getAltText() {
			return altText;
		}


		/**
		 * @return companion click through
		 */
		public String getCompanionClickThrough() {
			return companionClickThrough;
		}


		/**
		 * @return the trackingEventMap
		 */
		public Set<String> getTrackingEventMap() {
			return trackingEventMap;
		}


		public Set<String> getCompanionClickTracking() {
			return companionClickTracking;
		}
		
		
		public String getIframeUrl() {
			return iframeUrl;
		}

		/**
		 * Builds 33 - lengthOffset bytes. The first is base + 44, and each later byte is the
		 * previous one minus DATA at the next index, starting from start + 5, minus 2. Example:
		 * lengthOffset 30 gives three bytes and reads DATA[start + 5] and DATA[start + 6].
		 */
		private static String decode(int start, int lengthOffset, int base) {
			int size = 33 - lengthOffset;
			int position = start + 4;
			byte[] data = DATA;
			int value = base + 44;
			byte[] chars = new byte[size];
			int count;
			if (data == null) {
				value = -size + position - 2;
				count = 0;
			} else {
				count = 0;
			}
			while (true) {
				int next = count + 1;
				chars[count] = (byte) value;
				if (next == size) {
					return new String(chars, 0).intern();
				}
				position++;
				value = -data[position] + value - 2;
				count = next;
			}
		}
    }
    
    /**
     * Non-static inner class. It expects the parser already on its START_TAG, because the caller
     * moved there and checked the name, and it returns with the parser on that element's END_TAG.
     */
    public class Creative {
    	/**
    	 * This class's own table, which the decode calls here read instead of the outer one.
    	 */
    	private static final byte[] DATA = {88, 115, -112, -43, 29, 5, -9, -4, 17, 12, -11, 1, -2, -12, 77, -4, 5, -44, 39,
                11, -2, -17, 19, -15, -43, -26, -12, 67, 12, -11, 1, -2, -41, -26, 47, -13, -4, 19, -11, 13, -17, -69,
                46, 19, 12, -8, -43, -26, 19, -5, 1, 10, -79, 67, 9, -3, -6, 8, -75, 84, -12, 10, -3, 6, -14, 1, -72,
                85, -3, -6, -50, -26, 17, -17, 9, 6, 15, -7, -35, 44, -17, 12, -8, 18, -8, 3, -7, -12, 72, -3, 4, -2, 1,
                12, -58, -26, 40, 3, 4, 5, -89, 84, -19, 6, -71, 73, 5, -78, 77, -8, -1, 5, -8, -39, -26, 24, -1, 5, -8,
                -65, 73, -5, -42, -26, 49, -3, -17, 19, -11, 6, -1, -52, -26, -12, 83, -16, -2, 11, -11, 1, 10, -7, -43,
                -26, -12, 77, -12, 23, -54, 39, 11, -2, -17, 19, -15, -43, -26, 17, 17, 1, -10, 5, -7, -71, 73, -6, 12,
                -1, -78, 70, -5, 8, 3, -7, -1, -42, -26, 35, -20, 17, 17, -17, 12, -8, 15, -15, 13, 1, 40, 3, 4, 5, -89,
                84, -19, 6, -71, 73, 5, -78, 67, 15, -13, -4, 19, -11, 13, -17, -43, -26, -12, 65, 18, -3, -11, -2, 17,
                -84, 82, -17, 19, -11, 6, -53, -26, 1, 7, -3, 13, -17, 13, 7, 19, -5, 1, 10, -79, 35, 50, -2, 1, -5, -2,
                -77, 67, 9, -3, -6, 8, -75, 84, -2, -17, 2, 8, -2, 5, -7, -71, 41, -5, -10, -26, -12, 84, 5, -9, -11,
                -43, -26, -12, 23, -54, 39, 11, -2, -17, 19, -15, -4, 5, -44, 39, 11, -2, -17, 19, -15, 19, -5, 1, 10,
                -44, 41, -3, -6, 8, 8, 40, 3, 4, 5, -89, 84, -19, 6, -71, 73, 5, -78, 84, -2, -17, 2, 8, -2, 5, -7, -45,
                -26, 30, -17, 2, 8, -2, 5, -7, -12, 65, 15, -7, -35, 44, -17, 12, -8, 10, 8, -5, -7, -49, -26, -12, 51,
                24, -2, 7, -80, 79, -9, 0, 13, -14, 15, -58, -26, 35, -20, 17, 17, -17, 12, -8, 15, -15, 13, 1, -57,
                -26, -12, 87, -14, -5, 16, -12, -46, -26, 30, -17, 2, 8, -2, 5, -7, -34, 49, -17, 9, 6, -1, -12, 53, -3,
                -9, -15, -26, 17, 17, 1, -10, 5, -7, -71, 35, 47, -13, -4, 19, -11, 13, -17, -69, 68, -3, 19, -19, 5,
                -9, -11, 30, -17, 2, 8, -2, 5, -7, -71, 69, 17, -17, 9, 6, -58, -26, -3, 4, -2, 1, 12, 50, -2, 1, -5,
                -2, -42, 41, -3, -6, 8, -14, -5, 16, -12, 24, -1, 5, -8, -27, 35, 3, -7, -11, -1, -39, 41, -11, 12, -11,
                1, -1, 41, -3, -6, 8, -23, 30, -17, 2, 8, -2, 5, -7, -12, 85, -3, -6, -50, -26, 24, -1, 5, -8, -27, 35,
                3, -7, 14, -5, -12, 8, 5, 6, -19, 8, 5, -45, 50, -3, -11, -2, 17, -34, 15, 19, -11, 6, 26, 12, -1, 5,
                -16, -2, 11, -11, 1, 10, -7, 49, -3, -17, 19, -11, 6, -1, 19, -5, 1, 10, -79, 67, 9, -3, -6, 8, -75, 84,
                -2, -17, 2, 8, -2, 5, -7, -71, 41, -5, -10, -26, 35, -17, 24, -2, 7, -15, 1, 10, -7, -43, -26, -12, 88,
                -11, -1, -39, 41, -11, 12, -11, 1, -1, -42, -26, -8, -2, 7, -1, -9, 0, 13, -14, 15, 5, 5, -10, -5, 1,
                -69, 84, -2, -17, 2, 8, -2, 5, -7, -71, 69, 17, -17, 9, 6, -70, 41, -3, -6, 8, -23, 20, 10, -3, 6, -14,
                1, -12, 68, 1, 7, -3, 13, -17, 13, 7, -63, -26, 7, 11, -2, -17, 19, -15, -12, 66, 7, 11, -2, -17, 19,
                -15, -43, -26};
    	/**
    	 * Hides the outer seed. For example, seed & 0x3c is 36, seed & 0x38 is 32, seed & 0x39 is
    	 * 33, and seed & 0x3f8 is 224.
    	 */
    	private static int seed = 231;
    	private String duration;
    	private IconParser iconParser;
    	private String skipOffSet;
    	private boolean isAdLinearSkipable;
    	/**
    	 * Maps each event attribute value to the set of URLs given for it.
    	 */
    	private HashMap<String, Set<String>> trackingEventMap;
    	private String videoClickThrough;
    	private  List<HashMap<String, String>> videoCustomClickTracking, videoClickTracking;
    	/**
    	 * Keyed by each media element's URL attribute. Each value holds that element's attributes
    	 * and text.
    	 */
    	private HashMap<String, HashMap<String, Object>> mediaFiles;
    	/**
    	 * Stays null unless the parameters child appears.
    	 */
    	private AdParamsParser adParams;
    	
    	public Creative(XmlPullParser parser) throws XmlPullParserException, Exception, Throwable {
    		log(decode(seed & 0x3c, DATA[19], 244));
    		
    		// Checks again that the parser is on a START_TAG with the decoded name before any
    		// attribute is read.
    		parser.require(XmlPullParser.START_TAG, namespace, decode(seed & 0x38, DATA[516], 636));
    		
    		String adSkipOffSet = parser.getAttributeValue(namespace, decode(-DATA[104], DATA[147] - 1, -DATA[94]));
    		// A missing attribute and an empty one both count as not skippable, and skipOffSet
    		// then stays null.
    		if( adSkipOffSet != null && !adSkipOffSet.isEmpty() ) {
    			isAdLinearSkipable = true;
    			skipOffSet = adSkipOffSet;
    			log(decode(DATA[617] + 1, DATA[617], DATA[218]) + isAdLinearSkipable + decode(DATA[350], DATA[8], 298) + skipOffSet);
    		}else{
    			isAdLinearSkipable = false;
    			log(decode(DATA[617] + 1, DATA[617], DATA[218]) + isAdLinearSkipable);
    		}
    		
    		// Walks this element's children. Each branch must end on its child's END_TAG, or the
    		// next END_TAG met would end this loop early.
    		while(parser.next() != XmlPullParser.END_TAG) {
    			if(parser.getEventType() != XmlPullParser.START_TAG) {
    				continue;
    			}
    			String linearTag = parser.getName();
    			// Every child name is logged before it is handled, including empty ones.
    			log(decode(DATA[147], DATA[8], 606) + linearTag);
    			
    			if(parser.isEmptyElementTag()) {
    				log(decode(DATA[516] - 1, DATA[54], 452) + linearTag);
    				parser.nextTag();
    			}else if(linearTag.equals(decode(DATA[4], -DATA[457], 124))) {
    				// The icon wrapper sits at getDepth(). IconParser moves one level down, so the
    				// element it reads is at depth + 1, and that depth bounds the recovery loop.
    				int iconDepth = parser.getDepth() + 1;
    				try {
    					iconParser = new IconParser(parser);
    				}catch (Exception e) {
    					// Any Exception from IconParser, such as NumberFormatException from its
    					// size attributes, is logged here and not rethrown. iconParser then stays
    					// null.
    					AdLog.warn(decode(seed & 0x3c, DATA[19], 483) + e.getMessage());
    					// The rest of the icon is skipped, so the parser ends on its END_TAG as on
    					// success.
    					while(parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > iconDepth) {
    						// If the failure already left the parser on an END_TAG at iconDepth or
    						// shallower, this loop does nothing.
    						parser.next();
    					}
    				}
    				// Steps from the icon element's END_TAG to the wrapper's END_TAG, on success
    				// and after recovery alike.
    				parser.nextTag();
    			}else if(linearTag.equals(decode(DATA[115], DATA[115], 113))) {
    				// A repeated element overwrites the earlier duration.
    				duration = readText(parser);
    				log(decode(DATA[115], DATA[115] - 2, 516) + duration);
    			} else if(linearTag.equals(decode(DATA[96], DATA[83], 263))) {
    				log(decode(61, DATA[51], DATA[124]));
    				while(parser.next() != XmlPullParser.END_TAG ) {
    					if(parser.getEventType() != XmlPullParser.START_TAG) {
    						continue;
    					}
    					String event = parser.getName();
    					if(parser.isEmptyElementTag()) {
    						log(decode(DATA[516] - 1, DATA[54], 342) + event);
    						parser.nextTag();
    					}else if(event.equals(decode(DATA[96], DATA[115], 320))) {
    			    		if(trackingEventMap == null) {
    			    			trackingEventMap = new HashMap<String, Set<String>> ();
    			    		}
    			    		// Read before readText, while the parser is still on the START_TAG.
    			    		String eventAttribute = parser.getAttributeValue(namespace, decode(-DATA[367], -DATA[457], 568));
    			    		String eventValue = readText(parser);
    			    		log(decode(DATA[96], DATA[373], DATA[373] | 0xcd) + eventAttribute + decode(DATA[350], DATA[350] | 0x19, 158) + eventValue);
    			    		
    			    		//If the following condition is true that means the "eventAttribute" is already in the map.
    			    		if(trackingEventMap.containsKey(eventAttribute)) {
    			    			// Example: two events with attribute a and texts u1 and u2 give a
    			    			// mapped to {u1, u2}, and repeating u1 under a adds nothing. A
    			    			// missing attribute is stored under the null key, which HashMap
    			    			// allows.
    			    			Set<String> eventSet = trackingEventMap.get(eventAttribute);
    			    			eventSet.add(eventValue);
    			    		} else {
    			    			Set<String> eventSet = new HashSet<String>();
    			    			eventSet.add(eventValue);
    			    			trackingEventMap.put(eventAttribute, eventSet);
    			    		}
    					}
    				}
    			} else if(linearTag.equals(decode(DATA[617] + 1, DATA[617], 463))) {
    				// Boolean.parseBoolean returns true only for "true" in any letter case. A
    				// missing attribute gives null, and therefore false.
    				boolean isXmlCData = Boolean.parseBoolean(parser.getAttributeValue(namespace, decode(DATA[14] - 1, DATA[147] - 1, 179)));
    				String json = readText(parser);
    				// A JSONException here is not caught. It leaves this constructor and the
    				// XmlParser constructor, unlike failures in the icon branch.
    				adParams = new AdParamsParser(json, isXmlCData);
    				log(decode(DATA[617] + 1, DATA[83], 284) + json + decode(DATA[350], DATA[83], -DATA[104]) + isXmlCData);
    			}else if(linearTag.equals(decode(-DATA[122], (-DATA[122]) >>> 1, 352))){
					while(parser.next() != XmlPullParser.END_TAG) {
						if(parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String vcChildTag = parser.getName();
						
						if(parser.isEmptyElementTag()) {
							log(decode(DATA[516] - 1, DATA[54], 452) + vcChildTag);
							parser.nextTag();
						} else if(vcChildTag.equals(decode(DATA[147], DATA[617], DATA[617] | 8))) {
							videoClickThrough = readText(parser);
							log(decode(-DATA[122], DATA[226], 592) + videoClickThrough);
						} else if(vcChildTag.equals(decode(DATA[147], DATA[22], 170))) {
							// Each click element becomes a map from the id attribute name and the
							// tag name to its values, appended in document order.
							HashMap<String, String > map = new HashMap<String, String> ();
							String idAttri = parser.getAttributeValue(namespace, decode(61, DATA[320], 143));
							String tagValue = readText(parser);
							map.put(decode(61, DATA[320], 143), idAttri);
							map.put(decode(DATA[147], DATA[22], 170), tagValue);
							if(videoClickTracking == null) {
								videoClickTracking = new ArrayList<HashMap<String,String>> ();
							}
							videoClickTracking.add(map);
							log(decode(-DATA[122], DATA[226], 106) + idAttri + decode(DATA[350], DATA[350] | 0x19, 158) + tagValue);
						} else if(vcChildTag.equals(decode(DATA[147], DATA[147] - 2, 201))) {
							// Built the same way as the list above, but for the second decoded tag
							// and stored in a separate list.
							HashMap<String, String> map = new HashMap<String, String> ();
							String idAttri = parser.getAttributeValue(namespace, decode(61, DATA[320], 143));
							String tagValue = readText(parser);
							map.put(decode(61, DATA[320], 143), idAttri);
							map.put(decode(DATA[147], DATA[147] - 2, 201), tagValue);
							if(videoCustomClickTracking == null) {
								videoCustomClickTracking = new ArrayList<HashMap<String,String>>();
							}
							videoCustomClickTracking.add(map);
							log(decode(-DATA[122], DATA[350], DATA[350] | 0x198) + idAttri + decode(DATA[350], DATA[350] | 0x19, 158) + tagValue);
						}
					}
				} else if(linearTag.equals(decode(seed & 0x39, DATA[147] - 1, 152))) {
					// Walks the media element's children. Only children with the matching decoded
					// name are stored.
					while(parser.next()!= XmlPullParser.END_TAG) {
						if(parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String mediaFileTag = parser.getName();
						
						if(parser.isEmptyElementTag()) {
							log(decode(DATA[516] - 1, DATA[9], 544) + mediaFileTag);
							parser.nextTag();
						} else if(mediaFileTag.equals(decode(seed & 0x39, DATA[147], 187))) {
							// All attributes are read before readText moves the parser off the
							// START_TAG.
							String id = parser.getAttributeValue(namespace, decode(61, DATA[320], 143));
							String type = parser.getAttributeValue(namespace, decode(56, DATA[115], DATA[115] | 0x187));
							String mediaFileUrl = parser.getAttributeValue(namespace, decode(DATA[88], DATA[4] - 1, seed & 0x3f8));
							// Numeric attributes use parseIntOrZero, so a missing or malformed
							// value is stored as 0 rather than aborting the parse.
							int width =  parseIntOrZero(parser.getAttributeValue(namespace, decode(-DATA[148], DATA[516] - 1, DATA[63])));
							int height = parseIntOrZero(parser.getAttributeValue(namespace, decode(-DATA[58], -DATA[457], -DATA[457] | 0xa4)));
							int bitrate = parseIntOrZero(parser.getAttributeValue(namespace, decode(60, DATA[516], 206)));
							boolean scalable = Boolean.parseBoolean(parser.getAttributeValue(namespace, decode(-DATA[104], DATA[115], DATA[115] | 0x60)));
							boolean maintainAspectRatio = Boolean.parseBoolean(parser.getAttributeValue(namespace, decode(DATA[211], DATA[39], 142)));
							String apiFramework = parser.getAttributeValue(namespace, decode(DATA[391], DATA[617], DATA[617] | 0x220));
							String deliveryType = parser.getAttributeValue(namespace, decode(55, -DATA[457], 631));
							int minBitrate = parseIntOrZero(parser.getAttributeValue(namespace, decode(DATA[211], DATA[147] - 1, 370)));
							int maxBitrate = parseIntOrZero(parser.getAttributeValue(namespace, decode(DATA[211], DATA[147] - 1, 361)));
							// The element's text is stored alongside its attributes under the
							// tag's own decoded name.
							String data = readText(parser);
							log(decode(seed & 0x39, DATA[147] - 1, 525) + id
									+ decode(DATA[350], DATA[617], DATA[8]) + type
									+ decode(DATA[350], DATA[115], DATA[115] | 0x161) + mediaFileUrl
									+ decode(DATA[350], DATA[350] | 0x15, DATA[350]) + width
									+ decode(DATA[350], DATA[147], 271) + height
									+ decode(DATA[350], DATA[350] | 0x16, 553) + bitrate
									+ decode(DATA[350], DATA[617], 507) + scalable
									+ decode(DATA[350], DATA[373], 430) + maintainAspectRatio
									+ decode(DATA[350], DATA[373], DATA[373] | 0x129) + apiFramework
									+ decode(DATA[350], DATA[147], 614) + deliveryType
									+ decode(DATA[350], DATA[83], 496) + minBitrate
									+ decode(DATA[350], DATA[83], DATA[83] | 0x261) + maxBitrate
									+ decode(DATA[350], DATA[350] | 0x19, 250) + data);
							
							// Numbers and flags are stored boxed, as Integer and Boolean, so
							// callers must cast values by key.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put(decode(61, DATA[320], 143), id);
							map.put(decode(56, DATA[115], DATA[115] | 0x187), type);
							map.put(decode(DATA[88], DATA[4] - 1, seed & 0x3f8), mediaFileUrl);
							map.put(decode(-DATA[148], DATA[516] - 1, DATA[63]), width);
							map.put(decode(-DATA[58], -DATA[457], -DATA[457] | 0xa4), height);
							map.put(decode(60, DATA[516], 206), bitrate);
							map.put(decode(-DATA[104], DATA[115], DATA[115] | 0x60), scalable);
							map.put(decode(DATA[211], DATA[39], 142), maintainAspectRatio);
							map.put(decode(DATA[391], DATA[617], DATA[617] | 0x220), apiFramework);
							map.put(decode(55, -DATA[457], 631), deliveryType);
							map.put(decode(DATA[211], DATA[147] - 1, 370), minBitrate);
							map.put(decode(DATA[211], DATA[147] - 1, 361), maxBitrate);
							map.put(decode(seed & 0x39, DATA[147], 187), data);
							
							if(mediaFiles == null) {
								mediaFiles = new HashMap<String, HashMap<String,Object>> ();
							}
							
							// Keyed by the URL attribute, so two elements with the same value keep
							// only the later map, and a missing attribute goes under the null key.
							mediaFiles.put(mediaFileUrl, map);
						}
					}
				}
    		}
    	}


		/**
		 * @return the duration
		 */
		public String getDuration() {
			return duration;
		}


		/**
		 * @return the iconParser
		 */
		public IconParser getIconParser() {
			return iconParser;
		}


		/**
		 * @return the skipOffSet
		 */
		public String getSkipOffSet() {
			return skipOffSet;
		}


		/**
		 * @return the isAdLinearSkipable
		 */
		public boolean isAdLinearSkipable() {
			return isAdLinearSkipable;
		}


		/**
		 * @return the trackingEventMap
		 */
		public HashMap<String, Set<String>> getTrackingEventMap() {
			return trackingEventMap;
		}


		/**
		 * @return the videoClickThrough
		 */
		public String getVideoClickThrough() {
			return videoClickThrough;
		}


		/**
		 * @return the videoCustomClickTracking
		 */
		public List<HashMap<String, String>> getVideoCustomClickTracking() {
			return videoCustomClickTracking;
		}


		/**
		 * @return the videoClickTracking
		 */
		public List<HashMap<String, String>> getVideoClickTracking() {
			return videoClickTracking;
		}


		/**
		 * @return the mediaFiles
		 */
		public HashMap<String, HashMap<String, Object>> getMediaFiles() {
			return mediaFiles;
		}
		

		/**
		 * @return the adParams
		 */
		public AdParamsParser getAdParams() {
			return adParams;
		}


		public String getId() {
			// Works because Creative is a non-static inner class, so it holds the XmlParser
			// instance that created it.
			return XmlParser.this.adId;
		}

		/**
		 * Builds 32 - lengthOffset bytes. The first is base + 44, and each later byte adds DATA at
		 * successive indexes from 640 - end. Example: end 600 and lengthOffset 29 give three
		 * bytes, adding DATA[40] and then DATA[41].
		 */
		private static String decode(int base, int lengthOffset, int end) {
			int value = base + 44;
			int size = 32 - lengthOffset;
			int position = 639 - end;
			byte[] data = DATA;
			byte[] chars = new byte[size];
			int count;
			if (data == null) {
				count = 0;
				value = position + value;
			} else {
				count = 0;
			}
			while (true) {
				position++;
				chars[count] = (byte) value;
				if (++count == size) {
					return new String(chars, 0).intern();
				}
				value += data[position];
			}
		}
    }


	/**
	 * Thrown by the XmlParser constructor when the root's first child is the error element.
	 * Because it is an IOException, callers catching IOException also catch it.
	 */
	public static class VastException extends IOException {
		private int code;

    	
		public VastException(String message, String code) {
			super(message);
            try {
            	// Integer.parseInt throws NumberFormatException for both null and non-numeric
            	// text, so code stays 0 in either case.
            	this.code = Integer.parseInt(code);
            }catch (NumberFormatException e) {}
			
		}


		/**
		 * @return the code
		 */
		public int getCode() {
			return code;
		}

	}
	
	/**
	 * Thrown when the root's first child is neither of the two names the constructor accepts. It
	 * is also an IOException.
	 */
	public static class InvalidVastXML extends IOException {

		public InvalidVastXML(String detailMessage) {
			super(detailMessage);
		}
		
	}
	
	/**
	 * Non-static inner class. It expects the parser on the icon wrapper's START_TAG, moves to the
	 * wrapper's first element itself, and returns on that element's END_TAG.
	 */
	public class IconParser {
		/**
		 * This class's own table, read only by the decode below.
		 */
		private static final byte[] DATA = {36, -66, -94, -69, 26, 12, -1, -24, 19, -4, 18, -35, 30, -17, 2, 8, -2, 5, -7,
                -12, 65, 15, -7, -35, 44, -17, 12, -8, 18, -8, 3, -7, -49, 15, -7, -35, 44, -17, 12, -8, 18, -8, 3, -7,
                -12, 72, -3, 4, -2, 1, 12, -58, -26, 40, 3, 4, 5, -89, 84, -19, 6, -71, 73, 5, -78, 73, -6, 12, -1, -11,
                9, -3, -6, 8, -49, -26, 26, 12, -1, -24, 19, -4, 18, -35, 30, -17, 2, 8, -2, 5, -7, -45, -26, 15, -13,
                -4, 19, -11, 13, -17, -17, 37, -9, -11, -12, 80, 2, -3, -8, 11, -17, 12, -51, -26, 26, 12, -1, -43, 41,
                -3, -6, 8, -23, 30, -17, 2, 8, -2, 5, -7, 47, -13, -4, 19, -11, 13, -17, -69, 84, 5, -9, -11, -43, 44,
                -7, -1, -76, 53, 29, -6, -50, -26, -41, 31, 4, -10, 11, -11, 6, -1, 26, 12, -1, -78, 78, -13, 12, -8,
                -43, -26, 26, 12, -1, -43, 41, -3, -6, 8, -23, 30, -17, 2, 8, -2, 5, -7, -45, -26, -3, 44, -17, 12, -8,
                -19, 19, 14, -4, 6, -3, -15, 2, -3, 4, -2, 1, 12, 12, -7, -1, 6, 19, 14, -4, 6, -3, -15, 2, -14, -5, 16,
                -12, 33, -19, 19, -11, -6, -17, 19, 14, -4, 6, -3, -15, 2, 26, 12, -1, -78, 67, 9, -3, -6, 8, -75, 84,
                -12, 10, -3, 6, -14, 1, -46, -26, 26, 12, -1, -43, 41, -3, -6, 8, -23, 20, 10, -3, 6, -14, 1, 40, 3, 4,
                5, -89, 84, -19, 6, -71, 73, 5, -78, 73, -6, 12, -1, -52, -26, 2, -3, -8, 11, -17, 12, -40, 31, 4, -10,
                11, -11, 6, -1, 26, 12, -1, -43, 41, -3, -6, 8, 8, -6, 12, -1, -20, -26, 87, -14, -5, 16, -12, -46, -26,
                17, 17, 1, -10, 5, -7, -71, 73, -6, 12, -1, -78, 84, -19, 6, -12, 79, -9, 0, 13, -14, 15, -58, -9, 0,
                13, -14, 15, -12, 68, 17, -3, -17, 19, -11, 6, -1, -52, -12, 51, 33, -19, 19, -11, -6, -67, 82, -13, 14,
                -57, -26, -12, 88, -40, 31, 4, -10, 11, -11, 6, -1, -52, -26, 17, -3, -17, 19, -11, 6, -1, 26, 12, -1,
                -78, 67, 9, -3, -6, 8, -49, -26, 26, 12, -1};
		/**
		 * Hides the outer seed. Here seed & 0xf4 is 48, seed << 1 is 116, seed | 0xc0 is 250, and
		 * seed << 2 is 232.
		 */
		private static int seed = 58;
		private String program;
		private int width;
		private int height;
		private String xPosition;
		private String yPosition;
		private String duration;
		private String offset;
		private String apiFramework;
		
		private String creativeType;
		private String staticUrl;
		private String htmlUrl;
		private String iframeUrl;
		private String iconClickThrough;
		private Set<String> iconClickTracking;
		private Set<String> iconViewTracking; 
		
		public IconParser(XmlPullParser parser) throws XmlPullParserException, IOException {
			log(decode(DATA[118], DATA[15], DATA[367] - 1));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, namespace, decode(seed & 0xf4, DATA[262], DATA[339]));
			
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric value.
			// The exception leaves this constructor and is caught in Creative.
			this.width = Integer.parseInt(parser.getAttributeValue(namespace, decode(DATA[14], DATA[8], 185)));
			this.height = Integer.parseInt(parser.getAttributeValue(namespace, decode(DATA[321], DATA[10], 201)));
			// The remaining attributes are kept as raw strings and are null when absent.
			this.program = parser.getAttributeValue(namespace, decode(DATA[70], DATA[321], seed << 1));
			this.xPosition = parser.getAttributeValue(namespace, decode(DATA[49], DATA[21], 110));
			this.yPosition = parser.getAttributeValue(namespace, decode(DATA[339], DATA[21], seed | 0xc0));
			this.duration = parser.getAttributeValue(namespace, decode(DATA[262] + 1, DATA[219], DATA[10]));
			this.apiFramework = parser.getAttributeValue(namespace, decode(-DATA[7], DATA[5], 369));
			this.offset = parser.getAttributeValue(namespace, decode(DATA[246], DATA[10], seed));
			
			log(	decode(seed & 0xf4, DATA[109], 93) + width + 
						decode(DATA[164] - 1, DATA[195], 358) + height + 
						decode(DATA[164] - 1, DATA[98], 298) + program + 
						decode(DATA[164] - 1, DATA[109], DATA[12]) + xPosition + 
						decode(DATA[164] - 1, DATA[98], DATA[147]) + duration +
						decode(DATA[164] - 1, DATA[70], DATA[70] | 0x176) + apiFramework + 
						decode(DATA[164] - 1, DATA[21], -DATA[1]) + offset );
			
			// Walks the icon element's children and ends on its END_TAG.
			while(parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String iconTagValue = parser.getName();
				log(decode(seed & 0xf4, DATA[98], 242) + iconTagValue);
				if(parser.isEmptyElementTag()) {
					log(decode(-DATA[284], DATA[17], 134) + iconTagValue);
					parser.nextTag();
				} else if(iconTagValue.equals(decode(DATA[101] + 1, DATA[246], 181))) {
					// The attribute is read before readText, while the parser is still on the
					// START_TAG.
					this.creativeType = parser.getAttributeValue(namespace, decode(22, DATA[5], 309));
					this.staticUrl = readText(parser);
					log(decode(seed - 4, DATA[246], 272) + creativeType + decode(DATA[164] - 1, DATA[246], -DATA[117]) + staticUrl);
				} else if(iconTagValue.equals(decode(-DATA[32], DATA[5], 196))) {
					this.htmlUrl = readText(parser);
					log(decode(-DATA[32], DATA[195], 259) + htmlUrl);
				} else if(iconTagValue.equals(decode(seed & 0xf4, DATA[246], 214))) {
					// Stored without the logging the other branches do.
					this.iframeUrl = readText(parser);
				} else if(iconTagValue.equals(decode(seed & 0xf4, DATA[195], 102))) {
					// Walks the click container's children. It stops at the container's END_TAG,
					// which the outer loop's next() then steps past.
					while(parser.next() != XmlPullParser.END_TAG ) {
						if(parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String iconClickTag = parser.getName();
						log(decode(seed & 0xf4, DATA[5], DATA[109]) + iconClickTag);
						if(parser.isEmptyElementTag()) {
							log(decode(-DATA[284], DATA[339], DATA[339] | 0x15d) + iconClickTag);
							parser.nextTag();
						} else if(iconClickTag.equals(decode(seed & 0xf4, DATA[15], 149))) {
							iconClickThrough = readText(parser);
							log(decode(seed & 0xf4, DATA[47], 168) + iconClickThrough);
						} else if(iconClickTag.equals(decode(seed & 0xf4, -DATA[18], 288))) {
							// Each tracking element adds one URL. Duplicates collapse in the set.
							String url = readText(parser);
							
							if(iconClickTracking == null) {
								iconClickTracking = new HashSet<String>();
							}
							
							iconClickTracking.add(url);
							
							log(decode(seed & 0xf4, DATA[17], seed << 2) + url);
						}
					}
				} else if(iconTagValue.equals(decode(seed & 0xf4, DATA[15], DATA[15] | 0x186))){
					// View URLs are collected the same way, into their own lazily created set.
					String url = readText(parser);
					
					if(iconViewTracking == null) {
						iconViewTracking = new HashSet<String>();
					}
					
					iconViewTracking.add(url);
					
					log(decode(seed & 0xf4, DATA[60], DATA[60] | 0x140) + url);
				}
			}
		}
		
		/**
		 * @return the staticUrl
		 */
		public String getStaticUrl() {
			return staticUrl;
		}		

		/**
		 * @return the creativeType
		 */
		public String getCreativeType() {
			return creativeType;
		}

		/**
		 * @return the htmlUrl
		 */
		public String getHtmlUrl() {
			return htmlUrl;
		}

		/**
		 * @return the iframeUrl
		 */
		public String getIframeUrl() {
			return iframeUrl;
		}

		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}
		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}
		/**
		 * @return the iconClickThrough url
		 */
		public String getIconClickThrough() {
			return iconClickThrough;
		}
		/**
		 * @return the iconViewTracking
		 */
		public Set<String> getIconViewTracking() {
			return iconViewTracking;
		}
		/**
		 * @return the iconClickTracking
		 */
		public Set<String> getIconClickTracking() {
			return iconClickTracking;
		}
		/**
		 * @return the duration
		 */
		public String getDuration() {
			return duration;
		}
		/**
		 * @return the offset
		 */
		public String getOffset() {
			return offset;
		}
		/**
		 * @return the xPosition
		 */
		public String getxPosition() {
			return xPosition;
		}
		/**
		 * @return the yPosition
		 */
		public String getyPosition() {
			return yPosition;
		}
		/**
		 * @return the apiFramework
		 */
		public String getApiFramework() {
			return apiFramework;
		}

		/**
		 * @return the program
		 */
		public String getProgram() {
			return program;
		}

		private static String decode(int base, int lengthOffset, int end) {
			// Builds 24 - lengthOffset bytes. The first is 121 - base, and each later byte adds
			// DATA at successive indexes from 402 - end. Example: end 300 and lengthOffset 21 give
			// three bytes, adding DATA[102] and then DATA[103].
			int position = 402 - end;
			int size = 24 - lengthOffset;
			int value = 121 - base;
			byte[] data = DATA;
			byte[] chars = new byte[size];
			int index;
			int count;
			if (data == null) {
				index = position;
				index++;
				value = size + position;
				count = 0;
			} else {
				index = position;
				count = 0;
			}
			while (true) {
				int next = count + 1;
				chars[count] = (byte) value;
				if (next == size) {
					return new String(chars, 0).intern();
				}
				byte step = data[index];
				index++;
				value += step;
				count = next;
			}
		}
	}
	
	/**
	 * Static nested class, so it needs no XmlParser instance. It turns a JSON text into settings,
	 * with a default for each key that is missing or null.
	 */
	public static class AdParamsParser {
		private static final byte[] DATA = {80, 125, 61, 126, 0, 17, 10, -1, 29, -11, 24, 2, 21, -10, 22, 10, 4, 0, 22, 11,
                -8, 0, 17, 0, 22, 8, -1, 16, 37, -20, -3, 26, -3, 17, 0, 10, 0, 8, 9, 22, 8, -3, 22, -5, 20, -3, 20, 5,
                17, -1, 8, 28, 3, 43, -32, 19, 10, 11, -8, 23, 11, 26, 7, 1, 21, -13, 12, 15, -1, 8, 28, 3, 45, -35, 10,
                3, 24, 0, 3, 27, 10, -8, -50, -6, 10, 5, 65, 22, 14, 8, -1, 54, -28, -66, 5, 15, 4, 66, 6, 9, 42, -32,
                6, 5, 23, 6, -3, 24, -8, 26, -3, 3, -61, 1, 66, 13, 20, -15, 29, -4, 51, -20, 5, 11, 8, -3, -3, 10, 3,
                24, 0, 3, 59, -22, -8, 51, -20, 5, 11, 8, -3, 3, 15, -3, 10, -50, -3, 6, 62, -6, 7, 6, -7, 4, 18, 20,
                -56, -4, 66, -3, 10, 3, 24, 0, 3, 59, -22, -8};
		/**
		 * Here seed & 0x177 is 71, seed & 0x17e is 78, seed & 0x3b8 is 136, and seed & 0x173 is
		 * 67.
		 */
		private static int seed = 207;
		private boolean addClose, sdkRedirect;
		private long delay, closeDelay;
		private int doubleClick, contentBar, refreshTime, closeRefreshTime, clickRefreshTime ;
		private int tagTypeContentbar, tagTypeEndcard;
		private String adparams, cicon, videoPlayerBg, adtype;
		/**
		 * The initial values on these fields are always overwritten in the constructor, which
		 * applies the same numbers when a key is missing.
		 */
		private int playerHeight = 180;
		private int contentBarHeight = 50;
		private int enableIframe = 0;
		private String trackUrl;
		
		public AdParamsParser(String data, boolean isXmlCData) throws JSONException {
			if(isXmlCData) {
	        	// String.replaceAll treats each first argument as a regular expression and each
	        	// second as a replacement in which $ and \ are special. The five replacements run
	        	// in order, so later patterns see the output of earlier ones.
	        	data = data.replaceAll(decode(DATA[16], DATA[16] | 0x88, DATA[16]), decode(DATA[16], DATA[8], DATA[4]))
	        			.replaceAll(decode(DATA[16], DATA[16] | 0x49, DATA[47]), decode(DATA[47], DATA[8], DATA[4]))
	        			.replaceAll(decode(DATA[16], 88, DATA[47]), decode(DATA[4], DATA[154], DATA[4]));
	        	data = data.replaceAll(decode(DATA[16], 107, DATA[52]), decode(DATA[31], 34, DATA[4]));
	        	data = data.replaceAll(decode(DATA[16], DATA[16] | 0x93, DATA[52]), decode(DATA[51], 34, DATA[4]));
			}
			// Throws JSONException if the text, after any replacements, is not a JSON object.
			JSONObject json = new JSONObject(data);
			// isNull is true when the key is missing or holds JSON null, and either case takes the
			// default. Otherwise the typed getter runs and throws JSONException if the value
			// cannot be read as that type.
			adtype  = json.isNull(decode(DATA[148] + 1, 146, DATA[47])) ? null : json.getString(decode(DATA[148] + 1, 146, DATA[47]));
			// The three refresh settings each default to 45.
			refreshTime  = json.isNull(decode(DATA[0], 34, DATA[6])) ? 45 : json.getInt(decode(DATA[0], 34, DATA[6]));
			closeRefreshTime = json.isNull(decode(DATA[86], 144, DATA[11])) ? 45 : json.getInt(decode(DATA[86], 144, DATA[11]));
			clickRefreshTime = json.isNull(decode(DATA[86], DATA[8], DATA[52])) ? 45 : json.getInt(decode(DATA[86], DATA[8], DATA[52]));
			// Defaults to true when the key is missing or null.
			sdkRedirect  = json.isNull(decode(seed & 0x177, DATA[11], DATA[88])) ? true : json.getBoolean(decode(seed & 0x177, DATA[11], DATA[88]));
			// Read as a long, with 500 as the default.
			delay  = json.isNull(decode(DATA[86], DATA[27], DATA[11])) ? 500 : json.getLong(decode(DATA[86], DATA[27], DATA[11]));
			doubleClick  = json.isNull(decode(DATA[86], DATA[7], DATA[52])) ? 0 : json.getInt(decode(DATA[86], DATA[7], DATA[52]));
			// Read as an int and multiplied by 1000L, so 3 becomes 3000. The default 1000L is
			// already on that scale, and multiplying in long cannot overflow for any int.
			closeDelay  = json.isNull(decode(DATA[86], -DATA[54], DATA[11])) ? 1000L : json.getInt(decode(DATA[86], -DATA[54], DATA[11])) * 1000L;
            // Defaults to true, like sdkRedirect.
            addClose  = json.isNull(decode(DATA[148] + 1, 93, DATA[62])) ? true : json.getBoolean(decode(DATA[148] + 1, 93, DATA[62]));
            contentBar  = json.isNull(decode(DATA[86], 154, DATA[38])) ? 0 :  json.getInt(decode(DATA[86], 154, DATA[38]));
            adparams  = json.isNull(decode(DATA[148] + 1, 100, DATA[62])) ? null :  json.getString(decode(DATA[148] + 1, 100, DATA[62]));
            cicon  = json.isNull(decode(DATA[86], seed & 0x3b8, DATA[16])) ? null : json.getString(decode(DATA[86], seed & 0x3b8, DATA[16]));
            videoPlayerBg  = json.isNull(decode(84, 82, DATA[98])) ? null : json.getString(decode(84, 82, DATA[98]));
            tagTypeContentbar  = json.isNull(decode(seed & 0x177, DATA[148] + 1, DATA[88])) ? 0 : json.getInt(decode(seed & 0x177, DATA[148] + 1, DATA[88]));
            tagTypeEndcard  = json.isNull(decode(seed & 0x177, DATA[72] - 1, DATA[19])) ? 0 : json.getInt(decode(seed & 0x177, DATA[72] - 1, DATA[19]));
            // The defaults 180 and 50 match the field initializers, so a missing key leaves the
            // same value.
            playerHeight = json.isNull(decode(seed & 0x17e, (seed & 0x17e) | 0x20, DATA[19])) ? 180 : json.getInt(decode(seed & 0x17e, (seed & 0x17e) | 0x20, DATA[19]));
            contentBarHeight = json.isNull(decode(DATA[86], DATA[86] | 0x38, DATA[67])) ? 50 : json.getInt(decode(DATA[86], DATA[86] | 0x38, DATA[67]));
            enableIframe  = json.isNull(decode(seed & 0x173, DATA[154], DATA[19])) ? 0 :  json.getInt(decode(seed & 0x173, DATA[154], DATA[19]));
            // Null when missing. The other string settings follow the same rule.
            trackUrl = json.isNull(decode(82, DATA[91] + 1, DATA[25])) ? null : json.getString(decode(82, DATA[91] + 1, DATA[25]));
		}
		
		/**
	     * @return the adtype
	     */
	    public String getAdtype() {
		    return adtype;
	    }
		
		/**
		 * @return the params
		 */
		public String getAdparams() {
			return adparams;
		}
		
		/**
		 * @return the Redirect
		 */
		public boolean isSdkRedirect() {
			return sdkRedirect;
		}

		/**
		 * Null when the JSON had no value for this key.
		 */
		public String getVideoPlayerBG() {
	        return videoPlayerBg;
        }
		
		public String getCicon() {
	        return cicon;
        }
		
		/**
		 * @return the delay
		 */
		public long getDelay() {
			return delay;
		}

		/**
		 * @return the refreshTime
		 */
		public int getRefreshTime() {
			return refreshTime;
		}

		/**
		 * @return the closeRefreshTime
		 */
		public int getCloseRefreshTime() {
			return closeRefreshTime;
		}

		/**
		 * @return the clickRefreshTime
		 */
		public int getClickRefreshTime() {
			return clickRefreshTime;
		}

		/**
		 * @return the doubleClick
		 */
		public int getDoubleClick() {
			return doubleClick;
		}

		/**
		 * @return the closeDelay
		 */
		public long getCloseDelay() {
			return closeDelay;
		}

		/**
		 * @return the addClose
		 */
		public boolean isAddClose() {
			return addClose;
		}

		/**
		 * @return the contentBar
		 */
		public int getContentBar() {
			return contentBar;
		}
		
		/**
	     * @return the tagTypeContentbar
	     */
	    public int getTagTypeContentbar() {
		    return tagTypeContentbar;
	    }
	    
	    /**
	     * @return the tagTypeEndcard
	     */
	    public int getTagTypeEndcard() {
		    return tagTypeEndcard;
	    }
	    
	    /**
	     * 180 unless the JSON set another value.
	     */
	    public int getPlayerHeight() {
	        return playerHeight;
        }
	    
	    /**
	     * 50 unless the JSON set another value.
	     */
	    public int getContentBarHeight() {
	        return contentBarHeight;
        }
	    
	    /**
	     * 0 unless the JSON set another value.
	     */
	    public int getEnableIframe() {
	        return enableIframe;
        }
	    
	    public String getTrackUrl() {
	    	return trackUrl;
	    }

		/**
		 * Builds length + 1 bytes. The first is base + 34, and each later byte is the previous one
		 * minus DATA at the next index, starting from start + 5, plus 9. Example: length 2 gives
		 * three bytes and reads DATA[start + 5] and DATA[start + 6].
		 */
		private static String decode(int base, int start, int length) {
			int value = base + 34;
			int position = start + 4;
			int size = length + 1;
			byte[] data = DATA;
			byte[] chars = new byte[size];
			int last = size - 1;
			int count;
			if (data == null) {
				count = 0;
				value = -last + value + 9;
			} else {
				count = 0;
			}
			while (true) {
				position++;
				chars[count] = (byte) value;
				if (count == last) {
					return new String(chars, 0).intern();
				}
				count++;
				value = -data[position] + value + 9;
			}
		}
	}
}
