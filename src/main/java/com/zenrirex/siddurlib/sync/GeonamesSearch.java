package com.zenrirex.siddurlib.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.util.ExecutorTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * City lookup against the Geonames search service.
 */
public class GeonamesSearch {
	
	public interface SearchCallback <T> {
		void onResults(T results);
		void onNoResults();
	}
	
	public static String serviceName = "WebServiceOld";

	/** The place-search address and its account name; the app's config may point them elsewhere. */
	public static String searchUrl = "http://api.geonames.org/search";
	public static String username = "YOUR_GEONAMES_USERNAME";
	
	/**
	 * Runs the lookup in the background and delivers the result to the callback. The returned task
	 * is the one already submitted to the pool.
	 */
	@SuppressLint("StaticFieldLeak") @SuppressWarnings("deprecation")
	public static AsyncTask<Void,Void,List<LocationRecord>> searchGeonames(final String[] cities, final String country, final String language, 
			final SearchCallback<List<LocationRecord>> callback) {
		//@formatter:off
		ExecutorTask<Void,Void,List<LocationRecord>> task = new ExecutorTask<Void,Void,List<LocationRecord>>() {
			@Override
			protected List<LocationRecord> doInBackground(Void... params) {
				return fetch(params);
			}
			@Override
			protected void onPostExecute(List<LocationRecord> result) {
				deliver(result);
			}
			// Tries each city name in turn and returns the first non-empty result list
			protected List<LocationRecord> fetch(Void... params) {
				try {
					for(String city : cities) {
						// Only the city name is URL-encoded. The country and language values are
						// inserted exactly as given, and each query is capped at 20 rows.
						String url = searchUrl+"?q="+URLEncoder.encode(city,"UTF-8")+"&countryBias="+country+"&maxRows=20&style=FULL&lang="+language+"&username="+username+"&type=json";
					
						// A new client is created for every city in the loop.
						OkHttpClient httpClient = new OkHttpClient();
						Request request = new Request.Builder().url(url).build();

						Response response = httpClient.newCall(request).execute();
						JSONObject json = new JSONObject(response.body().string());
						JSONArray results = json.getJSONArray("geonames");
						List<LocationRecord> records=new ArrayList<LocationRecord>();
						for(int i=0; i < results.length(); i++) {
							JSONObject object = results.getJSONObject(i);
							// Skips a result only when both conditions hold: country code "PS" and
							// toponym "East Jerusalem". Either one alone is kept, and so is a result
							// without a country code.
							if(!object.optString("countryCode").equals("PS") || !object.getString("toponymName").equals("East Jerusalem")) {
								LocationRecord record = new LocationRecord();
								record.readFromJson(object);
								records.add(record);
							}
						}
						
						// An empty list falls through to the next city name.
						if(records.size()>0) {
							return records;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				return null;
			}
			protected void deliver(List<LocationRecord> result) {
				// Null and empty results are treated alike. The callback gets exactly one of its
				// two methods.
				if (result != null && result.size() > 0) {
					callback.onResults(result);
				}
				else {
					callback.onNoResults();
				}
			}
		};
		return task.executeInPool((Void) null);
		//@formatter:on
	}
}
