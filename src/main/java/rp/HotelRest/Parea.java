/*
 * Holds a room and guest record with its meal type, answering meal-category questions by comparing
 * mealtype with constants from G.
 */
package rp.HotelRest;

public class Parea {

    public Parea(){

    }


    //region Fields
    public int parea;
    public int trdr;
    public int roomid;
    public String room = "";
    public String trdrName = "";
    public int mealtype;
    public String board = "";
    /**
     * The isPensionMeal() method does not read this field; it answers from mealtype alone.
     */
    public boolean isPensionMeal;
    public boolean isCurrentlySelected;
    public boolean isAI;
    public String pensionMealType;
    public String keyID = "";

    //endregion

    public boolean isOfType(int _type){
        // A mealtype matching no constant makes every check false, so isNotNormal() returns true.
        return mealtype == _type;
    }

    public boolean isPensionMeal(){
        return isOfType(G.MEALTYPE_PENSION);
    }

    public boolean isAllInclusive(){
        return isOfType(G.MEALTYPE_ALLINCLUSIVE);
    }

    public boolean isMaison(){
        return isOfType(G.MEALTYPE_MAISON);
    }

    public boolean isStuff(){
        return isOfType(G.MEALTYPE_STUFF);
    }

    public boolean isNormal(){
        return mealtype == G.MEALTYPE_NORMAL || isOfType(G.MEALTYPE_NORMAL);
    }

    public boolean isNotNormal(){
        return !isNormal();
    }
}
