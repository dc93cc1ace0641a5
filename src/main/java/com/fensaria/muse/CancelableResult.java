/*
 * Four outcome values for an operation that can also be cancelled.
 */
package com.fensaria.muse;

public enum CancelableResult {
	success ,
	failed  ,
	error   ,
	cancel  ,
}
