/*
 * Fetches song metadata as XML over HTTP for an artist and title, and copies the track title,
 * artist name, album title, lyric and some image URLs into public fields. getData builds the query
 * URL, sets up a namespace-aware SAX parser with this object as its handler, and parses the
 * response. startElement records the most recent track, artist or album element and any size
 * attribute, characters gathers the text, and endElement routes that text into a field according
 * to that context. Nothing clears the fields between calls, so values from an earlier lookup
 * remain unless the new response replaces them.
 */
package br.com.raltator.android.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class RaltatorXMLParser extends DefaultHandler {

    private static final String TAG = "WN Infomusic XMLParser";

	/**
	 * Text of the element being read. It is reset at every start tag and appended to by
	 * characters, so at an end tag it holds only the text since the latest start tag.
	 */
	private String current_string_value;
	
	/**
	 * Lowercased name of the most recently opened track, artist or album element. It stays set
	 * until another of these opens, and endElement reads it for title, name and image elements.
	 */
	private String current_entity;
	/**
	 * Set only when an element's first attribute is named size; otherwise it keeps its previous
	 * value.
	 */
	private String image_size;
	
    public String track_title;
    public String artist_name;
    public String album_title;

    public String album_imageextralarge;
    // Empty, not null, when the response has no large album image, so the artist's image is used.
    public String album_imagelarge = "";

    public String artist_imageextralarge;

    /**
     * Empty until a lyric element is read.
     */
    public String track_lyric = "";
	
    @Override
    public void startDocument() {

    }

    @Override
    public void endDocument() {
    	// do nothing
    }

    @Override
    public void startElement(String uri, String elementName,
        String qName, Attributes atts) {

        // Names are compared in lower case, so "Track" and "TRACK" also set the context; no other
        // element changes it.
        switch (elementName.toLowerCase(Locale.getDefault())) {
	        case "track":
	        case "artist":
	        case "album":
	        	current_entity = elementName.toLowerCase(Locale.getDefault());
	        	break;
        }
        
        // Only the first attribute is checked, by qualified name, so a size attribute in any other
        // position is not seen.
        if (atts.getLength() > 0 && atts.getQName(0).equals("size"))
        	image_size = atts.getValue("size");
        
    	current_string_value = "";        
    }

    @Override
    public void endElement(String uri, String elementName,
        String qName) {

        switch (elementName.toLowerCase(Locale.getDefault())) {
        
        	// A title is kept only under track or album context; a title under artist is dropped.
        	case "title":
        		if (current_entity.equals("track"))
                {
        			track_title = current_string_value;
        			Log.i(TAG, "Track title = " + track_title);
                }
        		if (current_entity.equals("album"))
                {
        			album_title = current_string_value;
        			Log.i(TAG, "Album title = " + album_title);
    			}
        		break;               
        	case "name":
        		if (current_entity.equals("artist"))
                {
        			artist_name = current_string_value;
        			Log.i(TAG, "Artist name = " + current_string_value);
    			}
        		break;               
        	// The lyric is stored whatever the current context.
        	case "lyric":
        		track_lyric = current_string_value;
        		break;               
        	// For example, <album><image size="large">u</image> sets album_imagelarge to u. Only
        	// artist extralarge and album large and extralarge are kept in fields; the other sizes
        	// go into locals and are dropped.
        	case "image":
        		if (current_entity.equalsIgnoreCase("artist"))
            	{
        			if (image_size.equalsIgnoreCase("small"))
        			{
    	        		String artist_imagesmall = current_string_value;
    	                Log.i(TAG, "artist_imagesmall = " + artist_imagesmall);
					}
        			if (image_size.equalsIgnoreCase("medium"))
        			{
    	        		String artist_imagemedium = current_string_value;
    	                Log.i(TAG, "artist_imagemedium = " + artist_imagemedium);
					}
        			if (image_size.equalsIgnoreCase("large"))
        			{
    	        		String artist_imagelarge = current_string_value;
    	                Log.i(TAG, "artist_imagelarge = " + artist_imagelarge);
					}
        			if (image_size.equalsIgnoreCase("extralarge"))
        			{
    	        		artist_imageextralarge = current_string_value;
    	                Log.i(TAG, "artist_imageextralarge = " + artist_imageextralarge);
					}
        			if (image_size.equalsIgnoreCase("mega"))
        			{
    	        		String artist_imagemega = current_string_value;
    	                Log.i(TAG, "artist_imagemega = " + artist_imagemega);
					}
				}
	        	if (current_entity.equalsIgnoreCase("album"))
				{                
    	        	if (image_size.equalsIgnoreCase("small"))
    	        	{
    	        		String album_imagesmall = current_string_value;
					}
    	        	if (image_size.equalsIgnoreCase("medium"))
    	        	{
    	        		String album_imagemedium = current_string_value;
					}
    	        	if (image_size.equalsIgnoreCase("large"))
    	        	{
    	        		album_imagelarge = current_string_value;
					}
    	        	if (image_size.equalsIgnoreCase("extralarge"))
    	        	{
    	        		album_imageextralarge = current_string_value;
					}
    	        	if (image_size.equalsIgnoreCase("mega"))
    	        	{
    	        		String album_imagemega = current_string_value;
					}
				}
        		break;
        }
    }

    @Override
    public void characters(char ch[], int start, int length){

    	// Tabs, backslashes and double quotes are removed, so the characters a"b\c become abc.
    	String currText = "";
    	
        for (int i = start; i < (start+length); i++){
    		switch (ch[i])
    		{
	    		case '\t':
	    		case '\\':
	    		case '"':
	    			break;
	    		default:
	    			currText += ch[i];
    		}
      	}
      	
      	// A parser may deliver one element's text over several calls, so each piece is appended
      	// rather than assigned.
      	if (currText.length() > 0) {
      		current_string_value += currText;
      	}
    }
        
    public boolean getData(String artist, String title)
    {
    	// Set to true only once parse returns without an exception.
    	boolean retrieved = false;

        Log.i(TAG, "Retrieving music data for " + artist + " - " + title);
    	
    	try
    	{
            // System property read by XMLReaderFactory; it is set for the whole process.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        	SAXParserFactory parseFactory = SAXParserFactory.newInstance();
        	// Element names are matched on the local name, which a parser that is not
        	// namespace-aware leaves empty.
        	parseFactory.setNamespaceAware(true);

			SAXParser xmlParser = parseFactory.newSAXParser();

        	XMLReader xmlIn = xmlParser.getXMLReader();

        	// Do not resolve external entities from the downloaded XML
        	try {
        		// A reader that does not support these features throws SAXException, which is
        		// ignored so parsing still goes ahead.
        		xmlIn.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		xmlIn.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (SAXException ignored) {
        	}

        	// Registers this object so the parse callbacks fill its fields.
        	xmlIn.setContentHandler(this);
        	
        	String infomusic_url = "http://metadata.example/?metadata=";
        	
			// Artist and title are encoded as one query value, so "A B" and "C" give "A+B+-+C".
			URL xmlURL = new URL(infomusic_url + URLEncoder.encode(artist + " - " + title, "UTF-8"));

	        Log.i(TAG, "Retrieving music info: " + xmlURL);

			URLConnection xmlConn = xmlURL.openConnection();

			InputStreamReader xmlStream = new InputStreamReader(xmlConn.getInputStream());

			// try-with-resources closes the reader and the connection stream beneath it, even when
			// parsing fails.
			try (BufferedReader xmlBuff = new BufferedReader(xmlStream)) {
				if(!(xmlBuff.equals(null)))
				{
					// Parsing runs every callback on this thread before it returns.
					xmlIn.parse(new InputSource(xmlBuff));
					retrieved = true;
				}
			}
    	}
    	catch (SAXException se)
    	{
            // Each failure is only logged, and the method returns false.
            Log.e(TAG, "SAX Error " + se.getMessage());
    	}
    	catch (IOException ie)
    	{
            Log.e(TAG, "Input Error " + ie.getMessage());
    	}
    	catch (Exception oe)
    	{
            Log.e(TAG, "Unspecified Error " + oe.getMessage());
    	}

        return retrieved;
    } 
    	
}
