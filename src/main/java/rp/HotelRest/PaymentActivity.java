/*
 * Splits a selected bill amount between cash and up to three credit cards, or sends it to a hotel
 * room charge, and hands the choice back to the calling screen as an activity result. onCreate
 * reads the table name, the selected and total amounts and the parea, room and trdr entries from
 * the launching intent, then fills three card spinners from the local credit-card table. Text
 * watchers and spinner listeners turn the cash and card fields into doubles and recompute
 * amountLeft as the selected amount minus cash and cards, and saving is refused while more than
 * 0.009 is left. The room button opens RoomActivity directly or offers per-parea choices, which,
 * when HOTELDENYRC is 2, are first checked with the server on a background thread before the
 * screen finishes.
 */
package rp.HotelRest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentActivity extends Activity {

    private TextView PPtSelectedAll;
    private TextView PPtSumAmount;
    private TextView PPtresta;
    private TextView PPlcard1;
    private TextView PPlcard2;
    private TextView PPlcard3;
    private ImageButton PPbtClearAll;
    private ImageButton PPbtSave;
    private ImageButton PPbtCash;
    private ImageButton PPbtroom;
    private Spinner PPscard1;
    private Spinner PPscard2;
    private Spinner PPscard3;
    private Button PPbtmore1;
    private Button PPbtmore2;
    private Button PPbtmore3;
    private EditText PPtCash;
    private EditText PPtCard1;
    private EditText PPtCard2;
    private EditText PPtCard3;
    private EditText tipetipamount;
    private ScrollView svCreditCards;

    private SQLiteDatabase db;
    private Cursor cursor;
    private ConData conData;

    /**
     * Part of selamnt not yet covered by cash and cards, recomputed only by calcAmountLeft from
     * the four stored amounts, so readValues must run first to reflect the fields; e.g. selamnt
     * 50, cash 20, card1 30 gives 0.
     */
    private double amountLeft;
    private double cashamnt;
    private double card1amnt;
    private double card2amnt;
    private double card3amnt;
    private double sumamnt;
    private double selamnt;
    /**
     * Change due: cash typed minus the selected amount and stored card amounts, shown only when
     * above zero.
     */
    private double resta;
    /**
     * Row id chosen in each card spinner; 0 is treated as no card, and only ids above 0 go into
     * the saved result.
     */
    private int card1;
    private int card2;
    private int card3;
    private String trapeziname;
    /**
     * Order identifier from the launching intent, sent only with the server room-charge check.
     */
    private int CCCHRORDER;
    /**
     * Pareas passed in with a parea number above zero, each keeping its room id, room label and
     * trdr; these drive the room-charge dialog.
     */
    private ArrayList<Parea> parees;
    /**
     * Distinct nonzero trdr values from the passed entries, counted even for entries whose parea
     * is 0; joined for the "each room its own" server check.
     */
    private ArrayList<Integer> listOfTrdrs;

    private Room room;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.paymentpage);

        PPtSelectedAll = (TextView) findViewById(R.id.PPtSelectedAll);
        PPtSumAmount = (TextView) findViewById(R.id.PPtSumAmount);
        PPtresta = (TextView) findViewById(R.id.PPtresta);
        PPlcard1 = (TextView) findViewById(R.id.PPlcard1);
        PPlcard2 = (TextView) findViewById(R.id.PPlcard2);
        PPlcard3 = (TextView) findViewById(R.id.PPlcard3);
        PPbtClearAll = (ImageButton) findViewById(R.id.PPbtClearAll);
        PPbtSave = (ImageButton) findViewById(R.id.PPbtSave);
        PPbtCash = (ImageButton) findViewById(R.id.PPbtCash);
        PPbtroom = (ImageButton) findViewById(R.id.PPbtroom);
        PPscard1 = (Spinner) findViewById(R.id.PPscard1);
        PPscard2 = (Spinner) findViewById(R.id.PPscard2);
        PPscard3 = (Spinner) findViewById(R.id.PPscard3);
        PPbtmore1 = (Button) findViewById(R.id.PPbtmore1);
        PPbtmore2 = (Button) findViewById(R.id.PPbtmore2);
        PPbtmore3 = (Button) findViewById(R.id.PPbtmore3);
        PPtCash = (EditText) findViewById(R.id.PPtCash);
        PPtCash.addTextChangedListener(cashWatcher);
        PPtCard1 = (EditText) findViewById(R.id.PPtCard1);
        PPtCard1.addTextChangedListener(cardWatcher);
        PPtCard2 = (EditText) findViewById(R.id.PPtCard2);
        PPtCard2.addTextChangedListener(cardWatcher);
        PPtCard3 = (EditText) findViewById(R.id.PPtCard3);
        PPtCard3.addTextChangedListener(cardWatcher);
        tipetipamount = (EditText) findViewById(R.id.tipetipamount);
        // A hidden tip field is still read in every result path; only non-empty text is parsed and
        // returned as tipAmount.
        if(!Prefs.getUsesTips()){
            tipetipamount.setVisibility(View.GONE);
        }
        svCreditCards = (ScrollView) findViewById(R.id.svCreditCards);

        room = new Room();
        parees = new ArrayList<Parea>();
        // The room button appears only in hotel mode and when HOTELDENYRC is not 1.
        if (Prefs.isHotel(this) && Prefs.getHOTELDENYRC()!=1) {
            showRoom();
        }
        else{
            hideRoom();
        }

        // Intent extras are read also when recreated, as this screen saves none of its state.
        Intent data = getIntent();
        trapeziname = data.getStringExtra("TRAPEZI");
        setTitle( getResources().getString(R.string.pp_payment) + trapeziname);
        selamnt = data.getDoubleExtra("SELECTED", 0);
        sumamnt = data.getDoubleExtra("SUMAMNT", 0);
        CCCHRORDER = data.getIntExtra("CCCHRORDER", 0);
        // Payment starts with the whole selection owed; the label shows "all" only when the
        // selection equals the table total.
        amountLeft = selamnt;
        if (amountLeft == sumamnt) {
            PPtSelectedAll.setText(R.string.pp_all);
        } else {
            PPtSelectedAll.setText(R.string.pp_selected);
        }
        PPtSumAmount.setText(Globals.doubleToFixedDigitsString(selamnt, Globals.DIGITS_PRICE));

        // PAREES is a count, and each entry's values sit under 1-based keys such as "PAREA.1",
        // "CCCROOM.1", "ROOM.1" and "TRDR.1"; with PAREES 2 the loop reads suffixes 1 and 2.
        if (data.hasExtra("PAREES")){
            int pNum = data.getIntExtra("PAREES", 0);
            if (listOfTrdrs == null) {
                listOfTrdrs = new ArrayList<Integer>();
            }
            for (int i = 1; i <= pNum; i++) {
                Parea newParea = new Parea();
                newParea.parea = data.getIntExtra("PAREA."+Integer.valueOf(i).toString(), 0);
                newParea.roomid= data.getIntExtra("CCCROOM."+Integer.valueOf(i).toString(), 0);
                newParea.room= data.getStringExtra("ROOM."+Integer.valueOf(i).toString());
                newParea.trdr= data.getIntExtra("TRDR."+Integer.valueOf(i).toString(), 0);
                if(newParea.parea>0) {
                    parees.add(newParea);
                }
                if(newParea.trdr>0) {
                    if (listOfTrdrs.indexOf(newParea.trdr)<0) {
                        listOfTrdrs.add(newParea.trdr);
                    }
                }
            }

            // With more than one distinct trdr the card 1 row and the tip field are hidden and a
            // not-possible label shown, which leaves cards 2 and 3 unreachable through the more
            // buttons.
            if(listOfTrdrs.size()>1){
                PPscard1.setVisibility(View.GONE);
                PPbtmore1.setVisibility(View.GONE);
                PPtCard1.setVisibility(View.GONE);
                PPlcard1.setText(getResources().getString(R.string.ppCreditCardPaymentNotPossible));
                tipetipamount.setVisibility(View.GONE);
            }
            else {
                PPscard1.setVisibility(View.VISIBLE);
                PPbtmore1.setVisibility(View.VISIBLE);
                PPtCard1.setVisibility(View.VISIBLE);
                PPlcard1.setText(getResources().getString(R.string.pp_cc1));
            }
        }

        conData = new ConData(this);
        db = conData.getReadableDatabase();
        String QUERY_FOR_SPINNER = "";
        String SORT = "_id";
        // Empty selection and no arguments load every credit-card row, ordered by _id; the
        // spinners' item ids come from that _id column.
        cursor = db.query(CreditCards.TABLE_NAME, CreditCards.SELECT_CLAUSE, QUERY_FOR_SPINNER, null, null, null, SORT);
        String[] FROM = {"NAME"};
        int[] TO = {android.R.id.text1};
        // One adapter backs all three spinners, so they list the same cards; its cursor stays open
        // until onDestroy closes it.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,
                android.R.layout.simple_spinner_item,
                cursor,
                FROM,
                TO);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        PPscard1.setAdapter(adapter);
        PPscard1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // calcAmountLeft runs with the current card1amnt still subtracted, so a first choice
            // fills in what is owed (selamnt 50, cash 20 gives 30) while switching to another card
            // leaves amountLeft at 0 and keeps the existing amount.
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                card1 = Long.valueOf(id).intValue();
                calcAmountLeft();
                // Choosing id 0 clears card 1 and, through hideCard2, collapses and clears cards 2
                // and 3 as well.
                if (card1 == 0) {
                    PPtCard1.setText("");
                    card1amnt = 0;
                    hideCard2();
                } else {
                    if (amountLeft > 0) {
                        card1amnt = amountLeft;
                        PPtCard1.setText(Globals.doubleToFixedDigitsString(card1amnt, Globals.DIGITS_PRICE));
                    }

                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                card1 = 0;
            }
        });

        PPscard2.setAdapter(adapter);
        PPscard2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Unlike card 1 this does not call calcAmountLeft, so it uses the amountLeft the
            // watchers last stored.
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                card2 = Long.valueOf(id).intValue();
                if (card2 == 0) {
                    hideCard2();
                } else {
                    // Only an empty card 2 amount is prefilled, so an amount already typed is not
                    // overwritten.
                    if (amountLeft > 0 && card2amnt == 0) {
                        card2amnt = amountLeft;
                        PPtCard2.setText(Globals.doubleToFixedDigitsString(card2amnt, Globals.DIGITS_PRICE));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                card2 = 0;
            }
        });

        PPscard3.setAdapter(adapter);
        PPscard3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                card3 = Long.valueOf(id).intValue();
                if (card3 == 0) {
                    hideCard3();
                } else {
                    if (amountLeft > 0 && card3amnt == 0) {
                        card3amnt = amountLeft;
                        PPtCard3.setText(Globals.doubleToFixedDigitsString(card3amnt, Globals.DIGITS_PRICE));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                card3 = 0;
            }
        });

        // The cancelled result is set up front so backing out returns RESULT_CANCELED; each
        // finishing path replaces it with RESULT_OK.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
    }


    /**
     * Card 1's more button becomes INVISIBLE rather than GONE, keeping its space in the layout.
     */
    private void showCard2() {
        PPlcard2.setVisibility(View.VISIBLE);
        PPscard2.setVisibility(View.VISIBLE);
        PPbtmore2.setVisibility(View.VISIBLE);
        PPtCard2.setVisibility(View.VISIBLE);
        PPbtmore1.setVisibility(View.INVISIBLE);
    }

    private void hideCard2() {
        // hideCard3 runs first because it makes card 2's more button visible, and the GONE set
        // just below must win.
        hideCard3();
        PPlcard2.setVisibility(View.GONE);
        PPscard2.setVisibility(View.GONE);
        // Resetting the spinner to position 0 and clearing the text fires the listeners and
        // cardWatcher, which recompute amounts; card2amnt is still zeroed directly.
        PPscard2.setSelection(0);
        PPbtmore2.setVisibility(View.GONE);
        PPtCard2.setVisibility(View.GONE);
        // Card 1's more button comes back only where card 1 itself is offered.
        PPbtmore1.setVisibility(PPscard1.getVisibility());
        PPtCard2.setText("");
        card2amnt = 0;
    }

    private void hideCard3() {
        PPlcard3.setVisibility(View.GONE);
        PPscard3.setVisibility(View.GONE);
        PPscard3.setSelection(0);
        PPtCard3.setVisibility(View.GONE);
        // Restores the button that opens card 3, so the user can add it again.
        PPbtmore2.setVisibility(View.VISIBLE);
        PPtCard3.setText("");
        card3amnt = 0;
    }

    private void showCard3() {
        PPlcard3.setVisibility(View.VISIBLE);
        PPscard3.setVisibility(View.VISIBLE);
        PPtCard3.setVisibility(View.VISIBLE);
        PPbtmore2.setVisibility(View.INVISIBLE);
    }


    /**
     * Public with a single View parameter, the shape Android uses for click handlers named in a
     * layout, as with the other *Clicked methods.
     */
    public void btMoreClicked(View v) {
        showCard2();
    }

    public void btMore2Clicked(View v) {
        showCard3();
    }

    public void showRoom() {
        PPbtroom.setVisibility(View.VISIBLE);
    }

    private void hideRoom() {
        PPbtroom.setVisibility(View.GONE);
    }

    public void cashClicked(View v) {
        // A cash field that already holds text is left untouched; only an empty one is filled with
        // what is still owed.
        if(PPtCash.getText().toString().length()>0){
            return;
        }
        calcAmountLeft();
        cashamnt = amountLeft;
        // Setting the text fires cashWatcher, which recomputes change and all stored amounts.
        PPtCash.setText(Globals.doubleToFixedDigitsString(cashamnt, Globals.DIGITS_PRICE));
    }

    private void calcAmountLeft() {
        // Uses the stored amounts, not the field text; a negative result means overpayment.
        amountLeft = selamnt - cashamnt - card1amnt - card2amnt - card3amnt;
    }

    TextWatcher cashWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // calcResta runs before readValues and so uses the card amounts stored by the previous
            // change, while reading cash fresh from the field.
            calcResta();
            readValues();
        }
    };

    private void calcResta(){
        try{
            // Example: selamnt 50, cash 100, no cards gives resta 50 and shows it; cash 30 gives
            // -20 and blanks the field; a parse failure sets 0 and blanks it.
            resta = Globals.getDouble(PPtCash.getText().toString()) - selamnt - card1amnt - card2amnt - card3amnt;
        }
        catch (Exception e) {
            resta=0;
        }
        finally {
            if(resta>0) {
                PPtresta.setText(Globals.doubleToFixedDigitsString(resta, Globals.DIGITS_PRICE));
            }
            else{
                PPtresta.setText("");
            }
        }
    }

    TextWatcher cardWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Card fields only refresh stored amounts; the change display is updated only from the
            // cash field.
            readValues();
        }
    };

    /**
     * Gets values from the cash and cc (gui) operation value text boxes and calculates the amount left to pay
     */
    private void readValues() {
        // Each field is parsed on its own, so one blank or unparseable field sets only that amount
        // to 0.
        try {
            cashamnt = Globals.getDouble(PPtCash.getText().toString());
        } catch (Exception e) {
            cashamnt = 0;
        }

        try {
            card1amnt = Globals.getDouble(PPtCard1.getText().toString());
        } catch (Exception e) {
            card1amnt = 0;
        }

        try {
            card2amnt = Globals.getDouble(PPtCard2.getText().toString());
        } catch (Exception e) {
            card2amnt = 0;
        }

        try {
            card3amnt = Globals.getDouble(PPtCard3.getText().toString());
        } catch (Exception e) {
            card3amnt = 0;
        }
        calcAmountLeft();
    }


    public void clearAllClicked(View v) {
        // Cards 2 and 3 are collapsed first, then card 1 and cash are reset; the final readValues
        // recomputes amountLeft from the now empty fields.
        hideCard2();
        PPscard1.setSelection(0);
        PPtCard1.setText("");
        card1 = 0;
        card1amnt = 0;
        PPtCash.setText("");
        cashamnt = 0;
        readValues();
    }

    public void saveClicked(View v) {
        readValues();
        // Up to 0.009 may stay unpaid to absorb rounding, and any overpayment is accepted; e.g.
        // selamnt 10, cash 5, card1 4.995 leaves 0.005 and saves.
        if (amountLeft > 0.009) {
            Toast.makeText(getApplicationContext(), R.string.ppAmountUnsetled, Toast.LENGTH_LONG).show();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("TRAPEZI", trapeziname);
            returnIntent.putExtra("selamnt", selamnt);
            returnIntent.putExtra("ACTION", Payment.CASH_CARDS);
            returnIntent.putExtra("sumamnt", sumamnt);
            returnIntent.putExtra("cashamnt", cashamnt);
            // A card's id and amount are returned only when a card is chosen, although a typed
            // amount with no card still lowers amountLeft.
            if (card1 > 0) {
                returnIntent.putExtra("card1", card1);
                returnIntent.putExtra("card1amnt", card1amnt);
            }
            if (card2 > 0) {
                returnIntent.putExtra("card2", card2);
                returnIntent.putExtra("card2amnt", card2amnt);
            }
            if (card3 > 0) {
                returnIntent.putExtra("card3", card3);
                returnIntent.putExtra("card3amnt", card3amnt);
            }
            String tipamount=tipetipamount.getText().toString();
            if(tipamount.length()>0){
                returnIntent.putExtra("tipAmount",Globals.getDouble(tipetipamount.getText().toString()));
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

    }

    public void roomClicked(View v) {
        // With no pareas, or none with a room, the room picker opens directly instead of the
        // choice dialog.
        if (parees.size() == 0) {
            changeRoom();
            return;
        }

        // Count pareas without a room; "each room its own" is offered only when every parea has one
        int pareasEmptyNum = 0;
        boolean eachRoomItsOwn = true;
        for (Parea p : parees) {
            if (p.roomid == 0) {
                pareasEmptyNum++;
                eachRoomItsOwn = false;
            }
        }
        if (pareasEmptyNum == parees.size()) {
            changeRoom();
            return;
        }

        // Item 0 is always the room picker, item 1 is "each room its own" only when offered, and
        // the rest match pareaChoice in order; with three roomed pareas the list is picker, each,
        // A, B, C, and choice 3 maps to pareaChoice index 1 (B).
        ArrayList<String> items = new ArrayList<String>();
        final ArrayList<Parea> pareaChoice = new ArrayList<Parea>();
        int eachRoomItsOwnOption = 0;

        if (parees.size() == 1) {
            items.add(getResources().getString(R.string.pp_selectAnotherRoom));
            for (Parea p : parees) {
                if (p.roomid > 0) {
                    items.add(getResources().getString(R.string.pp_allToRoom) + p.room);
                    pareaChoice.add(p);
                }
            }
        } else if (parees.size() > 1) {
            items.add(getResources().getString(R.string.pp_selectAnotherRoom));
            if (eachRoomItsOwn) {
                items.add(getResources().getString(R.string.pp_eachRoomitsOwn));
                eachRoomItsOwnOption = 1;
            }
            for (Parea p : parees) {
                if (p.roomid > 0) {
                    items.add(getResources().getString(R.string.pp_allToRoom) + p.room);
                    pareaChoice.add(p);
                }
            }

        } else {
            items.add(getResources().getString(R.string.pp_selectaRoom));
        }
        CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
        // Copied into a final local so the click listener can read it.
        final int eachRoomItsOwnCount= eachRoomItsOwnOption;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.pp_roomChargeChoices));
        // -1 starts the list with nothing checked; each tap acts at once and dismisses the dialog.
        builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When HOTELDENYRC is not 2, a choice is acted on at once. When it is 2, a parea
                // choice is only recorded in roomchargeSelectionType and selectedRoomChargeParea
                // and then checked with the server before any result is returned; item 0 only
                // opens the room picker.
                if(Prefs.getHOTELDENYRC()!=2) {
                    if (which == 0) {
                        changeRoom();
                    } else if (which == 1 && eachRoomItsOwnCount == 1) {
                        eachRoomItsOwn();
                    } else if (which >= 1) {
                        if (eachRoomItsOwnCount == 0) {
                            allToParea(pareaChoice.get(which - 1));
                        } else {
                            allToParea(pareaChoice.get(which - 2));
                        }
                    }
                }
                else{
                    if (which == 0) {
                        changeRoom();
                    } else if (which == 1 && eachRoomItsOwnCount == 1) {
                        selectedRoomChargeParea=null;
                        roomchargeSelectionType=1;
                    } else if (which >= 1) {
                        if (eachRoomItsOwnCount == 0) {
                            selectedRoomChargeParea=pareaChoice.get(which - 1);
                            roomchargeSelectionType=2;
                        } else {
                            selectedRoomChargeParea=pareaChoice.get(which - 2);
                            roomchargeSelectionType=2;
                        }
                    }
                    if (which != 0)
                        checkCanRoomCharge();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void changeRoom() {
        // Request code 1 is the only one onActivityResult handles; the room screen receives the
        // table total, not the selected amount.
        Intent roomIntentPopup = new Intent(this, RoomActivity.class);
        roomIntentPopup.putExtra("FORPAYMENT", true);
        roomIntentPopup.putExtra("AMOUNTFORCHARGE", sumamnt);
        startActivityForResult(roomIntentPopup, 1);
    }

    private void eachRoomItsOwn() {
        // Returns no room ids or split amounts, only the table, the selected amount, the action
        // and an optional tip.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("TRAPEZI", trapeziname);
        returnIntent.putExtra("selamnt", selamnt);
        returnIntent.putExtra("ACTION", Payment.EACH_ROOM_ITS_OWN);

        String tipamount=tipetipamount.getText().toString();
        if(tipamount.length()>0){
            returnIntent.putExtra("tipAmount",Globals.getDouble(tipetipamount.getText().toString()));
        }

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void allToParea(Parea p) {
        // The chosen parea's room id, trdr and room label go back with the whole selected amount.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("TRAPEZI", trapeziname);
        returnIntent.putExtra("selamnt", selamnt);
        returnIntent.putExtra("ACTION", Payment.ALL_TO_ROOM);
        returnIntent.putExtra("ROOM_ID", p.roomid);
        returnIntent.putExtra("ROOM_TRDR", p.trdr);
        returnIntent.putExtra("ROOM_NUMBER", p.room);
        String tipamount=tipetipamount.getText().toString();
        if(!tipamount.isEmpty()){
            returnIntent.putExtra("tipAmount",Globals.getDouble(tipetipamount.getText().toString()));
        }

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Clearing first keeps nothing from an earlier pick; the cash amount returned is
            // whatever was last read.
            room.clearValues();
            room._id = data.getIntExtra("ROOM_ID",0) ;
            room.trdr = data.getIntExtra("ROOM_TRDR",0);
            room.roomNumber = data.getStringExtra("ROOM_NUMBER");

            Intent returnIntent = new Intent();
            returnIntent.putExtra("TRAPEZI", trapeziname);
            returnIntent.putExtra("selamnt", selamnt);
            returnIntent.putExtra("sumamnt", sumamnt);
            returnIntent.putExtra("cashamnt", cashamnt);
            returnIntent.putExtra("ACTION", Payment.NEW_ROOM);
            returnIntent.putExtra("ROOM_ID", room._id);
            returnIntent.putExtra("ROOM_TRDR", room.trdr);
            returnIntent.putExtra("ROOM_NUMBER", room.roomNumber);
            String tipamount=tipetipamount.getText().toString();
            if(tipamount.length()>0){
                returnIntent.putExtra("tipAmount",Globals.getDouble(tipetipamount.getText().toString()));
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }


    /**
     * Filled on the background thread by checkCanRoomChargeAsync and read afterwards on the UI
     * thread by continueFromCheckCanRoomCharge.
     */
    NetResponse response;

    private Thread checkCanRoomChargeThread;
    /**
     * 1 for "each room its own", 2 for a single parea in selectedRoomChargeParea; the dialog sets
     * both before the check starts.
     */
    private int roomchargeSelectionType;
    private Parea selectedRoomChargeParea;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor behind the spinner adapter and the database, then hides any keyboard
        // on the cash field's window.
        cursor.close();
        db.close();
        InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(PPtCash.getWindowToken(), 0);

    }


    protected void checkCanRoomCharge() {
        // The network call runs off the UI thread, and only its handling is posted back; every
        // call starts a new thread and replaces the stored reference.
        checkCanRoomChargeThread=new Thread(()->{
            checkCanRoomChargeAsync();
            runOnUiThread(()->continueFromCheckCanRoomCharge());
        });
        checkCanRoomChargeThread.start();

    }

    private void continueFromCheckCanRoomCharge(){
        // Finishes only when the server call succeeded and allows the charge; type 1 or a stored
        // parea for type 2 picks which result to return.
        if(response.success && response.canroomcharge){
            if(roomchargeSelectionType==1) {
                eachRoomItsOwn();
            }
            else if(roomchargeSelectionType==2 && selectedRoomChargeParea!=null) {
                allToParea(selectedRoomChargeParea);
            }

        }
        else {

            // On refusal or failure the server or exception message is shown and the screen stays
            // open for another choice.
            final AlertDialog cancelRoomChargeDialog = new AlertDialog.Builder(this).create();
            cancelRoomChargeDialog.setTitle("CANNOT ROOM CHARGE");
            cancelRoomChargeDialog.setMessage(response.error);

            cancelRoomChargeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    (DialogInterface.OnClickListener) (dialog, which) -> {
                        cancelRoomChargeDialog.dismiss();
                    });
            cancelRoomChargeDialog.show();
        }

    }

    private void checkCanRoomChargeAsync() {
        try {
            // The request carries the action name, the order id, the trdrs to charge and the table
            // total.
            JSONObject jObj = new JSONObject();
            jObj.put("action", "CHECK_CAN_ROOMCHARGE");
            jObj.put("CCCHRORDER",CCCHRORDER);

            if(roomchargeSelectionType==1) {
                jObj.put("trdrs",getTrdrsString());
            }
            else if(roomchargeSelectionType==2 && selectedRoomChargeParea!=null) {//allToParea
                jObj.put("trdrs", String.valueOf(selectedRoomChargeParea.trdr));
            }
            jObj.put("sumamnt",sumamnt);

            response = NetworkUtils.getJSONResponse(jObj,false);

        } catch (final Exception e) {
            response = new NetResponse();
            response.success=false;
            response.error = e.getMessage();
        }
    }

    private String getTrdrsString() {
        // Joins trdrs with commas and no spaces; [12, 40] gives "12,40" and an empty list gives an
        // empty string.
        StringBuilder sb=new StringBuilder();
        for(int i:listOfTrdrs){
            sb.append((sb.length()>0?",":"")+i);
        }
        return sb.toString();

    }



}
