/*
 * Holds a Bluetooth device's name, address and paired state.
 */
package com.renvovia.plugins.bluetoothprint;

class BTDevices
{
    public String deviceName;
    public String deviceAddress;
    public boolean isPaired;
}
