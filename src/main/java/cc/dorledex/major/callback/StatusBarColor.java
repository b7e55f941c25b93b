/*
 * Callback with a single method taking an integer color argument.
 */
package cc.dorledex.major.callback;

public interface StatusBarColor {
    void changeColor(int color);
}
