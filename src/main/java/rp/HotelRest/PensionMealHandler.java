/*
 * SAX callback that turns each ROW element into one PensionMeal. Every attribute of the start tag
 * goes to lines.addAtribute, and the end tag commits the line with addLine, so rows are collected
 * in document order. Other elements and text are ignored.
 */
package rp.HotelRest;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PensionMealHandler  extends DefaultHandler {

	public PensionMealLines lines = new PensionMealLines();
	
	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, 
			String name, Attributes attributes) 
					throws SAXException 
			{
		// An exception here, such as a non-numeric count, ends the attribute loop for this row,
		// yet endElement still appends the partly filled line.
		try
		{
			if (localName.equals("ROW"))
			{
				for (int i = 0; i < attributes.getLength(); i++)
				{
					lines.addAtribute(attributes.getLocalName(i), attributes.getValue(i));
				}
			}
		}
		catch (Exception ex)
		{
			Log.d("err", ex.getMessage());
		}
	}
	@Override
	public void endElement (String uri, String localName,  String name) throws SAXException 
	{
		try
		{
			if (localName.equals("ROW"))
			{
				lines.addLine();
			}
		}
		catch (Exception ex)
		{
			Log.d("err", ex.getMessage());
		}
	}

}
