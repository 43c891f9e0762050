/*
 * Four gesture directions as plain constants, without values or behaviour.
 */
package com.lanvoza.transport.enums;

public enum GestureDirection
{
	RIGHT,
	LEFT,
	BOTTOM,
	TOP,
}
