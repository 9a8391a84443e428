/*
 * Sends the doctor-side consultation requests to the server through RequestManager and turns the
 * JSON replies into lists and maps. Every request carries Consts.token and Consts.userId, so those
 * must be set before any call. All replies are handled the same way. When success is true, result
 * goes to the listener; when it is false, the result text goes to onError. Parse failures report a
 * fixed message, and network failures pass through HandleVolleyError. Uploads and answers run on a
 * new thread, so image compression happens off the caller's thread.
 */
package com.ixtalix.cloudbdoctor.service;

import com.android.volley.VolleyError;
import com.pelvafen.utils.CompressImgUtil;
import com.pelvafen.utils.JSONUtils;
import com.pelvafen.volley.HandleVolleyError;
import com.pelvafen.volley.RequestListener;
import com.pelvafen.volley.RequestManager;
import com.pelvafen.volley.RequestParams;
import com.ixtalix.cloudbdoctor.adapter.AskDetailAdapter;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.model.MArchive;
import com.ixtalix.cloudbdoctor.model.MAsk;
import com.ixtalix.cloudbdoctor.model.MConsult;
import com.ixtalix.cloudbdoctor.model.MPicture;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskService {

	private static final String HOST = "http://203.0.113.1:8084/healthy/";

	/**
	 * Used only by getQuestionList; the other methods take their listener as a parameter, so
	 * setResultListener must be called before getQuestionList.
	 */
	private OnResultListener listener;
	public void setResultListener(OnResultListener listener) {
		this.listener = listener;
	}
	
	private static String url_getAskList = "http://203.0.113.1:8084/healthy/exam/exam_findAllExamRecords.action?idPatientAsk=1088121";
	/**
	 * Posts a page request with a fixed limit of 10 and the given type. On success the listener
	 * receives a map with mlst (the parsed MAsk list), sum (0 when the key is absent) and
	 * queueSize, which is included only when the server sends it.
	 */
	public void getQuestionList( int page, final int type  ) {
		
		
		final String url = HOST + "doc/consult/getConsultByDoctor.action" ;
		RequestParams params = new RequestParams();

	    params.put("token", Consts.token);
	    params.put("userId", Consts.userId );
	    params.put("page", String.valueOf( page ));
	    params.put("limit", String.valueOf( 10 ));
		params.put("type", String.valueOf( type ) );
		RequestManager.post(url, "AskList", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				
				try {
					JSONObject jo = new JSONObject(json);
					// A false success flag means result holds an error text, which is passed as-is
					// to onError.
					if (jo.getBoolean("success")) {
						
						JSONObject result = jo.getJSONObject("result");
						Map<String, Object> map = new HashMap<String, Object>();
						// Continues only when LoginUnuseHandle.isLoginUser accepts the result;
						// otherwise this callback calls neither onSuccess nor onError itself.
						if (LoginUnuseHandle.isLoginUser(result ,listener)) {
							
							JSONArray rows = result.getJSONArray("rows");
							
							List<MAsk> mlst = MAsk.fromJson(rows);
							int sum =0;
							if(result.has("sum")){
								sum= result.getInt("sum");
							}
							if(!result.isNull("queueSize")){
								map.put("queueSize", result.getInt("queueSize"));
							}
							map.put("sum",sum);
							map.put("mlst",mlst);
							listener.onSuccess(map );
						}
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}

			}
			
			@Override
			public void requestError(VolleyError error) {			

				listener.onError(HandleVolleyError.handlerError(error));

			}

		});
	}

	
	
	
	/**
	 * Sends the reason as content; on success the listener receives only null.
	 */
	public void terminateConsult(String consultId, String reason , final OnResultListener listener){
		
		final String url = HOST + "doc/consult/terminateConsult.action" ;
		RequestParams params = new RequestParams();

		params.put("consultId", consultId);
		params.put("userId", Consts.userId );
		params.put("token", Consts.token);
		params.put("content", reason);
		RequestManager.post(url, "AskDetail", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
							
							listener.onSuccess(null);
							
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError( "解析出错");
				}

			}
			
			@Override
			public void requestError(VolleyError error) {				
				listener.onError(HandleVolleyError.handlerError(error));				
			}

		});
	}
	
	/**
	 * Loads one consultation page of up to 10 rows, starting from id. The type parameter is sent
	 * only when it equals 1; any other value leaves the key out. The success map always holds
	 * consultList and archiveList, which may be empty. It adds timeOut, ispaid, paidTime and
	 * consultDocTime only when the server sends them non-null.
	 */
	public void getConsultInfo(String consultId, int id, int type , final OnResultListener listener) {
		
		final String url = HOST + "doc/consult/getConsultInfoByDoctorNew.action" ;
		RequestParams params = new RequestParams();
		params.put("consultId", consultId);
		params.put("id", String.valueOf(id));
		params.put("limit", String.valueOf(10));
		params.put("token", Consts.token );
		params.put("userId", Consts.userId );
		if (type == 1) {
			params.put("type", "1");
		}
		
		RequestManager.post(url, "AskDetail", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					List<MConsult> mList = new ArrayList<MConsult>();
					List<Object> mArchiveList = new ArrayList<Object>();
					if (jo.getBoolean("success")) {
						JSONObject result = jo.getJSONObject("result");
						
						if (LoginUnuseHandle.isLoginUser(result ,listener)) {
							
							JSONArray rows = result.getJSONArray("rows");
							for( int i = 0 ; i < rows.length() ;i++ ){
								JSONObject job = rows.getJSONObject(i);
								// JSONUtils maps each row onto MConsult. If the row has a
								// consultAtts array, attsList is then replaced with MPicture
								// items; rows without it keep attsList as the mapping left it.
								MConsult consult = (MConsult) JSONUtils.toObject(job, MConsult.class);
								if( !job.isNull( "consultAtts" )){
									consult.attsList = JSONUtils.toList(job.getJSONArray("consultAtts"), MPicture.class);
								}
								mList.add( consult );
							}
							
							// Archive entries go through JSONUtils.toList into MArchive objects,
							// not through MArchive.fromJson.
							if( !result.isNull( "idRows" )){
								JSONArray idPatients = result.getJSONArray("idRows");
								List<Object> l =  JSONUtils.toList( idPatients, MArchive.class );
								mArchiveList.addAll( l );
							}
					
							Map<String, Object> map = new HashMap<String, Object>();
							map.put( "consultList", mList );
							map.put("archiveList", mArchiveList);
							if(!result.isNull("timeOut")){
								map.put("timeOut", result.getInt("timeOut"));
							}
							if( !result.isNull("ispaid")){
								map.put("ispaid", result.getBoolean("ispaid"));
							}
							if( !result.isNull("paidTime")){
								map.put("paidTime", result.getString("paidTime"));
							}
							if( !result.isNull("consultDocTime")){
								map.put("consultDocTime", result.getInt("consultDocTime") );
							}
							listener.onSuccess(map);
						}
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}
			
			@Override
			public void requestError(VolleyError error) {				
				listener.onError(HandleVolleyError.handlerError(error));				
			}

		});
		
	}
	
	/**
	 * Compresses each path through CompressImgUtil.saveMyBitmap on a new thread, then posts all
	 * the results as files in one request. The listener receives the strings from result.rows, in
	 * server order.
	 */
	public void uploadPic(final List<String> filesPath, final OnResultListener listener) {
		
		new Thread(){
			
			public void run() {
				
				RequestParams params = new RequestParams();
				List<File> l = new ArrayList<File>();
				for(int i =0 ;i <filesPath.size() ;i++){
					String path = filesPath.get(i);
					// The second argument is the path's hash code joined to the letter i, so a
					// hash of 100 gives "100i".
					File file = CompressImgUtil.saveMyBitmap(path, path.hashCode()+"i");
					l.add(file);
				}
				params.put("files",l);
				params.put("token", Consts.token );
				params.put("userId", Consts.userId );
				String url  = HOST + "file/uploadList.action";
				// The upload request is issued from the worker thread only after all compression
				// has finished.
				RequestManager.post(url , "AskDetail", params, new RequestListener() {
					
				    public void requestSuccess(String json) {
				        try {
							JSONObject jo = new JSONObject(json);
							if (jo.getBoolean("success")) {
								JSONObject result = jo.getJSONObject("result");
								
								JSONArray rows = result.getJSONArray("rows");
								List<String> list = new ArrayList<String>();
								for (int i = 0; i < rows.length(); i++) {
									String url = rows.getString(i);
									list.add(url);
								}
								listener.onSuccess(list);
							
							} else {
							
								listener.onError( jo.getString("result"));
							}
						} catch (Exception e) {
							
							listener.onError("解析出错");
						}
				    }
				    
					@Override
					public void requestError(VolleyError error) {			
						listener.onError(HandleVolleyError.handlerError(error));
					}
				});
			};
		}.start();
	}

	
	/**
	 * Posts an answer on a new thread; type and length are sent only when non-null. The files
	 * depend on type: picture answers compress every path, voice answers send only the first path
	 * unchanged, and any other or null type sends an empty file list.
	 */
	public void addAnswer(final String consultId , final String content ,final List<String> filesPath ,final Integer length, final Integer type , final OnResultListener listener) {
		new Thread(){
			public void run() {
				final String url = HOST + "doc/consult/addAnswer.action" ;
				RequestParams params = new RequestParams();

				params.put("userId", Consts.userId );
				params.put("token", Consts.token );
				params.put("consultId", consultId );
				params.put("content", content );
				
				if( type != null ){
					params.put("type", String.valueOf(type));
				}
				
				if( length != null ){
					params.put("length", String.valueOf(length));
				}
				List<File> files = new ArrayList<File>();
				if( type != null && type == AskDetailAdapter.TYPE_PICTURE ){
					for (int i = 0; i < filesPath.size(); i++) {
						String path = filesPath.get(i);
						// The hash and the index are added as numbers before the suffix is joined:
						// hash 100 and index 2 give "102.jpg", not "1002.jpg". Files that come
						// back null are left out.
						File file = CompressImgUtil.saveMyBitmap(path, path.hashCode() + i + ".jpg");
						if(file!=null){
							files.add(file);
						}
					}
				}else if( type != null && type == AskDetailAdapter.TYPE_VOICE ){
					// Under the voice type, an empty path list sends no file rather than failing
					// on get(0).
					if( !filesPath.isEmpty() ){
						files.add( new File( filesPath.get(0) ));
					}
				}
				
				if(files!=null){
					params.put("files",files );
				}
				
				RequestManager.post(url, "AskAgain", params, new RequestListener(){
					@Override
					public void requestSuccess(String json) {
						try {
							JSONObject jo = new JSONObject(json);
							if (jo.getBoolean("success")) {
								
								JSONObject result = jo.getJSONObject("result");
								// The listener gets the list of returned paths only when paths
								// holds at least one entry; a missing or empty paths array gives
								// onSuccess(null).
								if( !result.isNull("paths") ){
									JSONArray ja = result.getJSONArray("paths");
									if( ja.length() >=1 ){
										List<String> list = new ArrayList<String>();
										for( int i =0; i< ja.length() ; i++ ){
											
											String string = ja.getString(i);
											list.add( string );
										}
										listener.onSuccess( list );
									}else{
										listener.onSuccess(null );
									}
								}else{
									listener.onSuccess(null );
								}
							} else {
								listener.onError(jo.getString("result"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							listener.onError("解析出错");
						}

					}
					
					@Override
					public void requestError(VolleyError error) {				
						listener.onError(HandleVolleyError.handlerError(error));				
					}

				});
			};
		}.start();
	}
	
	
	/**
	 * Same request and reply handling as terminateConsult, sent to backConsult; success reports
	 * null.
	 */
	public void backConsult(String consultId, String reason , final OnResultListener listener){
		
		final String url = HOST + "doc/consult/backConsult.action" ;
		RequestParams params = new RequestParams();

		params.put("userId", Consts.userId);
		params.put("consultId", consultId );
		params.put("token", Consts.token);
		params.put("content", reason);
		RequestManager.post(url, "AskDetai", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
							listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError( "解析出错");
				}

			}
			
			@Override
			public void requestError(VolleyError error) {				
				listener.onError(HandleVolleyError.handlerError(error));				
			}

		});
	}
	
	/**
	 * Fire-and-forget: both callbacks are empty, so the caller learns of neither success nor
	 * failure. updateLock below works the same way.
	 */
	public void updateUnlock( final String consultId ){
		
		final String url = HOST + "doc/consult/updateUnlock.action" ;
		RequestParams params = new RequestParams();

		params.put("consultId", consultId );
		params.put("userId", Consts.userId );
		params.put("token", Consts.token );
		
		RequestManager.post(url, "AskAgain", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				
			}
			
			@Override
			public void requestError(VolleyError error) {				
				
			}

		});
	}
	
	public void updateLock( final String consultId ){
		
		final String url = HOST + "doc/consult/updateLock.action" ;
		RequestParams params = new RequestParams();

		params.put("consultId", consultId );
		params.put("userId", Consts.userId );
		params.put("token", Consts.token );
		
		RequestManager.post(url, "AskAgain", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				
			}
			
			@Override
			public void requestError(VolleyError error) {				
				
			}

		});
	}
	
	/**
	 * Posts with an empty request tag. On success the listener receives an empty string, but only
	 * when LoginUnuseHandle.isLoginUser accepts the result.
	 */
	public void updateConsultRecordAttr( String id ,final OnResultListener listener){
		final String url = HOST + "consult/consult_updateConsultRecordAttr.action" ;
		RequestParams params = new RequestParams();

		params.put( "userId", Consts.userId );
		params.put( "token" , Consts.token );
		params.put( "id", id );
		RequestManager.post(url, "", params, new RequestListener(){
			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						JSONObject result = jo.getJSONObject("result");
						if (LoginUnuseHandle.isLoginUser(result ,listener)) {
							listener.onSuccess("");
						}
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}

			}
			
			@Override
			public void requestError(VolleyError error) {				
				listener.onError(HandleVolleyError.handlerError(error));
			}

		});
	
		
	}
}
