/*
 * Builds a list of PensionMeal rows from name/value pairs and tracks which row is chosen. A row's
 * attributes go through addAtribute into a pending line, then addLine appends it and starts a new
 * one. The selection methods search the list by reference, id or matching dates and update the
 * selected field and the per-row flags.
 */
package rp.HotelRest;

import java.text.ParseException;
import java.util.ArrayList;

public class PensionMealLines {
	public ArrayList<PensionMeal> pensionMeals = new ArrayList<PensionMeal>();
	private PensionMeal currentLine = new PensionMeal();
	public PensionMeal selected = new PensionMeal();
	
	/**
	 * Names not listed here are ignored, and a repeated name overwrites the earlier value. Numeric
	 * fields throw NumberFormatException on non-numeric text to the caller. A date that fails to
	 * parse is only printed, and its field stays null.
	 */
	public void addAtribute(String name, String value)
	{
		if (name.equals("ID"))
			currentLine._id = Integer.parseInt(value);
		else	
		if (name.equals("HOTELDATE"))
			try
			{
				currentLine.hotelDate = Globals.dateFormat.parse(value);
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		else
		if (name.equals("TRDR"))
			currentLine.trdr = Integer.parseInt(value);
		else
		if (name.equals("DATE"))
			try
		{
				currentLine.mealDate = Globals.dateFormat.parse(value);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		else
		if (name.equals("BREAKFAST"))
			currentLine.breakfast = Integer.parseInt(value);
		else
		if (name.equals("LUNCH"))
			currentLine.lunch = Integer.parseInt(value);
		else
		if (name.equals("DINNER"))
			currentLine.dinner = Integer.parseInt(value);
		else
		if (name.equals("BEATEN"))
			currentLine.breakfastEaten = Integer.parseInt(value);
		else
		if (name.equals("LEATEN"))
			currentLine.lunchEaten = Integer.parseInt(value);
		else
		if (name.equals("DEATEN"))
			currentLine.dinnerEaten = Integer.parseInt(value);
		else
		if (name.equals("CCCBLOCK"))
			currentLine.block = Integer.parseInt(value);
		else
		if (name.equals("BLOCKNAME"))
			currentLine.blockName = value;
		else
		if (name.equals("CCCHRPOSTO"))
			currentLine.posto = Integer.parseInt(value);
		else
		if (name.equals("POSTONAME"))
			currentLine.postoName = value;
		else
		if (name.equals("MEALEATEN"))
			currentLine.mealEaten = value;
		else
		if (name.equals("WAITERNAME"))
			currentLine.waiterName = value;
	}
	
	public void addLine()
	{
		pensionMeals.add(currentLine);
		currentLine = new PensionMeal();
	}
	
	public void setSelected(PensionMeal selected)
	{
		this.selected = selected;
		for (PensionMeal meal : pensionMeals)
			meal.selected = meal == selected; 
	}
	
	/**
	 * When no row has the id, every flag is cleared but selected keeps its previous value. With
	 * duplicate ids, the last match wins.
	 */
	public void setSelected(int id)
	{
		for (PensionMeal meal : pensionMeals)
		{
			meal.selected = meal._id == id; 
			if (meal.selected)
				selected = meal;
		}
	}
	
	/**
	 * Returns the first row with the id, or null with selected unchanged. Unlike setSelected, it
	 * leaves the per-row flags alone.
	 */
	public PensionMeal getSelected(int id)
	{
		for (PensionMeal meal : pensionMeals)
			if (meal._id == id)
			{	
				selected = meal;
				return meal;
			}
		return null;
	}
	
	/**
	 * Picks the first row whose hotelDate equals mealDate to the millisecond and leaves other
	 * rows' flags as they were. Each row checked needs a non-null hotelDate.
	 */
	public PensionMeal getToday()
	{
		for (PensionMeal meal : pensionMeals)
			if (meal.hotelDate.equals(meal.mealDate))
			{	
				selected = meal;
				meal.selected = true;
				return meal;
			}
		return null;
	}
	
}
