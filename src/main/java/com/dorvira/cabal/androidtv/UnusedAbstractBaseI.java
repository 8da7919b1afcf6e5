/*
 * Declares an empty abstract base class that defines no members or behavior.
 */
package com.dorvira.cabal.androidtv;

public abstract class UnusedAbstractBaseI {

}
