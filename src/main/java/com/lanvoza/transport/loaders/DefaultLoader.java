package com.lanvoza.transport.loaders;

import com.lanvoza.transport.exceptions.ParserException;
import com.lanvoza.transport.listeners.ParserListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects every object a parser reports, so the whole list can be saved once parsing is over.
 */
public class DefaultLoader<T> implements ParserListener<T> {
    /**
     * Plain ArrayList with no locking; getObjects hands out this live list, so later callbacks
     * still change it.
     */
    private final List<T> objects = new ArrayList<>();

    @Override
    public void onObjectParsed(T object) {
        objects.add(object);
    }

    /**
     * The count is not needed; the list grows as objects arrive.
     */
    @Override
    public void onObjectParseStarted(int totalObjectCount) {
    }

    /**
     * The parser has already logged the error; the objects read before it are kept.
     */
    @Override
    public void onObjectParseError(ParserException e) {
    }

    @Override
    public void onObjectParseFinish() {
    }

    public List<T> getObjects() {
        return objects;
    }
}
