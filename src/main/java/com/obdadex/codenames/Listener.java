/*
 * Callback that reports whether a top list or a bottom list is empty.
 */
package com.obdadex.codenames;

interface Listener {
	void setEmptyListTop(boolean empty);

	void setEmptyListBottom(boolean empty);
}
