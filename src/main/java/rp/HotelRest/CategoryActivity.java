/*
 * Shows a grid of super-categories for the selected price list and a second grid of the categories
 * under the chosen one; tapping a category returns its id and name to the caller. The chosen
 * super-category and price list live in the HotelRest application object, so a later visit reopens
 * the same super-category, and setViewValue reads that choice to highlight tiles. Tapping a
 * super-category swaps the category cursor in place. RESULT_CANCELED stands until a category tile
 * or a key card sets RESULT_OK.
 */
package rp.HotelRest;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class CategoryActivity extends NfcReaderActivity implements SimpleCursorAdapter.ViewBinder {
    private GridView gridView;
    private SQLiteDatabase db;
    private ConData conData;
    private SimpleCursorAdapter adapter;
    /**
     * Both adapters share these views, so each list binds its _id column to the ID view and NAME
     * to the name view.
     */
    private static int[] ToIDs = {R.id.categoryID,R.id.categoryName};
    private GridView catSuperGridView;
    private SimpleCursorAdapter catSuperadapter;
    private Cursor cursor;
    private Cursor catSuperCursor;
    /**
     * Set only when a category is picked, so that onStop and onDestroy leave its RESULT_OK in
     * place.
     */
    private Boolean isSomethingChecked=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        setContentView(R.layout.categorypage2);
        conData=new ConData(this);
        gridView=(GridView) findViewById(R.id.cp2GridView);
        catSuperGridView=(GridView) findViewById(R.id.cp2CatSuperGridView);
        db=conData.getReadableDatabase();

        try {
            catSuperCursor = db.rawQuery(CatSuper.SelectFromPriceListGroup, new String[]{String.valueOf(((HotelRest)getApplication()).priceListSelected._id)});
            startManagingCursor(catSuperCursor);
            catSuperadapter = new SimpleCursorAdapter(this, R.layout.catsuperitems, catSuperCursor, CatSuper.SELECT_CLAUSE1, ToIDs);
            catSuperCursor.moveToFirst();
            // With no stored choice, the first super-category becomes the selection. On an empty
            // list getInt throws, and the catch below shows the error toast.
            if (((HotelRest) getApplication()).catSuperSelected == 0) {
                ((HotelRest) getApplication()).catSuperSelected = catSuperCursor.getInt(0);
            }
            cursor = db.rawQuery(Category.SelectFromSuperCat, new String[]{String.valueOf(((HotelRest) getApplication()).catSuperSelected), String.valueOf(((HotelRest) getApplication()).priceListSelected._id)});
            startManagingCursor(cursor);
            adapter = new SimpleCursorAdapter(this, R.layout.categoryitems, cursor, Category.SELECT_CLAUSE1, ToIDs);

            adapter.setViewBinder(this);
            catSuperadapter.setViewBinder(this);

            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    isSomethingChecked = true;
                    Intent intent = new Intent();
                    // l is the row id, which is the CATEGORY value the query renames _id.
                    intent.putExtra("CATEGORY_ID", ((int)l));
                    // the cursor may sit on whichever row was bound last
                    cursor.moveToPosition(i);
                    intent.putExtra("CATEGORY_NAME",cursor.getString(1));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            // Up to six super-categories sit in a single row with one column each. Beyond six the
            // count sets the columns: for example 8 gives 4, 10 gives 5, and 11 or more gives 6.
            int catsuperCount = catSuperCursor.getCount();

            if (catsuperCount <= 6) {
                catSuperGridView.setNumColumns(catsuperCount);
            }
            else if (catsuperCount == 6) {
                catSuperGridView.setNumColumns(3);
            }
            else if (catsuperCount <= 8) {
                catSuperGridView.setNumColumns(4);
            }
            else if (catsuperCount <= 10) {
                catSuperGridView.setNumColumns(5);
            } else {
                catSuperGridView.setNumColumns(6);
            }

            catSuperGridView.setAdapter(catSuperadapter);
            catSuperGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The field is reassigned so setViewValue and the category click handler see
                    // the new cursor. changeCursor closes the old one, so the activity manages the
                    // new one instead, to requery it on return and close it on destroy.
                    stopManagingCursor(cursor);
                    cursor=db.rawQuery(Category.SelectFromSuperCat,new String[]{String.valueOf(l),String.valueOf(((HotelRest)getApplication()).priceListSelected._id)});
                    startManagingCursor(cursor);
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                    ((HotelRest) getApplication()).catSuperSelected = ((int) l);
                    catSuperadapter.notifyDataSetChanged();
                }
            });

            setResult(RESULT_CANCELED, new Intent());
        } catch (Exception ex) {
            Toast.makeText(this, "Σφάλμα:" + ex.getMessage() + " Ελέγξτε τους τιμοκαταλόγους του τμήματος", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy()   {
        if (!isSomethingChecked) setResult(RESULT_CANCELED, new Intent());

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        // Restates RESULT_CANCELED when the screen stops with no category picked; onDestroy makes
        // the same check.
        if (!isSomethingChecked) setResult(RESULT_CANCELED, new Intent());

        super.onStop();
    }

    /**
     * Only tints the tile behind each bound view, and returns false so the adapter still fills in
     * the text. Comparing cursor references tells the two adapters apart. Category tiles cycle
     * through nine background levels by row, so row 10 gets level 1. A super-category tile gets
     * level 1 when its id equals the stored selection and 0 otherwise.
     */
    @Override
    public boolean setViewValue(View v, Cursor c, int index) {

        if(c==cursor)
        {
            View rLayout = (View) v.getParent();
            rLayout.getBackground().setLevel(c.getPosition()%9);
        } else if(c==catSuperCursor)
        {
            if (c.getInt(0) == ((HotelRest) getApplication()).catSuperSelected) {
                ((View) v.getParent()).getBackground().setLevel(1);
            } else {
                ((View) v.getParent()).getBackground().setLevel(0);
            }
        }
        return false;
    }

    /**
     * A key card read sends its id back as KEYID with RESULT_OK and closes the screen without
     * choosing a category.
     */
    @Override
    public void HandleKeyCard(String LoyaltyId){
        Intent intent = new Intent();
        intent.putExtra("KEYID", LoyaltyId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void getFolioPostExecute()
    {}
}
