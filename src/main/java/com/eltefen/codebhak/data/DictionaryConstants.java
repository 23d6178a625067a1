package com.eltefen.codebhak.data;

public final class DictionaryConstants {
    public static final String[] DATABASE_NAMES = {"nepali_english.db", "english_nepali.db"};

    /** The database server's address; the system property dictionary.server sets it. */
    public static String serverUrl() {
        return System.getProperty("dictionary.server", "http://127.0.0.1:8000/");
    }
}
