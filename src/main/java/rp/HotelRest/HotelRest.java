/*
 * Application object holding session state for the whole app: the open database, the current
 * order, the shift and its waiters, the price list selection, and lookup rows loaded from local
 * tables. onCreate creates every list and opens the database, so the read methods work only after
 * it. AIBoards, Blocks and Floors are loaded once and then kept, while waiters and PostaSub are
 * reloaded on each call. setWaitersInShiftLines combines waiters with currentShiftLines, so both
 * must be filled first.
 */
package rp.HotelRest;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class HotelRest extends Application {

	/**
	 * Application context set in onCreate; static so helpers without a Context, such as
	 * NetworkUtils, can read preferences through it.
	 */
	public static Context context;

	// current order
	private int currentOrder;
	/**
	 * Database helper and the readable database opened from it in onCreate; every read method
	 * queries db.
	 */
	private ConData conData;
	private SQLiteDatabase db;

	public PriceListGroup priceListSelected;
	public int catSuperSelected;

	public PriceListGroup mainPriceList;

	public ArrayList<AIBoard> AIBoards;
	public ArrayList<CccBlock> Blocks;
	public ArrayList<CccFloor> Floors;

	public Shift currentShift;
	public ArrayList<ShiftLines> currentShiftLines;

	public ArrayList<Waiter> waiters;

	/**
	 * Shift lines for the shift's waiters followed by blank lines for all other waiters, rebuilt
	 * by setWaitersInShiftLines.
	 */
	public ArrayList<ShiftLines> allWaitersForShift;

	public ArrayList<PostoSub> PostaSub;

	public PostoSub currentPostoSub;

	public String PensionMealLocked;
	
	public ArrayList<Parea> parees;

	public ArrayList<PriceListGroup> PriceListGroups;

	/**
	 * Creates each list so later code can iterate without null checks, and opens the database
	 * before any read method can run.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		currentOrder = 0;

		HotelRest.context = getApplicationContext();

		parees = new ArrayList<Parea>();

		PensionMealLocked = null;

		catSuperSelected = 0;
		priceListSelected = new PriceListGroup();

		currentShift = new Shift();
		currentShiftLines = new ArrayList<ShiftLines>();

		waiters = new ArrayList<Waiter>();
		allWaitersForShift = new ArrayList<ShiftLines>();

		conData = new ConData(HotelRest.context);
		db = conData.getReadableDatabase();

		PostaSub = new ArrayList<PostoSub>();

		AIBoards = new ArrayList<AIBoard>();
		Blocks = new ArrayList<CccBlock>();
		Floors = new ArrayList<CccFloor>();
	}

	public int getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(int ordID) {
		currentOrder = ordID;
	}

	public void readWaiters() {
		waiters.clear();
		// Rows come in _id order; an empty table leaves the list empty because isAfterLast is true
		// right after moveToFirst. ISADMIN is stored as an integer where 1 means admin.
		Cursor result = db.query(Waiter.TABLE_NAME, Waiter.SELECT_CLAUSE_FOR_SHIFT, null, null, null, null, "_id");
		result.moveToFirst();
		while (!result.isAfterLast()) {
			Waiter newItem = new Waiter();
			newItem._id = result.getInt(result.getColumnIndex("_id"));
			newItem.name = result.getString(result.getColumnIndex("NAME"));
			newItem.language = result.getString(result.getColumnIndex("LANGUAGE"));
			newItem.isAdmin = (result.getInt(result.getColumnIndex("ISADMIN")) == 1 ? true : false);
			newItem.role = result.getInt(result.getColumnIndex("ROLE"));
			newItem.password = result.getString(result.getColumnIndex("PASSWORD"));
			newItem.validatedPass = result.getString(result.getColumnIndex("PASSVAL"));
			newItem.prsn = result.getInt(result.getColumnIndex("PRSN"));
			waiters.add(newItem);
			result.moveToNext();
		}
		result.close();
		result.deactivate();
	}

	public void readPostaSub() {
		// Reloads on every call, replacing earlier contents, in _id order.
		PostaSub.clear();
		Cursor result = db.query(PostoSub.TABLE_NAME, PostoSub.SELECT_CLAUSE, null, null, null, null, "_id");
		result.moveToFirst();
		while (!result.isAfterLast()) {
			PostoSub newItem = new PostoSub();
			newItem._id = result.getInt(result.getColumnIndex("_id"));
			newItem.name = result.getString(result.getColumnIndex("NAME"));
			PostaSub.add(newItem);
			result.moveToNext();
		}
		result.close();
		result.deactivate();
	}

	/**
	 * Clears every inShift flag first so waiters dropped from the shift are not left marked. Each
	 * shift line is linked to the first waiter with a matching id; a line whose waiterID matches
	 * none is still added with its waiter left as it was.
	 */
	public void setWaitersInShiftLines() {
		for (Waiter waiter : waiters) {
			waiter.inShift = false;
		}
		allWaitersForShift.clear();
		for (ShiftLines smenLine : currentShiftLines) {
			for (Waiter waiter : waiters) {
				if (smenLine.waiterID == waiter._id) {
					smenLine.waiter = waiter;
					waiter.inShift = true;
					break;
				}
			}
			allWaitersForShift.add(smenLine);

		}
		// Waiters not matched by any shift line get an empty ShiftLines after the shift entries,
		// so every loaded waiter appears in allWaitersForShift.
		for (Waiter waiter : waiters) {
			if (!waiter.inShift) {
				ShiftLines newItem = new ShiftLines();
				newItem.waiter = waiter;
				allWaitersForShift.add(newItem);
			}
		}
	}

	/**
	 * Replaces the shift objects with new instances rather than clearing them, so lists already
	 * handed out keep their old contents. It then reloads waiters and rebuilds allWaitersForShift,
	 * which now holds one blank line per waiter.
	 */
	public void CloseShift() {
		currentShift = new Shift();
		currentShiftLines = new ArrayList<ShiftLines>();
		waiters = new ArrayList<Waiter>();
		allWaitersForShift = new ArrayList<ShiftLines>();

		readWaiters();

		setWaitersInShiftLines();
	}

	public void readAIBoards() {

		// Loaded once: a non-empty list is returned as is, so table changes are not picked up
		// until the list is emptied.
		if (AIBoards.size() > 0) {
			return;
		}

		AIBoards.clear();
		Cursor result = db.query(AIBoard.TABLE_NAME, AIBoard.SELECT_CLAUSE, null, null, null, null, "_id");
		result.moveToFirst();
		while (!result.isAfterLast()) {
			AIBoard newItem = new AIBoard();
			newItem._id = result.getInt(result.getColumnIndex("_id"));
			newItem.code = result.getString(result.getColumnIndex("CODE"));
			AIBoards.add(newItem);
			result.moveToNext();
		}

		result.close();
		result.deactivate();
	}

	public void readBlocks() {

		if (Blocks.size() > 0) {
			return;
		}

		Blocks.clear();
		Cursor result = db.query(CccBlock.TABLE_NAME, CccBlock.SELECT_CLAUSE, null, null, null, null, "_id");
		result.moveToFirst();
		while (!result.isAfterLast()) {
			CccBlock newItem = new CccBlock();
			newItem._id = result.getInt(result.getColumnIndex("_id"));
			newItem.name = result.getString(result.getColumnIndex("NAME"));
			Blocks.add(newItem);
			result.moveToNext();
		}

		result.close();
		result.deactivate();
	}

	public void readFloors() {

		if (Floors.size() > 0) {
			return;
		}

		Floors.clear();
		Cursor result = db.query(CccFloor.TABLE_NAME, CccFloor.SELECT_CLAUSE, null, null, null, null, "_id");
		result.moveToFirst();
		while (!result.isAfterLast()) {
			CccFloor newItem = new CccFloor();
			newItem._id = result.getInt(result.getColumnIndex("_id"));
			newItem.name = result.getString(result.getColumnIndex("NAME"));
			newItem.blockID = result.getInt(result.getColumnIndex("BLOCK"));
			Floors.add(newItem);
			result.moveToNext();
		}

		result.close();
		result.deactivate();
	}

	/**
	 * Filters the loaded Floors by block id; gives an empty list if readFloors has not run.
	 */
	public ArrayList<CccFloor> getFloorsForBlock(int _blockID) {
		ArrayList<CccFloor> floorsOfBlock = new ArrayList<CccFloor>();
		for (CccFloor myFloor : Floors) {
			if (myFloor.blockID == _blockID) {
				floorsOfBlock.add(myFloor);
			}
		}
		return floorsOfBlock;
	}
	
	/**
	 * Returns the first parea in list order that matches on key, trader or room, any one of the
	 * three being enough; null when none match. Each parea needs a non-null keyID.
	 */
	public Parea getFolioParea(Folio folio) {
		for (Parea parea : parees) {
			if (parea.keyID.equals(folio.keyID) || parea.trdr == folio.Trdr || parea.roomid == folio.CCCROOM) {
				return parea;
			}
		}
		return null;
	}
	
	/**
	 * Matches on keyID only; null when not found.
	 */
	public Parea getFolioParea(String keyID) {
		for (Parea parea : parees) {
			if (parea.keyID.equals(keyID)) {
				return parea;
			}
		}
		return null;
	}
}
