/*
 * Wraps a list of category ids so that Gson writes it as an object with a single "categoryIds"
 * array.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryIdsPayload {
    @SerializedName("categoryIds")
    ArrayList<Integer> categoryIdsList;

    public CategoryIdsPayload(ArrayList<Integer> categoriesList) {
        this.categoryIdsList = categoriesList;
    }
}
