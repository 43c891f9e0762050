/*
 * Lists the object kinds the app handles and maps a type name string back to its constant.
 */
package com.lanvoza.transport.enums;

public enum ObjectType
{
	UNKNOWN,
	ROUTE,
	CHECKPOINT,
	SCHEDULE,
	ROUTE_SEQUENCE,
	CAR,
	ROUTE_CHECKPOINT,
	SIMPLE_ROUTE_CHECKPOINT,
	NEWS,
	SEARCH_RESPONSE_TYPE,
	TERMINAL;

	/**
	 * Each check compares against the constant's name exactly, so "CAR" yields CAR while "car" or
	 * any unmatched text yields UNKNOWN, and a null argument throws NullPointerException. The
	 * order of the checks does not change the result because every name is distinct.
	 */
	public static ObjectType toObjectType(String searchResponseType)
	{
		if (searchResponseType.equals(ObjectType.ROUTE.toString()))
			return ObjectType.ROUTE;
		if (searchResponseType.equals(ObjectType.CHECKPOINT.toString()))
			return ObjectType.CHECKPOINT;
		if (searchResponseType.equals(ObjectType.ROUTE_SEQUENCE.toString()))
			return ObjectType.ROUTE_SEQUENCE;
		if (searchResponseType.equals(ObjectType.SCHEDULE.toString()))
			return ObjectType.SCHEDULE;
		if (searchResponseType.equals(ObjectType.CAR.toString()))
			return ObjectType.CAR;
		if (searchResponseType.equals(ObjectType.SIMPLE_ROUTE_CHECKPOINT.toString()))
			return ObjectType.SIMPLE_ROUTE_CHECKPOINT;
		if (searchResponseType.equals(ObjectType.SEARCH_RESPONSE_TYPE.toString()))
			return ObjectType.SEARCH_RESPONSE_TYPE;
		if (searchResponseType.equals(ObjectType.ROUTE_CHECKPOINT.toString()))
			return ObjectType.ROUTE_CHECKPOINT;
		if (searchResponseType.equals(ObjectType.NEWS.toString()))
			return ObjectType.NEWS;
		if (searchResponseType.equals(ObjectType.TERMINAL.toString()))
			return ObjectType.TERMINAL;

		return ObjectType.UNKNOWN;
	}
}
