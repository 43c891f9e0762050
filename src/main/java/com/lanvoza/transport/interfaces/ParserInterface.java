package com.lanvoza.transport.interfaces;

import com.lanvoza.transport.listeners.ParserListener;

/**
 * A parser of a list response that reports what it finds to its listeners.
 */
public interface ParserInterface<T> {
    /**
     * What the parser finds goes only to listeners added here.
     */
    void addParserListener(ParserListener<T> parserListener);

    void startParse(String response);
}
