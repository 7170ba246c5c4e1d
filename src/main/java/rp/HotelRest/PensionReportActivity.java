/*
 * Shows a report of pension meal entitlements fetched from the configured server. onCreate binds
 * the summary text views and starts a background download. The download builds the request from
 * saved preferences, parses the XML reply into PensionMealLines and stores it in reportLines. Back
 * on the UI thread, onPostExecute sums breakfast, lunch and dinner counts into the ir fields and
 * derives differences and percentages. It then fills the summary cells and appends one table row
 * per meal line. refreshList checks iAmSending, which the task sets while downloading.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PensionReportActivity extends Activity {
	public PensionMealLines reportLines;
	/**
	 * Each ir field feeds the text view with the matching name, for example ir2br shows in r2br.
	 * They are filled in onPostExecute.
	 */
	private int ir2br;
	private int ir4br;
	private int ir5br;
	private int ir3br;
	private int ir6br;
	private int ir2lu;
	private int ir4lu;
	private int ir5lu;
	private int ir3lu;
	private int ir6lu;
	private int ir2di;
	private int ir4di;
	private int ir5di;
	private int ir3di;
	private int ir6di;
	private TextView r2br;
	private TextView r2lu;
	private TextView r2di;
	private TextView r3br;
	private TextView r3lu;
	private TextView r3di;
	private TextView r4br;
	private TextView r4lu;
	private TextView r4di;
	private TextView r5br;
	private TextView r5lu;
	private TextView r5di;
	private TextView r6br;
	private TextView r6lu;
	private TextView r6di;
	private TableLayout resultTable; 
    private DefaultHttpClient client;
    private HttpPost httppost;
    private URL sendUrl;
    private URL feedUrl;
    /**
     * Set and cleared inside doInBackground and read by refreshList.
     */
    private boolean iAmSending;
    
    private List<BasicNameValuePair> nvps;
    private HttpResponse response;
    private HttpEntity responseEntity;
    private String host;
    private String protocol;
    private int port;
    private String file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pensionreportactivity);
		
        
        r2br = (TextView) findViewById(R.id.prpaR2Breakfast);
        r2lu = (TextView) findViewById(R.id.prpaR2Lunch);
        r2di = (TextView) findViewById(R.id.prpaR2Dinner);
        r3br = (TextView) findViewById(R.id.prpaR3Breakfast);
        r3lu = (TextView) findViewById(R.id.prpaR3Lunch);
        r3di = (TextView) findViewById(R.id.prpaR3Dinner);
        r4br = (TextView) findViewById(R.id.prpaR4Breakfast);
        r4lu = (TextView) findViewById(R.id.prpaR4Lunch);
        r4di = (TextView) findViewById(R.id.prpaR4Dinner);
        r5br = (TextView) findViewById(R.id.prpaR5Breakfast);
        r5lu = (TextView) findViewById(R.id.prpaR5Lunch);
        r5di = (TextView) findViewById(R.id.prpaR5Dinner);
        r6br = (TextView) findViewById(R.id.prpaR6Breakfast);
        r6lu = (TextView) findViewById(R.id.prpaR6Lunch);
        r6di = (TextView) findViewById(R.id.prpaR6Dinner);  
        resultTable = (TableLayout) findViewById(R.id.prpaTable);      
		
		refreshList();
	}
	
	/**
	 * Blanks all fifteen summary cells so old figures are not shown while a new download runs.
	 */
	private void  ClearFields()
	{
		r2br.setText(""); r2lu.setText(""); r2di.setText("");
		r3br.setText(""); r3lu.setText(""); r3di.setText("");
		r4br.setText(""); r4lu.setText(""); r4di.setText("");
		r5br.setText(""); r5lu.setText(""); r5di.setText("");
		r6br.setText(""); r6lu.setText(""); r6di.setText("");
	}
	
    private void refreshList() {
		if (!iAmSending)
		{
			setTitle("Please wait - Περιμένετε");
			ClearFields();
			new GetRoomsAsync().execute();
            
		}	
	}

    /**
     * Any failure, such as a port that is not a number, falls back to an empty host and port 0, so
     * URL construction still gets values.
     */
    private void loadPrefs() {
   try {
         host = Prefs.getServer(this);
         port = Integer.parseInt(Prefs.getPort(this));
         protocol = "http";
   } catch (Exception e) {
         host = "";
         port = 0;
         protocol = "http";
   }
    }    
	
	/**
	 * User name and password are percent-encoded with Uri.encode, while the posto preference is
	 * appended as it is.
	 */
	private String file()
    {
        return  "/getPage.html?" + 
				"u=" + Uri.encode(Prefs.getUserName(this)) + "&" +
				"p=" + Uri.encode(Prefs.getPassword(this)) + "&" +
				"a=get" +  "&" +
				"t=PENSIONMEALREPORT"   + "&" +  
				"o=" + Prefs.getPosto(this);
    }

	/**
	 * Rows 3 and 6 hold percentages and get a % suffix. The other rows are plain counts.
	 */
	private void FillFields()
	{
		setTitle("Pension Meal report - Αναφορά δικαιούμενων");
		
		r2br.setText(String.valueOf(ir2br));
		r2lu.setText(String.valueOf(ir2lu));
		r2di.setText(String.valueOf(ir2di));
		
		r3br.setText(String.valueOf(ir3br) + " %"); 
		r3lu.setText(String.valueOf(ir3lu) + " %"); 
		r3di.setText(String.valueOf(ir3di) + " %"); 
		
		r4br.setText(String.valueOf(ir4br));
		r4lu.setText(String.valueOf(ir4lu));
		r4di.setText(String.valueOf(ir4di));
		
		r5br.setText(String.valueOf(ir5br)); 
		r5lu.setText(String.valueOf(ir5lu)); 
		r5di.setText(String.valueOf(ir5di)); 

		r6br.setText(String.valueOf(ir6br) + " %");
		r6lu.setText(String.valueOf(ir6lu) + " %");
		r6di.setText(String.valueOf(ir6di) + " %");
	}
	
	/**
	 * The name column has weight 3 and each meal column weight 2, matching the row's weight sum of
	 * 9. Width 0 lets the weights alone split the row.
	 */
	private void FillRestTable()
	{
		for (PensionMeal meal : reportLines.pensionMeals) 
		{
		     
			TableRow tr = new TableRow(this); 
			tr.setWeightSum(9);
			TextView nameL = new TextView(this);
			TextView breakfastL = new TextView(this);
			TextView lunchL = new TextView(this);
			TextView dinnerL = new TextView(this);
			
			nameL.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3f));
			breakfastL.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2f));
			lunchL.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2f));
			dinnerL.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2f));
	         

			nameL.setText(meal.blockName + " " + meal.postoName);
			breakfastL.setText(String.valueOf(meal.breakfast));
			lunchL.setText(String.valueOf(meal.lunch));
			dinnerL.setText(String.valueOf(meal.dinner));
             
				
			tr.addView(nameL);
			tr.addView(breakfastL);
			tr.addView(lunchL);
			tr.addView(dinnerL);
				
			resultTable.addView(tr); // add the row to the table 
		     
		}
	}
	 
   private class GetRoomsAsync extends AsyncTask<Void, Void, Void>{
    	
    	@Override
    	protected Void doInBackground(Void... params) {
             // Preferences are read again before each request, so changes made between refreshes
             // take effect.
             loadPrefs();
		     try {
                  iAmSending = true;
                  feedUrl = new URL(protocol, host, port, file());
                  URLConnection connection = feedUrl.openConnection();
                  connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
                  BufferedInputStream bfr = new BufferedInputStream(connection.getInputStream());
                  SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		     	  SAXParser parser = parserFactory.newSAXParser();
		     	  XMLReader xmlReader = parser.getXMLReader();
		     	  PensionMealHandler mealHandler = new PensionMealHandler(); 
		     	  xmlReader.setContentHandler(mealHandler);
		     	   
		     	  // The reply is decoded as ISO-8859-7 by this reader. Because the InputSource
		     	  // carries a character stream, the parser reads these decoded characters rather
		     	  // than raw bytes.
		     	  InputStreamReader isoRdr =  new InputStreamReader(bfr, "ISO-8859-7");
		     	  InputSource is = new InputSource(isoRdr);
		     	  is.setEncoding("ISO-8859-7");
		     	  xmlReader.parse(is);
		     	  isoRdr.close();
		     	  
		     	  // Assigned only after a complete parse, so any exception leaves reportLines at
		     	  // its previous value, which is null before the first success.
		     	  reportLines = mealHandler.lines;
		     	  
		       } 
		     catch (MalformedURLException e) {
				 e.printStackTrace();
			 } catch (IOException e) {
			     e.printStackTrace();
			 } catch (ParserConfigurationException e) {
	    		e.printStackTrace();
			 } catch (SAXException e) {
	    		e.printStackTrace();
			 }catch (Exception e) {
	    		e.printStackTrace();
			 }finally{
			    // Cleared in finally so a failed download still allows the next refreshList.
			    iAmSending = false;
			 }	
				
				return null;
    	}
    	 
    	@Override
     	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
    		// nothing was loaded (connection or parse failure)
    		if (reportLines == null)
    			return;
    		
    		// Rows with block 0 add to ir5, and rows with a block but posto 0 add to ir4. Rows
    		// with both set are not counted.
    		for (PensionMeal meal : reportLines.pensionMeals) 
    		{
    			if (meal.block == 0)
    			{
    				ir5br += meal.breakfast;
    				ir5lu += meal.lunch;
    				ir5di += meal.dinner;
    			}else
    			if (meal.posto == 0)
    		    {
    				ir4br += meal.breakfast;
    				ir4lu += meal.lunch;
    				ir4di += meal.dinner;
    		    }
    		}
    		// For example, ir4br 40 and ir5br 10 give ir2br 30.
    		ir2br = ir4br - ir5br;
			ir2lu = ir4lu - ir5lu;
			ir2di = ir4di - ir5di;

    		// Percentages are computed only for a non-zero base; otherwise they keep their current
    		// values. The cast truncates: with ir4br 40, ir2br 30 gives ir3br 75 and ir5br 10
    		// gives ir6br 25, while 1 of 3 gives 33.
    		if (ir4br != 0)
    		{
    			ir3br = (int)((float)ir2br/ir4br * 100.0);
    			ir6br = (int)((float)ir5br/ir4br * 100.0);
    		}
    		if (ir4lu != 0)
    		{
    			ir3lu = (int)((float)ir2lu/ir4lu * 100.0);
    			ir6lu = (int)((float)ir5lu/ir4lu * 100.0);
    		}
    		if (ir4di != 0)
    		{
    			ir3di = (int)((float)ir2di/ir4di * 100.0);
    			ir6di = (int)((float)ir5di/ir4di * 100.0);
    		}

    		// AsyncTask runs onPostExecute on the UI thread, so the views can be updated directly.
    		FillFields();
  		    FillRestTable();
    	}
	}
}
