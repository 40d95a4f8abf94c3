/*
 * One subscription option offered by the subscribe service: the package it belongs to, the id
 * sent back when subscribing, and the description and cost shown to the user.
 */
package com.alnoria.rokplayer.android.subscribe;

public class SubscribeOption {

    private String packageName;

    private String optionId;

    private String description;

    private String cost;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }
}
