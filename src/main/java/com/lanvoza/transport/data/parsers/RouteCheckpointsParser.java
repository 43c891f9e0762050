/*
 * Converts a JSON object into a series of RouteCheckpoint events. The total key announces the
 * start with its count, each objects element is deserialized and handed on, and a finish follows a
 * full read.
 */
package com.lanvoza.transport.data.parsers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.models.RouteCheckpoint;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;

public class RouteCheckpointsParser extends AbstractListParser<RouteCheckpoint>
{
	public RouteCheckpointsParser(Context context)
	{
		super(context);
	}

	@Override
	protected void parse(String response) throws JSONException
	{
		try
		{
			// The whole response is read from memory, so an IOException here comes from malformed
			// or truncated input rather than from a connection.
			JsonReader reader = new JsonReader(new StringReader(response));
			Gson gson = new Gson();

			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				switch (name)
				{
					case OBJECTS:
						// An empty array sends no object events but still leads to the finish.
						reader.beginArray();
						while (reader.hasNext())
						{
							notifyObjectParsed( gson.fromJson(reader, RouteCheckpoint.class) );
						}
						reader.endArray();
						break;
					case TOTAL:
						notifyObjectParseStarted(reader.nextInt());
						break;
				}
			}
			reader.endObject();
			reader.close();

			// Not called when an IOException is caught; listeners then get the error instead.
			notifyObjectsParseFinished();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			notifyObjectParseError(new ParserException(e, response));
		}
	}
}
