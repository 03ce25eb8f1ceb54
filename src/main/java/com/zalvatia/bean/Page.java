package com.zalvatia.bean;

/**
 * One page of a paged query: MaxResult rows starting at row FirstResult.
 */
public class Page {

    /** Page size (SQL limit). */
    public int MaxResult;
    /** Offset of the first row (SQL offset). */
    public int FirstResult;

    public Page(int maxResult, int firstResult) {
        this.MaxResult = maxResult;
        this.FirstResult = firstResult;
    }

    /**
     * The 1-based page number.
     */
    public int getcurrentPage() {
        // A non-positive size gives page 1; e.g. FirstResult 40 with MaxResult 20 is page 3.
        return MaxResult <= 0 ? 1 : FirstResult / MaxResult + 1;
    }
}
