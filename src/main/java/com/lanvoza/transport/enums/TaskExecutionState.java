/*
 * Two outcomes a task can end with: DONE or FAILED.
 */
package com.lanvoza.transport.enums;

public enum TaskExecutionState
{
	DONE,
	FAILED;
}
