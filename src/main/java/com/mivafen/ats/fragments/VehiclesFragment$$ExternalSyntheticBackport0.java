/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivafen.ats.fragments;

public final class VehiclesFragment$$ExternalSyntheticBackport0 {}
