// Stand-in for androidx's ProfileInstallerInitializer: only its type is used; DispatchTask kind 12 does its delayed work.
package androidx.profileinstaller;

/** Start-up initializer whose delayed profile write DispatchTask kind 12 schedules. */
public final class ProfileInstallerInitializer {
}
