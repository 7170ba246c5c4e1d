/*
 * Holds a folio's IDs, key and room number. hasValues is true only after the five-argument
 * constructor and false after the empty one or ClearValues.
 */
package rp.HotelRest;

public class Folio {

    public int FolioID, Trdr, CCCROOM;
    public String keyID, RoomNo;

    public boolean hasValues;

    public Folio(int fid, int t, String k, int cc, String rn) {
        FolioID = fid;
        Trdr = t;
        keyID = k;
        CCCROOM = cc;
        RoomNo = rn;
        hasValues = true;
    }

    public Folio() {
        ClearValues();
    }

    protected void ClearValues() {
        FolioID = 0;
        Trdr = 0;
        keyID = "";
        CCCROOM = 0;
        RoomNo = "";
        hasValues = false;
    }
}
