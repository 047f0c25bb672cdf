/*
 * Gson-bound holder of one server option: a type name, a preferences key and its value as text.
 */
package com.lantelor.server.model;

public class Option {

    private String name;
    private String mKey;
    private String mValue;

    public String getName() {
        return name;
    }

    public String getMKey() {
        return mKey;
    }

    public String getMValue() {
        return mValue;
    }
}
