/*
 * Callback that takes a single result value of type T.
 */
package com.obdadex.codenames;

public interface RunnableWithArg<T> {
    void run(T result);
}
