/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev137436.app215343;

public final class EmptyHolder {

}
