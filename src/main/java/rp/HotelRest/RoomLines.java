/*
 * Collects room records from parsed attributes and keeps two lists of the same Room objects:
 * rooms, the list being shown, and allrooms, the full set. addAtribute fills currentLine and
 * addLine commits it to rooms. setAllRooms then copies rooms into allrooms, after which setBlock,
 * setFloor and the setRoom overloads rebuild rooms as a filtered subset. Each filter returns
 * without change while allrooms is still null. setSelected and mealButtonClicked change flags and
 * counts on the Room objects themselves, so both lists see the change.
 */
package rp.HotelRest;

import java.util.ArrayList;

public class RoomLines {
	
	public ArrayList<Room> rooms = new ArrayList<Room>();
	/**
	 * Stays null until setAllRooms runs, and the filters test for that.
	 */
	public ArrayList<Room> allrooms;
	public Room currentLine = new Room();
	
	/**
	 * Matches attribute names exactly and case-sensitively, and ignores an unknown name. A
	 * non-numeric value for an integer field throws NumberFormatException to the caller, while a
	 * date that fails to parse is swallowed and leaves that field unchanged.
	 */
	public void addAtribute(String atribute, String value){
	  	
		if (atribute.equals("CCCROOM")) {
			this.currentLine._id = Integer.parseInt(value);
		} else if(atribute.equals("CODE")){
	  		this.currentLine.roomNumber = value;
	  	} else if(atribute.equals("NAME")){
	  		this.currentLine.guestName = value;
	  	} else if(atribute.equals("ArriveDate")){
	  		try {
	  			this.currentLine.arrival = Globals.dateFormat.parse(value);
	  		} catch (Exception e) {
			}
	  	} else if(atribute.equals("DepartDate")){
	  		try {
	  			this.currentLine.departure = Globals.dateFormat.parse(value);
	  		} catch (Exception e) {
			}
	  	} else if(atribute.equals("AGENTNAME")){
	  		this.currentLine.agent = value;
	  	} else if(atribute.equals("PAX")){
	  		this.currentLine.pax = value;
	  	} else if(atribute.equals("BOARDTYPE")){
	  		this.currentLine.board = value;
	  		this.currentLine.isAI = Globals.isBoardAI(value);
	  	} else if(atribute.equals("GUESTS")){
	  		this.currentLine.guestNames = value;
        } else if(atribute.equals("TRDR")){
            this.currentLine.trdr = Integer.parseInt(value);
	  	} else if(atribute.equals("FINDOC")){
	  		this.currentLine.rsrvfindoc = Integer.parseInt(value);
	  	} else if(atribute.equals("BREAKFAST")){
	  		this.currentLine.breakfast = Integer.parseInt(value);
	  	} else if(atribute.equals("LUNCH")){
	  		this.currentLine.lunch = Integer.parseInt(value);
	  	} else if(atribute.equals("DINNER")){
	  		this.currentLine.dinner = Integer.parseInt(value);
	  	} else if(atribute.equals("BEATEN")){
	  		this.currentLine.breakfastEaten = Integer.parseInt(value);
	  	} else if(atribute.equals("LEATEN")){
	  		this.currentLine.lunchEaten = Integer.parseInt(value);
	  	} else if(atribute.equals("DEATEN")){
	  		this.currentLine.dinnerEaten = Integer.parseInt(value);
	  	} else if(atribute.equals("CCCBLOCK")){
	  		this.currentLine.blockID = Integer.parseInt(value);
	  	} else if(atribute.equals("CCCFLOOR")){
	  		this.currentLine.floorID = Integer.parseInt(value);
	  	} else if(atribute.equals("BLOCKNAME")){
	  		this.currentLine.blockName = value;
	  	} else if(atribute.equals("FLOORNAME")){
	  		this.currentLine.floorName = value;
	  	} else if(atribute.equals("LEDATE")){
	  		try {
	  			this.currentLine.lasteatDate = Globals.dateFormat.parse(value);
	  		} catch (Exception e) {
			}
	  	} else if(atribute.equals("MEALEATEN")){
	  		this.currentLine.lasteatMeal = value;
	  	} else if(atribute.equals("POSTONAME")){
	  		this.currentLine.lasteatPosto = value;
	  	} else if(atribute.equals("WAITERNAME")){
	  		this.currentLine.lasteatWaiter = value;
	  	} else if(atribute.equals("STATUS")){
	  		this.currentLine.status = Integer.parseInt(value);
  		} else if(atribute.equals("HOTELDATE")){
	  		try {
	  			this.currentLine.hotelDate = Globals.dateFormat.parse(value);
	  		} catch (Exception e) {
			}
	  	} else if(atribute.equals("CCCRPHRGC")){
	  		this.currentLine.CCCRPHRGC = Integer.parseInt(value);
	  	} else if(atribute.equals("FOLIOBALANCE")){
	  		this.currentLine.FOLIOBALANCE = Globals.getDouble(value);
	  	} else if(atribute.equals("HRGCNAME")){
	  		this.currentLine.HRGCNAME = value;
	  	} else if(atribute.equals("HRGCDENYRCHOTELREST")){
	  		// Only the value 1 sets the flag; any other number clears it.
	  		this.currentLine.HRGCDENYRCHOTELREST = Integer.parseInt(value)==1;
	  	} else if(atribute.equals("HRGCMAXRCHOTELREST")){
	  		this.currentLine.HRGCMAXRCHOTELREST = Globals.getDouble(value);
	  	} else if(atribute.equals("HRGCMAXRCTOTAL")){
	  		this.currentLine.HRGCMAXRCTOTAL = Globals.getDouble(value);
	  	}
  		
	}

