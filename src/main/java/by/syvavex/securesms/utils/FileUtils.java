package by.syvavex.securesms.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies and contact images kept AES-encrypted (JavaCrypt.encryptAES) in the cache folder.
 */
public class FileUtils {

    public interface RezultListener {
        void onSucceed(Bitmap bitmap);

        void onFailed();
    }

    public static void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Compresses the bitmap as JPEG, encrypts it with the key and writes it as fileName in the
     * cache folder, off the main thread. The listener is called on the main thread; a null bitmap
     * or key fails.
     */
    public static void saveImageEncrypted(final Context context, final Bitmap bitmap, final byte[] key,
                                          final String fileName, final RezultListener listener) {
        final File file = new File(context.getCacheDir(), fileName);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                    byte[] encrypted = JavaCrypt.encryptAES(key, bytes.toByteArray());
                    OutputStream out = new FileOutputStream(file);
                    try {
                        out.write(encrypted);
                    } finally {
                        out.close();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (saved) {
                    listener.onSucceed(bitmap);
                } else {
                    listener.onFailed();
                }
            }
        }.execute();
    }

    /**
     * Reads and decrypts an image written by saveImageEncrypted. Null when the name is null, the
     * file is missing or it does not decrypt with the key.
     */
    public static Bitmap loadEncrypedImage(Context context, byte[] key, String fileName) {
        if (fileName == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), fileName);
        try {
            byte[] encrypted = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(encrypted);
            } finally {
                in.close();
            }
            byte[] image = JavaCrypt.decryptAES(key, encrypted);
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
