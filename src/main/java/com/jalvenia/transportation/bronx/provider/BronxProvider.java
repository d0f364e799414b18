/*
 * Exposes the inherited route content provider under this package, adding no behavior of its own.
 */
package com.jalvenia.transportation.bronx.provider;

import com.jalvenia.transportation.database.RouteContentProvider;

public class BronxProvider extends RouteContentProvider {

}