	/**
	 * Compares by reference over the shown rooms only, so passing null, or a room that has been
	 * filtered out, leaves none of them selected.
	 */
	public void setSelected(Room room){
		
		for (Room r : this.rooms) {
			r.selected = (room == r);
		}
	}
	
	public void addLine(){
		// A row without a non-zero CCCROOM is dropped, and the same currentLine keeps collecting
		// attributes for the next row.
		if (this.currentLine._id == 0)
			return;
		this.currentLine.CheckCanCharge();
		this.rooms.add(this.currentLine);
		// A fresh object is needed because the stored room is this same instance; reusing it would
		// overwrite the room just added.
		this.currentLine = new Room();
	}
	
	public void setBlock(int blockID){
		
		if (this.allrooms == null) return;
		
		this.rooms.clear();
		for (Room r : this.allrooms) {
			if(r.blockID == blockID)
				this.rooms.add(r);
		}
	}
	
	public void setFloor(int floorID){
		
		if (this.allrooms == null) return;
		
		this.rooms.clear();
		for (Room r : this.allrooms) {
			if(r.floorID == floorID)
				this.rooms.add(r);
		}
	}
	
	public void setRoom(String roomNo, boolean all){
		
		if (this.allrooms == null) return;
		
		this.rooms.clear();
		
		// A number search is a case-sensitive substring match, so "1" finds 101 and 12. A name
		// search ignores case and checks both guestName and guestNames. An empty roomNo matches
		// every room.
		if(all == false) {
			
			for (Room r : this.allrooms) {
				if(r.roomNumber.contains(roomNo))
					this.rooms.add(r);
			}
			
		} else {
			
			for(Room r: this.allrooms){
				if (r.guestName.toUpperCase().contains(roomNo.toUpperCase()) || r.guestNames.toUpperCase().contains(roomNo.toUpperCase())) {
					this.rooms.add(r);
				}
			}
		}
	}

    public void setRoom(Folio folio){

        if (this.allrooms == null) return;

        this.rooms.clear();

        for(Room r: this.allrooms){
            // A room is kept if any one of the three keys matches the folio: room number,
            // rsrvfindoc or trdr.
            if (r.roomNumber.equals(folio.RoomNo) || r.rsrvfindoc == folio.FolioID || r.trdr == folio.Trdr) {
                this.rooms.add(r);

            }
        }
    }

	/**
	 * Appends rather than replaces, so a second call adds the current rooms to allrooms again.
	 */
	public void setAllRooms(){
		if (this.allrooms == null) this.allrooms = new ArrayList<Room>();
		for (Room r : this.rooms) {
			this.allrooms.add(r);
		}
	}
	
	public void mealButtonClicked(MealButton mealButton){
		// Compares string references, which matches because the adapter assigns these same
		// literals to meal.
		if (mealButton.meal == "BREAKFAST") {
			mealButton.room.breakfastEaten += mealButton.pax;
			// After the pax is added, a count left of zero marks the room fully eaten and a
			// positive count marks it partly eaten; a negative count sets neither flag.
			if (mealButton.room.BreakFastLeft() == 0) {
				mealButton.room.eatenAll = true;
			} else if(mealButton.room.BreakFastLeft()>0){
				mealButton.room.eatenSome = true;
			} 
			
		} else if (mealButton.meal == "LUNCH") {
			mealButton.room.lunchEaten += mealButton.pax;
			if (mealButton.room.LunchLeft() == 0) {
				mealButton.room.eatenAll = true;
			} else if(mealButton.room.LunchLeft()>0){
				mealButton.room.eatenSome = true;
			} 
		} else if (mealButton.meal == "DINNER") {
			mealButton.room.dinnerEaten += mealButton.pax;
			if (mealButton.room.DinnerLeft() == 0) {
				mealButton.room.eatenAll = true;
			} else if(mealButton.room.DinnerLeft()>0){
				mealButton.room.eatenSome = true;
			} 
		}
	}
	
}
