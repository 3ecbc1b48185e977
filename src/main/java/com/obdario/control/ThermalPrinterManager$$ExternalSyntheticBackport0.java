/*
 * Declares an empty public final class with no members of its own.
 */
package com.obdario.control;

public final class ThermalPrinterManager$$ExternalSyntheticBackport0 {}
