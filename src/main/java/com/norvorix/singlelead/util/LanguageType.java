/*
 * Two app languages, each carrying the locale language code that LanguageUtil applies.
 */
package com.norvorix.singlelead.util;

public enum LanguageType {

    CHINESE("zh"),

    ENGLISH("en");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
