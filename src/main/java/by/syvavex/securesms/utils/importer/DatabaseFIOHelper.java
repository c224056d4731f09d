/*
 * Wraps backup export and import as Runnables; each builds a DatabaseFIO, runs it, and reports to
 * an ExportImportListener. Callbacks run on whatever thread executes run(). The listener is held
 * through a WeakReference, so results are dropped once the listener is no longer reachable.
 */
package by.syvavex.securesms.utils.importer;

import android.content.ContentResolver;
import android.content.Context;

import by.syvavex.securesms.R;
import by.syvavex.securesms.utils.CryptException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DatabaseFIOHelper {
	

	public interface ExportImportListener{
		public void onPreExecute();
		public void onSuccess(String successMessage);
		public void onError();
	}
	
	/**
	 * Holds the state shared by both runnables and the weakly held listener used for error
	 * reports.
	 */
	private static abstract class BaseRunnable implements Runnable{

		protected final String mPath;
		protected final ContentResolver mContentResolver;
		protected final String mName;
		protected final String mPassword;
		/**
		 * A weak reference, so a pending runnable does not keep the listener reachable.
		 */
		protected final WeakReference<ExportImportListener> mListerReference;
		
		public  BaseRunnable(ContentResolver contentResolver, String name, String password, String path, ExportImportListener listener) {
			mListerReference = new WeakReference<ExportImportListener>(listener);
			mPassword = password;
			mContentResolver = contentResolver;
			mName = name;
			mPath = path;
		}

		protected void notifyError(){
			ExportImportListener listener = mListerReference.get();
			if(listener != null){
				listener.onError();
			}
		}
	}
	
	public static class ExportRunnable extends BaseRunnable{
		
		private final Context mContext;
		
		public ExportRunnable(Context context, String name, String password, String path, ExportImportListener listener) {
			super(context.getContentResolver(), name, password, path, listener);
			mContext = context;
		}

		@Override
		public void run() {
			// The DatabaseFIO constructor throws IllegalArgumentException for an empty password,
			// which is reported through onError like the other failures.
			try {
                FileInputOutput fio = new DatabaseFIO(mContentResolver, mName, mPassword, mPath);
                fio.exportFile();
                ExportImportListener listener = mListerReference.get();
                if(listener != null){
                    // The success message is formatted with mPath exactly as it was passed to the
                    // constructor.
                    listener.onSuccess(mContext.getString(R.string.exported_to, mPath));
                }
            } catch (IOException | CryptException | IllegalArgumentException e) {
                notifyError();
            }
		}
	}

    public static class ImportRunnable extends BaseRunnable {

        private final String mImportPath;
        private final Context mContext;

        public ImportRunnable(Context context, String name, String password, ExportImportListener listener, String importPath) {
            // The base path is null because importing reads from mImportPath instead of a folder.
            super(context.getContentResolver(), name, password, null, listener);
            mImportPath = importPath;
            mContext = context;
        }

        @Override
        public void run() {
            // No folder is needed here, because importFile receives the file's URI.
            try {
                FileInputOutput fio = new DatabaseFIO(mContentResolver, mName, mPassword, null);
                // mImportPath is passed to importFile, which parses it as a content URI.
                fio.importFile(mImportPath);
                ExportImportListener listener = mListerReference.get();
                if(listener != null){
                    listener.onSuccess(mContext.getString(R.string.import_successfuly));
                }
            } catch (IOException | CryptException | IllegalArgumentException e) {
                notifyError();
            }
        }
    }
}
