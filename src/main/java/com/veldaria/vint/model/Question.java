/*
 * Holds one question fetched from the API, with its options, a type and a free-form meta map.
 * getAll loads the list, isMultiChoice reads the type, and getMinDate parses a minimum date out of
 * the meta map.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Question implements VintModel {
    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private String title;

    @Expose
    private String type;

    @Expose
    private String nextLabel;

    @Expose
    private ArrayList<Option> options = new ArrayList<Option>();

    @Expose
    private HashMap<String, String> meta;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getNextLabel() {
        return nextLabel;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public boolean isMultiChoice() {
        // True only for the exact type "multiple"; type must not be null.
        return type.equals("multiple");
    }

    public String getType() {
        return type;
    }

    public Date getMinDate() {
        // Expects a timestamp such as the pattern shows, with milliseconds and an RFC 822 zone
        // like +0100.
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = null;
        try {
            // A value that does not match the pattern leaves date null, so callers must handle a
            // null result.
            date = simpleDate.parse(meta.get("min_date"));
        } catch (ParseException e) {

        }
        return date;
    }

    @Override
    public String getRootName() {
        return "question";
    }

    public static void getAll(ApiCallback<ArrayList<Question>> callback) {
        ApiClient.getVintApiClient().getQuestions(new ApiCallbackWrapper<ArrayList<Question>>(callback));
    }
}
