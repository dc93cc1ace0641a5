/*
 * Three outcome values for an operation that can end by dismissal.
 */
package com.fensaria.muse;

public enum DismissableResult {
	success,
	error,
	dismiss,
}
