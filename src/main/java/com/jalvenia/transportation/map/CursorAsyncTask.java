package com.jalvenia.transportation.map;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/**
 * 커서를 백그라운드에서 쿼리하는 쓰레드.
 */
public class CursorAsyncTask extends AsyncTask<Void, Void, Cursor> { 
    /**
     * 관찰자 패턴을 사용
     */
    public interface OnCursorLoadFinished {
    	/**
    	 * 쓰레드가 끝났을 때 호출되는 메소드.
    	 * @param cursor
    	 * 쓰레드가 반환한 커서.
    	 */
        public void onCursorLoadFinished(Cursor cursor);
    }
    private static final String LOG_TAG = CursorAsyncTask.class.getSimpleName();
    private Uri mUri;
    private String[] mProjection;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;
    private ContentResolver mResolver;
    private OnCursorLoadFinished mLoadFinished;
    /**
     * 생성자.
     * @param resolver
     * 콘텐츠 리졸버
     * @param uri
     * 요청 받은 URI
     * @param projection
     * 사용할 컬럼들
     * @param selection
     * 쿼리 매개변수
     * @param selectionArgs
     * 쿼리 매개 변수 값들
     * @param sortOrder
     * 쿼리 결과 정렬 순서
     */
    public CursorAsyncTask(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The arguments are stored unchanged and passed straight to ContentResolver.query. A null
        // projection, selection, selection args or sort order is passed through as is.
        mResolver = resolver;
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }
    
    /**
     * Runs on a worker thread. It returns null without querying when no URI was given, so the
     * listener must accept a null cursor.
     */
    @Override
    protected Cursor doInBackground(Void... params) {
    	/**
    	 * URI가 없을 경우.
    	 */
        if (mUri == null) {
            Log.d(LOG_TAG,"Returning null as uri was not set");
            return null;
        }
        /**
         * Projection을 이용하여 쿼리(질의)한 Cursor를 반환한다.
         */
        return mResolver.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
    }


    /**
     * Runs on the UI thread. When no callback is registered, the cursor is not handed to anyone
     * and is closed.
     */
    @Override
	protected void onPostExecute(Cursor result) {
    	/**
    	 * 쿼리 결과를 받아 호출자에게 건내준다.
    	 */
		if (mLoadFinished != null)
			mLoadFinished.onCursorLoadFinished(result);
		else if (result != null)
			result.close();
	}
	/**
	 * 관찰자 패턴을 사용하기 위해 호출자가 콜백을 등록한다.
	 * @param loadFinished
	 * 로딩 완료를 통지받을 관찰자.
	 */
	public void setLoadFinishedCallback(OnCursorLoadFinished loadFinished)
	{
		// onPostExecute reads this field, so it must be set before the task finishes or the result
		// is never delivered.
		mLoadFinished = loadFinished;
	}
}
