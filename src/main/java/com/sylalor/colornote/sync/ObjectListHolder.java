package com.sylalor.colornote.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds list of objects.
 */
public class ObjectListHolder {
    List<Object> items = new ArrayList<Object>();
}
