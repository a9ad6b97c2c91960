/*
 * Lists string edits by name; the enum holds no behaviour itself.
 */
package com.telrinia.webutils.repo.domain;

public enum TagOperation {
	APPEND,
	PREPEND,
	UPPERCASE,
	LOWERCASE,
	TRIM
}
