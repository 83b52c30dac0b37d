/*
 * Holds a list of PVCViewModel items together with a flag for a "see all" option.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.livechat.publicvideochat.PVCViewModel;

import java.util.List;

public class PVCCategoryVM {
    List<PVCViewModel> pvcList;
    boolean isSeeAllEnabled;

    public PVCCategoryVM(List<PVCViewModel> pvcList) {
        this.pvcList = pvcList;
        initIsSeeAllEnabled();
    }

    /**
     * The flag is recomputed only when the list reference is set. For example, 3 items give true
     * and 2 give false. Items added later to the same list do not update the flag, and a null list
     * throws NullPointerException.
     */
    private void initIsSeeAllEnabled() {
        this.isSeeAllEnabled = pvcList.size() > 2;
    }

    public List<PVCViewModel> getPVCList() {
        return pvcList;
    }

    public boolean isSeeAllEnabled() {
        return isSeeAllEnabled;
    }

    public void setPvcList(List<PVCViewModel> pvcList) {
        this.pvcList = pvcList;
        initIsSeeAllEnabled();
    }
}
