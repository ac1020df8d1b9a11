/*
 * Lists the four kinds of connection interface a connection may use.
 */
package com.synolio.comm.CommManager;

public enum CONNECTION_INTERFACE
{
    WIFI_P2P, WIFI, INTERNET, BLUETOOTH
}
