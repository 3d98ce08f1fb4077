/*
 * Empty superclass with no members; ChargeState is its subclass.
 */
package com.miterix.batteryguard.pub;

public abstract class BaseState {
}
