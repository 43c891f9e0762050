/*
 * Streams routes from a JSON object to listeners. The total key starts the parse with its count,
 * each element of objects becomes a Route delivered on the spot, and the finish event follows only
 * a complete read.
 */
package com.lanvoza.transport.data.parsers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Route;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;

public class RoutesParser extends AbstractListParser<Route>
{
	public RoutesParser(Context context)
	{
		super(context);
	}

	@Override
	public void parse(String response) throws JSONException
	{
		try
		{
			JsonReader reader = new JsonReader(new StringReader(response));
			Gson gson = new Gson();

			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				switch (name)
				{
					case OBJECTS:
						reader.beginArray();
						while (reader.hasNext())
						{
							// A null element in the array yields a null Route passed to listeners.
							notifyObjectParsed( gson.fromJson(reader, Route.class) );
						}
						reader.endArray();
						break;
					case TOTAL:
						notifyObjectParseStarted(reader.nextInt());
						break;
				}
			}
			// A truncated response fails here or earlier in hasNext with an EOFException, so it
			// reaches listeners as an error.
			reader.endObject();
			reader.close();

			notifyObjectsParseFinished();
		}
		catch (IOException e)
		{
			// Unlike the other list parsers this logs the IOException; listeners get the error.
			LogManager.logError(e, "RoutesParser::parse", getContext());
			notifyObjectParseError(new ParserException(e, response));
		}
	}
}
