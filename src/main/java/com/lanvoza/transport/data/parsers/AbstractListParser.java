/*
 * Shared base for the list parsers: a subclass implements parse and reports through the notify
 * methods, each of which passes one event to every registered listener in turn. Callers register
 * listeners and then call startParse, which runs parse and turns a JSONException into a logged
 * ParserException delivered to listeners as an error.
 */
package com.lanvoza.transport.data.parsers;

import android.content.Context;

import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.interfaces.ParserInterface;
import com.lanvoza.transport.listeners.ParserListener;
import com.lanvoza.transport.managers.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

abstract class AbstractListParser<ObjectType>
		implements ParserInterface<ObjectType>
{
	static final String OBJECTS = "objects";
	static final String TOTAL   = "total";

	/**
	 * Listeners are called in registration order on the thread that runs startParse. Adding the
	 * same listener twice makes it hear every event twice. Adding a listener from inside a
	 * callback makes the running loop throw ConcurrentModificationException.
	 */
	private List<ParserListener<ObjectType>> listeners = new ArrayList<ParserListener<ObjectType>>();
	private Context                          context;

	AbstractListParser(Context context)
	{
		this.context = context;
	}

	public void addParserListener(ParserListener<ObjectType> parserListener)
	{
		listeners.add(parserListener);
	}

	/**
	 * JSON errors reach listeners as parse errors here, and read errors from the subclasses; anything
	 * else a subclass throws propagates to the caller.
	 */
	public final void startParse(String response)
	{
		try
		{
			parse(response);
		}
		catch (JSONException e)
		{
			ParserException parserException = new ParserException(e, response);
			// The log tag uses the runtime class name, for example "CarsParser::startParse", so
			// the entry names the concrete parser.
			LogManager.logError(parserException, this.getClass().getSimpleName() + "::startParse", context);
			notifyObjectParseError(parserException);
		}
	}

	void notifyObjectParsed(ObjectType object)
	{
		for (ParserListener<ObjectType> listener : listeners)
			listener.onObjectParsed(object);
	}

	void notifyObjectParseStarted(int totalObjectCount)
	{
		for (ParserListener<ObjectType> listener : listeners)
			listener.onObjectParseStarted(totalObjectCount);
	}

	void notifyObjectParseError(ParserException pe)
	{
		for (ParserListener<ObjectType> listener : listeners)
			listener.onObjectParseError(pe);
	}

	void notifyObjectsParseFinished()
	{
		for (ParserListener<ObjectType> listener : listeners)
			listener.onObjectParseFinish();
	}

	protected abstract void parse(String response)
			throws JSONException;

	public Context getContext()
	{
		return context;
	}
}
