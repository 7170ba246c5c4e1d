/*
 * Plain data holder describing one meal selection for a room and date.
 */
package rp.HotelRest;

import java.sql.Date;

public class MealButton {
	public String meal;
	public boolean isAlaCarte;
	public PensionMeal pensionMeal;
	public int pax;
	public Date date;
	public Room room;
}
