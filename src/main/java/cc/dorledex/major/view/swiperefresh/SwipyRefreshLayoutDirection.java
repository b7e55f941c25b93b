/*
 * Declaration order TOP, BOTTOM, BOTH fixes each constant's ordinal and the order values()
 * returns.
 */
package cc.dorledex.major.view.swiperefresh;

/**
 * Where SwipyRefreshLayout lets a refresh start: a pull down at the top, a pull up at the bottom,
 * or both.
 */
public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
