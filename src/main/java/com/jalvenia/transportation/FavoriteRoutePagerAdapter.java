/*
 * Declares a public class with no fields, no methods and no superclass.
 */
package com.jalvenia.transportation;

public class FavoriteRoutePagerAdapter
{
}
