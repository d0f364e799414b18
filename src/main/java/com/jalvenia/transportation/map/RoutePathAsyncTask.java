package com.jalvenia.transportation.map;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalvenia.transportation.database.RouteProviderMetaData;

/**
 * 경로를 로딩하는 쓰레드.
 */
public class RoutePathAsyncTask extends AsyncTask<String, Void, Cursor> {
	private Context mContext;
	private OnWorkLoadFinished mWorkFinishedCb;
	/**
	 * 생성자.
	 * @param context
	 * 콘텍스트.
	 */
	public RoutePathAsyncTask(Context context) {
		mContext = context;
	}
	/**
	 * 관찰자 패턴을 사용
	 */
	public interface OnWorkLoadFinished {
		/**
		 * 경로 로딩이 끝났을 때 호출되는 메소드.
		 * @param cursor
		 * 쓰레드가 반환한 커서.
		 */
		public void onPathLoadFinished(Cursor cursor);
	}
	/**
	 * 관찰자 패턴을 사용하기 위해 호출자가 콜백을 등록한다.
	 * @param callback
	 * 로딩 완료를 통지받을 관찰자.
	 */
	public void setWorkFinishedCallback(OnWorkLoadFinished callback) {
		// Set this before the task completes, otherwise the result is closed unused.
		mWorkFinishedCb = callback;
	}

	/**
	 * Runs on a worker thread. With no argument it returns null. Otherwise it queries rows whose
	 * route_tag equals the first argument, and any extra arguments are ignored.
	 */
	@Override
	protected Cursor doInBackground(String... params) {
		Cursor cursor = null;
		/**
		 * 실행될 때 전달받은 파라미터가 없을 경우.
		 */
		if(params.length == 0) {
			return cursor;
		}
		/**
		 * 첫 번째 파라미터를 경로 태그로 사용한다.
		 */
		String route = params[0];
		/**
		 * ContentProvider에서 route_tag에 route값이 존재하는 것을 가져와서 cursor에 넣어준다.
		 */
		cursor = mContext.getContentResolver().query(RouteProviderMetaData.RoutePathMetaData.CONTENT_URI, // The
																								// content
																								// URI
																								// of
																								// the
																								// table
				null, // The array of columns to return (pass null to get all)
				"route_tag=?", // The column to select on
				new String[] { route }, // The value to compare to
				null);
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor result) {
		// With a callback, the cursor (possibly null) goes to it, and the callback then owns it
		// and must close it.
		super.onPostExecute(result);
		/**
		 * 콜백이 등록되어 있으면, OnWorkLoadFinished interface를 구현하는 호출자에게 결과를 되돌려 준다.
		 */
		if (mWorkFinishedCb != null) {
			mWorkFinishedCb.onPathLoadFinished(result);
		} else {
			/**
			 * 결과를 받을 호출자가 없으면, 쿼리 결과를 닫아준다.
			 */
			if (result != null)
				result.close();
		}
	}
}
