/*
 * Empty class with no fields or methods.
 */
package rp.HotelRest;

public class Mtrl {
}
