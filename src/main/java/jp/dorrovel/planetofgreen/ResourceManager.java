/*
 * Copies a fixed list of packaged assets into the app's private files directory on a background
 * thread, then tells MainActivity that resource setup has finished. Init starts ResourceLoadTask,
 * whose doInBackground runs copy2Local for each name and whose onPostExecute calls ResInitEnd on
 * the main thread.
 */
package jp.dorrovel.planetofgreen;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceManager {
	
	private static final String TAG = "ResourceManager";
	private static final boolean DEBUG = true;

	/*
	 * アセットのファイルをローカルに保存
	 */
	
	/**
	 * コピーが必要なファイルのリスト
	 */
	private static final String[] AssetsList = {
		"Assets.arc",
		"Assets.fat",
		"GreenPlanet.arc",
		"GreenPlanet.fat",
	};
	
	/**
	 * Inner non-static class, so it is created through a ResourceManager instance as Init does; an
	 * AsyncTask instance may execute only once.
	 */
	public class ResourceLoadTask extends AsyncTask<String, Integer, Long>{
		
		final String TAG = "ResourceLoadTask";
		
		@Override
		protected void onPreExecute() {
			if(DEBUG){MainActivity.LogD(TAG, "onPreExecute");}
		}
		
		@Override
		protected Long doInBackground(String... params) {
			if(DEBUG){MainActivity.LogD(TAG, "doInBackground - " + params[0]);}
			// A failed file does not stop the others. Completion is still reported; the result is 0
			// if any copy failed, else 1.
			long result = 1l;
			// Files are copied in list order; a file whose copy throws may be left partly written.
			for(int i =0; i< AssetsList.length; i++){
				try{
					copy2Local(AssetsList[i]);	
				}catch(Exception e){
					if(DEBUG){MainActivity.LogD(TAG, "Exception in doInBackground");}
					result = 0l;
				}
			}

			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(DEBUG){MainActivity.LogD(TAG, "onProgressUpdate - " + values[0]);}
		}
		
		@Override
		protected void onCancelled() {
			if(DEBUG){MainActivity.LogD(TAG, "onCancelled");}
		}
		
		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread; the result is only logged, so ResInitEnd runs even after a
			// failed copy.
			if(DEBUG){MainActivity.LogD(TAG, "onPostExecute - " + result);}
			// 処理終わったよのメソッドを呼ぶ
			MainActivity.GetInstance().ResInitEnd();
		}
	}
	
	public void Init() {
		final ResourceLoadTask task = new ResourceLoadTask();
		// The argument appears only in the doInBackground log.
		task.execute("Param1");
	}
		
	private static void tryCopy2Local(String file) {
			try {
				copy2Local(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * MODE_PRIVATE overwrites any existing file of that name, and try-with-resources closes both
	 * streams even when reading or writing throws, with the IOException passed to the caller.
	 */
	private static void copy2Local(String file) throws IOException {
		AssetManager as = MainActivity.GetInstance().getResources().getAssets();
		try (InputStream is = as.open(file);
				FileOutputStream fos = MainActivity.GetInstance().openFileOutput(file, Context.MODE_PRIVATE)) {

			final int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int rc = 0;

			// read returns -1 at the end, and only rc bytes are written because a read may fill
			// part of the buffer; 10,000 bytes arrive as 4096, 4096 and 1808.
			while (-1 != (rc = is.read(buf))) {
				fos.write(buf, 0, rc);
			}
		}

		// 正しい位置にファイルがあるか確認用
		File dest = new File(MainActivity.GetInstance().getAppFilePath() + "/" + file);
		if(DEBUG){ MainActivity.LogD(TAG, "copy2Local:" + file + " to " + dest.getAbsolutePath() + " size=" + dest.length());}
	}

		
	
}
