/*
 * Builds an OrderLines from an XML stream: each ROW start tag hands its attributes to addAtribute,
 * and each ROW end tag commits the line with addLine. Errors are logged and dropped, so one bad
 * attribute stops the rest of that row's attributes while the row is still committed.
 */
package rp.HotelRest;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrderLinesHandler extends DefaultHandler {

	/**
	 * The result, complete once parsing ends.
	 */
	public  OrderLines lines = new OrderLines();
	public OrderLinesHandler() {
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		try {
			if ( localName.equals("ROW") )
				lines.addLine();
		} catch (Exception e) {
			Log.d("err",e.getMessage());
		}

	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// localName contains the local name

		try {
			if (localName.equals("ROW")) {
				for (int i = 0; i < atts.getLength(); i++) {
					lines.addAtribute(atts.getLocalName(i), atts.getValue(i));
				}
			}
		} catch (Exception e) {
			Log.d("err", e.getMessage());
		}
	}

}
