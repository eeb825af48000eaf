// Stand-in for androidx profile installer's delayed task; no ART profile is written, only a marker of the run.
package profile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Kind 0 records when the profile install ran, in files/profile_installed. */
public final class ProfileTask implements Runnable {
    public final Context context;
    public final int kind;

    public ProfileTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "profile_installed"))) {
            out.write(String.valueOf(System.currentTimeMillis()).getBytes());
        } catch (IOException e) {
            Log.w("ProfileInstaller", "marker not written", e);
        }
    }
}
