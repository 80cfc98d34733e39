// Stand-in for the Luban image-compression library (top.zibin.luban), which is not served here. Java, like the
// library: its callers override onSuccess and onError with both nullable and non-null parameters.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
