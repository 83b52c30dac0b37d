/*
 * Eagerly created singleton that gives the rest of the app one entry point for reading and saving
 * payment config, delegating each call to a single FortumoConfigData.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.payment.FortumoConfig;

public class FortumoConfigManager {

    private static final FortumoConfigManager instance = new FortumoConfigManager();
    private FortumoConfigData data;

    private FortumoConfigManager() {
        data = new FortumoConfigData();
    }

    public static FortumoConfigManager getInstance() {
        return instance;
    }


    /**
     * Returns null when no row has this id.
     */
    public FortumoConfig getConfig(int fortumoConfigId) {
        return data.getConfig(fortumoConfigId);
    }

    public void saveConfig(FortumoConfig conf) {
        this.data.saveConfig(conf);
    }

}
