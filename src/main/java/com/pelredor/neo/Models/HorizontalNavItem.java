/*
 * Plain holder for a navigation entry's id, name and status.
 */
package com.pelredor.neo.Models;

public class HorizontalNavItem {
	public int _id;
	public String name;
	public int status;
}
