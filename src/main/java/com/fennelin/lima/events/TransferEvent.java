/*
 * Carries a transfer notice in one of three shapes: a type with a name and a path, a type with a
 * list of paths, or an id with the type fixed at 110. Fields that a shape does not set keep their
 * defaults, which are null or 0.
 */
package com.fennelin.lima.events;

import java.util.ArrayList;

public class TransferEvent {

	private short type;
	private String name;
	private String path;
	private ArrayList<String> paths = null;
	private int id;

	public TransferEvent(short type, String name, String path) {
		this.type = type;
		this.name = name;
		this.path = path;
	}

	public TransferEvent(short type, ArrayList<String> paths) {
		this.type = type;
		this.paths = paths;
	}

	public TransferEvent(int id) {
		this.type = 110;
		this.id = id;
	}

	public short getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public ArrayList<String> getPaths() {
		return paths;
	}

	public int getId() {
		return id;
	}
}
