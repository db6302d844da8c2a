package com.ralvilin.doctor.utils;

/**
 * Text helpers for SQL.
 */
public class StringUtil {

    /**
     * Escapes the LIKE wildcards of a search word for a query written with escape '/': "/", "%"
     * and "_" get a "/" in front, so they match themselves.
     */
    public static String escapeSqlLike(String word) {
        if (word == null) {
            return "";
        }
        return word.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }
}
