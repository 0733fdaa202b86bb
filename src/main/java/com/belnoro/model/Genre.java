/*
 * A plain value pair with public, mutable fields and no checks.
 */
package com.belnoro.model;

/**
 * One genre of a country's genre file: its id and display name.
 */
public class Genre {
	public String id, name;

	public Genre(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
