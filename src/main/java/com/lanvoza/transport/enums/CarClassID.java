/*
 * Car classes with short codes; NONE is the fallback.
 */
package com.lanvoza.transport.enums;

public enum CarClassID
{
	NONE(0),
	VERY_SMALL(3),
	SMALL(4),
	NORMAL(5),
	BIG(6),
	VERY_BIG(7);

	private final short value;

	CarClassID(int value)
	{
		this.value = (short) value;
	}

	public short getValue()
	{
		return value;
	}

	/**
	 * The int is cast to short before matching, so 65541 becomes 5 and yields NORMAL, while
	 * unmatched values such as 1 give NONE.
	 */
	public static CarClassID fromInt(int value)
	{
		CarClassID result = NONE;
		if (value != 0)
		{
			for (CarClassID classID : CarClassID.values())
			{
				if (classID.getValue() == (short) value)
				{
					result = classID;
				}
			}
		}
		return result;
	}
}
