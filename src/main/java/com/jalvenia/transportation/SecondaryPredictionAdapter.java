/*
 * Declares a class that has no fields, constructors or methods.
 */
package com.jalvenia.transportation;

public class SecondaryPredictionAdapter
{
}
