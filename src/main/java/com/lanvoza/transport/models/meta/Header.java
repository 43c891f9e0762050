package com.lanvoza.transport.models.meta;

import java.util.Arrays;
import java.util.List;

/**
 * Section header of the main feed: a title and up to three buttons.
 */
public class Header {
    private String title;
    private List<ButtonDescription> descriptions;

    public Header(String title, ButtonDescription... buttons) {
        this.title = title;
        // Fixed-size list backed by the varargs array; adding or removing throws. No buttons gives
        // an empty list.
        this.descriptions = Arrays.asList(buttons);
    }

    public String getTitle() {
        return title;
    }

    public List<ButtonDescription> getDescriptions() {
        return descriptions;
    }
}
