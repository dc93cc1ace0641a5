/*
 * Wraps a Google Play Games connection for the game: the constructor checks that Google Play
 * services is usable and builds a client for the Games API, which connect() then opens, reporting
 * success, failure or cancellation through the connect callback kept in Muse. When a connection
 * fails with a resolvable error, a resolution screen is launched, and its outcome must be passed
 * back through onActivityResult, which clears the pending flag and retries the connection. Once
 * connected, the achievement and leaderboard methods send requests through the same client and
 * hand each asynchronous result to the callback given with that call. The client and the
 * availability flag are static, so every instance shares them, and constructing a new instance
 * replaces the client.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;

/**
 * Registers itself on the client it builds as both the connection listener and the failure
 * listener, so the Play services callbacks below arrive on this instance.
 */
public class GameCenterHelper implements ConnectionCallbacks, OnConnectionFailedListener {
	private static final String TAG = "GameCenterHelper";
	/**
	 * Request code we pass to startResolutionForResult().
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;

	/**
	 * Static, so it outlives any one helper; each constructor call overwrites it, and calls made
	 * through older instances then act on the newest client.
	 */
	private static GoogleApiClient csGoogleApiClient;
	/**
	 * Also static and rewritten by each constructor; when false, connect() never touches the
	 * client and reports strGooglePlayServiceState instead.
	 */
	private static boolean bIsGooglePlayServicesAvailable = false;
	/**
	 * Stays empty when the check succeeds; otherwise it holds the message for the status found,
	 * which connect() passes to its callback.
	 */
	private String strGooglePlayServiceState = "";
	/**
	 * True from the moment a resolution screen is launched until onActivityResult sees request
	 * code 1001, so repeat failures in between start no second screen.
	 */
	private boolean bResolvingError = false;

	public GameCenterHelper() {
		// The check runs before the client is built, and Muse.getCurrentActivity() must already
		// return an activity here, since both calls use it as context.
		bIsGooglePlayServicesAvailable = checkGooglePlayServices();

		csGoogleApiClient = new GoogleApiClient.Builder(Muse.getCurrentActivity())
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.build();
	}

	/**
	 * 檢查Google play Service狀態是否正常
	 * 
	 * @return
	 */
	private boolean checkGooglePlayServices() {
		// Only ConnectionResult.SUCCESS yields true; each listed failure status stores its own
		// message, and any other status falls to the default branch with a generic one.
		boolean bRe = false;
		final int nStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Muse.getCurrentActivity());
		switch (nStatus) {
		case ConnectionResult.SUCCESS:
			bRe = true;
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 成功(SUCCESS)");
			break;
		case ConnectionResult.SERVICE_MISSING:
			strGooglePlayServiceState = "無法使用Google Play services服務 : 裝置無法找到Google Play services(SERVICE_MISSING)";
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 裝置無法找到Google Play services(SERVICE_MISSING)");
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			strGooglePlayServiceState = "無法使用Google Play services服務 : 裝置安裝的Google Play services版本過舊(SERVICE_VERSION_UPDATE_REQUIRED)";
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 裝置安裝的Google Play services版本過舊(SERVICE_VERSION_UPDATE_REQUIRED)");
			break;
		case ConnectionResult.SERVICE_DISABLED:
			strGooglePlayServiceState = "無法使用Google Play services服務 : 裝置安裝的Google Play services版本已無法使用(SERVICE_DISABLED)";
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 裝置安裝的Google Play services版本已無法使用(SERVICE_DISABLED)");
			break;
		case ConnectionResult.SERVICE_INVALID:
			strGooglePlayServiceState = "無法使用Google Play services服務 : 裝置安裝的Google Play services版本不是真的(SERVICE_INVALID)";
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 裝置安裝的Google Play services版本不是真的(SERVICE_INVALID)");
			break;
		case ConnectionResult.SERVICE_UPDATING:
			strGooglePlayServiceState = "無法使用Google Play services服務 : 裝置目前正在更新Google Play services(SERVICE_UPDATING)";
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 裝置目前正在更新Google Play services(SERVICE_UPDATING)");
			break;
		default:
			strGooglePlayServiceState = "無法使用Google Play services服務 : 未知錯誤";
			MuseInternal.getInstance().LogV(TAG, "檢查Google Play services服務 : 未知錯誤");
			break;
		}

