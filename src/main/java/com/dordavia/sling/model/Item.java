package com.dordavia.sling.model;

/**
 * A row of a chapter, topic or report list. Category rows head the rows that follow them.
 */
public interface Item {
    boolean isCategory();
}
