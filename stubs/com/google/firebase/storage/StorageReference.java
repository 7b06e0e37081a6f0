// Stand-in for Firebase Cloud Storage's StorageReference (small working replacement): a path in the
// local folder of the FirebaseStorage stand-in. putFile copies the file there; getDownloadUrl gives
// its http URL on the loopback server. Tasks complete on the main looper.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(part);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Copies the file the Uri names (a file: Uri) to this reference's path. */
    public UploadTask putFile(Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        Exception failure = null;
        try {
            String from = uri == null ? null : uri.getPath();
            if (from == null || !new File(from).isFile()) {
                throw new FileNotFoundException("No file to upload at " + uri + ".");
            }
            File to = file();
            to.getParentFile().mkdirs();
            Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            failure = e;
        }
        final Exception result = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    source.setException(result);
                } else {
                    source.setResult(new UploadTask.TaskSnapshot());
                }
            }
        });
        return new UploadTask(source.getTask());
    }

    /** The http URL of the stored file; fails when nothing was stored at this path. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!file().isFile()) {
                        throw new FileNotFoundException("No object is stored at " + path + ".");
                    }
                    source.setResult(Uri.parse(storage.baseUrl() + path));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private File file() {
        return new File(storage.root, path);
    }
}
