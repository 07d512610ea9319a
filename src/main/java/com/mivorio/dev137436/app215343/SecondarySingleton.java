/*
 * One instance lives in the nested holder class and is built on the holder's first use; the
 * private constructor stops any other instance.
 */
package com.mivorio.dev137436.app215343;

public final class SecondarySingleton {

	static final class SecondaryInstanceHolder {
		public static final SecondarySingleton instance = new SecondarySingleton();
	}

	private SecondarySingleton() {
	}

}
