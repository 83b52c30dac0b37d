/*
 * This stub holds only revenue, unlike Branch's fuller CommerceEvent.
 */
package io.branch.referral.util;

/** Stand-in for Branch's CommerceEvent (see io.branch.referral.Branch). */
public class CommerceEvent {

    private Double revenue;

    public void setRevenue(Double revenue) {
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "CommerceEvent{revenue=" + revenue + "}";
    }
}
