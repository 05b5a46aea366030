/*
 * Holds a name and a count, both set once by the constructor and only read after that.
 */
package com.sylalor.colornote.data;

public class NamedCount {
	String name;
	int count;
	public int getCount() {
		return count;
	}
	public String getName() {
		return name;
	}
	public NamedCount(int count, String name, int n) {
		this.name = name;
		this.count = count;
	}

}
