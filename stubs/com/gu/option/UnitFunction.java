/*
 * Stand-in for com.gu:option, which the directory chooser library calls and no registry serves:
 * a function that returns nothing.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
