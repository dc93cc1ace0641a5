/*
 * Runs account login and registration and reports each outcome through one callback interface.
 * Login either asks the Facebook helper for the current user and reports its id, or, for the
 * GAMETOWER type, checks the inputs, posts them as JSON to an environment-dependent URL and reads
 * the member serial number from the nested data string in the reply. Register validates its
 * inputs, picks a URL whose login query flag follows the continue-login argument, and parses
 * replies the same way. The two response fields are instance state that every reply callback on
 * this object overwrites.
 */
package com.fensaria.muse.internal;

import android.widget.Toast;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum.LOGINRESULT;
import com.fensaria.muse.MuseEnum.LOGIN_TYPE;
import com.fensaria.muse.MuseEnum.REGISTER_TYPE;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.MuseFacebook.IGetMeCallback;
import com.fensaria.muse.widget.HttpURLConnect;
import com.fensaria.muse.widget.HttpURLConnect.IHttpUrlRequestCallback;
import com.fensaria.muse.widget.MuseError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	private final String TAG = "LoginManager"; //log tag
	/**
	 * Holds the parsed reply; it is replaced first by the outer body, then by the nested data
	 * object, and is shared by the Login and Register callbacks of this instance.
	 */
	private JSONObject objResultData; //webAPI回應的JSONObject物件
	/**
	 * Scratch string holding, in turn, the nested data JSON text, then the serial number or the
	 * server message.
	 */
	private String strData;
	
	/**登入
	 * @param _eType		登入方式
	 * @param _strAccount	帳號
	 * @param _strPassword	密碼
	 * @param _csCallback	回傳
	 */
	public void Login(LOGIN_TYPE _eType, String _strAccount, String _strPassword, final ILoginManagerCallback _csCallback){
		JSONObject objData = new JSONObject();
		// Connect and read timeouts, 5000 ms each.
		final HttpURLConnect csHttpURLConnect = new HttpURLConnect(5000, 5000); 
		
		// Without a callback no result can be reported, so the method only logs and returns, and
		// no request is made.
		if(_csCallback == null){
			MuseInternal.getInstance().LogE(TAG, "呼叫 Login 時，callback為空");
			return;
		}
		
		switch(_eType){
		
		case FACEBOOK:
			//呼叫getMe()，并将返回结果传入callback的onComplete()
			MuseFacebook.getMe(Muse.getCurrentActivity(), new IGetMeCallback() {
				
				@Override
				public void onComplete(CancelableResult result, Error error, JSONObject user) {
					switch(result) {
					case success:	//返回参数 result=success
						if(MuseInternal.isNullOrEmpty(user.optString("id"))){	//取得使用者id
							_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("Facebook login userID 為空", -1, null));	//user.id为空字串，则将LOGINRESULT.FAIL, null, ErrorCode = -1, ErrorMessage="Facebook login userID 為空"传入callback的onComplete()
						} else {
							_csCallback.onComplete(LOGINRESULT.SUCCESS, user.optString("id"), null);		//user.id不为空字串，则将LOGINRESULT.SUCCESS, userID, null传入callback的onComplete()
						}
						break;
		
					case error:		//返回参数 result=error
						_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(error.getLocalizedMessage(), -2, error));	//呼叫login()时发生异常，则将LOGINRESULT.FAIL, null, ErrorCode = -2, ErrorMessage=login()的Error.getLocalizedMessage()传入callback的onComplete()
						break;
		
					case cancel:	//返回参数 result=cancel
						// The user sees an authorization prompt before the failure is reported
						// with code -1, the same code as an empty id.
						Toast.makeText(Muse.getCurrentActivity(), Muse.getMultiLanguageMessage("AUTHORIZE_FACEBOOK", "請授權本遊戲使用您的Facebook帳號"), Toast.LENGTH_LONG).show();
						_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("未授權登入FB", -1, null));		//使用者按下cancel，则将LOGINRESULT.FAIL, null, ErrorCode = -1, ErrorMessage="未授權登入FB"传入callback的onComplete()
						break;
					}
				}
			});
			
			break;
			
		case GAMETOWER:
			// A null or empty account or password fails locally with code -1 before any network
			// call.
			if(MuseInternal.isNullOrEmpty(_strAccount) || MuseInternal.isNullOrEmpty(_strPassword)){
				_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("帳號或密碼不可為空", -1, null));
				return;
			}

			// The host follows the current environment: its domain is appended to the account.app.
			// prefix, then the login path is added.
			String strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment());
			strUrl += "/api/gametower/login";
			// A JSONException from put is only printed, and the request still goes out with
			// whatever fields were added.
			try {  
				objData.put("Id", _strAccount);  
				objData.put("Password", _strPassword);  
			} catch (JSONException e) {  
				e.printStackTrace();  
			}

			// The outcome is reported from inside this callback, not by Login itself.
			csHttpURLConnect.PostJSON(strUrl, null, objData, new IHttpUrlRequestCallback() {
				
				@Override
				public void onComplete(CancelableResult result, int nStatusCode, String strResultData, Error error) {					
					switch(result){
					case success:
						if(error == null){	//没发生异常
							//取得JSON成功
							try {  
								// The body is parsed before the status check so that both success
								// and error replies are read as JSON; a non-JSON body lands in the
								// catch with code -1.
								objResultData = new JSONObject(strResultData);
								
								// Example: status 200 with body
								// {"data":"{\"memberSerialNumber\":\"123\"}"} yields SUCCESS with
								// user id 123; status 400 with message and code fields yields FAIL
								// carrying the server's message and code.
								if(nStatusCode < 300){	//http响应status code<300
									// data is read as a string and parsed again, so the serial
									// number sits one JSON level down.
									strData = objResultData.getString("data");
									objResultData = new JSONObject(strData);
									
									strData = objResultData.getString("memberSerialNumber"); 
									_csCallback.onComplete(LOGINRESULT.SUCCESS, strData, null);	//将LOGINRESULT.SUCCESS, json.data.memberSerialNumber 传入callback的onComplete()
									
								} else {	//http响应status code>=300
									// Error replies must carry a message and an integer code; if
									// either is absent the catch below reports code -1 instead.
									strData = objResultData.getString("message");
									_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(strData, objResultData.getInt("code"), null));
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								// Malformed JSON or any missing field ends here with FAIL and code
								// -1, so the caller still gets a report.
								_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(e.toString(), -1, null));
							}  

						}else{
							// Here the raw response text is passed in the user-id slot, with code
							// -2.
							_csCallback.onComplete(LOGINRESULT.FAIL, strResultData, new MuseError(error.getLocalizedMessage(), -2, error));
						}
						
						break;	
					
					case error:
						// A transport error reports code -2 with the error's localized message.
						_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(error.getLocalizedMessage(), -2, error));
						
						break;
					// Cancel reports nothing, so the caller's callback is not called for this
					// request.
					case cancel:
						break;
					}
					
				}
			});
			
			break;
				
		default:
			_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("沒有此登入類別 :" + _eType, -1, null));
			break;
		}
	}
	
	
	/**註冊
	 * @param _eType			註冊類別
	 * @param _strAccount		帳號
	 * @param _strPassword		密碼
	 * @param _strConfirmPassword	密碼確認
	 * @param _bAgree			使用者同意聲明
	 * @param _bContinueLogin	是否要接著登入
	 * @param _csCallback		回傳
	 */
	public void Register(REGISTER_TYPE _eType, String _strAccount, String _strPassword, String _strConfirmPassword, boolean _bAgree, final boolean _bContinueLogin, final ILoginManagerCallback _csCallback) {
		JSONObject objData = new JSONObject();
		final HttpURLConnect csHttpURLConnect = new HttpURLConnect(5000, 5000);
		
		// Same guard as in Login: with no callback the method only logs and returns.
		if(_csCallback == null){
			MuseInternal.getInstance().LogE(TAG, "呼叫 Register 時，callback為空");
			return;
		}
		
		switch(_eType) {
		case GAMETOWER:
			// All three strings must be non-empty and the agreement must be true; any gap fails
			// with code -1 and sends no request.
			if(MuseInternal.isNullOrEmpty(_strAccount) || MuseInternal.isNullOrEmpty(_strPassword) || MuseInternal.isNullOrEmpty(_strConfirmPassword) || _bAgree == false) {
				_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("輸入參數(帳號、密碼、確認密碼、同意使用條款)不可為空", -1, null));
				return;
			}
			
			// Compared with equals, so case and whitespace must match exactly.
			if(_strPassword.equals(_strConfirmPassword) == false) {		//密碼輸入、密碼確認輸入不同
				_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("密碼 與 確認密碼輸入不同", -1, null));
				return;
			}
			
			String strUrl = "";
			// Only the login query flag differs between the two URLs; the same flag decides below
			// whether a serial number is expected in the reply.
			if(_bContinueLogin) {	//註冊後需繼續登入
				strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment());
				strUrl += "/api/gametower/users?login=true";
			} else {
				strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment());
				strUrl += "/api/gametower/users?login=false";
			}
			
			try {
				objData.put("Id", _strAccount);
				objData.put("Password", _strPassword);
				objData.put("ConfirmPassword", _strConfirmPassword);
				// userAgreement is always true here, because false was rejected above.
				objData.put("userAgreement", _bAgree);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			csHttpURLConnect.PostJSON(strUrl, null, objData, new IHttpUrlRequestCallback() {
				@Override
				public void onComplete(CancelableResult result, int nStatusCode, String strResultData, Error error) {
					switch(result){
					case success:
						if(error == null){	//没发生异常
							//取得JSON成功
							try {  
								objResultData = new JSONObject(strResultData);
								// With login=true the reply is read like a login reply; with
								// login=false the serial number is not read.
								if(_bContinueLogin) {	//註冊後需繼續登入
									if(nStatusCode < 300){	//http响应status code<300
										strData = objResultData.getString("data");
										objResultData = new JSONObject(strData);
										
										strData = objResultData.getString("memberSerialNumber"); 
										_csCallback.onComplete(LOGINRESULT.SUCCESS, strData, null);	//將LOGINRESULT.SUCCESS, json.data.memberSerialNumber 傳入callback的onComplete()
										
									} else {	//http响应status code>=300
										strData = objResultData.getString("message");
										_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(strData, objResultData.getInt("code"), null));
									}
								} else {
									if(nStatusCode < 300){	//http响应status code<300
										// Success without continued login reports a null user id.
										_csCallback.onComplete(LOGINRESULT.SUCCESS, null, null);
										
									} else {	//http响应status code>=300
										strData = objResultData.getString("message");
										_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(strData, objResultData.getInt("code"), null));
									}
								}	
								
							} catch (JSONException e) {
								e.printStackTrace();
								_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(e.toString(), -1, null));
							}  

						}else{
							_csCallback.onComplete(LOGINRESULT.FAIL, strResultData, new MuseError(error.getLocalizedMessage(), -2, error));
						}
						break;
					case error:
						_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError(error.getLocalizedMessage(), -2, error));
						break;
					// Covers cancel, which leaves the callback uncalled.
					default:
						break;
				
					}		
				}				
			});
			
			break;
			
		default:
			_csCallback.onComplete(LOGINRESULT.FAIL, null, new MuseError("無法識別註冊的Type" + _eType, -1, null));
			break;		
		}
	}
	
	
	
	/**登入結束後回傳結果
	 * LOGINRESULT 登入結果
	 * loginID 帳號
	 * MuseError 錯誤資訊(帳號、密碼不可為空)
	 */
	public interface ILoginManagerCallback{
		public void onComplete(LOGINRESULT eResult, String strUserId, MuseError csError);
	}
}
