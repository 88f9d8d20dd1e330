/*
 * Builds an in-memory tree from XML with an XmlPullParser. Each element reads its name and
 * attributes, then its text or its child elements, constructing one child XmlElement per nested
 * start tag on the same parser. The document is therefore walked once, depth first, and each child
 * gets a parent link. Lookups by name or by the last dot-separated part of the "type" attribute
 * return the first match, ignoring case.
 */
package com.sydavia.camejovenjabcg;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlElement implements Serializable {
    
    private static final String TAG = "Element";
	
	private XmlElement mParent;
	
	private ArrayList<XmlElement> mChildren = new ArrayList<XmlElement>();
	private HashMap<String, String> mAttributes = new HashMap<String, String>();
	private String mName = "";
	private String mText = "";
	
	/**
	 * Parse errors are only logged here, leaving whatever was read so far in place.
	 */
	public XmlElement(String xmlString) {
		try {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xml = factory.newPullParser();

	        xml.setInput(new StringReader(xmlString));
	        
	        parse(xml);
		} catch (XmlPullParserException e) {
            Log.e(TAG, "Error when parsing " + mName + " in the xml: " + e.getLineNumber());
        }
	}
	
	/**
	 * The parser must sit on this element's start tag; it is left on the matching end tag. A parse
	 * error is passed on, so the parent stops reading too.
	 */
	public XmlElement(XmlPullParser xml) throws XmlPullParserException {
		parse(xml);
	}
	
	private void parse(XmlPullParser xml) throws XmlPullParserException {
		try {
			int event = xml.getEventType();
			// At the start of the document, skip ahead to the first start tag.
			if (event == XmlPullParser.START_DOCUMENT) {
				while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
					event = xml.next();			
				}
			}
	        if (event != XmlPullParser.START_TAG) {
	            throw new XmlPullParserException("Input not positioned at a start tag.");
	        }
	        
	        mName = xml.getName();
	        
	        for (int i = 0; i < xml.getAttributeCount(); i++) {
	        	mAttributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
	        }
	        
	        getTextOrChildren(xml);
	        
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Error when parsing " + mName + " in the xml: " + e.getLineNumber());
			// Rethrown so that the parent's child loop stops as well.
			throw e;
		} catch (IOException e) {
			// An I/O error, by contrast, is only printed and leaves the element partly filled.
			e.printStackTrace();
		}
	}
	
	private void getTextOrChildren(XmlPullParser xml) throws XmlPullParserException, IOException {
		
		// In XmlPullParser a matching end tag has the same depth as its start tag, and children
		// are one deeper.
		int currentDepth = xml.getDepth();
		
		// Iterate until the matching end tag is reached.
		while (xml.getEventType() != XmlPullParser.END_TAG) {
		    // nextToken, unlike next, reports CDATA and entity references as their own events.
		    xml.nextToken();
			switch (xml.getEventType()) {
				case XmlPullParser.TEXT:
					if (!xml.isWhitespace()) {
						// Text pieces are joined, and whitespace-only runs such as indentation are
						// dropped.
						mText = mText.concat(xml.getText());
					}
					break;
				case XmlPullParser.START_TAG:
					// Get children elements.
					while (xml.getDepth() > currentDepth) {
						if (xml.getEventType() == XmlPullParser.START_TAG) {
							XmlElement newElement = new XmlElement(xml);
							mChildren.add(newElement);
							newElement.setParent(this);
						} else {
						    // nextTag skips only whitespace and throws on other text, so an
						    // element holds either text or children; text after its last child is
						    // never read.
						    xml.nextTag();
						}
					}
					break;
				case XmlPullParser.CDSECT:
				    // A CDATA section replaces any text gathered before it instead of being
				    // appended.
				    mText = xml.getText();
				    break;
				case XmlPullParser.END_DOCUMENT:
				    // The document ended before this element's end tag.
				    throw new XmlPullParserException("Unexpected end of document.");
				case XmlPullParser.ENTITY_REF:
				    // An entity the parser does not know, such as &nbsp;, has no text.
				    if (xml.getText() != null) {
				        mText = mText.concat(xml.getText());
				    }
				    break;
			}
		}
		
	}
	
	/********** GETTERS **************/
	
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}
	
	public int numOfChildren() {
		return mChildren.size();
	}
	
	public XmlElement getChild(int index) {
		// An index at or past the end returns null.
		return (index < mChildren.size())? mChildren.get(index) : null;
	}
	
	public XmlElement getChildByName(String name) {
		XmlElement result = null;
		
		for (XmlElement child : mChildren) {
			if (child.mName.equalsIgnoreCase(name)) {
				result = child;
				break;
			}
		}
		
		return result;
	}
	
	public XmlElement getChildByType(String type) {
	    XmlElement result = null;
        
        for (XmlElement child : mChildren) {
            // Every child compared must have a "type" attribute, because getType reads it.
            if (child.getType().equalsIgnoreCase(type)) {
                result = child;
                break;
            }
        }
        
        return result;
	}
	
	/**
	 * Gets all the children of the element.
	 */
	public ArrayList<XmlElement> getChildren() {
		return mChildren;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getText() {
		return (mText == null)? "" : mText;
	}
	
	public String getTextFromChild(String nodeName) {
		XmlElement child = getChildByName(nodeName);
		return (child == null)? null : child.getText();
	}
	
	public String getType() {
	    String fullType = getAttribute("type");
	    // E.g. "com.x.Button" gives "Button"; with no dot lastIndexOf returns -1, so the whole
	    // value is returned.
	    return fullType.substring(fullType.lastIndexOf(".") + 1);
	}
	
	public XmlElement getParent() {
		return mParent;
	}
	
	/********* SETTERS *****************/
	
	public void setParent(XmlElement parentNode) {
		mParent = parentNode;
	}
	
	/**
	 * Also sets the parent link, matching what parsing does for each child.
	 */
	public void addChild(XmlElement child) {
		mChildren.add(child);
		child.setParent(this);
	}

    @Override
    public String toString() {
        return mName;
    }
}
