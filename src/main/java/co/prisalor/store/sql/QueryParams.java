package co.prisalor.store.sql;

/**
 * Names one query of a batch; BatchCursorAdapterCallback gets each query's cursor under it.
 */
public class QueryParams {
}
