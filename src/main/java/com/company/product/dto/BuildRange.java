package com.company.product.dto;

/**
 * Inclusive range of build numbers, filled by Gson.
 */
public class BuildRange {

    /**
     * There are no setters or constructor, so a field absent from the JSON stays 0.
     */
    private int from;

    private int to;

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "BuildRange{from=" + from + ", to=" + to + '}';
    }
}
