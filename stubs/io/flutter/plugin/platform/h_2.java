// Stand-in for a minified Flutter platform-plugin piece whose f(boolean) sets one of its switches.
package io.flutter.plugin.platform;

/** Holds the switch that f(..) sets (Task's default kind turns it off). */
public final class h_2 {
    public boolean enabled = true;

    public void f(boolean flag) {
        enabled = flag;
    }
}
