package rp.HotelRest;

public class Payment {
    public Payment(){
        // The reset doubles as initialisation, so the Double fields start at 0.0 instead of null
        // and every card slot starts at 0, no card.
        clearValues();
    }

    //region Fields
    public Double sumamnt;
    public Double selamnt;

    public Double cashamnt;
    public int card1;
    public int card2;
    public int card3;

    public int roomid;
    public String room;
    public int trdr;
    public Double card1amnt;
    public Double card2amnt;
    public Double card3amnt;

    public int action;


    //endregion

    public void clearValues(){
        sumamnt = 0.0;
        selamnt = 0.0;
        cashamnt = 0.0;
        card1 = 0;
        card2 = 0;
        card3 = 0;
        roomid = 0;
        room = "";
        trdr = 0;
        card1amnt = 0.0;
        card2amnt = 0.0;
        card3amnt = 0.0;

        // -1 matches none of the constants below, marking that no choice has been made yet.
        action = -1;

    }

    //region CONSTANTS
    public static final int CASH_CARDS = 0;
    public static final int EACH_ROOM_ITS_OWN = 1;
    public static final int ALL_TO_ROOM = 2;
    public static final int NEW_ROOM = 3;
    //endregion

}
