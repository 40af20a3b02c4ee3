/*
 * Background task that mirrors the FAQ list into one file per entry, named "faq.<id>", in the
 * app's files directory. First it records the device timestamp and the list in the "faqinfo"
 * preferences with status "new". It then downloads each text entry whose stored timestamp differs,
 * deletes files for entries no longer listed, and sets status "done" only when every download
 * succeeded. A failure or cancellation leaves status "new", which FaqListTask treats as a reason
 * to start another sync.
 */
package app.widget;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.sdk.Session;
import app.sdk.UException;
import app.util.AppUtils;
import app.util.PrefixFileFilter;
import app.util.JsonUtils;
import app.util.StorageUtils;

public final class FaqSyncTask extends AsyncTask<String, Boolean, String> {

	private FaqWidget widget = null;
	private Exception error;
	
	public FaqSyncTask(FaqWidget widget) {
		this.widget = widget;
	}

	/**
	 * params[0] is the device timestamp and params[1] the FAQ list JSON, in the order FaqListTask
	 * passes them. The result is always null.
	 */
	protected final String doInBackground(String... params) {
		return  syncFaqs(params);
	}
	
	@SuppressWarnings("unchecked")
	private String syncFaqs(String... params) {				
		try {			
			//Write info Preferences first
			Map<String, String> info = new HashMap<String, String>();			
			info.put("ts_device", params[0]);
			info.put("faqs", params[1]);
			info.put("status", "new");
			StorageUtils.savePreferences(widget.context, "faqinfo", info);
			
			Set<String> oldEntries = new HashSet<String>();
			// Collects the names of the existing faq.* files. Each name still in the list is
			// removed from this set below, and whatever remains is deleted.
			File[] entries = new File(widget.context.getFilesDir().getPath()).listFiles(new PrefixFileFilter("faq."));
			for(File entry : entries) {
				oldEntries.add(entry.getName());
			}
			
			JsonUtils jsonUtils = new JsonUtils();
			List<Map<String, String>> faqList = (List<Map<String, String>>)jsonUtils.parseObject(params[1], ArrayList.class);
			
			// create/update entries...
			boolean downloadFailed = false;
			for(Map<String, String> faq : faqList) {
				// IF TYPE = TEXT AND IF DIFFERENT TIME STAMP
				if(("text").equals(faq.get("contentType"))) {
					Long ts = Long.parseLong(faq.get("timestamp"));
					String id = faq.get("id");
					// Stale when the file is missing or unreadable, or its stored timestamp
					// differs. Example: the list says 200 and the file holds 150, so the entry is
					// downloaded again.
					if(isStale(ts, id)) {
						String url = AppUtils.getKbDocUrl(id);
						url = AppUtils.withSessionPrefix(url);
						try {
							Session session = Session.getInstance();
							String response = session.apiClient.get(url, 10000, 10000);
							if(response != null) {
								Map<String, Object> doc = (Map<String, Object>) jsonUtils.parseObject(response, Map.class);
								Long timeStamp = Long.parseLong((String) doc.get("timestamp"));
								doc.get("content");
								Map<String, Object> map = new HashMap<String, Object>();
								// The file stores the timestamp taken from the downloaded
								// document, not the one from the list, and keeps the whole
								// response as content.
								map.put("ts", timeStamp);
								map.put("content", response);
								StorageUtils.writeMapToFile(widget.context, "faq." + id, map);
							}					
						} catch(UException ex) {
							// Status is left "new" so the next list fetch tries again
							downloadFailed = true;
						}
					}
					
				}
				// Every listed id, text or not, protects its file from deletion.
				String key = "faq." + faq.get("id");
				if(oldEntries.contains(key)) {
					oldEntries.remove(key);
				}
				// Returning here skips the "done" status, so the next list fetch starts another
				// sync.
				if(this.isCancelled())
					return null;
			}
			
			// remove entries no longer in the list
			for(String key : oldEntries) {
				widget.context.deleteFile(key);
				if(this.isCancelled())
					return null;
			}
			
			if(downloadFailed)
				return null;
			info = new HashMap<>();
			info.put("status", "done");
			
			StorageUtils.savePreferences(widget.context, "faqinfo", info);
			
		} catch(Exception ex) {
			// Any other failure, such as a missing or non-numeric timestamp, is kept here, and the
			// status stays "new".
			this.error = ex;
		}

		return null;
	}
	
	private boolean isStale(Long ts, String key) {
		try {
			Map<String, Object> map = StorageUtils.readMapFromFile(widget.context, "faq." + key);
			Long faqts = (Long)map.get("ts");
			return ts.longValue() != faqts.longValue();
		} catch(Exception ex) {
			return true;
		}
	}
}
