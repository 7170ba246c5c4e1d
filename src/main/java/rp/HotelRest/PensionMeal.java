/*
 * Holds one meal-entitlement row, with allotted and eaten counts per meal plus block, posto and
 * waiter details, and helpers that derive what is left and format counts and dates for display.
 */
package rp.HotelRest;

import java.util.Date;

public class PensionMeal {
	public boolean selected;
	public int trdr;
	public Date mealDate;
	public Date hotelDate;
	public int breakfast;
	public int breakfastEaten;
	public int lunch;
	public int lunchEaten;
	public int dinner;
	public int dinnerEaten;
	public String waiterName;
	public int block;
	public int posto;
	public String blockName;
	public String postoName;
	public int _id;
	public String mealEaten;
	
	/**
	 * Plain difference of allotted and eaten with no lower bound, so it goes negative when more
	 * were eaten than allotted.
	 */
	public int breakfastLeft()
	{
		return breakfast - breakfastEaten;
	}
	
	public int lunchLeft()
	{
		return lunch - lunchEaten;
	}

	public int dinnerLeft()
	{
		return dinner - dinnerEaten;
	}
	
	/**
	 * Shows what is left, then allotted minus eaten: breakfast 3 and breakfastEaten 1 give "2 (3 -
	 * 1)". getLunch and getDinner follow the same pattern.
	 */
	public String getBreakFast()
	{
		return Integer.valueOf(breakfastLeft()).toString() + " (" + Integer.valueOf(breakfast).toString() + " - " + 
		Integer.valueOf(breakfastEaten).toString() + ")";
	}
	
	public String getLunch()
	{
		return Integer.valueOf(lunchLeft()).toString() + " (" + Integer.valueOf(lunch).toString() + " - " + 
		Integer.valueOf(lunchEaten).toString() + ")";
	}
	
	public String getDinner()
	{
		return Integer.valueOf(dinnerLeft()).toString() + " (" + Integer.valueOf(dinner).toString() + " - " + 
		Integer.valueOf(dinnerEaten).toString() + ")";
	}
	
	public String getMealDate()
	{
		return Globals.dateMonthFormat.format(mealDate);
	}

	public String getHotelDate()
	{
		return Globals.dateMonthFormat.format(hotelDate);
	}
}
