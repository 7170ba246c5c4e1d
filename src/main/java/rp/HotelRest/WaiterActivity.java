/*
 * Lists the waiters in the current shift and returns the chosen waiter's id and name to the
 * calling activity. onCreate loads waiters and shift lines from the application object and shows
 * them; the result stays RESULT_CANCELED until finishMeOK sets RESULT_OK. Tapping a waiter with an
 * empty password returns at once. Otherwise a numeric password dialog feeds ValidatePassword,
 * which checks a locally stored validated password or, when none is stored, asks the server
 * through ValidatePassAsync. A password the server confirms is saved to the local WAITER table, so
 * later checks for that waiter stay local.
 */
package rp.HotelRest;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WaiterActivity extends ListActivity {

	private ConData conData;
	private SQLiteDatabase db;
	
	private ArrayList<ShiftLines> currentShiftLines;
	CurrentShiftWaitersAdapter adapter;
	
	private int listPosition;
	
	private Waiter waiter;
	
	private String host;
	private String file;
	private String protocol;
	private int port;
	private URL sendUrl;
	private HttpPost httppost;

	private boolean iAmSending;
	private DefaultHttpClient client;	
	private HttpResponse response;
	private HttpEntity responseEntity;
	private List<BasicNameValuePair> nvps;
	
	private boolean isValidated;
	private boolean isUnreachable;
	
	private String givenPassword;
	
	private int waiterID;
	private String waiterName;
	
	/**
	 * Set only by finishMeOK; stops onStop and onDestroy from overwriting a RESULT_OK with
	 * RESULT_CANCELED.
	 */
	private Boolean isSomethingChecked = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiterpage);
        
    	conData = new ConData(this);
    	// Writable because savePassword updates PASSVAL through this handle.
    	db=conData.getWritableDatabase();    	
        try 
        {
        	((HotelRest)getApplication()).readWaiters();
        	((HotelRest)getApplication()).setWaitersInShiftLines();
        	currentShiftLines=((HotelRest)getApplication()).currentShiftLines;
        	
        	adapter = new CurrentShiftWaitersAdapter();
        	setListAdapter(adapter);
        } catch (Exception e)
        {
        	// Shown when loading the shift fails; the list is then left without an adapter.
        	Toast.makeText(this, "Please retry, ξαναπροσπαθήστε", Toast.LENGTH_SHORT).show();
        }
        
        Intent data = new Intent();
        // Sets the result in advance, so leaving with Back reports a cancellation.
        setResult(RESULT_CANCELED, data);

    }
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(!isSomethingChecked)
			setResult(RESULT_CANCELED, new Intent());
	}	
	@Override
	protected void onStop()
	{
		if(!isSomethingChecked)
			setResult(RESULT_CANCELED, new Intent());

		super.onStop();
	}	
    @Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
    	// Rows without a waiter attached cannot be chosen.
    	if (currentShiftLines.get(position).waiter == null)
    		return;
    	listPosition=position;
    	waiterID=currentShiftLines.get(listPosition).waiter._id; 
    	waiterName=currentShiftLines.get(listPosition).waiter.name;
        	
    	waiter=currentShiftLines.get(listPosition).waiter;
    	    		    	
        // An empty password selects the waiter immediately, without a dialog.
        if (waiter.password.length()==0)
            finishMeOK();
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);    		    	    
            builder.setTitle(R.string.wpP_GivePassword);

            final EditText input = new EditText(this);
            // Numeric keyboard with masked input; the typed text is kept in givenPassword for both
            // the local check and the server request.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);            
            builder.setView(input);

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    givenPassword=input.getText().toString();
                    
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before validation starts and the dialog closes.
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    
                    ValidatePassword();
                    dialog.dismiss();
                    
                } 
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    dialog.cancel();
                } 
            });

            builder.show();
        }
	}
    
    
    private void finishMeOK()
    {
    	isSomethingChecked=true;
        Intent data = new Intent();
        data.putExtra("waiter", currentShiftLines.get(listPosition).waiter._id);
        data.putExtra("waiterName", currentShiftLines.get(listPosition).waiter.name);
        setResult(RESULT_OK, data);
        finish();
    }
    
    private void ValidatePassword()
    {
        // With no validated password stored yet, the server decides; once one exists, the
        // comparison is exact and local, with no network call.
        if ((waiter.validatedPass==null || waiter.validatedPass.length()==0))
    	{
        	new ValidatePassAsync().execute();    		
    	}    	
        else
    	{
        	if (waiter.validatedPass != null || (waiter.validatedPass.length()>0))
                if (givenPassword.equals(waiter.validatedPass))
                	finishMeOK();
                else
                    Toast.makeText(((HotelRest)getApplication()).getApplicationContext(), "WRONG PASSWORD!", Toast.LENGTH_SHORT).show();
    	}
    }
        
    private class CurrentShiftWaitersAdapter extends ArrayAdapter<ShiftLines> {

    	  public CurrentShiftWaitersAdapter() {
    	    super(WaiterActivity.this, R.layout.waiteritem, currentShiftLines);
    	  }
    	  
    	  @Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	    // always inflate a new row instead of reusing convertView
    	    convertView = getLayoutInflater().inflate(R.layout.waiteritem, null);    	      
    	    
    	    if (currentShiftLines != null) 
    	    {
    	      // Each row has three cases: a named waiter shows its name, while a missing waiter
    	      // and a missing name each show a fixed placeholder label.
    	      if ((currentShiftLines.get(position).waiter!= null)&&(currentShiftLines.get(position).waiter.name!=null))
  	    	  {
    	    	// set the Text View for the section heading
    	   	      TextView title = (TextView) convertView.findViewById(R.id.wiWaiterName);
    	   	      title.setText(currentShiftLines.get(position).waiter.name);
  	    	  } 
    	      else if (currentShiftLines.get(position).waiter == null)
    	      {
      	    	// set the Text View for the section heading
    	   	      TextView title = (TextView) convertView.findViewById(R.id.wiWaiterName);
    	   	      title.setText("ΑΠΕΝΕΡΓΟΠΟΙΗΜΕΝΟΣ;");  	    	  
    	      } else if (currentShiftLines.get(position).waiter.name==null)
      	      {
        	    	// set the Text View for the section heading
        	   	      TextView title = (TextView) convertView.findViewById(R.id.wiWaiterName);
        	   	      title.setText("ΧΩΡΙΣ ΟΝΟΜΑ;");  	    	  
      	      }
    	    } 
    	    else 
    	    {
				// A null shift list gives every row a retry message instead of a name.
				TextView title = (TextView) convertView.findViewById(R.id.wiWaiterName);
	   	      	title.setText("PLEASE RETRY - ΞΑΝΑΠΡΟΣΠΑΘΗΣΤΕ");
    	    	   	      
  	        }
    	    
    	    return convertView;
    	  }
    	}        
    
    private void setUpHttpProtocol()
	{
    	// The protocol is fixed to http, and the host and port come from preferences; a
    	// non-numeric port is swallowed, leaving port at its previous value (0 on first use).
    	protocol="http";
		try
		{
			host=Prefs.getServer(this);
			port=Integer.parseInt(Prefs.getPort(this));
		} catch (Exception ex)
		{
			
		}
	}
    private class ValidatePassAsync extends AsyncTask<Void, Void, Void> 
    {
    	@Override
    	protected Void doInBackground(Void... unused) 
    	{
			try 
			{
				iAmSending=true;
				isUnreachable=false;
				setUpHttpProtocol();
				nvps = new ArrayList<BasicNameValuePair>();    		
				client = new DefaultHttpClient();
				
				// The query carries u, the waiter id; p, the URL-encoded typed password; and o,
				// the Prefs.getPosto value. The form entity built below is empty because nvps has
				// no entries.
				file ="/passval.html" +
						"?u=" + Integer.toString(waiter._id) + 
						"&p=" + Uri.encode(givenPassword) + 
						"&o=" + Prefs.getPosto(((HotelRest)getApplication()).getApplicationContext());
				
				try {
					sendUrl = new URL(protocol, host,port, file);				
					URI uri = sendUrl.toURI();
					httppost = new HttpPost(uri); 
				} catch (MalformedURLException e) { } catch (URISyntaxException e) { }

				// ISO-8859-7 is the Greek single-byte charset used to encode the form body.
				UrlEncodedFormEntity entity =new UrlEncodedFormEntity(nvps, "ISO-8859-7");
				httppost.setEntity(entity);    		
				response = client.execute(httppost);
				responseEntity = response.getEntity();    		
				String contentofPageString = Globals.convertStreamToString(responseEntity.getContent());	
				// The server accepts the password only when it answers with exactly the text 1;
				// any other body counts as a wrong password.
				isValidated=contentofPageString.equals("1");
			}
			catch (Exception e) 
			{
				// Any network, stream or conversion failure sets the unreachable flag, which
				// onPostExecute reports with the cannot-find-server message.
				isUnreachable=true;
			}
			finally 
			{
				iAmSending=false;
			}		
    		return(null);
    	}

    	@Override
    	protected void onPostExecute(Void unused) 
    	{
    		super.onPostExecute(unused);
        	// Success is checked first, so a confirmed password is saved before finishing; the
        	// unreachable message appears only when validation did not succeed.
        	if (isValidated)
        	{
        		savePassword();
        		finishMeOK();
        	}
        	else if (isUnreachable)
                Toast.makeText(((HotelRest)getApplication()).getApplicationContext(), R.string.mp_CannotFindServer, Toast.LENGTH_SHORT).show();
        	else
                Toast.makeText(((HotelRest)getApplication()).getApplicationContext(), "WRONG PASSWORD!", Toast.LENGTH_SHORT).show();
    	}
    }

    private void savePassword()
    {
		// Stores the server-confirmed password as PASSVAL so the next check for this waiter can
		// compare locally; the password is a bound parameter, while the int id is joined into the
		// SQL text.
		String saveCommand = "UPDATE WAITER SET PASSVAL=? WHERE _id=" + Integer.toString(waiter._id);
		db.execSQL(saveCommand, new Object[] { this.givenPassword });    	
    }
}
