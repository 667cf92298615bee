/*
 * Declares a callback to run when an access point search succeeds.
 */
package com.fensatec.iplug.network;

public interface APEventHandler {
    public void apSearchSuccess();
}
