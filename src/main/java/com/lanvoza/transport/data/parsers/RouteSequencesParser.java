/*
 * Turns a response of the form {"total":n,"objects":[...]} into listener events. Each
 * RouteSequence is deserialized with Gson as the reader reaches it, so listeners receive sequences
 * one at a time rather than as a list.
 */
package com.lanvoza.transport.data.parsers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.models.RouteSequence;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;

public class RouteSequencesParser extends AbstractListParser<RouteSequence>
{
	public RouteSequencesParser(Context context)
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

			// If the top level is a JSON array or a single value rather than an object,
			// beginObject throws IllegalStateException. That is not an IOException, so it escapes
			// to the caller of startParse.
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
							notifyObjectParsed( gson.fromJson(reader, RouteSequence.class) );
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

			// Only reached on a complete read; an IOException ends parsing with an error for the
			// listeners.
			notifyObjectsParseFinished();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			notifyObjectParseError(new ParserException(e, response));
		}
	}
}