		return bRe;
	}

	@Override
	public void onConnectionFailed(ConnectionResult _csResult) {
		MuseInternal.getInstance().LogE(TAG, "連接Google play Service 失敗，回傳結果 : " + _csResult);

		// Failures are ignored while a resolution is pending, until onActivityResult resets the
		// flag.
		if (!bResolvingError) {
			if (_csResult.hasResolution()) {
				try {
					// The flag is set before the resolution starts, so a failure reported while
					// the screen is showing is only logged.
					bResolvingError = true;
					_csResult.startResolutionForResult(Muse.getCurrentActivity(), REQUEST_RESOLVE_ERROR);
				}
				catch (SendIntentException e) {
					// There was an error with the resolution intent. Try again.
					bResolvingError = false;
					// With the flag cleared, a fresh failure from this retry goes through the same
					// resolution path again.
					csGoogleApiClient.connect();
				}
			}
			else {
				// No resolution is possible, so the connect callback gets an error whose message
				// carries the numeric error code, and no retry follows.
				if (Muse.csConnectGameCenterCallback != null) {
					Muse.csConnectGameCenterCallback.onComplete(CancelableResult.error, "連接Google play Service 失敗，錯誤碼 : " + _csResult.getErrorCode());
				}
				MuseInternal.getInstance().LogE(TAG, "連接Google play Service 失敗，錯誤碼 : " + _csResult.getErrorCode());
			}
		}
	}

	@Override
	public void onConnected(Bundle _csBundle) {
		MuseInternal.getInstance().LogI(TAG, "Google play Service onConnected : " + _csBundle);

		// Success carries an empty message; the callback read here is the one stored by the latest
		// connect() call.
		if (Muse.csConnectGameCenterCallback != null) {
			Muse.csConnectGameCenterCallback.onComplete(CancelableResult.success, "");
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnects at once without telling the connect callback; the later onConnected will call
		// that callback with success again.
		csGoogleApiClient.connect();
	}

	/**
	 * 執行連接Google Play Service
	 * 
	 * @param _csConnectGameCenterCallback
	 */
	public void connect(Muse.IConnectGameCenterCallback _csConnectGameCenterCallback) {
		// Stored before connecting because onConnected, onConnectionFailed and onActivityResult
		// report through this static field, not through a parameter.
		Muse.csConnectGameCenterCallback = _csConnectGameCenterCallback;
		if (bIsGooglePlayServicesAvailable) {
			csGoogleApiClient.connect();
			MuseInternal.getInstance().LogV(TAG, "連接Google play Service ");
		}
		else {
			if (Muse.csConnectGameCenterCallback != null) {
				Muse.csConnectGameCenterCallback.onComplete(CancelableResult.error, strGooglePlayServiceState);
			}
		}
	}

	/**
	 * 離開Google play Service
	 */
	public void disconnect() {
		// Skips the call when not connected, so calling disconnect twice, or before connect, does
		// nothing.
		if (csGoogleApiClient.isConnected()) {
			csGoogleApiClient.disconnect();
			MuseInternal.getInstance().LogV(TAG, "離線Google play Service");
		}
	}

	/**
	 * 更新成就
	 * 
	 * @param _strAchievementID
	 * @param _csAchievementCallback
	 */
	public void updateAchievement(String _strAchievementID, final Muse.IUpdateAchievementCallback _csAchievementCallback) {
		if (csGoogleApiClient.isConnected()) {
			MuseInternal.getInstance().LogV(TAG, "達成成就");
			// The result goes to this call's own callback, also kept in the shared static field.
			Muse.csAchievementCallback = _csAchievementCallback;
			PendingResult<UpdateAchievementResult> csPendingResult = Games.Achievements.unlockImmediate(csGoogleApiClient, _strAchievementID);
			csPendingResult.setResultCallback(new ResultCallback<UpdateAchievementResult>() {

				@Override
				public void onResult(UpdateAchievementResult _csResult) {
					// A status code of 0 is the Play services success code; any other code is
					// passed on as an error along with its status message.
					if (_csResult.getStatus().getStatusCode() == 0) {
						if (_csAchievementCallback != null) {
							_csAchievementCallback.onComplete(CancelableResult.success, _csResult.getStatus().getStatusMessage());
						}
					}
					else {
						if (_csAchievementCallback != null) {
							_csAchievementCallback.onComplete(CancelableResult.error, _csResult.getStatus().getStatusMessage());
						}
					}
				}
			});

		}
		else {
			MuseInternal.getInstance().LogW(TAG, "更新成就時未連線");
			// When not connected the callback still gets an error right away, so callers hear back
			// on this path too instead of waiting for a result.
			if (_csAchievementCallback != null) {
				_csAchievementCallback.onComplete(CancelableResult.error, "未連線Goole Play Service");
			}
		}
	}

	/**
	 * 完成成就相關條件
	 * 
	 * @param _strIncrementalAchievementID
	 * @param _nAchievementScore
	 * @param _csAchievementCallback
	 */
	public void incrementAchievement(String _strIncrementalAchievementID, int _nAchievementScore, final Muse.IUpdateAchievementCallback _csAchievementCallback) {
		if (csGoogleApiClient.isConnected()) {
			MuseInternal.getInstance().LogV(TAG, "完成成就相關條件");
			// Kept in Muse.csAchievementCallback as updateAchievement does; the result goes to this
			// call's own callback.
			Muse.csAchievementCallback = _csAchievementCallback;
			// _nAchievementScore is the number of steps added to the incremental achievement, not
			// its new total; for example, two calls with 3 add 6 steps.
			PendingResult<UpdateAchievementResult> csPendingResult = Games.Achievements.incrementImmediate(csGoogleApiClient, _strIncrementalAchievementID, _nAchievementScore);
			csPendingResult.setResultCallback(new ResultCallback<UpdateAchievementResult>() {

				@Override
				public void onResult(UpdateAchievementResult csResult) {
					if (csResult.getStatus().getStatusCode() == 0) {
						if (_csAchievementCallback != null) {
							_csAchievementCallback.onComplete(CancelableResult.success, csResult.getStatus().getStatusMessage());
						}
					}
					else {
						if (_csAchievementCallback != null) {
							_csAchievementCallback.onComplete(CancelableResult.error, csResult.getStatus().getStatusMessage());
						}
					}
				}
			});
		}
		else {
			// Unlike updateAchievement, this branch logs nothing before reporting the error.
			if (_csAchievementCallback != null) {
				_csAchievementCallback.onComplete(CancelableResult.error, "未連線Goole Play Service");
			}
		}

	}

	/**
	 * 開啟成就列表
	 * 
	 * @param _nRequestCode
	 */
	public void showAchievement(int _nRequestCode) {
		if (csGoogleApiClient.isConnected()) {
			MuseInternal.getInstance().LogV(TAG, "顯示所有成就");
			// The caller chooses the request code; the result returns through the host activity,
			// and onActivityResult here acts only on code 1001, so a different code keeps this
			// screen's result out of the sign-in flow.
			Muse.getCurrentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(csGoogleApiClient), _nRequestCode);
		}
		else {
			// This method has no callback, so a missing connection shows only in the warning log.
			MuseInternal.getInstance().LogW(TAG, "顯示所有成就時，Google Play Service未連線");
		}
	}

	/**
	 * 開啟指定排行榜
	 * 
	 * @param _strLeaderboardID
	 * @param _nRequestCode
	 */
	public void showLeaderboard(String _strLeaderboardID, int _nRequestCode) {

		if (csGoogleApiClient.isConnected()) {
			MuseInternal.getInstance().LogV(TAG, "顯示排行榜");
			// Opens the single leaderboard named by the ID; as with showAchievement, a request
			// code other than 1001 keeps its result from being read as a resolution outcome.
			Muse.getCurrentActivity().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(csGoogleApiClient, _strLeaderboardID), _nRequestCode);
		}
		else {
			MuseInternal.getInstance().LogW(TAG, "顯示排行榜時，Google Play Service未連線");
		}
	}

	/**
	 * 更新排行榜分數
	 * 
	 * @param _strLeaderboardID
	 * @param _nScore
	 * @param _csLeaderboardCallback
	 */
	public void updateLeaderboard(String _strLeaderboardID, long _nScore, final Muse.IUpdateLeaderboardCallback _csLeaderboardCallback) {
		if (csGoogleApiClient.isConnected()) {
			MuseInternal.getInstance().LogV(TAG, "更新排行榜分數");
			// As with the achievement callback, the result goes to this call's own callback.
			Muse.csLeaderboardCallback = _csLeaderboardCallback;
			// The score is sent as a raw long to the leaderboard ID; the callback receives only
			// the status message, not the rest of SubmitScoreResult.
			PendingResult<SubmitScoreResult> csPendingResult = Games.Leaderboards.submitScoreImmediate(csGoogleApiClient, _strLeaderboardID, _nScore);
			csPendingResult.setResultCallback(new ResultCallback<SubmitScoreResult>() {

				@Override
				public void onResult(SubmitScoreResult csResult) {
					if (csResult.getStatus().getStatusCode() == 0) {
						if (_csLeaderboardCallback != null) {
							_csLeaderboardCallback.onComplete(CancelableResult.success, csResult.getStatus().getStatusMessage());
						}
					}
					else {
						if (_csLeaderboardCallback != null) {
							_csLeaderboardCallback.onComplete(CancelableResult.error, csResult.getStatus().getStatusMessage());
						}
					}
				}
			});
		}
		else {
			MuseInternal.getInstance().LogW(TAG, "更新排行榜分數時，Google Play Service未連線");
			if (_csLeaderboardCallback != null) {
				_csLeaderboardCallback.onComplete(CancelableResult.error, "未連線Goole Play Service");
			}
		}
	}

	/**
	 * 判斷Google Play Service連線狀況
	 * 
	 * @return
	 */
	public boolean isConnected() {
		boolean bRe = false;
		// Returns true only while the shared static client reports a live connection; a connection
		// still in progress counts as false.
		if (csGoogleApiClient != null && csGoogleApiClient.isConnected()) {
			bRe = true;
		}
		return bRe;
	}

	/**
	 * 關於連線的回復資訊
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MuseInternal.getInstance().LogD(TAG, "GameCenterHelper onActivityResultrequestCode : " + requestCode + "resultCode : " + resultCode);
		// Only the resolution request code is handled, and the host activity must forward its
		// results here for the sign-in flow to finish.
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			// Cleared for every outcome so the next connection failure can start a new resolution.
			bResolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				// Avoids a second connect while one is already in progress or done; the outcome
				// then reaches the callback via onConnected or onConnectionFailed.
				if (!csGoogleApiClient.isConnecting() && !csGoogleApiClient.isConnected()) {
					csGoogleApiClient.connect();
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				// The player backing out of the resolution screen is reported as cancel, not
				// error, and no reconnect is attempted.
				if (Muse.csConnectGameCenterCallback != null) {
					Muse.csConnectGameCenterCallback.onComplete(CancelableResult.cancel, "取消授權使用Google Play Service");
				}
			}
			else {
				if (Muse.csConnectGameCenterCallback != null) {
					// Any other result code is reported as an error whose message carries that raw
					// code.
					Muse.csConnectGameCenterCallback.onComplete(CancelableResult.error, "錯誤代碼:" + resultCode);
				}
			}
		}
	}

	/**
	 * 取得目前登入玩家的ID
	 * 
	 * @return
	 */
	public String getPlayerID() {
		// Reads the ID from the shared static client, the one built by the most recent constructor
		// call.
		String strRe = Games.Players.getCurrentPlayerId(csGoogleApiClient);
		return strRe;
	}
}
