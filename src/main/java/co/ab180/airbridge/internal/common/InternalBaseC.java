/*
 * Declares an empty abstract base class with no fields or methods.
 */
package co.ab180.airbridge.internal.common;

public abstract class InternalBaseC {
}
