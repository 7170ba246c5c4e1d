/*
 * Shows one grid cell per Trapezi in the tablelines layout: its name, room, amounts, due-receipt
 * and due-payment icons, a chronometer of minutes since the last order, markers for printed
 * courses (paso 1 to 3) and a red or blue TM marker, plus a background colour when it is selected.
 * getView reads rows from the items field, which the constructor sets and refreshItems replaces.
 * Because cells are recycled, every attribute a branch can change is set on both sides of its
 * condition, so nothing leaks from the row a view showed before.
 */
package rp.HotelRest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class TableLinesAdapter extends ArrayAdapter<Trapezi> {
    /**
     * List that getView indexes by position; replaced wholesale by refreshItems.
     */
    private ArrayList<Trapezi> items;
    private LayoutInflater inflater;

    public TableLinesAdapter(Context context, int textViewResourceId, ArrayList<Trapezi> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        // Fetched once here so getView can inflate new cells without looking up the service each
        // time.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the list reference; callers then call notifyDataSetChanged themselves to redraw,
     * as the table-select screen does after typing a table name.
     */
    public void refreshItems(ArrayList<Trapezi> items) {
        this.items = items;
    }

    /**
     * True for any non-null list, including an empty one.
     */
    public boolean hasItems() {
        if(items == null){
            return false;
        }else{
            return true;
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A null convertView means no recycled cell is available, so a fresh one is inflated from
        // the tablelines layout.
        if (v == null) {
            v = inflater.inflate(R.layout.tablelines, null);
        }

        final Trapezi o = items.get(position);
        // A null entry leaves the cell exactly as it was inflated or recycled.
        if (o != null) {

            CheckedTextView tableView = (CheckedTextView) v.findViewById(R.id.tLLtable);
            ImageView receiptsDuedIcon = (ImageView) v.findViewById(R.id.tLLReceiptsDued);
            ImageView paymentDuedIcon = (ImageView) v.findViewById(R.id.tLLPaymentDued);
            TextView duedAmountView = (TextView) v.findViewById(R.id.tLLDuedAmnt);
            TextView sumAmountView = (TextView) v.findViewById(R.id.tLLSumAmnt);
            TextView roomView = (TextView) v.findViewById(R.id.tLLRoom);
            TextView payableView = (TextView) v.findViewById(R.id.tLLPayable);
            AnalogChronometer chronometer = (AnalogChronometer)v.findViewById(R.id.analogClock1);

            tableView.setText(o.name);


            LinearLayout pasoLayout =(LinearLayout) v.findViewById(R.id.llpaso);
            LinearLayout paso1Layout =(LinearLayout) v.findViewById(R.id.ipaso1);
            LinearLayout paso2Layout =(LinearLayout) v.findViewById(R.id.ipaso2);
            LinearLayout paso3Layout =(LinearLayout) v.findViewById(R.id.ipaso3);
            LinearLayout blueTMLayout =(LinearLayout) v.findViewById(R.id.inTMblue);
            LinearLayout redTMLayout =(LinearLayout) v.findViewById(R.id.inTMred);

            // The chronometer is only meaningful when the table has orders; otherwise GONE removes
            // it from the layout.
            if(o.HasOrders()) {
                chronometer.setVisibility(View.VISIBLE);
                chronometer.setTime(o.MinutesFromLastorder());
            }else{
                chronometer.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so the other views in the cell
            // stay in the same place whether or not the icon shows.
            if(o.ReceiptsDued()){
                receiptsDuedIcon.setVisibility(View.VISIBLE);
            }else{
                receiptsDuedIcon.setVisibility(View.INVISIBLE);
            }

            if(o.PaymentDued()){
                paymentDuedIcon.setVisibility(View.VISIBLE);
            }else{
                paymentDuedIcon.setVisibility(View.INVISIBLE);
            }

            // The sum is shown only when it is non-zero and differs from the due amount, e.g. sum
            // 50 and due 30 shows 50, while sum 30 and due 30 leaves it blank.
            if(o.sumamnt!=0 && o.duedamnt != o.sumamnt){
                sumAmountView.setText(Globals.doubleToFixedDigitsString(o.sumamnt,Globals.DIGITS_PRICE));
            }else{
                sumAmountView.setText("");
            }
            if(o.duedamnt!=0){
                duedAmountView.setText(Globals.doubleToFixedDigitsString(o.duedamnt,Globals.DIGITS_PRICE));
            }else{
                duedAmountView.setText("");
            }

            // When payable differs from due, payable is shown and due is struck through, e.g. due
            // 40 and payable 35 shows 35 and a struck 40. setPaintFlags replaces all flags, so the
            // else branch resets to anti-alias only, clearing a strike-through left on a recycled
            // cell.
            if(o.payable!=o.duedamnt){
                payableView.setText(Globals.doubleOrZeroToFixedDigitsOrNoDigitsString(o.payable,Globals.DIGITS_PRICE));
                duedAmountView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                payableView.setText("");
                duedAmountView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            }

            roomView.setText(o.roomNumber);

            // Selected cells use the cat70 colour in test mode and plain blue otherwise;
            // unselected cells are reset to transparent.
            if(o.selected) {
                if(Prefs.getTestModeActive()){
                    v.setBackgroundColor(ResourcesCompat.getColor(HotelRest.context.getResources(), R.color.cat70, null));
                }else{
                    v.setBackgroundColor(Color.BLUE);
                }

            }else{
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            // The course container appears only if at least one marker applies, and each flag then
            // shows or hides its own sub-layout.
            if(o.paso1Printed || o.paso2Printed || o.paso3Printed || o.showTM) {
                pasoLayout.setVisibility(View.VISIBLE);
                if(o.paso1Printed)
                    paso1Layout.setVisibility(View.VISIBLE);
                else
                    paso1Layout.setVisibility(View.GONE);
                if(o.paso2Printed)
                    paso2Layout.setVisibility(View.VISIBLE);
                else
                    paso2Layout.setVisibility(View.GONE);
                if(o.paso3Printed)
                    paso3Layout.setVisibility(View.VISIBLE);
                else
                    paso3Layout.setVisibility(View.GONE);
                if(o.showTM) {
                    // Red and blue TM markers are mutually exclusive; exactly one shows when
                    // showTM is set.
                    if (o.redTM) {
                        redTMLayout.setVisibility(View.VISIBLE);
                        blueTMLayout.setVisibility(View.GONE);
                    }else {
                        redTMLayout.setVisibility(View.GONE);
                        blueTMLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    blueTMLayout.setVisibility(View.GONE);
                    redTMLayout.setVisibility(View.GONE);
                }
            } else {
                // Hiding the container hides every child, so their individual visibilities need
                // not be reset here.
                pasoLayout.setVisibility(View.GONE);
            }

        }
        return v;
    }

    public void PostoSubSelected(){

    }
}
