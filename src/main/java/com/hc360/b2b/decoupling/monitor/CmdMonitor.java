package com.hc360.b2b.decoupling.monitor;

/**
 * Has no fields or methods beyond the implicit constructor.
 */
public class CmdMonitor {
}
