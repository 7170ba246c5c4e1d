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
    public boolean isPensionMeal;
    public boolean isCurrentlySelected;
    public boolean isAI;
    public String pensionMealType;
    public String keyID = "";

    //endregion

    public boolean isOfType(int _type){
        return mealtype == _type;
    }

    /**
     * Derived from mealtype alone; the isPensionMeal field with the same name is not read here.
     */
    public boolean isPensionMeal(){
        return isOfType(1);
    }

    public boolean isAllInclusive(){
        return isOfType(2);
    }

    public boolean isMaison(){
        return isOfType(3);
    }

    public boolean isStuff(){
        return isOfType(4);
    }

    /**
     * Only type 0 counts as normal, so any other value, even one outside 1 to 4, makes isNotNormal
     * true.
     */
    public boolean isNormal(){
        return mealtype == 0 || isOfType(0);
    }

    public boolean isNotNormal(){
        return !isNormal();
    }
}
