/*
 * Turns a SAX stream into rooms. On each ROW start tag every attribute goes to addAtribute, and
 * the matching end tag commits the row with addLine. Other elements and text are ignored.
 */
package rp.HotelRest;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RoomLinesHandler extends DefaultHandler {
	
	public RoomLines lines = new RoomLines();

	@Override
	public void startDocument() throws SAXException {
	
	}
	
	@Override
	public void endDocument() throws SAXException {
	 
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		 
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// An exception, such as one from a bad number, stops the row's remaining attributes and is
		// only logged; the end tag still commits whatever was set.
		try {
			if (localName.equals("ROW")) {
				
				for (int i = 0; i < attributes.getLength(); i++) {
				
					String name = attributes.getLocalName(i);
					String value = attributes.getValue(i);
					
					lines.addAtribute(name, value);
				}
			}
			
		} catch (Exception e) {
			Log.d("err", e.getMessage());
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		try {
			if (localName.equals("ROW")) {
				
				lines.addLine();
			}
			 
		} catch (Exception e) {
			Log.d("err", e.getMessage());
		}
	}
}
