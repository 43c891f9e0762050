/*
 * Reads a JSON object whose objects array holds checkpoints and whose total gives a count. Each
 * Checkpoint goes to listeners as soon as the streaming reader yields it.
 */
package com.lanvoza.transport.data.parsers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.models.Checkpoint;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;

public class CheckpointsParser extends AbstractListParser<Checkpoint>
{
	public CheckpointsParser(Context context)
	{
		super(context);
	}

	@Override
	public void parse(String response) throws JSONException
	{
		try
		{
			JsonReader reader = new JsonReader(new StringReader(response));
			// A default Gson with no custom adapters reads each element straight from the shared
			// reader and leaves it at the next element.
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
							notifyObjectParsed( gson.fromJson(reader, Checkpoint.class) );
						}
						reader.endArray();
						break;
					case TOTAL:
						// A total that is not an integer makes nextInt throw. That exception is
						// not an IOException, so it escapes to the caller of startParse.
						notifyObjectParseStarted(reader.nextInt());
						break;
				}
			}
			reader.endObject();
			reader.close();

			// Skipped when an IOException is caught, so listeners then get the error instead of a
			// finish.
			notifyObjectsParseFinished();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			notifyObjectParseError(new ParserException(e, response));
		}
	}
}
