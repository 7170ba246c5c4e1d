/*
 * Renders each Room as a row of the pension room list, filling its text fields and then one of two
 * meal views. With showAll set, the full meal grid is shown. Otherwise a single meal line shows
 * the chosen meal's totals and a row of numbered buttons, one for each meal still left. Each
 * button carries a MealButton tag and forwards its click to the hosting PensionRoomActivity. The
 * row background reflects the room's eaten flags, and a last-meal section appears only when a last
 * meal is recorded.
 */
package rp.HotelRest;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RoomLinesAdapter extends ArrayAdapter<Room> {

	private ArrayList<Room> items;
	private LayoutInflater vi;
	private Context activityContext;
	private boolean showAll;
	private boolean showBreakfast;
	private boolean showLunch;
	private boolean showDinner;

	public RoomLinesAdapter(Context context, int textViewResourceId,
			ArrayList<Room> row) {
		super(context, textViewResourceId, row);
		// getView, getCount and getItem read items, so refreshItems replaces the rows shown.
		this.items = row;
		activityContext = context;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only swaps the list; the list view redraws only after notifyDataSetChanged is called on this
	 * adapter.
	 */
	public void refreshItems(ArrayList<Room> row) {
		this.items = row;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Room getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Also true for an empty list, since it only checks that a list was given.
	 */
	public boolean hasItems(){
		return this.items != null;
	}

	/**
	 * showAll wins over the single meals, and among those breakfast comes first, then lunch, then
	 * dinner. With every flag false, no meal is chosen and no buttons are made.
	 */
	public void setShowMeals(boolean showAll, boolean showBreakfast, boolean showLunch, boolean showDinner){
		
		this.showAll = showAll;
		this.showBreakfast	= showBreakfast;
		this.showLunch = showLunch;
		this.showDinner = showDinner;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			// Rows are recycled, so a field that is null below is shown empty, not as the previous
			// room's text.
			v = vi.inflate(R.layout.pensionroomline, null);
		}

		final Room r = items.get(position);

		// A null entry returns the view untouched, so a recycled row keeps its old content.
		if (r != null) {

			TextView roomNumber = (TextView) v.findViewById(R.id.priTRoom);
			TextView guestName = (TextView) v.findViewById(R.id.priTName);
			TextView arrival = (TextView) v.findViewById(R.id.priTArrival);
			TextView departure = (TextView) v.findViewById(R.id.priTDeparture);
			TextView board = (TextView) v.findViewById(R.id.priTBoard);
			TextView pax = (TextView) v.findViewById(R.id.priTPax);
			TextView blockName = (TextView) v.findViewById(R.id.priTBlock);
			TextView floorName = (TextView) v.findViewById(R.id.priTFloor);
			TextView guestNames = (TextView) v.findViewById(R.id.priTGuests);
			TextView breakFast = (TextView) v.findViewById(R.id.priTBrTo);
			TextView lunch = (TextView) v.findViewById(R.id.priTLuTo);
			TextView dinner = (TextView) v.findViewById(R.id.priTDiTo);
			TextView breakfastEaten = (TextView) v.findViewById(R.id.priTBrEat);
			TextView lunchEaten = (TextView) v.findViewById(R.id.priTLuEat);
			TextView dinnerEaten = (TextView) v.findViewById(R.id.priTDiEat);
			TextView breakfastLeft = (TextView) v.findViewById(R.id.priTBrLeft);
			TextView lunchLeft = (TextView) v.findViewById(R.id.priTLuLeft);
			TextView dinnerLeft = (TextView) v.findViewById(R.id.priTDiLeft);
			
			final LinearLayout buttonsLayout = (LinearLayout) v.findViewById(R.id.priLLButtons);
			LinearLayout mealLine = (LinearLayout) v.findViewById(R.id.priLLMealLine);
			
			LinearLayout lastEatLayout = (LinearLayout) v.findViewById(R.id.priLELayout);
			GridLayout mealsGrid = (GridLayout) v.findViewById(R.id.priMealsGrid);
			
			TextView lblMeal = (TextView) v.findViewById(R.id.priTMeal);
			TextView lblTotal = (TextView) v.findViewById(R.id.priTLTotal);
			TextView lblEaten = (TextView) v.findViewById(R.id.priTLEaten);
			TextView lblLeft = (TextView) v.findViewById(R.id.priTLLeft);
			
			TextView lastEatDate = (TextView) v.findViewById(R.id.priLEDate);
			TextView lastEatMeal = (TextView) v.findViewById(R.id.priLEMeal);
			TextView lastEatPosto= (TextView) v.findViewById(R.id.priLEPosto);
			TextView lastEatWaiter = (TextView) v.findViewById(R.id.priLEWaiter);
			
			roomNumber.setText(r.roomNumber);
				guestName.setText(r.guestName);
				arrival.setText(r.arrival != null ? Globals.dateMonthFormat.format(r.arrival) : "");
				departure.setText(r.departure != null ? Globals.dateMonthFormat.format(r.departure) : "");
				board.setText(r.board);
				pax.setText(r.pax);
				blockName.setText(r.blockName);
				floorName.setText(r.floorName);
				// The agent is appended only when guestNames is present, e.g. "A, B ::Agent";
				// otherwise the field is cleared.
				guestNames.setText(r.guestNames != null ? r.guestNames + " ::" + r.agent : "");
				breakFast.setText(Integer.toString(r.breakfast));
				lunch.setText(Integer.toString(r.lunch));
				dinner.setText(Integer.toString(r.dinner));
				breakfastEaten.setText(Integer.toString(r.breakfastEaten));
				lunchEaten.setText(Integer.toString(r.lunchEaten));
				dinnerEaten.setText(Integer.toString(r.dinnerEaten));
				breakfastLeft.setText(Integer.toString(r.BreakFastLeft()));
				lunchLeft.setText(Integer.toString(r.LunchLeft()));
				dinnerLeft.setText(Integer.toString(r.DinnerLeft()));
				
			// These stay 0 and empty when no single meal is chosen, so the button loop below adds
			// nothing.
			int repeatNo = 0;
			String meal = "";
			
			if (!this.showAll) {
				
				mealLine.setVisibility(View.VISIBLE);
				mealsGrid.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.VISIBLE);
				
				if (this.showBreakfast) {
					
					lblMeal.setText("Breakfast");
					lblTotal.setText(Integer.toString(r.breakfast));
					lblEaten.setText(Integer.toString(r.breakfastEaten));
					lblLeft.setText(Integer.toString(r.BreakFastLeft()));
					
					repeatNo = r.BreakFastLeft();
					meal = "BREAKFAST";
					
				} else if (this.showLunch) {
					
					lblMeal.setText("Lunch");
					lblTotal.setText(Integer.toString(r.lunch));
					lblEaten.setText(Integer.toString(r.lunchEaten));
					lblLeft.setText(Integer.toString(r.LunchLeft()));
					
					repeatNo = r.LunchLeft();
					meal = "LUNCH";
					
				} else if (this.showDinner) {
					
					lblMeal.setText("Dinner");
					lblTotal.setText(Integer.toString(r.dinner));
					lblEaten.setText(Integer.toString(r.dinnerEaten));
					lblLeft.setText(Integer.toString(r.DinnerLeft()));
					
					repeatNo = r.DinnerLeft();
					meal = "DINNER";
				}
				
				// A recycled row still holds the previous room's buttons, which must be removed
				// before new ones are added.
				buttonsLayout.removeAllViews();
				
				// With each button weighted 1 and the sum set to the count, the buttons split the
				// width evenly; for example, 3 meals left gives three buttons of a third each.
				buttonsLayout.setWeightSum(repeatNo);
				
				// Button i carries pax i, so pressing 2 records two meals at once. A count of zero
				// or less makes no buttons.
				for(int i=1; i<=repeatNo; i++){
					Button btn  = new Button(this.activityContext);
					
					MealButton mlbtn = new MealButton();
					mlbtn.room = r;
					// pensionMeal takes a copy of the counts at drawing time, while room stays a
					// live reference that mealButtonClicked updates.
					mlbtn.pensionMeal = new PensionMeal();
					mlbtn.pensionMeal.breakfast = r.breakfast;
					mlbtn.pensionMeal.breakfastEaten = r.breakfastEaten;
					mlbtn.pensionMeal.lunch = r.lunch;
					mlbtn.pensionMeal.lunchEaten = r.lunchEaten;
					mlbtn.pensionMeal.dinner = r.dinner;
					mlbtn.pensionMeal.dinnerEaten = r.dinnerEaten;
					mlbtn.meal = meal;
					mlbtn.pax = i;
					
					btn.setTag(mlbtn);
					
					btn.setText(Integer.toString(i));
					// Keeps the button from taking focus, so the list row itself can still receive
					// clicks.
					btn.setFocusable(false);
					// The click handler casts the adapter's context to PensionRoomActivity, so the
					// adapter must be built with that activity or a click throws
					// ClassCastException.
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
							((PensionRoomActivity)activityContext).PensionMealButtonClicked(arg0);
						}
					});
					
					// Zero width with weight 1 lets the weight sum alone decide each button's
					// width.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0, 
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f
					);
					
					btn.setLayoutParams(params);
					
					buttonsLayout.addView(btn);
				}
				
				
			} else {
				
				mealsGrid.setVisibility(View.VISIBLE);
				mealLine.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.GONE);
			}
			
			// Fully eaten takes precedence over partly eaten. The transparent branch is needed to
			// clear a colour left on a recycled row.
			if (r.eatenAll) {
				v.setBackgroundColor(this.getContext().getResources().getColor(R.color.PensionEatAll));
			} else if(r.eatenSome){
				v.setBackgroundColor(this.getContext().getResources().getColor(R.color.PensionEatSome));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// An empty lasteatMeal hides the last-meal section, and a missing date shows as blank.
			if (!r.lasteatMeal.equals("")) {
				
				lastEatLayout.setVisibility(View.VISIBLE);
				
				lastEatDate.setText(r.lasteatDate != null ? Globals.HotelTimeFormat.format(r.lasteatDate) : "");
				lastEatMeal.setText(r.lasteatMeal);
				lastEatPosto.setText(r.lasteatPosto);
				lastEatWaiter.setText(r.lasteatWaiter);
				
			} else {
				lastEatLayout.setVisibility(View.GONE);
			}
 
		}

		return v;
	}
}
