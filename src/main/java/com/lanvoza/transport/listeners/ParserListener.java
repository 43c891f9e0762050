package com.lanvoza.transport.listeners;

import com.lanvoza.transport.exceptions.ParserException;

/**
 * Receives the objects of a list response as a parser reads them.
 */
public interface ParserListener<T> {
    /**
     * Called for each object read, possibly before onObjectParseStarted has given the count.
     */
    void onObjectParsed(T object);

    /**
     * Gives the total count of objects; it may arrive after the objects themselves.
     */
    void onObjectParseStarted(int totalObjectCount);

    void onObjectParseError(ParserException e);

    void onObjectParseFinish();
}
