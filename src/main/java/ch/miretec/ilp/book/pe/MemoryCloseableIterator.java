/*
 * Wraps a plain in-memory Iterator as an ORMLite CloseableIterator. hasNext, next, remove and
 * first are passed to the wrapped iterator. The cursor-positioning methods return null, and close,
 * closeQuietly and moveToNext do nothing, because only an iterator is held.
 */
package ch.miretec.ilp.book.pe;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.DatabaseResults;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

public class MemoryCloseableIterator<T> implements CloseableIterator<T> {
	/* ====================================================================================================
	 * INSTANCE VARIABLES
	 * ====================================================================================================
	 */
	
	private Iterator<T> it;
	
	
	/* ====================================================================================================
	 * INSTANTIATION
	 * ====================================================================================================
	 */
	
	public MemoryCloseableIterator(Iterator<T> iterator) {
		it = iterator;
	}

	/* ====================================================================================================
	 * INTERFACE - CloseableIterator<T>
	 * ====================================================================================================
	 */
	@Override
	public T current() throws SQLException {
		return null;
	}

	@Override
	public T first() throws SQLException {
		// Returns the next element rather than rewinding: after one next() call, first() gives the
		// second element.
		return it.next();
	}

	@Override
	public T moveAbsolute(int location) throws SQLException {
		return null;
	}

	@Override
	public T moveRelative(int offset) throws SQLException {
		return null;
	}

	@Override
	public void moveToNext() {
	}

	@Override
	public T nextThrow() throws SQLException {
		return null;
	}

	@Override
	public T previous() throws SQLException {
		return null;
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public T next() {
		return it.next();
	}

	@Override
	public void remove() {
		it.remove();
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void closeQuietly() {
	}

	@Override
	public DatabaseResults getRawResults() {
		// No database results back this iterator.
		return null;
	}
}
