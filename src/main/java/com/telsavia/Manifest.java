/*
 * Holds the C2D_MESSAGE permission name as a dot-prefixed string constant.
 */
package com.telsavia;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
	}
}
