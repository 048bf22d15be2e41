/*
 * Abstract ContentProvider base that keeps a per-thread Boolean transaction flag.
 */
package com.mivorio.dev137436.app445421;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
