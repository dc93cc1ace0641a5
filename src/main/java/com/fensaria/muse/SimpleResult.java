/*
 * Outcome of a one-step operation: success, a general error, or an IAB failure.
 */
package com.fensaria.muse;

public enum SimpleResult
{
	success, error, IAB_Fail,
}
