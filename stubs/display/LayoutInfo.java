// Stand-in for a window-layout library's layout information; DispatchTask kind 13 only passes it on.
package display;

/** A window layout, handed to LayoutRelay's consumer as it is. */
public final class LayoutInfo {
}
