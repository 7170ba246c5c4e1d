/*
 * ListActivity-based base that gives list screens the same NFC key-card handling and folio lookup.
 * onCreate prepares a single-top PendingIntent back to the running class. onResume and onPause
 * enable and disable foreground dispatch, so tag scans arrive in onNewIntent as hex key IDs for
 * HandleKeyCard. GetFolioAsync sends a key to the server off the main thread, fills the shared
 * folio, then calls the subclass's getFolioPostExecute.
 */
package rp.HotelRest;

import android.net.Uri;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class NfcReaderListActivity extends ListActivity 
{
	private PendingIntent pendingIntent;
	private NfcAdapter nfcAdapter;
	protected Context baseContext;
	protected String keyID;
	protected boolean useKeyID;
	protected Folio folio;
	
	public abstract void getFolioPostExecute();
	public abstract void HandleKeyCard(String key);
	
	/**
	 * The key in args[0] goes into the URL as given. Failures of any kind are caught, and the
	 * post-execute callback fires regardless.
	 */
	protected class GetFolioAsync extends AsyncTask<String, Void, Void>
	{
		protected Void doInBackground(String... args)
		{
			try
			{
				Shift shift = ((HotelRest)getApplicationContext()).currentShift;
				// The current shift's _id is reset to its readShiftID before the request.
				shift._id = shift.readShiftID;

				NodeList nodes = Globals.getItems(
						Prefs.getServer(baseContext),
						Integer.parseInt(Prefs.getPort(baseContext)),
						"/getPage.html?u=" + Uri.encode(Prefs.getUserName(baseContext)) + "&p=" + Uri.encode(Prefs.getPassword(baseContext))
								+ "&a=get&t=FOLIOFROMKEYID&o=" + Prefs.getPosto(baseContext) + "&k=" + args[0]);

				 if(nodes == null)
				 	return null;
				
				// Only a single returned node is accepted; an empty or multi-row result changes
				// nothing in folio.
				if (nodes.getLength() == 1) 
				{
					Element node = (Element) nodes.item(0);
					folio.keyID = node.getAttribute("KEYID");
					// Parsing runs field by field, so a bad numeric attribute stops the fill
					// midway and hasValues is not set to true.
					folio.FolioID = Integer.parseInt(node.getAttribute("FINDOC"));
					folio.Trdr = Integer.parseInt(node.getAttribute("TRDR"));
					folio.CCCROOM = Integer.parseInt(node.getAttribute("CCCROOM"));
					folio.RoomNo = node.getAttribute("RCODE");
					folio.hasValues = true;
				}
			}
			catch(Exception ex)
			{
				
			}
			return null;
		}
		 
		 protected void onPostExecute(Void args)
		 {
			 super.onPostExecute(args);
			 // Called on the UI thread once the background work ends, whether or not a folio was
			 // found.
			 getFolioPostExecute();
		 }

	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Android 12 and later reject a PendingIntent without a mutability flag, and the mutable
		// form lets NFC tag data be filled in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
	}
		else
		{
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
		baseContext = this;
		folio = new Folio();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        // nfcAdapter is null where the device has no NFC hardware, so the null check must come
        // before isEnabled.
        if(nfcAdapter != null && nfcAdapter.isEnabled())
        {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch has to be released while pausing, matching the enable in onResume.
        if(nfcAdapter != null && nfcAdapter.isEnabled())
        {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
           NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
           NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) 
        { 
        	// The tag's raw ID bytes are converted to hex before the subclass sees them.
        	HandleKeyCard(Globals.bytesToHex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
        }
    }
}
