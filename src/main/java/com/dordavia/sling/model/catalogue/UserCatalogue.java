/*
 * Ties a user name to a catalogue id, with the lock flag kept as a raw int. Unlike the other flags
 * in this package, this one has no boolean getter, so callers must compare the value themselves.
 * None of the fields carry Gson annotations.
 */
package com.dordavia.sling.model.catalogue;

public class UserCatalogue {
    private int catalogueId;
    private int isCatalogueLocked;
    private String userName;

    public UserCatalogue(String userName, int catalogueId, int isCatalogueLocked) {
        this.userName = userName;
        this.catalogueId = catalogueId;
        this.isCatalogueLocked = isCatalogueLocked;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getIsCatalogueLocked() {
        return isCatalogueLocked;
    }

    public String getUserName() {
        return userName;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setIsCatalogueLocked(int isCatalogueLocked) {
        this.isCatalogueLocked = isCatalogueLocked;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Prints the user name and catalogue id only; the lock flag is left out.
     */
    @Override
    public String toString() {
        return "UserCatalogue{" +
                "userName='" + userName + '\'' +
                ", catalogueId=" + catalogueId +
                '}';
    }
}
