/*
 * Declares an empty class with no fields or methods.
 */
package com.hc360.b2b.decoupling.monitor;

public class CmdMonitor {
}
