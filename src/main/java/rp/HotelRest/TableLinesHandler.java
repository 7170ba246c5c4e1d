/*
 * Collects rows from the table-list XML into one TableLines as a SAX parse runs. At the start of
 * each ROW element every attribute is passed to lines by local name and then calcTM runs on the
 * accumulated values; at the end of that ROW, addLine commits it. All other elements and character
 * data are ignored. Exceptions inside a row are caught and logged, so parsing goes on with the
 * next row.
 */
package rp.HotelRest;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TableLinesHandler extends DefaultHandler {

    /**
     * Public so the caller can take the result after parse returns.
     */
    public TableLines lines;

    public TableLinesHandler(){
        lines = new TableLines();
    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        try {
            if (localName.equals("ROW")) {
                // Extract an Attribute
                for (int i = 0; i < atts.getLength(); i++) {
                    lines.addAtribute( atts.getLocalName(i), atts.getValue(i));
                }
                // Runs only after all of this row's attributes are stored, so it sees the complete
                // row.
                lines.calcTM();
            }
        } catch (Exception e) {
            Log.d("err", e.getMessage());
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        try {
            if (localName.equals("ROW")) {
                // Committing at the end tag pairs each addLine with the attributes gathered at
                // that ROW's start tag.
                lines.addLine();
            }
        } catch (Exception e) {
            Log.d("err", e.getMessage());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }
}
