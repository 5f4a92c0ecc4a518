/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.telrilio.pros.pros.services;

public final class TransferSwitchMaps {}
