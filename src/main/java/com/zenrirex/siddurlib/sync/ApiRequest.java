/*
 * Wraps an API call and, through createResponse, supplies its own response type for the base class
 * to parse replies into. parse expects a JSON envelope with an "error" string and a "data" value
 * that may be an object, an array or a scalar. hasError and getErrorMessage then decide from those
 * parsed fields.
 */
package com.zenrirex.siddurlib.sync;

import android.content.Context;

import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.http.RequestParams;
import com.zenrirex.siddurlib.R;
import com.zenrirex.util.Logger;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends ApiCallbacks {
	
	public ApiRequest(Context context, OkHttpClient client, String url, RequestParams params) {
		super(context, client, url, params);
	}
	
	@Override
	protected ApiCallbacks.ApiResponse createResponse() {
		return new ApiResponse();
	}
	
	public class ApiResponse extends ApiCallbacks.ApiResponse {
		private String errorMessage;
		private JSONObject dataObject;
		private JSONArray dataArray;
		private String dataString;
		private Boolean dataBoolean;
		
		@Override
		public void parse(String responseString) {
			if(responseString!=null) {
				JSONObject json=null;
				try { 
					json = new JSONObject(responseString); 
				}
				catch(JSONException ex) {
					Logger.printError(ex);
				}
				if(json!=null) {
					errorMessage = json.optString("error");
					dataObject = json.optJSONObject("data");
					// Tries an object first, then an array, then a scalar; for example,
					// {"data":true} leaves both the object and the array null and sets dataBoolean
					// to true and dataString to "true".
					if(dataObject==null) {
						dataArray = json.optJSONArray("data");
						if(dataArray==null) {
							dataBoolean = json.optBoolean("data");
							dataString = json.optString("data");
						}
					}
				}
			}
		}
		
		public JSONObject getDataObject() {
			return dataObject;
		}
		
		public JSONArray getDataArray() {
			return dataArray;
		}
		
		@Override
		public boolean hasError() {
			// optString returns "" rather than null, so the second condition only holds when
			// nothing was parsed, which happens when the reply was null or not valid JSON; a JSON
			// null error value reads as the text "null" and is not treated as an error.
			return (errorMessage!=null && errorMessage.length()>0 && !errorMessage.equals("null") 
					|| dataObject==null && dataArray==null && dataString==null);
		}
		
		@Override
		public String getErrorMessage(Context context) {
			if(errorMessage!=null && errorMessage.length()>0 && !errorMessage.equals("null")) {
				// The server text "Invalid token" is replaced with a localized login-required
				// message, and any other message is returned as sent.
				return (errorMessage.equals("Invalid token") ? context.getString(R.string.you_must_be_logged_in_to_use_this_feature_) : errorMessage);
			}
			return super.getErrorMessage(context);
		}
	}
}
