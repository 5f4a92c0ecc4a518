/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.telrilio.pros.pros.services;

class UnusedServiceStub {
}
