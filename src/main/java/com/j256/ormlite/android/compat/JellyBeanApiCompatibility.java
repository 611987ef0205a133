/*
 * Extends BasicApiCompatibility with a cancellation hook type built around an
 * android.os.CancellationSignal field, and overrides rawQuery and createCancellationHook. As
 * written, the outer constructor, the hook's constructor and both overriding methods throw an
 * Error whenever they run. So neither class can be constructed, and no call reaches a database.
 */
package com.j256.ormlite.android.compat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android.os.CancellationSignal;

public class JellyBeanApiCompatibility extends BasicApiCompatibility {

	public JellyBeanApiCompatibility() {
		throw new Error("Unresolved compilation problems: \n\tThe import android.os.CancellationSignal cannot be resolved\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n");
	}

	protected static class JellyBeanCancellationHook implements
			CancellationHook {
		
		/**
		 * Not assigned anywhere in this class; cancel would act on it.
		 */
		private CancellationSignal cancellationSignal;
		
		public JellyBeanCancellationHook() {
			throw new Error("Unresolved compilation problems: \n\tThe import android.os.CancellationSignal cannot be resolved\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n\tCancellationSignal cannot be resolved to a type\n");
		}

		@Override
		public void cancel() {
			throw new Error("Unresolved compilation problem: \n\tCancellationSignal cannot be resolved to a type\n");
		}
	}

	/**
	 * Takes the same hook type that createCancellationHook returns, so a caller would obtain the
	 * hook from that method before querying.
	 */
	@Override
	public Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs,
			CancellationHook cancellationHook) {
		throw new Error("Unresolved compilation problem: \n\tCancellationSignal cannot be resolved to a type\n");
	}
	
	@Override
	public CancellationHook createCancellationHook() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
