// Stand-in for Luban's compression callback (top.zibin.luban, served by no registry); called on the
// main thread once per image.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
