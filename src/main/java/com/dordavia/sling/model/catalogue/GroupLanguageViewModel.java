/*
 * Wraps a GroupLanguage for a list, copying its five values and adding two UI states: whether the
 * row is selected and whether it is a header. showCheck turns the selection state into an Android
 * visibility constant.
 */
package com.dordavia.sling.model.catalogue;

import android.view.View;

public class GroupLanguageViewModel {
    int groupLanguageId;
    String groupLanguageName;
    String label;
    String description;
    String locale;
    boolean isSelected;
    private boolean isHeader;

    /**
     * The constructor is private, so instances come only from createGroupLanguageViewModel;
     * isSelected and isHeader both start false.
     */
    private GroupLanguageViewModel(int groupLanguageId, String groupLanguageName, String label, String description, String locale) {
        this.groupLanguageId = groupLanguageId;
        this.groupLanguageName = groupLanguageName;
        this.label = label;
        this.description = description;
        this.locale = locale;
    }

    /**
     * Copies the values instead of keeping the GroupLanguage, so a later setDescription or
     * setLocale on the source does not reach this model. A null argument throws
     * NullPointerException.
     */
    public static GroupLanguageViewModel createGroupLanguageViewModel(GroupLanguage groupLanguage) {
        return new GroupLanguageViewModel(
                groupLanguage.getGroupLanguageId(),
                groupLanguage.getGroupLanguageName(),
                groupLanguage.getLabel(),
                groupLanguage.getDescription(),
                groupLanguage.getLocale()
        );
    }

    public String getDescription() {
        return description;
    }

    public int getGroupLanguageId() {
        return groupLanguageId;
    }

    public String getGroupLanguageName() {
        return groupLanguageName;
    }

    public String getLabel() {
        return label;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsHeader(boolean header) {
        isHeader = header;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Returns View.VISIBLE when selected and View.INVISIBLE otherwise; INVISIBLE hides the view
     * but keeps its layout space.
     */
    public int showCheck() {
        return isSelected() ? View.VISIBLE : View.INVISIBLE;
    }
}
