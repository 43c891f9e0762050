/*
 * Streams a JSON object of cars to listeners. Each element of the objects array becomes a Car and
 * is handed on at once, and the total key triggers the start event.
 */
package com.lanvoza.transport.data.parsers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.models.Car;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;

public class CarsParser extends AbstractListParser<Car>
{
	public CarsParser(Context context)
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
							notifyObjectParsed( gson.fromJson(reader, Car.class) );
						}
						reader.endArray();
						break;
					case TOTAL:
						// Events follow key order: for {"total":2,"objects":[a,b]} listeners get
						// start(2), a, b and then finish. If objects comes first, start arrives
						// after both cars.
						notifyObjectParseStarted(reader.nextInt());
						break;
				}
			}
			reader.endObject();
			reader.close();

			// Reached only if the whole object was read; on an IOException listeners get the error
			// instead.
			notifyObjectsParseFinished();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Cars already delivered before the failure stay delivered.
			notifyObjectParseError(new ParserException(e, response));
		}
	}
}
