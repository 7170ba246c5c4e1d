/*
 * Provides the settings screen and static access to the app's default shared preferences. onCreate
 * inflates R.xml.prefs, fills the Posto list from the POSTO table through ConData, and registers
 * the activity as a change listener. Choosing a different Posto clears the last waiter, starts
 * UpdateActivity and closes the screen. The static getters and setters each read or write one key,
 * some through a passed Context and others through HotelRest.context. Numeric settings are stored
 * as strings and parsed with Integer.parseInt, so a non-numeric stored value throws
 * NumberFormatException.
 */
package rp.HotelRest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String ACTIVATION_CODE = "";
    private static final String USER_NAME = "";
    private static final String USER_PASSWORD = "";

    /**
     * Opened in onCreate and closed in onDestroy; the cursor is used only inside onCreate.
     */
    private ConData conData;
	private SQLiteDatabase db;
	private Cursor cursor;
	private ListPreference pl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before any findPreference call, which would otherwise find nothing for keys
        // such as Posto, ServerVersion and testmodeactive.
        addPreferencesFromResource(R.xml.prefs);

        pl = (ListPreference) this
                .findPreference("Posto");

        conData = new ConData(this);
        db = conData.getReadableDatabase();
        // Reads _id and NAME ordered by _id, so in the loop below column 0 is the id and column 1
        // the name.
        cursor = db.query(Posto.TABLE_NAME, Posto.SELECT_CLAUSE, null, null,
                null, null, "_id");
        startManagingCursor(cursor);
        // On an empty table the count is 0 and isAfterLast is true at once, so the list gets no
        // entries.
        cursor.moveToFirst();

        // Entries show names and entry values hold ids as text. A row (3, Bar) shows Bar and, when
        // picked, stores 3 under the Posto key that getPosto reads.
        String[] posti = new String[cursor.getCount()];
        String[] postiVal = new String[cursor.getCount()];
        for (int i = 0; !cursor.isAfterLast(); i++) {
            postiVal[i] = Integer.toString(cursor.getInt(0));
            posti[i] = cursor.getString(1);
            cursor.moveToNext();
        }
        pl.setEntries(posti);
        pl.setEntryValues(postiVal);
        // Closed here, so the activity must not requery it when the screen is shown again.
        stopManagingCursor(cursor);
        cursor.close();
        cursor.deactivate();

        // The activity itself is the listener, and onDestroy removes it.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        Preference versionPreference = findPreference("ServerVersion");
        // ServerVersion is stored as text; parsing and reprinting it shows 0 when it was never
        // set.
        versionPreference.setSummary(Integer.valueOf(getServerVersion(this)).toString());

        Preference testModeActivePreference = findPreference("testmodeactive");
        // The active switch is usable only while enabletestmode is on. Otherwise it is greyed out
        // and forced off, so test mode cannot stay active after being disabled.
        if(PreferenceManager.getDefaultSharedPreferences(HotelRest.context).getBoolean("enabletestmode", false))
            testModeActivePreference.setEnabled(true);
        else {
            testModeActivePreference.setEnabled(false);
            setTestModeActive(false);
        }
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; conData is closed here because it stays open
		// for the activity's whole life.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		conData.close();
		super.onDestroy();
	}

    //----------------------------- Get preferences common for all activities ------------------------------
    public static String getActivation(Context context) {
        String activationCode = PreferenceManager.getDefaultSharedPreferences(context).
                getString("activationKey", "");
        return activationCode;
    }

    public static String getUserName(Context contex) {
        return PreferenceManager.getDefaultSharedPreferences(contex).
                getString("username", "");
    }

    public static String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("password", "");
    }

    public static String getServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("ServerAddress", "");
    }

    public static String getPort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("ServerPort", "");
    }

    public static boolean isHotel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Hotel", false);
    }

    /**
     * commit writes to disk synchronously on the calling thread, and its success flag is ignored
     * here; setHOTELDENYRC uses apply instead.
     */
    public static void setHotel(Context context, boolean isHotel) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("Hotel", isHotel);
        editor.commit();
    }

    /**
     * Falls back to HotelRest when no name was stored.
     */
    public static String getPostoName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PostoName", "HotelRest");
    }

    public static void setPostoName(Context context, String postoName) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("PostoName", postoName);
        editor.commit();
    }

    public static String getMobile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "Mobile", "0");
    }

    /**
     * Returns the _id, as text, chosen in the Posto list, or 1 when nothing was chosen.
     */
    public static String getPosto(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Posto", "1");
    }

    //---------------- Other preferences -----------------
    public static int getColumnsInTableList(Context context){
        return Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("TableListColumns", "1"));
    }

    /**
     * Fires for every key changed while this screen is registered, including keys written by the
     * static setters, but acts only on Posto. The last waiter is reset to 0 before UpdateActivity
     * starts, so a waiter chosen under the previous Posto is not carried over. Then this screen
     * finishes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preference, String key) {
        if (key.equals("Posto")) {
            setLastWaiter(0);
            Intent iActivity = new Intent(this, UpdateActivity.class);
            startActivity(iActivity);
            finish();
        }
    }

    public static boolean getFillWaiter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("FillWaiter", false);
    }
    
    public static void setFillWaiter(Context context, boolean isFillWaiter) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FillWaiter", isFillWaiter);
        editor.commit();
    }

    public static boolean getDelivery(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("Delivery", false);
    }

    public static void setDelivery(Context context, boolean delivery) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("Delivery", delivery);
        editor.commit();
    }

    public static boolean getAskRoomFirst(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("AskRoomFirst", false);
    }

    public static void setAskRoomFirst(Context context, boolean askRoomFirst) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("AskRoomFirst", askRoomFirst);
        editor.commit();
    }

    public static boolean getLockWaiter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("LockWaiter", false);
    }

    public static void setLockWaiter(Context context, boolean lockWaiter) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("LockWaiter", lockWaiter);
        editor.commit();
    }

    /**
     * Pairs with setServerVersion, which stores the int as text; when unset it gives 0.
     */
    public static int getServerVersion(Context context) {
        return Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("ServerVersion","0"));
    }

    public static void setServerVersion(Context context, int version) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("ServerVersion", Integer.valueOf(version).toString());
        editor.commit();
    }

    /**
     * Every accessor from here down except setHOTELDENYRC takes no Context and uses
     * HotelRest.context, so HotelRest.context must be set before any of them runs.
     */
    public static boolean getPensionMealsAlaCarte() {
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context)
                .getBoolean("PensionMealsAlaCarte", false);
    }

    public static void setPensionMealsAlaCarte(boolean isPensionMealAlaCarteHotel) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("PensionMealsAlaCarte", isPensionMealAlaCarteHotel);
        editor.commit();
    }

    /**
     * Each meal flag has its own key with false as the fallback; the setters below write the same
     * keys.
     */
    public static boolean getBreakfastAlaCarte() {
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context)
                .getBoolean("BreakfastAlaCarte", false);
    }

    public static boolean getLunchAlaCarte() {
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context)
                .getBoolean("LunchAlaCarte", false);
    }

    public static boolean getDinnerAlaCarte() {
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context)
                .getBoolean("DinnerAlaCarte", false);
    }

    public static void setBreakfastAlaCarte(boolean isBreakfastAlaCarteHotel) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("BreakfastAlaCarte", isBreakfastAlaCarteHotel);
        editor.commit();
    }

    public static void setLunchAlaCarte(boolean isLunchAlaCarteHotel) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("LunchAlaCarte", isLunchAlaCarteHotel);
        editor.commit();
    }

    public static void setDinnerAlaCarte(boolean isDinnerAlaCarteHotel) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("DinnerAlaCarte", isDinnerAlaCarteHotel);
        editor.commit();
    }

    /**
     * Stored as text. It gives 0 when unset, and 0 is also the value written when the Posto
     * changes.
     */
    public static int getLastWaiter() {
        return Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context)
                .getString("LastWaiter","0"));
    }

    public static void setLastWaiter(int lastWaiter){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putString("LastWaiter", String.valueOf(lastWaiter));
        editor.commit();
    }

    public static boolean getForceFillPax(){
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context).
                getBoolean("forcefillpax",false);
    }

    /**
     * Reads PASO<n>SHOW only when n is from 1 to 3 or exactly 49; any other n returns false
     * without a lookup. For example, 2 reads PASO2SHOW, 49 reads PASO49SHOW and 4 gives false.
     */
    public static boolean getPassoShow(int numPaso){
        if(numPaso !=49 && (numPaso >3 || numPaso < 1)) return false;
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context).
                getBoolean("PASO" + String.valueOf(numPaso) + "SHOW",false);
    }

    /**
     * Has no range check, so it writes a key for any n, though getPassoShow reads only the numbers
     * it accepts.
     */
    public static void setPassoShow(int numPaso,boolean show){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("PASO" + String.valueOf(numPaso) + "SHOW", show);
        editor.commit();
    }

    /**
     * Unlike getPassoShow, this accepts only 1 to 3, so 49 returns false here.
     */
    public static boolean getPassoOnce(int numPaso){
        if( numPaso >3 || numPaso < 1) return false;
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context).
                getBoolean("PASO" + String.valueOf(numPaso) + "ONCE",false);
    }

    public static void setPassoOnce(int numPaso,boolean once){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("PASO" + String.valueOf(numPaso) + "ONCE", once);
        editor.commit();
    }

    /**
     * Outside 1 to 3 it returns an empty name without reading preferences.
     */
    public static String getPassoName(int numPaso){
        if( numPaso >3 || numPaso < 1) return "";
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context).
                getString("PASO" + String.valueOf(numPaso) + "NAME","");
    }

    public static void setPassoName(int numPaso,String name){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putString("PASO" + String.valueOf(numPaso) + "NAME", name);
        editor.commit();
    }

    //------------------- Test Mode Methods ------------------------
    public static void setEnableTestMode(boolean enableTestMode){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("enabletestmode", enableTestMode);
        if(!enableTestMode)
            editor.putBoolean("testmodeactive", enableTestMode);
        editor.commit();
    }

    /**
     * onCreate calls this with false when test mode is not enabled; the screen's testmodeactive
     * switch writes the same key.
     */
    public static void setTestModeActive(boolean isActive){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(HotelRest.context).edit();
        editor.putBoolean("testmodeactive", isActive);
        editor.commit();
    }

    public static boolean getTestModeActive(){
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context).
                getBoolean("testmodeactive",false);
    }

    /**
     * Stored as text with a fallback of 7000 and parsed on each call.
     */
    public static int getServerCallsTimeout(){
        return Integer.parseInt(PreferenceManager.
                getDefaultSharedPreferences(HotelRest.context).
                getString("servercallstimeout","7000"));
    }
    public static boolean getUsesTips(){
        return PreferenceManager.getDefaultSharedPreferences(HotelRest.context).
                getBoolean("usestips",false);
    }
    /**
     * Uses apply, which updates memory at once and writes to disk in the background, unlike the
     * commit calls above. The value is stored as text.
     */
    public static void setHOTELDENYRC(Context context,int hoteldenyrc){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("HOTELDENYRC", Integer.valueOf(hoteldenyrc).toString());
        editor.apply();
    }
    /**
     * Returns 0 when unset, which matches Posto.ROOMCHARGES_ACCEPTALL.
     */
    public static int getHOTELDENYRC(){
        return Integer.parseInt(PreferenceManager.
                getDefaultSharedPreferences(HotelRest.context).
                getString("HOTELDENYRC","0"));
    }
}
