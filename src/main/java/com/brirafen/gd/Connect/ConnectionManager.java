/*
 * Process-wide holder for a connection state and a reason code, reached through a lazily created
 * singleton; both values read as zero until set.
 */
package com.brirafen.gd.Connect;

public class ConnectionManager {

    private static ConnectionManager mInstance = null;

    /**
     * Plain storage: the setters accept any value without checks, and nothing here reacts when a
     * value changes.
     */
    private long mConnectionState;

    private int mConnectionWhy;

    public static ConnectionManager getInstance(){
        if(mInstance == null){
            mInstance = new ConnectionManager();
        }
        return mInstance;
    }

    public long getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(long ConnectionState){
        mConnectionState = ConnectionState;
    }

    public int getConnectionWhy() {
        return mConnectionWhy;
    }

    public void setConnectionWhy(int ConnectionWhy){
        mConnectionWhy = ConnectionWhy;
    }
}
