/*
 * Marks a unit of work that TaskLoader runs and hands back.
 */
package com.jalvenia.transportation.loaders;

public interface Task extends Runnable {
}
