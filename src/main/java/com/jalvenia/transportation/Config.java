/*
 * Holds two string constants: a base schedule path and a schedule file extension.
 */
package com.jalvenia.transportation;

public class Config {
    public static final String BASE_SCHEDULE_PATH = "schedule";
    public static final String SCHEDULE_FILE_EXT = ".gzip";
}
