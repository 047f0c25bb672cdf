/*
 * Gson-bound root of the getOptions answer: the option list and a list of offered updates.
 */
package com.lantelor.server.model;

import java.util.List;

public class Options {

    private List<Option> options;
    private List<Update> update;

    public List<Option> getOptions() {
        return options;
    }

    public List<Update> getUpdate() {
        return update;
    }
}
