/*
 * Lets the user pick a destination table and returns it to the calling activity. A background task
 * fetches the table list as Greek-encoded XML over HTTP, parses it with TableLinesHandler into
 * tableLines, and on the UI thread binds it to the grid through a new TableLinesAdapter. A table
 * is chosen by tapping a cell or by typing its exact name; OK then returns its id, code, name and
 * order, together with the source-table extras passed in. The result is RESULT_CANCELED unless OK
 * runs with a table whose id is positive.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TableSelectActivity extends Activity {


    public ConData conData;
    public SQLiteDatabase db;


    private String protocol;
    private String host;
    private int port;
    private int fromtrapezi;
    private String fromtrapeziname;
    private int fhmasID;
    /**
     * Set in getTrapezia and cleared in onPostExecute, so only one load runs at a time and button
     * presses during a load are ignored.
     */
    private boolean iAmSending;
    private URL feedUrl;
    private EditText tTable;
    private GridView linesList;
    /**
     * Replaced by the background task only after a successful parse; on any failure the previous
     * list stays, which on the first load is the empty one made in onCreate.
     */
    private TableLines tableLines;
    /**
     * Starts as a blank Trapezi so btOKClicked can test its id before anything has been picked.
     */
    private Trapezi trapeziSelected;
    private TableLinesAdapter tablelinesAdapter;

    public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            // The position indexes tableLines.trapezia, the list handed to the adapter in
            // onPostExecute.
            trapeziSelected = tableLines.trapezia.get(position);
            trapeziSelected.selected = true;
            tableLines.setSelected(trapeziSelected);
            tablelinesAdapter.notifyDataSetChanged();

        }
    };

    TextWatcher tTableWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable es) {

            // Before the first load ends there is no adapter and no table to select.
            if (es.toString().length() == 0 || tablelinesAdapter == null) return;

            // If no name matches, index stays 0 and the grid scrolls to the first cell; if several
            // match, the last one becomes the selection.
            int i = 0;
            int index = 0;

            for(Trapezi trapezi: tableLines.trapezia){
                // Matching is exact and case-sensitive, e.g. typing "12" selects only a table
                // named exactly "12", and every other table is deselected.
                if (es.toString().equals(trapezi.name)) {
                    index = i;
                    trapezi.selected = true;
                    trapeziSelected = trapezi;
                    tableLines.setSelected(trapeziSelected);
                }else{
                    trapezi.selected = false;
                }
                i += 1;
            }
            tablelinesAdapter.refreshItems(tableLines.trapezia);
            tablelinesAdapter.notifyDataSetChanged();
            linesList.setSelection(index);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tableselectpage);

        linesList = (GridView) findViewById(R.id.TablesList);
        tTable =(EditText) findViewById(R.id.tTable);
        tTable.addTextChangedListener(tTableWatcher);
        linesList.setClickable(true);
        linesList.setFocusableInTouchMode(true);
        linesList.setOnItemClickListener(myClickListener);
        linesList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        conData = new ConData(this);
        db = conData.getWritableDatabase();

        protocol = "http";
        // A missing setting or a non-numeric port, e.g. "abc" throwing NumberFormatException,
        // resets both host and port to empty and zero.
        try{
            host = Prefs.getServer(this);
            port = Integer.parseInt(Prefs.getPort(this));
        }catch(Exception ex){
            host = "";
            port = 0;
        }

        // The source table and fhmas id default to 0 when the caller omits them.
        fromtrapezi = getIntent().getIntExtra("FROMTRAPEZI",0);
        fromtrapeziname = getIntent().getStringExtra("FROMTRAPEZINAME");
        fhmasID = getIntent().getIntExtra("FHMASID",0);
        tableLines = new TableLines();
        trapeziSelected = new Trapezi();
        getTrapezia(true);
        // Set up front so leaving with Back reports cancellation; btOKClicked overrides it.
        setResult(RESULT_CANCELED,new Intent());
    }

    public void btallTablesClicked(View v){
        getTrapezia(true);
    }


    public void btopenTablesClick(View v){
        getTrapezia(false);
    }


    public void btOKClicked(View v) {
        // An id of 0 or less means nothing valid is selected, so OK does nothing.
        if(trapeziSelected._id > 0) {
            Intent output = new Intent();
            output.putExtra("TRAPEZITO",trapeziSelected._id);
            output.putExtra("TRAPEZI",trapeziSelected.code);
            output.putExtra("TRAPEZITONAME",trapeziSelected.name);
            output.putExtra("TOCCCHRORDER",trapeziSelected.order_id);
            output.putExtra("FROMTRAPEZI",fromtrapezi);
            output.putExtra("FROMTRAPEZINAME",fromtrapeziname);
            // Optional extras are added only when positive, so the receiver sees them only when
            // they carry a real id or number.
            if(fhmasID>0){
                output.putExtra("FHMASID",fhmasID);
            }
            if(trapeziSelected.fhmasTableNumber>0){
                output.putExtra("FHMASDESTABLENUM",trapeziSelected.fhmasTableNumber);
            }
            setResult(RESULT_OK, output);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tTable.getWindowToken(),0);
            finish();
        }
    }

    private void getTrapezia(boolean allTrapezia){
        // The column count is re-read from preferences on every load, so a changed setting applies
        // on the next refresh.
        if(iAmSending) return;
        int n = Prefs.getColumnsInTableList(this);
        linesList.setNumColumns(n);
        iAmSending = true;
        new GetTrapeziaAsync().execute(allTrapezia);
    }


    private class GetTrapeziaAsync extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                // The URL combines http, the configured host and port, and the path plus query
                // from file().
                feedUrl = new URL(protocol, host, port, file(params[0]));

                URLConnection ucon = feedUrl.openConnection();
                ucon.setRequestProperty("Accept-Encoding", "ISO-8859-7");
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Do not resolve external entities from the server response
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                TableLinesHandler tblHandler = new TableLinesHandler();
                xr.setContentHandler(tblHandler);
                // The stream is decoded as ISO-8859-7 (Greek), and the InputSource is told the
                // same encoding.
                InputStreamReader isr = new InputStreamReader(bis,"ISO-8859-7");
                InputSource inputSource = new InputSource(isr);
                inputSource.setEncoding("ISO-8859-7");
                xr.parse(inputSource);
                isr.close();

                // Reached only when parse returns; any exception above is printed and skipped, so
                // tableLines keeps its previous contents.
                tableLines = tblHandler.lines;

            }catch(MalformedURLException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch (ParserConfigurationException e) {
                e.printStackTrace();
            }catch (SAXException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the grid can be touched here; a new adapter is built each
            // load around the current list.
            tablelinesAdapter = new TableLinesAdapter(TableSelectActivity.this,R.layout.tablelines,tableLines.trapezia);
            linesList.setAdapter(tablelinesAdapter);
            iAmSending = false;
        }
    }

    /**
     * Builds the request path: user and password URI-encoded, t selecting ALLTRAPEZIA or
     * OPENTRAPEZIA, o the posto, fhmasID only when positive, and fromTable always. For example,
     * with fromtrapezi 12, fhmasID 0 and all tables, the query ends in "&t=ALLTRAPEZIA&o=" plus
     * the posto, then "&fromTable=12".
     */
    private String file(boolean allTrapezia){
        String fromT = "&fromTable=" + fromtrapezi;
        if(allTrapezia)
            return "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p=" + Uri.encode(Prefs.getPassword(this)) + "&a=get&t=ALLTRAPEZIA&o=" + Prefs.getPosto(this) +  (fhmasID > 0 ? "&fhmasID=" + fhmasID : "") + fromT ;
        else
            return "/getPage.html?u=" + Uri.encode(Prefs.getUserName(this)) + "&p=" + Uri.encode(Prefs.getPassword(this)) + "&a=get&t=OPENTRAPEZIA&o=" + Prefs.getPosto(this) +  (fhmasID > 0 ? "&fhmasID=" + fhmasID : "") + fromT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The keyboard is hidden before closing the database helper opened in onCreate.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tTable.getWindowToken(),0);
        conData.close();
    }

}
