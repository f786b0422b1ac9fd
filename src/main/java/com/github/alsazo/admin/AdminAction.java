/*
 * Names the seven operations a request can ask the admin handler to run.
 */
package com.github.alsazo.admin;

public enum AdminAction { 
	unique,
	single,
	list,
	create,
	update,
	delete,
	map
}
