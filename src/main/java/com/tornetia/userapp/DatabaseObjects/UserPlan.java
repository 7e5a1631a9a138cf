package com.tornetia.userapp.DatabaseObjects;

import android.content.Context;

import com.tornetia.userapp.Utilities.AuthStatusParser;

/**
 * A plan the user bought: which system plan it is (planId), its own purchase id (id), its status
 * bits and its free-period balance.
 */
public class UserPlan {
    /** Status bits the server sets on a plan besides those AuthStatusParser reads. */
    public static final int STATUS_REJECTED = 1 << 4;
    public static final int STATUS_EXPIRED = 1 << 5;

    public enum UserPlanState { ACTIVE, INACTIVE, EMAIL_AUTH_PENDING, ADMIN_AUTH_PENDING, REJECTED, EXPIRED }

    private String planSelectedOn;
    private int planId;
    private int planStatus;
    private String planPurchasedOn;
    private int id;
    private int freePeriodBalance;
    private String lastFreePeriodRefill;
    private boolean selected;

    public UserPlan(String planSelectedOn, int planId, int planStatus, String planPurchasedOn, int id,
                    int freePeriodBalance, String lastFreePeriodRefill, boolean selected) {
        this.planSelectedOn = planSelectedOn;
        this.planId = planId;
        this.planStatus = planStatus;
        this.planPurchasedOn = planPurchasedOn;
        this.id = id;
        this.freePeriodBalance = freePeriodBalance;
        this.lastFreePeriodRefill = lastFreePeriodRefill;
        this.selected = selected;
    }

    /**
     * Rejected and expired come from their own status bits; the rest is read by AuthStatusParser,
     * which gives ACTIVE to the stored active plan.
     */
    public UserPlanState getState(Context context) {
        if ((planStatus & STATUS_REJECTED) != 0) {
            return UserPlanState.REJECTED;
        }
        if ((planStatus & STATUS_EXPIRED) != 0) {
            return UserPlanState.EXPIRED;
        }
        return AuthStatusParser.getUserPlanStateFromStatus(planStatus, id, context);
    }

    /**
     * The free time left, in minutes: each free period lasts the system plan's rental increment
     * (seconds), so 3 periods of 1800 seconds give "90 min". Without the plan, the period count.
     */
    public String getFreePeriodBalanceString(Plan plan) {
        if (plan == null) {
            return Integer.toString(freePeriodBalance);
        }
        return (freePeriodBalance * plan.getRentalIncrement() / 60) + " min";
    }

    public String getPlanSelectedOn() {
        return planSelectedOn;
    }

    public int getPlanId() {
        return planId;
    }

    public int getPlanStatus() {
        return planStatus;
    }

    public String getPlanPurchasedOn() {
        return planPurchasedOn;
    }

    public int getId() {
        return id;
    }

    public int getFreePeriodBalance() {
        return freePeriodBalance;
    }

    public String getLastFreePeriodRefill() {
        return lastFreePeriodRefill;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
