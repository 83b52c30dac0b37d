/*
 * Gson-bound response whose only content is the list read from the JSON key
 * "userCourseProgressList".
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.UserProductProgress;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserProductProgressResponse {

    /**
     * Gson leaves this null when the key is absent.
     */
    @SerializedName("userCourseProgressList")
    ArrayList<UserProductProgress> userProductProgressResponse;

    public ArrayList<UserProductProgress> getUserProductProgressResponse() {
        return userProductProgressResponse;
    }
}
