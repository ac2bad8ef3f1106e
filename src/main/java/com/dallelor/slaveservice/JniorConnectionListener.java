/*
 * Callbacks that JniorConnection runs on its own thread when a socket opens or drops.
 */
package com.dallelor.slaveservice;

public interface JniorConnectionListener{
	public void connectionEstablished();
	public void connectionLost();
}
