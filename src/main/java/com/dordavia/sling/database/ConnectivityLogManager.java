package com.dordavia.sling.database;

import com.dordavia.sling.model.ConnectivityLog;

import java.util.ArrayList;

/**
 * Process-wide singleton that forwards every call to a single ConnectivityLogDao.
 */
public class ConnectivityLogManager {

  private static final ConnectivityLogManager instance = new ConnectivityLogManager();
  private ConnectivityLogDao delegate = new ConnectivityLogDao();

  private ConnectivityLogManager() {
  }

  public static ConnectivityLogManager getInstance() {
    return instance;
  }

    public boolean insertLog(ConnectivityLog o) {
        return delegate.insertLog(o);
    }
    
    /**
     * fromTs and toTs pass unchanged to the DAO, which decides what range they select.
     */
    public ArrayList<ConnectivityLog> getLogsBetween(long fromTs, long toTs) {
        return delegate.getLogsBetween(fromTs, toTs);
    }
}
