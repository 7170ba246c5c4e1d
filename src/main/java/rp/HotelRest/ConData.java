/*
 * Opens the app's local SQLite database through SQLiteOpenHelper at schema version 60. On first
 * use, onCreate builds every table and two indexes from the CreateTable and CREATE_INDEX strings
 * of the model classes. On an older database, onUpgrade runs version steps in order. Below 55 it
 * drops all tables and rebuilds them from onCreate, and each step from 56 to 60 adds one column.
 * If any step throws, onUpgrade drops every table and recreates the schema, so the stored rows are
 * lost.
 */
package rp.HotelRest;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ConData extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "roplRestData.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older copy,
	 * so each new version needs a matching "oldVersion <" step there.
	 */
	private static final int DATABASE_VERSION = 60;

	public ConData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each CREATE_INDEX runs right after its own table's CREATE, because an index can only be
		// built on a table that already exists.
		db.execSQL(Category.CreateTable);
		db.execSQL(Category.CREATE_INDEX);
		db.execSQL(Posto.CreateTable);
		db.execSQL(Waiter.CreateTable);
		db.execSQL(Trapezi.CreateTable);
		db.execSQL(PostoTrapezi.CreateTable);
		db.execSQL(SeiraProetoimasias.CreateTable);
		db.execSQL(Order.CreateTable);
		db.execSQL(OrderLine.CreateTable);
		db.execSQL(OrderLine.CREATE_INDEX);
		db.execSQL(PriceListGroup.CreateTable);
		db.execSQL(PriceListLine.CreateTable);
		db.execSQL(CreditCards.CreateTable);
		db.execSQL(Sxolio.CreateTable);
		db.execSQL(CatSuper.CreateTable);
		db.execSQL(Stuff.CreateTable);
		db.execSQL(PostoSub.CreateTable);
		db.execSQL(AIBoard.CreateTable);
		db.execSQL(CccBlock.CreateTable);
		db.execSQL(CccFloor.CreateTable);
		db.execSQL(OrderLine.CreateTableOrderedLine);
	}

	private void dropObsoleteTables(SQLiteDatabase db) {
		// These tables are no longer created by onCreate. IF EXISTS and the swallowed SQLException
		// let this run on any old database, whether or not it has them.
		final String obTables[] = { "MTRL", "PRICELIST", "PRICES" };
		for (String s : obTables) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + s);
			} catch (SQLException e) {
				// ignore errors
			}
		}

	}

	private void dropAllTables(SQLiteDatabase db) {
		// Keep this list in step with onCreate. A table left in place would make its CREATE TABLE
		// fail when onCreate runs again, since CreditCards.CreateTable, for one, has no IF NOT
		// EXISTS.
		final String tables[] = { Category.TABLE_NAME, Posto.TABLE_NAME,
				Waiter.TABLE_NAME, Trapezi.TABLE_NAME, PostoTrapezi.TABLE_NAME,
				SeiraProetoimasias.TABLE_NAME, Order.TABLE_NAME,
				OrderLine.TABLE_NAME, PriceListGroup.TABLE_NAME,
				PriceListLine.TABLE_NAME, CreditCards.TABLE_NAME, "SXOLIO",
				CatSuper.TABLE_NAME, Stuff.TABLE_NAME, PostoSub.TABLE_NAME,
				AIBoard.TABLE_NAME, CccBlock.TABLE_NAME, CccFloor.TABLE_NAME,
				OrderLine.TABLE_ORDEREDLINE };
		for (String s : tables) {
			try {
				// A plain DROP TABLE throws when the table is missing, so each drop gets its own
				// try. One absent table then does not stop the rest from being dropped.
				db.execSQL("DROP TABLE " + s);
			} catch (SQLException e) {
				// log and continue with the next table
				Log.e("dropAllTables ", e.getMessage() + " table " + s);
			}
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {

		// When another thread holds the database lock, every migration step below is skipped.
		if (db.isDbLockedByOtherThreads()) {
			return;
		}

		try {
			// The steps are separate ifs rather than else-ifs, so they add up. For example, a
			// database at version 57 runs the <58, <59 and <60 steps, in that order.
			if (oldVersion < 55) {
				dropObsoleteTables(db); // old tables may be found on the
										// database. drop them.
				dropAllTables(db);
				onCreate(db);// recreate database!
			}
			if (oldVersion < 56) {
				db.execSQL("ALTER TABLE PRICELISTGROUP ADD COLUMN ISTIMEBASED INTEGER");
			}
			if (oldVersion < 57) {
				db.execSQL("ALTER TABLE PRICELISTGROUP ADD COLUMN PMTYPE INTEGER");
			}
			if (oldVersion < 58) {
				db.execSQL("ALTER TABLE PRICELISTLINE ADD COLUMN MEALTYPEOVERRIDE");
			}
			if (oldVersion < 59) {
				db.execSQL("ALTER TABLE TORDER ADD COLUMN UUID TEXT");
			}
			if (oldVersion < 60) {
				db.execSQL("ALTER TABLE POSTO ADD COLUMN HOTELDENYRC INTEGER");
			}
		} catch (Exception e) {
			// Any failed step leads here, where every table is dropped and recreated empty.
			dropAllTables(db);
			onCreate(db);
		}

	}

}
