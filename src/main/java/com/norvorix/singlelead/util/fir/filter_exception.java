/*
 * Checked exception that carries only a message string, visible within its package.
 */
package com.norvorix.singlelead.util.fir;

 class filter_exception extends Exception{

		filter_exception(String string) {
		super(string);
	}

}
