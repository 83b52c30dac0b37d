/*
 * Wraps a list of course view models and fixes, at construction, whether a see-all link and
 * divider show.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.ProductProgressController;

import java.util.ArrayList;

public class ActiveCourseViewModel {
    ArrayList<CourseViewModel> mCourses;
    boolean showSeeAllAndDivider = false;

    public ActiveCourseViewModel(ArrayList<CourseViewModel> mCourses) {
        this.mCourses = mCourses;
        // Compares the list size against ProductProgressController.defaultSyncMode; setCourses
        // never recomputes this flag, and a null list throws here.
        this.showSeeAllAndDivider = mCourses.size() > ProductProgressController.defaultSyncMode;
    }

    public ArrayList<CourseViewModel> getCourses() {
        return this.mCourses;
    }

    public void setCourses(ArrayList<CourseViewModel> mActiveCourses) {
        this.mCourses = mActiveCourses;
    }

    public boolean showSeeAllAndDivider() {
        return this.showSeeAllAndDivider;
    }
}
