/*
 * Two map kinds as plain constants: MBTILES and MAPSFORGE.
 */
package com.lanvoza.transport.enums;

public enum MapType
{
	MBTILES,
	MAPSFORGE
}
