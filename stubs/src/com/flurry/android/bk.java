/*
 * Stand-in for a Flurry SDK internal: a unit of work, the base of the app's own classes d, g
 * and s.
 */
package com.flurry.android;

abstract class bk {
	abstract void a();
}
