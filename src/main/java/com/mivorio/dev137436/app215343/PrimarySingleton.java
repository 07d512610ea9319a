/*
 * Keeps one instance in a nested holder, created when the holder is first used; the private
 * constructor prevents other instances.
 */
package com.mivorio.dev137436.app215343;

public final class PrimarySingleton {

	static final class PrimaryInstanceHolder {
		public static final PrimarySingleton instance = new PrimarySingleton();
	}

	private PrimarySingleton() {
	}

}
